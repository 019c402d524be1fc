/*
 * Base dialog that closes itself when a broadcast with ACTION is sent, and delays its real
 * dismissal. The receiver is registered on the application context when the dialog is built and
 * unregistered on the first dismiss.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Anti-addiction dialog which closes on the ACTION broadcast.
 */
public class CloseDialog extends ActionDialog {
    /**
     * Including the game key makes each game's dialogs react only to their own close broadcast.
     * The value is computed once when the class loads, so OperateCenter's config has to exist by
     * then.
     */
    public static final String ACTION =
            "close.secondary.dialog" + OperateCenter.getInstance().getConfig().getGameKey();
    private BroadcastReceiver receiver;

    public CloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        this.setOwnerActivity(activity);

        initBroadCast(activity);
    }

    private void initBroadCast(Activity activity) {
        //注册广播接收
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Calls the overridden dismiss, so a broadcast also unregisters the receiver
                    // and waits before closing; any failure is only printed.
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // From API 33 a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing here; AuthDialog sets up its views in onCreate instead.
     */
    @Override
    protected void onViewCreated() {
    }

    @Override
    public void dismiss() {
        // Unregisters only once: receiver is nulled afterwards, so a second dismiss (for example a
        // broadcast followed by the close button) skips this step.
        if (getOwnerActivity() != null && receiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }

        // The real close runs 800 ms later on a Handler bound to the calling thread's looper.
        // Exceptions from closing are printed and swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    CloseDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }
}
