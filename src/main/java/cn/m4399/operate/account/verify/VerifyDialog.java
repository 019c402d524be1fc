/*
 * Base for full-screen verification dialogs: it forces a full-screen, no-title black theme on the
 * given builder and keeps the listener that receives the verification outcome. When the view is
 * created, it applies the notch adjustment and attaches a navigation bar with the verification
 * title to the fragment container. Pressing that bar's back action closes the dialog and reports a
 * cancelled result to the listener.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.Navigation;

abstract class VerifyDialog extends AbsDialog {
    protected final AlListener<RetValue> mListener;

    public VerifyDialog(Activity activity, Builder builder, AlListener<RetValue> listener) {
        super(activity, builder.width(-1).theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        mListener = listener;
        setOwnerActivity(activity);
    }

    @Override
    protected void applyParams() {
    }

    @Override
    protected void onViewCreated() {
        NotchScreenCompat.applyOn(this);
        new Navigation(findViewById(R.id.m4399_ope_fragment_container))
                .title(R.string.m4399_ope_verify_dialog_title)
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Calls AbsDialog's dismiss directly, so any dismiss override in a
                        // subclass is skipped on back, before the cancelled result (code 3, not
                        // successful) goes to the listener.
                        VerifyDialog.super.dismiss();
                        mListener.onFinished(new AlResult<>(3, false, R.string.m4399_ope_verify_cancelled));
                    }
                });
    }
}
