/*
 * Base dialog configured by a Builder: a theme passed to Dialog, a layout, a cancelable flag, a
 * width dimension and a window animation. The constructor resolves the width to pixels; onCreate
 * sets the layout and the cancelable flag, then calls applyParams and after it onViewCreated for
 * subclasses. The width is applied on each focus change, and show chooses the window animation
 * before showing. dismiss and show swallow exceptions. The helper methods set text, visibility and
 * click listeners by view id, skipping ids that are absent from the layout.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;

/**
 * This class provides a good shut of dialog api support for normal dialog.
 */

public abstract class AbsDialog extends Dialog {
    /**
     * Stays null when the constructor returns early because the context is not a valid activity.
     */
    protected Builder mParameter;

    private int mWidth;

    public AbsDialog(Context context, Builder parameter) {
        // The theme from the Builder goes to Dialog before the context check, since the super call
        // must come first.
        super(context, parameter.themeRes);

        if (!AlChecker.isActivityValid(context)) {
            AlLog.e("Activity used to create dialog is invalid");
            return;
        }

        mParameter = parameter;
        // Resource ids are positive, so a width of -1 keeps the theme's width and sets no pixel
        // value.
        if (parameter.widthRes > 0) {
            mWidth = getContext().getResources()
                    .getDimensionPixelOffset(mParameter.widthRes);
        }
    }

    protected abstract void applyParams();

    /**
     * Called on focus changes rather than in onCreate, so it runs once the window exists.
     */
    protected final void applyWidth() {
        if (mParameter.widthRes > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = mWidth;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    public void dismiss() {
        try {
            // Any exception from dismissing is ignored, so dismissing a dialog whose window is
            // already gone does not propagate.
            super.dismiss();
        } catch (Exception ignored) {
        }
    }

    protected final void inflateViewStub(int reference) {
        // The id must belong to a ViewStub, or the cast fails; an id that isn't found is skipped.
        ViewStub viewStub = (ViewStub) findViewById(reference);
        if (viewStub != null) {
            viewStub.inflate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adapt to notch screens.
        if (AlContext.options().compatNotchScreen) {
            NotchScreenCompat.supportDialog(this);
        }

        // Content is set before applyParams and onViewCreated so that subclasses can find their
        // views.
        setContentView(mParameter.layoutRes);
        setCancelable(mParameter.cancelable);

        applyParams();
        onViewCreated();
    }

    protected abstract void onViewCreated();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change writes the width again, so the window keeps the configured width.
        applyWidth();
    }

    protected void setAction(int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    protected final void setInflatable(int reference, boolean needed) {
        View view = findViewById(reference);
        if (view != null) {
            // GONE frees the view's space, whereas setVisible uses INVISIBLE, which keeps it.
            view.setVisibility(needed ? View.VISIBLE : View.GONE);
        }
    }

    protected final void setText(int reference, int resId) {
        TextView textView = (TextView) findViewById(reference);
        if (textView != null) {
            // The view is made visible as well, since a layout may hide the text view until it has
            // content.
            textView.setVisibility(View.VISIBLE);
            textView.setText(resId);
        }
    }

    protected final void setText(int reference, CharSequence text) {
        TextView textView = (TextView) findViewById(reference);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    @Override
    public final void setTitle(int titleId) {
        // The title goes to a text view in the layout with a fixed id, not to the window title; a
        // layout without that id shows no title.
        setText(R.id.m4399_id_tv_dialog_title, titleId);
    }

    @Override
    public final void setTitle(CharSequence title) {
        setText(R.id.m4399_id_tv_dialog_title, title);
    }

    protected final void setVisible(int reference, boolean visible) {
        View view = findViewById(reference);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void show() {
        try {
            Window window = getWindow();

            if (window != null) {
                // If use custom transition, just use it, or for some default
                // width just use default theme transition.
                if (mParameter.transitionRes != -1) {
                    window.setWindowAnimations(mParameter.transitionRes);
                } else if (mParameter.widthRes == -1) {
                    window.setWindowAnimations(AlContext.options().dialogAnim);
                }
            }

            // Any Throwable from showing is printed and not rethrown, so callers can't tell
            // whether the dialog appeared.
            super.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are package-private and read directly by AbsDialog and same-package subclasses; each
     * setter returns the builder for chaining.
     */
    public static class Builder {
        int titleRes;
        CharSequence titleText;
        boolean cancelable = false;
        /**
         * Passing -1 to width disables the width override and lets show use the default dialog
         * animation.
         */
        int widthRes = R.dimen.m4399_dialog_width_normal;
        /**
         * -1 means no custom window animation.
         */
        int transitionRes = -1;
        int themeRes = R.style.m4399_Theme_Dialog_Base;

        int layoutRes;

        int positiveRes;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveAction;
        int negativeRes;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeAction;

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder layout(int layout) {
            this.layoutRes = layout;
            return this;
        }

        public Builder negativeButton(int negativeId, DialogInterface.OnClickListener listener) {
            this.negativeRes = negativeId;
            this.negativeAction = listener;
            return this;
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeAction = listener;
            return this;
        }

        public Builder positiveButton(int positiveId, DialogInterface.OnClickListener listener) {
            this.positiveRes = positiveId;
            this.positiveAction = listener;
            return this;
        }

        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveAction = listener;
            return this;
        }

        public Builder theme(int theme) {
            this.themeRes = theme;
            return this;
        }

        public Builder title(int titleId) {
            this.titleRes = titleId;
            return this;
        }

        public Builder title(CharSequence text) {
            this.titleText = text;
            return this;
        }

        public Builder transition(int anim) {
            this.transitionRes = anim;
            return this;
        }

        public Builder width(int widthId) {
            this.widthRes = widthId;
            return this;
        }
    }
}
