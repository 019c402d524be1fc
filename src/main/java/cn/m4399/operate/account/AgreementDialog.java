/*
 * Shows the login agreement described by an AgreementEntity. The button labels are HTML from the
 * entity, and each button runs the action named by its func string. Building the dialog sets the
 * "key_need_agree" preference to true. An "ok" tap with a network connection clears that flag,
 * stores the protocol version, runs privacy initialisation and reports success. A "cancel" tap
 * reports failure code 1 and still stores the protocol version. A "kill_process" tap reports code
 * 5, which the ApiAccount login and switch flows answer by force-quitting. Label clicks inside the
 * three text views are routed through onFinished to ALabelSupport.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * 授权协议
 */
class AgreementDialog extends ActionDialog implements AlListener<String> {
    /**
     * Read by onViewCreated to fill the title, content and read views.
     */
    private final AgreementEntity entity;

    AgreementDialog(final Activity activity, final AgreementEntity entity,
                    final AlListener<Void> listener) {
        // An empty or null label passes null for that button; otherwise the label is parsed as
        // HTML.
        super(activity, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_account_agreement_dialog)
                .width(R.dimen.m4399_dialog_width_medium)
                .negativeButton(TextUtils.isEmpty(entity.cancel) ? null : Html.fromHtml(entity.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onClickListener(dialog, entity.cancelFunc, listener);
                            }
                        })
                .positiveButton(TextUtils.isEmpty(entity.ok) ? null : Html.fromHtml(entity.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onClickListener(dialog, entity.okFunc, listener);
                            }
                        }));
        setOwnerActivity(activity);
        this.entity = entity;
        // Set on every construction, before the user chooses. Only the "ok" path resets it to
        // false, so "cancel" and "kill_process" leave it true.
        SdkPreference.set("key_need_agree", true);
    }

    /**
     * Unrecognised func strings fall to default: the dialog stays open and the listener is never
     * called.
     */
    private static void onClickListener(DialogInterface dialog, String func,
                                        AlListener<Void> finishedListener) {
        ConfigModel config = OperateProvider.get().config();
        switch (func) {
            case "ok":
                // Without a network, the method returns before dismissing or calling the listener,
                // so the dialog stays open and the user can tap again.
                if (!AlChecker.isNetworkValid()) {
                    ActivityExt.toast(R.string.m4399_ope_share_pic_down_error);
                    return;
                }

                dialog.dismiss();

                // A null config or null login section skips all persistence, but success is still
                // reported below.
                if (null != config && null != config.login) {
                    //确定的时机采集协议版本号
                    SdkPreference.set("key_auth_agreement_protocol", config.login.protocol);

                    SdkPreference.set("key_need_agree", false);

                    //用户同意授权协议后 所有协议内容初始化
                    OperateProvider.get().onPrivacyAgreement();

                    // Runs after the protocol version is stored, the flag is cleared and privacy
                    // initialisation is done.
                    AuthAgreementDialogProvider.agree(config.login.protocol);
                }

                // The listener hears success only after the dialog is dismissed.
                finishedListener.onFinished(AlResult.OK);
                break;
            case "cancel":
                dialog.dismiss();
                // The failure result is delivered before the protocol version is stored; the early
                // returns below only skip that storing.
                finishedListener.onFinished(new AlResult<Void>(1, false,
                                R.string.m4399_ope_account_login_disagreement));
                if (null == config) {
                    return;
                }

                if (null == config.login) {
                    return;
                }

                //取消的时机也要采集协议版本号
                SdkPreference.set("key_auth_agreement_protocol", config.login.protocol);

                break;

            // Code 5 is the value the ApiAccount flows map to App.forceQuit on the game activity.
            case "kill_process":
                dialog.dismiss();
                finishedListener.onFinished(new AlResult<Void>(5, false,
                        R.string
                                .m4399_ope_quit_game));
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Called for label clicks in any of the three text views; the clicked label's string is
        // handed to ALabelSupport together with this dialog.
        ALabelSupport.onALabelClick(getOwnerActivity(), this,
                result.data());
    }

    /**
     * Caps the scroll view at 70dp converted to pixels; e.g. at display density 2.0 the cap is 140
     * px.
     */
    @Override
    protected void onViewCreated() {
        ((MaxHeightScrollView) findViewById(R.id.m4399_ope_id_msv_read))
                .setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, Res.resource()
                        .getDisplayMetrics()));

        AlignTextView atvTitle = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_title);
        AlignTextView atvContent = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_content);
        AlignTextView atvRead = (AlignTextView) findViewById(R.id.m4399_ope_id_atv_read);

        atvTitle.drawText(entity.title, R.color.m4399_ope_color_333333, 4.5f, 16);
        atvContent.drawText(entity.content, R.color.m4399_ope_color_333333, 4, 14);
        atvRead.drawText(entity.read, R.color.m4399_ope_color_666666, 4, 10);

        // All three views report label clicks to this dialog's onFinished.
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        atvRead.setOnALabelClick(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 先隐藏占位视图
        final View placeholder = findViewById(R.id
                .m4399_ope_id_agreement_placeholder);
        // Runs on every focus change, gained or lost: the placeholder is hidden at once and shown
        // again 500 ms later.
        placeholder.setVisibility(View.GONE);
        // 500ms后再显示
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }
}
