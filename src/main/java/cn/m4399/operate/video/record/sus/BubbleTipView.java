/*
 * Shows a one-time tip bubble as an overlay window on the game activity, once per user id, using a
 * flag kept in SdkPreference. show() reads and clears that flag, measures the layout to place it
 * at a padding from the top-left that depends on orientation, and makes a tap on the content
 * remove it. It also fills in the text with the selected duration and then adds the view again.
 * mAddToWindow tracks whether the view is currently added, so detaching twice is harmless.
 */
package cn.m4399.operate.video.record.sus;

import util.OperateUtils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.video.record.container.Set;

class BubbleTipView {
    private boolean mAddToWindow;
    private final View mTipView;

    /**
     * An UNSPECIFIED measure gives the view's natural size. The offset is 16dp x and 70dp y in
     * portrait, and 50dp on both axes otherwise; attachToWindow uses only left and top.
     */
    private Rect showingArea() {
        int sac = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mTipView.measure(sac, sac);
        int measuredWidth = mTipView.getMeasuredWidth(), measuredHeight;
        measuredHeight = mTipView.getMeasuredHeight();
        int paddingX = OperateUtils.isPortrait() ? Res.dip2px(16f) : Res.dip2px(50f);
        int paddingY = OperateUtils.isPortrait() ? Res.dip2px(70f) : Res.dip2px(50f);
        return new Rect(paddingX, paddingY, paddingX + measuredWidth, paddingY + measuredHeight);
    }

    BubbleTipView(Context context) {
        mTipView = View.inflate(context, R.layout.m4399_record_sus_bubble_arrow_bg, null);
    }

    /**
     * Read-and-clear: the first call for a uid returns true and stores false, so every later call
     * returns false even if the bubble was never actually shown.
     */
    private static boolean isFirstEnter() {
        String key = "key_first_enter_pop_" + OperateProvider.get().user().uid;
        boolean b = SdkPreference.get(key, true);
        if (b) SdkPreference.set(key, false);
        return b;
    }

    void attachToWindow(Rect rect) {
        WindowManager.LayoutParams params = RecorderFake.createLayoutParams();
        params.x = rect.left;
        params.y = rect.top;
        ((WindowManager) OperateProvider.get().gameActivity()
                .getSystemService(Context.WINDOW_SERVICE))
                .addView(mTipView, params);

        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            mTipView.setPadding(mTipView.getPaddingLeft(),
                    mTipView.getPaddingTop(),
                    mTipView.getPaddingRight() + Res.dip2px(16f),
                    mTipView.getPaddingBottom());
        }
        mAddToWindow = true;
    }

    /**
     * Errors from removeView are ignored, and the flag is cleared either way, so a later attach
     * starts fresh.
     */
    void detachFromWindow() {
        if (!mAddToWindow) {
            return;
        }
        WindowManager wm = (WindowManager) OperateProvider.get().gameActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            try {
                wm.removeView(mTipView);
            } catch (Exception ignore) {
            }
        }
        mAddToWindow = false;
    }

    void show() {
        if (!isFirstEnter()) {
            return;
        }
        View execution = mTipView.findViewById(R.id.m4399_record_fab_tip_content_click);
        Rect rect = showingArea();
        execution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detachFromWindow();
            }
        });

        ((TextView) mTipView.findViewById(R.id.m4399_record_fab_pop_content))
                .setText(Res.getString(R.string.m4399_record_suspension_pop_content,
                        Set.selectDur()));

        // Removing first keeps addView from getting a view that is already attached, which
        // WindowManager rejects with an exception.
        detachFromWindow();
        attachToWindow(rect);
    }
}
