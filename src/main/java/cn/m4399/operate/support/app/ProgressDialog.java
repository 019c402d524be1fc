/*
 * Modal dialog with a wrap-content width that shows a large circular spinner and an optional
 * message. Either constructor stores the message, applyParams writes it into the layout's text
 * view, and onViewCreated attaches the animated spinner drawable. show builds the dialog from a
 * string resource and displays it in one call.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.progress.CircleProgressController;

public class ProgressDialog extends AbsDialog {
    private final CharSequence mMsg;

    public ProgressDialog(@NonNull Activity activity, @StringRes int messageId) {
        super(activity, new Builder().layout(R.layout.m4399_ope_support_dialog_progress_layout)
                .width(WindowManager.LayoutParams.WRAP_CONTENT)
                .theme(R.style.m4399_Theme_Dialog_Base));
        // The string resource is resolved once, here, so later resource changes do not affect this
        // dialog.
        mMsg = Res.getString(messageId);
    }

    public ProgressDialog(@NonNull Activity activity, CharSequence msg) {
        super(activity, new Builder().layout(R.layout.m4399_ope_support_dialog_progress_layout)
                .width(WindowManager.LayoutParams.WRAP_CONTENT)
                .theme(R.style.m4399_Theme_Dialog_Base));
        mMsg = msg;
    }

    public static ProgressDialog show(@NonNull Activity activity, @StringRes int messageId) {
        ProgressDialog dialog = new ProgressDialog(activity, messageId);
        dialog.show();
        return dialog;
    }

    @Override
    protected void applyParams() {
        // A null or empty message leaves the text view as the layout defines it.
        if (!TextUtils.isEmpty(mMsg)) {
            setText(R.id.m4399_id_tv_progress_message, mMsg);
        }
    }

    @Override
    protected void onViewCreated() {
        ImageView progressView = (ImageView) findViewById(R.id.m4399_id_iv_cpb);
        // Uses the LARGE size and the shared progress colour, unlike the one-argument
        // CircleProgressController.apply, which uses DEFAULT.
        CircleProgressController.apply(progressView, Res.getColor(R.color.m4399_color_progress), CircleProgressController.LARGE);
    }

    /**
     * Writes to the view directly without updating mMsg.
     */
    public void setMessage(@StringRes int messageId) {
        setText(R.id.m4399_id_tv_progress_message, messageId);
    }
}
