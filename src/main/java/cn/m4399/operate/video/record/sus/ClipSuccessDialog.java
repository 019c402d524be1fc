/*
 * Shows a translucent dialog near the top of the screen to report a finished clip, 3 seconds after
 * showSuccess is called. It closes itself 3 seconds after its view is created unless a scroll
 * gesture has already closed it. Every dismiss restarts recording on the owner activity unless the
 * recorder status is 2 or 6. Both delays go through ApiRecordImpl.postDelay.
 */
package cn.m4399.operate.video.record.sus;

import util.OperateUtils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.R;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.video.record.container.ApiRecordImpl;

class ClipSuccessDialog extends AbsDialog {
    private boolean mClose;
    private GestureDetector mGestureDetector;

    /**
     * The offset from the top is 20dp, plus the status bar height in portrait on a notched screen;
     * for example, at density 3 with an 80px status bar, y = 60 + 80 = 140px.
     */
    @Override
    protected void applyParams() {
        applyWidth();
        Window w = getWindow();
        WindowManager.LayoutParams params = w.getAttributes();
        if (OperateUtils.isPortrait() && NotchScreenCompat.notchWidth() != 0) {
            int dip2px = Res.dip2px(20f);
            int h = NotchScreenCompat.statusHeight(getOwnerActivity());
            params.y = dip2px + h;
        } else {
            params.y = Res.dip2px(20f);
        }
        w.setAttributes(params);
        w.setGravity(Gravity.TOP);
    }

    ClipSuccessDialog(Activity client, AbsDialog.Builder builder) {
        super(client, builder
                .layout(R.layout.m4399_record_sus_bubble_clip_success)
                .width(R.dimen.m4399_ope_record_dialog_width_big_elevation)
                .transition(R.style.m4399_Operate_Anim_Record_ClipSuccess)
                .theme(R.style.m4399_Operate_Theme_Dialog_Translucent_ClipSuccess));
        setOwnerActivity(client);
    }

    static void showSuccess(final Activity activity) {
        ApiRecordImpl.singleton().postDelay(new Runnable() {
            @Override
            public void run() {
                ClipSuccessDialog dialog = new ClipSuccessDialog(activity, new AbsDialog.Builder());
                dialog.show();
            }
        }, 3000L);
    }

    /**
     * Runs on every dismiss path (timer, scroll, or system), so each one can call startRecord.
     */
    @Override
    public void dismiss() {
        switch (ApiRecordImpl.singleton().status()) {
            case 2:
            case 6:
                break;
            default:
                ApiRecordImpl.singleton().startRecord(getOwnerActivity());
                break;
        }
        super.dismiss();
    }

    /**
     * The event goes to the gesture detector only and is not consumed; mGestureDetector exists
     * only after onViewCreated.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    protected void onViewCreated() {
        findViewById(R.id.m4399_record_clip_success_ll).setElevation(Res.dip2px(4f));
        ApiRecordImpl.singleton().postDelay(new Runnable() {
            @Override
            public void run() {
                if (!mClose) {
                    dismiss();
                }
            }
        }, 3000L);

        // onScroll may fire several times during one drag, and each call dismisses again; mClose
        // stops the delayed runnable from adding one more dismiss.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                dismiss();
                mClose = true;
                return true;
            }
        });
    }
}
