/*
 * Shows a progress dialog with the loading entity's text and dim level, and, when the entity's
 * last is non-zero, starts a TimeMachine whose observer detaches itself and calls the listener
 * with OK once the elapsed count reaches its threshold. Dismissal waits 800 ms and also detaches
 * the observer. Touches go to the floating ball controller, which is shown when the view is
 * created.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.aga.anti.entity.LoadingEntity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

/**
 * 防沉迷转圈时显示的 dialog
 */
class AntiLoadingDialog extends ProgressDialog {

    private final LoadingEntity loadingEntity;
    private ImageView ivProgress;

    private TimeMachine timeMachine;

    private TimeMachine.AbsoluteConditionTask absoluteConditionTask;

    AntiLoadingDialog(Activity context, LoadingEntity loadingEntity, AlListener<Void> listener) {
        super(context, loadingEntity.content);
        this.loadingEntity = loadingEntity;

        // Timing starts in the constructor, before the dialog is shown.
        startTimeMachine(listener);
    }

    private void removeTimeObserver() {
        // Both onTick and dismiss call this, and the nulls set below make a second call return
        // here.
        if (timeMachine == null || absoluteConditionTask == null) {
            return;
        }

        timeMachine.cancel();
        timeMachine.removeTimeObserver(absoluteConditionTask);
        timeMachine = null;
        absoluteConditionTask = null;
    }

    @SuppressWarnings("SameParameterValue")
    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        window.setAttributes(lp);
    }

    private void startTimeMachine(final AlListener<Void> listener) {
        // A last of 0 disables automatic completion, and an existing TimeMachine is never
        // replaced.
        if (timeMachine != null || loadingEntity.last == 0) {
            return;
        }

        timeMachine = new TimeMachine(1L);

        absoluteConditionTask = new TimeMachine.AbsoluteConditionTask(loadingEntity.last) {
            @Override
            public void onTick(boolean countingDown, long total, long lastCount,
                    long remainCount) {

                // The observer is removed before notifying, so later ticks do not call the
                // listener again.
                if (lastCount >= mThreshold) {
                    removeTimeObserver();
                    listener.onFinished(AlResult.OK);
                }
            }
        };
        timeMachine.addTimeObserver(absoluteConditionTask);
        timeMachine.start();
    }

    @Override
    public void dismiss() {
        // Closing is delayed 800 ms on a Handler bound to the calling thread's looper, and the
        // observer is detached at that moment too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeTimeObserver();
                AntiLoadingDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OperateProvider.get().getBallController().handleEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onViewCreated() {
        ivProgress = (ImageView) findViewById(R.id.m4399_id_iv_cpb);
        setDimAmount(loadingEntity.transparency);
        OperateProvider.get().getBallController().show(FabController.ShowSource.ANTI);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplies the progress colour to the spinner on every focus change.
        CircleProgressController.apply(ivProgress, Res.getColor(R.color.m4399_color_progress), 0);
    }
}
