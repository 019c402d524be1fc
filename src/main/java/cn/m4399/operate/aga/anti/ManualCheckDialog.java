/*
 * Shows the manual-review notice described by a ManualCheckEntity: texts, tips, links, buttons and
 * the background dim all come from that entity. onCreate looks up the views, fills them in
 * initView, wires clicks in setOnClickListener and applies the dim. The review button and the
 * foreign-player link open ForeignFragment with user credentials formatted into the entity's URL.
 * The plain link opens UCFragment, with extra identity parameters appended for the feedback page.
 * Close and switch-account clicks go to listeners the caller supplies beforehand; label taps go
 * through ALabelSupport.
 */
package cn.m4399.operate.aga.anti;

import util.OperateUtils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.aga.anti.entity.ManualCheckEntity;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * 手工审核提示框。
 */
class ManualCheckDialog extends CloseDialog implements View.OnClickListener,
        AlListener<String> {

    /**
     * Single source for every text, URL, visibility flag and the dim amount used by this dialog.
     */
    private final ManualCheckEntity entity;
    /**
     * Read only in onCreate when clicks are wired, so they must be set before the dialog is first
     * shown; until then they are null.
     */
    private View.OnClickListener onCloseListener, onSwitchAccountListener;

    /**
     * The width is chosen from the orientation at construction time, with separate portrait and
     * landscape dimensions.
     */
    ManualCheckDialog(Activity activity, ManualCheckEntity dialog) {
        super(activity, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_auth_manual_check_dialog)
                .width(OperateUtils.isPortrait()
                        ? R.dimen.m4399_ope_aga_guest_auth_w_port
                        : R.dimen.m4399_ope_aga_guest_auth_w_land));
        setOwnerActivity(activity);
        this.entity = dialog;
    }

    /**
     * Sets every view's text and visibility from the entity; the parameter order here differs from
     * setOnClickListener, where link and foreignLink are swapped.
     */
    private void initView(ImageView close,
                          LinearLayout switchAccount,
                          TextView accountName,
                          AlignTextView msgTitle,
                          AlignTextView errorTip,
                          AlignTextView tip,
                          TextView authenticate,
                          AlignTextView foreignLink,
                          AlignTextView link,
                          AlignTextView legalContent) {
        // Auth close button.
        close.setVisibility(TextUtils.isEmpty(entity.closeButton.action) ? View.GONE : View.VISIBLE);

        // Switch account: invisible keeps its space when hidden.
        ManualCheckEntity.SwitchAccountButtonBean account = entity.switchAccountButton;
        switchAccount.setVisibility(account.show ? View.VISIBLE : View.INVISIBLE);
        accountName.setText(account.name);

        msgTitle.drawText(entity.title,
                R.color.m4399_ope_color_333333,
                3,
                15);

        ImageView iconErr = findViewById(R.id.m4399_ope_id_iv_warn_tip);
        errorTip.drawText(entity.errorTipsText,
                R.color.m4399_ope_color_ff5b45,
                2,
                12);
        // 0: no display
        // 1: display icon of warn
        iconErr.setVisibility(entity.errorTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // if neither icon nor error tip is shown, hide their container.
        boolean showErrorTip = iconErr.getVisibility() == View.VISIBLE || errorTip.getVisibility() == View.VISIBLE;
        // Reads visibilities set by the lines above, so it has to stay after the error text is
        // drawn and the icon is set.
        findViewById(R.id.m4399_ope_id_ll_warn_tip).setVisibility(showErrorTip ? View.VISIBLE : View.GONE);

        tip.drawText(entity.tips,
                R.color.m4399_ope_color_bbbbbb,
                2,
                13);

        // 境外玩家登录认证
        foreignLink.drawText(entity.autLink.name,
                R.color.m4399_ope_color_primary,
                2,
                13);
        // The divider between the two links shows only when both are visible, their row when at
        // least one is.
        link.drawText(entity.link.name,
                R.color.m4399_ope_color_primary,
                2,
                13);
        // line
        findViewById(R.id.m4399_ope_id_view_line).
                setVisibility(foreignLink.getVisibility() == View.VISIBLE && link.getVisibility() == View.VISIBLE ?
                        View.VISIBLE : View.GONE);

        // aut line container
        findViewById(R.id.m4399_ope_id_ll_link)
                .setVisibility((foreignLink.getVisibility() == View.VISIBLE || link.getVisibility() == View.VISIBLE) ?
                        View.VISIBLE : View.GONE);

        // An empty button name hides the review button entirely instead of showing a blank button.
        setText(authenticate, entity.button.name);

        legalContent.drawText(entity.lawContent.content,
                R.color.m4399_ope_color_bbbbbb,
                2,
                11);
    }

    /**
     * The change takes effect only when the modified attributes are written back to the window.
     */
    private void setDimAmount(final float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        window.setAttributes(lp);
    }

    /**
     * The plain link gets both a view click, which opens its page, and a label click, which goes
     * through onFinished.
     */
    private void setOnClickListener(
            ImageView close,
            LinearLayout switchAccount,
            AlignTextView msgTitle,
            AlignTextView errorTip,
            AlignTextView tip,
            TextView authenticate,
            AlignTextView link,
            AlignTextView foreignLink,
            AlignTextView legalContent) {
        close.setOnClickListener(onCloseListener);
        switchAccount.setOnClickListener(onSwitchAccountListener);

        link.setOnClickListener(this);
        authenticate.setOnClickListener(this);
        foreignLink.setOnClickListener(this);

        msgTitle.setOnALabelClick(this);
        errorTip.setOnALabelClick(this);
        tip.setOnALabelClick(this);
        link.setOnALabelClick(this);
        foreignLink.setOnALabelClick(this);
        legalContent.setOnALabelClick(this);
    }

    private void setText(TextView target, String strings) {
        if (TextUtils.isEmpty(strings)) {
            target.setVisibility(View.GONE);
        } else {
            target.setVisibility(View.VISIBLE);
            target.setText(strings);
        }
    }

    /**
     * Only three view ids lead anywhere; for any other view builder stays null and nothing is
     * started.
     */
    @Override
    public void onClick(View view) {
        HtmlFragment.Creator builder = null;
        String url = null;
        if (view.getId() == R.id.m4399_ope_id_tv_review) {
            OperateProvider provider = OperateProvider.get();
            UserModel user = provider.user();
            // The configured URL is used as a format pattern filled with uid, access token and
            // client id, in that order.
            builder = HtmlFullScreenFragment54.Creator()
                    .clazz(ForeignFragment.class)
                    .navigation(1)
                    .url(String.format(entity.button.url,
                            user.uid,
                            user.accessToken,
                            provider.config().basic.clientId));
        } else if (view.getId() == R.id.m4399_ope_id_atv_foreign) {
            OperateProvider provider = OperateProvider.get();
            UserModel user = provider.user();
            builder = HtmlFullScreenFragment54.Creator()
                    .clazz(ForeignFragment.class)
                    .navigation(1)
                    .url(String.format(entity.autLink.url,
                            user.uid,
                            user.accessToken,
                            provider.config().basic.clientId));
        } else if (view.getId() == R.id.m4399_ope_id_atv_link) {
            url = entity.link.url;
            // For the feedback page path, udid, uid and access token are appended with a leading
            // '&', so they join a query string already on the URL.
            if (null != url
                    && url.contains("my.feedback-host.example/feedback/")) {
                url += "&udid=" + OperateProvider.get().udid()
                        + "&uid=" + OperateProvider.get().user().uid
                        + "&accessToken=" + OperateProvider.get().user().accessToken;
            }
            // This link opens UCFragment, which gives the page the clientNegotiation bridge,
            // instead of ForeignFragment.
            builder = HtmlFullScreenFragment54.Creator().clazz(UCFragment.class)
                    .navigation(1)
                    .url(url);
        }

        if (null != builder) {
            builder.start(getOwnerActivity(), OperateActivity.class);
        }
    }

    /**
     * Views are filled before listeners are attached, and the caller's close and switch listeners
     * are read here, once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        ImageView close = findViewById(R.id.m4399_ope_id_iv_close);
        LinearLayout switchAccount = findViewById(R.id.m4399_ope_id_ll_account);
        TextView accountName = findViewById(R.id.m4399_ope_id_tv_account);

        AlignTextView msgTitle = findViewById(R.id.m4399_ope_id_atv_title);
        AlignTextView errorTip = findViewById(R.id.m4399_ope_id_atv_warn_tip);
        AlignTextView tip = findViewById(R.id.m4399_ope_id_atv_tip);

        AlignTextView foreignLink = findViewById(R.id.m4399_ope_id_atv_foreign);
        AlignTextView link = findViewById(R.id.m4399_ope_id_atv_link);
        TextView authenticate = findViewById(R.id.m4399_ope_id_tv_review);
        AlignTextView legalContent = findViewById(R.id.m4399_ope_id_atv_destroy);

        initView(close,
                switchAccount,
                accountName,
                msgTitle,
                errorTip,
                tip,
                authenticate,
                foreignLink,
                link,
                legalContent);
        setOnClickListener(close,
                switchAccount,
                msgTitle,
                errorTip,
                tip,
                authenticate,
                link,
                foreignLink,
                legalContent);
        // The dim comes from the entity's transparency value; the ball is then shown for the ANTI
        // source.
        setDimAmount(entity.transparency);

        OperateProvider.get().getBallController().show(FabController.ShowSource.ANTI);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Label taps in any of the drawn texts land here with the label data and this dialog as
        // context.
        ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
    }

    /**
     * Returns this so both setters can be chained before show.
     */
    ManualCheckDialog setOnCloseListener(View.OnClickListener onClose) {
        onCloseListener = onClose;
        return this;
    }

    ManualCheckDialog setOnSwitchAccountListener(View.OnClickListener onSwitch) {
        onSwitchAccountListener = onSwitch;
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is passed to the ball controller before normal dialog handling.
        OperateProvider.get().getBallController().handleEvent(event);
        return super.onTouchEvent(event);

    }
}
