/*
 * Shows a modal coupon-verification prompt with a title, body text, an optional close icon and an
 * optional confirm button. The confirm button opens a full-screen page for the given url. When
 * that page is dismissed with code 1 or 2, the caller's listener receives OK and this dialog
 * closes as well. While created, the dialog observes the user provider so that an account change
 * closes it. dismiss removes that observer again, so the registration in onViewCreated and the
 * removal in dismiss must stay paired.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * 优惠券验证 对话框
 */
public class CouponVerifyDialog extends AbsDialog implements Observer {

    private final String title;
    private final String content;
    private final String btnStr;
    private final String url;
    private final boolean closeVisible;
    private final AlListener<Void> listener;
    /**
     * Time of the last accepted confirm click in milliseconds, used for the two-second guard
     * against repeated clicks.
     */
    private long lastClickTime;

    public CouponVerifyDialog(final Activity context, String title, String content,
                              String btnStr, String url, boolean closeVisible,
                              final AlListener<Void> listener) {
        // cancelable(true) lets the back key close the dialog, while the next line stops taps
        // outside it from doing so.
        super(context, new Builder().layout(R.layout.m4399_ope_coupon_verify_dialog).cancelable(true).width(R.dimen.m4399_ope_dialog_width_304));
        setCanceledOnTouchOutside(false);
        // The owner activity is needed later to host the full-screen page opened from the confirm
        // button.
        setOwnerActivity(context);

        this.title = title;
        this.content = content;
        this.btnStr = btnStr;
        this.url = url;
        this.closeVisible = closeVisible;
        this.listener = listener;
    }

    @Override
    protected void applyParams() {
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the observer here pairs with the registration at the end of onViewCreated; the
        // close icon, a completed verification and an account change all close through this
        // method.
        OperateProvider.get().deleteUserObserver(this);
    }

    @Override
    protected void onViewCreated() {
        // 关闭按钮显示逻辑判断
        View btnClose = findViewById(R.id.m4399_ope_id_iv_close);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the header does not
        // shift when it is hidden.
        btnClose.setVisibility(closeVisible ? View.VISIBLE : View.INVISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        AlignTextView titleView = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_coupon_verify_title);
        AlignTextView contentView = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_coupon_verify_content);
        Button confirmBtn = (Button) findViewById(R.id.m4399_ope_id_btn_coupon_verify_confirm);
        titleView.drawText(title, R.color.m4399_ope_color_333333, 4.5F, 16);
        contentView.drawText(content, R.color.m4399_ope_color_666666, 2, 14);
        // The button appears only when both its label and its target url are non-empty; otherwise
        // it is removed from the layout entirely.
        if (TextUtils.isEmpty(btnStr) || TextUtils.isEmpty(url)) {
            confirmBtn.setVisibility(View.GONE);
        } else {
            confirmBtn.setText(btnStr);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: a second click 1500 ms after an accepted one is ignored, while one
                    // 2000 ms or later is accepted and resets the timestamp.
                    if (System.currentTimeMillis() - lastClickTime < 2000) { // 防止重复点击
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    final BindPhoneFullScreenDialog dialog = new BindPhoneFullScreenDialog(getOwnerActivity(), url);
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Only codes 1 and 2 count as completion; any other code returns the
                            // user to this dialog without calling the listener.
                            if (dialog.code == 1 || dialog.code == 2) {
                                listener.onFinished(AlResult.OK);
                                dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }

        OperateProvider.get().addUserObserver(this);
    }

    @Override
    public void update(Observable o, Object model) {
        // 当账号切换时，关闭对话框
        if (model instanceof UserModel) {
            if (isShowing()) {
                dismiss();
            }
        }
    }
}
