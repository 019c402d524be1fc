/*
 * An EditText whose long press is routed to a floating paste prompt kept by a nested helper. The
 * helper inflates the prompt once and adds it to the WindowManager as its own window, centered
 * just above the field in screen coordinates. A flag records whether it is attached so that adding
 * and removing stay paired. While the prompt is attached, a global layout listener moves it when
 * it lays out again. Tapping it writes the code into the field; a touch outside its rectangle
 * removes it.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.flavor.ea.activation.ActivationModeSmallScale;

/**
 * Intercept event when long clicking, to prevent the pop of TextView. Show a paste tool tip only when
 * the clipboard holds a valid cdk.
 */
public class InputCdkView extends EditText {

    /**
     * One prompt per field, created in the constructor and reused for every show.
     */
    private final PasteCdkToolTip mPasteCdkToolTip;

    public InputCdkView(Context context) {
        this(context, null);
    }

    public InputCdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPasteCdkToolTip = new PasteCdkToolTip(context, this);
    }

    /**
     * Returns true even when showToolTip shows nothing, so a long press never reaches the default
     * handling.
     */
    @Override
    public boolean performLongClick() {
        showToolTip();
        return true;
    }

    /**
     * Returns the text of the first clip item, or null when there is no clipboard service, no
     * clip, an empty clip or an item without text.
     */
    private String getClipboardText() {
        ClipboardManager clipboardManager =
                (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardManager == null) {
            return null;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            CharSequence text = clipData.getItemAt(0).getText();
            return text == null ? null : text.toString();
        }

        return null;
    }

    /**
     * Public, so callers can show the prompt without a long press; returns whether it was shown.
     */
    public boolean showToolTip() {
        String cdk = getClipboardText();

        if (ActivationModeSmallScale.checkCdk(cdk)) {
            mPasteCdkToolTip.show(cdk);
            return true;
        }

        return false;
    }

    /**
     * Holds the prompt view and its layout params; mShowingRect and mAddToWindow are updated by
     * each add, move and remove.
     */
    static private class PasteCdkToolTip {
        private final Context mContext;
        private final EditText mEditText;
        private final View mPasteCdkToolTipView;
        private final WindowManager.LayoutParams mLayoutParams;
        /**
         * Set by updateCdk before each add, and written into the field on click.
         */
        private String mCdk = "";
        /**
         * The prompt's bounds in screen pixels, recomputed on each add and move and used for the
         * outside-touch test.
         */
        private Rect mShowingRect = new Rect();
        /**
         * True between an add and the next remove, so that removeView and updateViewLayout are
         * called only for an attached view.
         */
        private boolean mAddToWindow = false;

        public PasteCdkToolTip(Context context, EditText editText) {
            mContext = context;
            mEditText = editText;

            mPasteCdkToolTipView = View.inflate(mContext, R.layout.m4399_ea_activation_view_paste_cdk_tool_tip, null);

            mLayoutParams = new WindowManager.LayoutParams();
            mLayoutParams.format = PixelFormat.TRANSLUCENT;
            // TOP|START with FLAG_LAYOUT_IN_SCREEN lets x and y be absolute screen offsets,
            // matching the values from getLocationOnScreen.
            mLayoutParams.gravity = Gravity.TOP | Gravity.START;
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH // receive touches outside the window
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN; // position relative to the whole screen

            mPasteCdkToolTipView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Raw coordinates are screen-based like mShowingRect; returning false leaves
                    // touches inside free to reach the click listener.
                    if (!mShowingRect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                        removeFromWindow();
                    }
                    return false;
                }
            });

            mPasteCdkToolTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditText.setText(mCdk);
                    // Moves the cursor to the end of the pasted code.
                    mEditText.setSelection(mCdk.length());
                    removeFromWindow();
                }
            });
        }

        /**
         * The rectangle and params are computed before addView so the window opens at its final
         * size and place.
         */
        private void addToWindow() {
            calcShowingRect();
            updateLayoutParams();

            try {
                WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(mPasteCdkToolTipView, mLayoutParams);
                // The listener goes on the prompt's own view tree, so each later layout of the
                // prompt calls adjustFromWindow.
                mPasteCdkToolTipView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
            } catch (Exception e) {
                // ignore exception in addView()
            }

            mAddToWindow = true;
        }

        private void removeFromWindow() {
            // Guards against removing an already detached view, for example when an outside touch
            // is followed by show.
            if (mAddToWindow) {
                try {
                    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.removeView(mPasteCdkToolTipView);
                    mPasteCdkToolTipView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                } catch (Exception e) {
                    // ignore exception in removeView()
                }

                mAddToWindow = false;
            }
        }

        @SuppressLint("SetTextI18n")
        private void updateCdk(String cdk) {
            mCdk = cdk;

            TextView t = mPasteCdkToolTipView.findViewById(R.id.m4399_ea_id_paste_cdk_text);
            // The shown text is the localized prompt string followed directly by the code.
            t.setText(mContext.getString(R.string.m4399_ea_activation_paste_cdk) + cdk);
        }

        /**
         * Repositions the prompt only while it is attached.
         */
        private void adjustFromWindow() {
            if (mAddToWindow) {
                calcShowingRect();
                updateLayoutParams();

                try {
                    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.updateViewLayout(mPasteCdkToolTipView, mLayoutParams);
                } catch (Exception e) {
                    // ignore exception in updateViewLayout()
                }
            }
        }

        private void calcShowingRect() {
            // An UNSPECIFIED spec lets the prompt measure at its natural size, whatever the
            // field's size.
            final int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mPasteCdkToolTipView.measure(w, w);

            int width = mPasteCdkToolTipView.getMeasuredWidth();
            int height = mPasteCdkToolTipView.getMeasuredHeight();

            int[] location = new int[2];
            mEditText.getLocationOnScreen(location);

            int alignToLeft = location[0];
            // Example: field at screen (100, 500) and 600 wide, prompt 200x80: alignToCenter is
            // 200, x is 300 and y is 420, so the rect is (300, 420, 500, 500), centered with its
            // bottom on the field's top edge. A prompt wider than the field gives a negative
            // offset.
            int alignToCenter = (mEditText.getWidth() - width) / 2;

            int x = alignToLeft + alignToCenter;
            int y = location[1] - height;

            mShowingRect = new Rect(x, y, x + width, y + height);
        }

        private void updateLayoutParams() {
            mLayoutParams.width = mShowingRect.width();
            mLayoutParams.height = mShowingRect.height();
            mLayoutParams.x = mShowingRect.left;
            mLayoutParams.y = mShowingRect.top;
        }

        /**
         * Field initializers run before the constructor body, so this listener exists before any
         * addToWindow can use it.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustFromWindow();
            }
        };

        /**
         * Removes any prompt already shown so the view is never added twice, and sets the text
         * before adding so the measure uses the new text width.
         */
        public void show(String cdk) {
            removeFromWindow();
            updateCdk(cdk);
            addToWindow();
        }
    }

}
