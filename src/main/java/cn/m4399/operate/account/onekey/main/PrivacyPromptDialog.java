/*
 * Shows a confirmation dialog with a cancel button, a confirm button and a privacy text whose
 * linked items can be tapped. The layout comes from the LoginUiModel, and the text comes from
 * PrivacyStringBuilder. Taps on the text's spans are routed back to this dialog's abstract
 * callback with the owner activity. Subclasses decide what agreeing and opening a privacy item do.
 * The dialog itself only dismisses after either button.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.PrivacySpannableHolder;

public abstract class PrivacyPromptDialog extends Dialog {

    private final int mLayoutId;
    private final LoginUiModel mLoginUiModel;

    /**
     * The activity is set as owner so that getOwnerActivity below returns it when a privacy span
     * is tapped.
     */
    public PrivacyPromptDialog(Activity activity, LoginUiModel uiModel) {
        super(activity, R.style.ct_account_dialog_theme);
        mLayoutId = uiModel.privacyConfirmDialogLayout();
        mLoginUiModel = uiModel;
        setOwnerActivity(activity);
    }

    /**
     * Called on confirm, before the dialog is dismissed.
     */
    public abstract void onAgreePrivacyProtocol();

    public abstract void onPrivacySpanClicked(Activity activity, PrivacySpannableHolder.Privacy privacy);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the cancel, confirm and privacy views with the ids looked up
        // below.
        setContentView(mLayoutId);
        findViewById(R.id.ct_account_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ct_account_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgreePrivacyProtocol();
                dismiss();
            }
        });
        TextView textView = (TextView) findViewById(R.id.ct_account_dialog_privacy);
        // LinkMovementMethod lets the TextView pass taps to its clickable spans, and the
        // transparent highlight hides the selection tint on tap.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));

        textView.setText(new PrivacyStringBuilder() {

            @Override
            protected void onPrivacySpanClicked(Activity activity, PrivacySpannableHolder.Privacy privacy) {
                PrivacyPromptDialog.this.onPrivacySpanClicked(activity, privacy);
            }

            @Override
            public Activity getActivity(View view) {
                // Taps resolve to the dialog's owner activity rather than to the view's context.
                return getOwnerActivity();
            }
        }.build(mLoginUiModel));
    }
}
