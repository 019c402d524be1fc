/*
 * Real-name verification dialog: it fills its layout from an AuthDialogEntity, lets the user type
 * a name and an ID number, and submits them through IdCardProvider.bindRequest when the commit
 * button is tapped. onCreate looks up the views, passes them to initView for text and visibility,
 * then to setOnClickListener for wiring, and finally applies the entity's dim level and shows the
 * floating ball. Close and switch-account behaviour comes from listeners the caller sets before
 * show(). Whether an auth-result listener was set decides payTag, which picks the pay variant of
 * the switch-account button and whether a successful submit closes the caller's dialogs.
 */
package cn.m4399.operate.aga.anti;

import util.OperateUtils;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.aga.anti.entity.AuthDialogEntity;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.DefaultTextWatcher;

class AuthDialog extends CloseDialog implements View.OnClickListener, AlListener<String> {
    private final AuthDialogEntity entity;
    private View.OnClickListener onCloseListener;
    private View.OnClickListener onSwitchAccountListener;
    private ImageView ivWarn;
    /**
     * Kept as a field so the submit callback can later replace the warning text with the server's
     * error message.
     */
    private AlignTextView atvWarn;
    private EditText edtName;
    private EditText edtIdentify;
    private TextView tvCommit;
    /**
     * Set only by the pay flow, and read once in onCreate to derive payTag, so it must be assigned
     * before the first show().
     */
    private AlListener<Void> onAuthResultListener;
    /**
     * True when onAuthResultListener was non-null at onCreate. It selects paySwitchAccountButton
     * over switchAccountButton and makes a successful submit notify onAuthResultListener.
     */
    private boolean payTag;

    /**
     * The width is a different dimension resource for portrait and landscape, chosen once when the
     * dialog is built, so rotating later does not change it.
     */
    AuthDialog(Activity activity, AuthDialogEntity entity) {
        super(activity, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_auth_dialog)
                .width(OperateUtils.orientationPortrait() ? R.dimen.m4399_ope_aga_guest_auth_w_port
                        : R.dimen.m4399_ope_aga_guest_auth_w_land));
        this.setOwnerActivity(activity);
        this.entity = entity;
    }

    private void initView(
            ImageView ivClose,
            LinearLayout llSwitchAccount,
            TextView tvSwitchAccount,
            AlignTextView atvTitle,
            AlignTextView atvError,
            TextView tvName,
            TextView tvIdentify,
            AlignTextView atvTips,
            AlignTextView atvForeign,
            AlignTextView atvLink,
            AlignTextView atvDestroy) {
        // Close
        ivClose.setVisibility(TextUtils.isEmpty(entity.closeButton.action) ?
                View.GONE : View.VISIBLE);

        // Account
        AuthDialogEntity.SwitchAccountButtonBean button =
                payTag ? entity.paySwitchAccountButton : entity.switchAccountButton;
        // INVISIBLE rather than GONE keeps the row's space in the layout when the switch-account
        // button is hidden.
        llSwitchAccount.setVisibility(button.show ? View.VISIBLE : View.INVISIBLE);
        tvSwitchAccount.setText(button.name);

        // Title
        atvTitle.drawText(entity.title, R.color.m4399_ope_color_333333, 3f,
                15);

        // Error tips
        ivWarn = findViewById(R.id.m4399_ope_id_iv_warn_tip);
        atvError.drawText(entity.errorTipsText, R.color.m4399_ope_color_ff5b45, 2f,
                12);
        ivWarn.setVisibility(entity.errorTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // The warning row is shown when either the icon (errorTipsIcon == 1) or the error text
        // view is visible after drawText. For example, icon flag 0 with a hidden text view
        // collapses the whole row.
        findViewById(R.id.m4399_ope_id_ll_warn_tip).setVisibility(
                ivWarn.getVisibility() == View.VISIBLE || atvError.getVisibility() == View.VISIBLE ?
                        View.VISIBLE : View.GONE);

        // Name & Identify
        setText(tvName, entity.labelName);
        setText(tvIdentify, entity.labelIdCard);
        // The input boxes copy their label's visibility, so an empty labelName hides both the name
        // label and its EditText.
        edtName.setVisibility(tvName.getVisibility());
        edtIdentify.setVisibility(tvIdentify.getVisibility());
        edtName.setHint(entity.inputNamePlaceholder);
        edtIdentify.setHint(entity.inputIdCardPlaceholder);

        // Tips
        atvTips.drawText(entity.tips, R.color.m4399_ope_color_bbbbbb, 2f, 13);

        atvForeign.drawText(entity.autLink.name, R.color.m4399_ope_color_primary, 2f, 13);
        atvLink.drawText(entity.link.name, R.color.m4399_ope_color_primary, 2f, 13);
        // The separator needs both links visible, while the link row below needs only one.
        findViewById(R.id.m4399_ope_id_view_line).setVisibility(
                atvForeign.getVisibility() == View.VISIBLE && atvLink.getVisibility() == View.VISIBLE
                        ? View.VISIBLE
                        : View.GONE);
        findViewById(R.id.m4399_ope_id_ll_link).setVisibility(
                atvForeign.getVisibility() == View.VISIBLE || atvLink.getVisibility() == View.VISIBLE
                        ? View.VISIBLE
                        : View.GONE);
        // An empty button name hides the commit button through setText.
        setText(tvCommit, entity.button.name);

        atvDestroy.drawText(entity.lawContent.content, R.color.m4399_ope_color_bbbbbb, 2f, 11);
    }

    /**
     * Changes to the window's LayoutParams take effect only once setAttributes is called, so the
     * params are read, edited and written back.
     */
    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    private void setOnClickListener(
            ImageView ivClose,
            LinearLayout llSwitchAccount,
            AlignTextView atvTitle,
            AlignTextView atvError,
            AlignTextView atvTips,
            AlignTextView atvLink,
            AlignTextView atvForeign,
            AlignTextView atvDestroy) {
        // The listeners are read from their fields at this point, which is during onCreate on the
        // first show(). setOnCloseListener and setOnSwitchAccountListener therefore have to be
        // called before show().
        ivClose.setOnClickListener(onCloseListener);
        llSwitchAccount.setOnClickListener(onSwitchAccountListener);
        // One watcher serves both inputs. After any edit the commit button is enabled only if both
        // fields are non-empty, so a name with an empty ID leaves it disabled.
        DefaultTextWatcher watcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                tvCommit.setEnabled(!TextUtils.isEmpty(edtName.getText()) &&
                        !TextUtils.isEmpty(edtIdentify.getText()));
            }
        };
        edtName.addTextChangedListener(watcher);
        edtIdentify.addTextChangedListener(watcher);
        // The dialog handles plain clicks on commit and on the two links itself in onClick, and
        // label taps inside any rich text in onFinished.
        atvLink.setOnClickListener(this);
        tvCommit.setOnClickListener(this);
        atvForeign.setOnClickListener(this);

        // Set label click listeners
        atvTitle.setOnALabelClick(this);
        atvError.setOnALabelClick(this);
        atvTips.setOnALabelClick(this);
        atvLink.setOnALabelClick(this);
        atvForeign.setOnALabelClick(this);
        atvDestroy.setOnALabelClick(this);
    }

    /**
     * Hides the view for null or empty content instead of showing a blank line; initView then
     * copies the resulting visibility to other views.
     */
    private void setText(TextView view, String content) {
        if (TextUtils.isEmpty(content)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(content);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.m4399_ope_id_tv_commit) {
            // Submits the typed name and ID exactly as entered; the result arrives asynchronously
            // in the listener below.
            IdCardProvider.bindRequest(getOwnerActivity(), edtName.getText().toString(),
                    edtIdentify.getText().toString(),
                    this, null, new AlListener<IdCardProvider.CertifyModel>() {
                        @Override
                        public void onFinished(AlResult<IdCardProvider.CertifyModel> result) {
                            // On success the pay flow is told through onAuthResultListener, which
                            // the provider uses to close this dialog and the pay dialog, and the
                            // server's message is toasted. This callback dismisses nothing itself.
                            if (result.success()) {
                                if (payTag) {
                                    onAuthResultListener.onFinished(AlResult.OK);
                                }

                                // Toast result message returned by backend server.
                                ActivityExt.toast(result.message());
                            } else if (!TextUtils.isEmpty(result.message())) {
                                // A failure that carries a message replaces the warning text and
                                // re-evaluates the warning row the same way initView does. A
                                // failure without a message changes nothing.
                                atvWarn.refreshText(result.message(),
                                        R.color.m4399_ope_color_ff5b45, 2f, 12);
                                findViewById(R.id.m4399_ope_id_ll_warn_tip).setVisibility(
                                        ivWarn.getVisibility() == View.VISIBLE ||
                                                atvWarn.getVisibility() == View.VISIBLE ?
                                                View.VISIBLE : View.GONE);
                            }
                        }
                    });
        } else {
            // Both links open a full-screen web page inside OperateActivity. Any other view id
            // returns before creator is used.
            HtmlFragment.Creator creator = null;
            if (v.getId() == R.id.m4399_ope_id_atv_foreign) {
                OperateProvider operateProvider = OperateProvider.get();
                UserModel user = operateProvider.user();
                // autLink.url is a format string filled in order with uid, access token and client
                // id.
                creator = HtmlFullScreenFragment54.Creator()
                        .clazz(ForeignFragment.class)
                        .navigation(1)
                        .url(String.format(entity.autLink.url,
                                user.uid,
                                user.accessToken,
                                operateProvider.config().basic.clientId));
            } else if (v.getId() == R.id.m4399_ope_id_atv_link) {
                // udid, uid and access token are appended as query parameters only for links whose
                // URL contains the feedback path checked here. The appended text starts with '&',
                // so such a URL already carries a query string. A null URL skips the check and is
                // passed on unchanged.
                String url = (entity.link.url != null && entity.link.url.contains("my.portal.example/feedback/"))
                        ? entity.link.url + "&udid=" + OperateProvider.get().udid()
                        + "&uid=" + OperateProvider.get().user().uid
                        + "&accessToken=" + OperateProvider.get().user().accessToken
                        : entity.link.url;
                creator = HtmlFullScreenFragment54.Creator()
                        .clazz(UCFragment.class)
                        .navigation(1)
                        .url(url);
            } else {
                return;
            }
            creator.start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not dismiss it, so the user has to act on one of its
        // buttons.
        this.setCanceledOnTouchOutside(false);
        // Evaluated once here, so a listener set after show() does not switch the dialog into pay
        // mode.
        payTag = onAuthResultListener != null;

        ImageView ivClose = findViewById(R.id.m4399_ope_id_iv_close);
        LinearLayout llSwitchAccount = findViewById(R.id.m4399_ope_id_ll_account);
        TextView tvSwitchAccount = findViewById(R.id.m4399_ope_id_tv_account);
        AlignTextView atvTitle = findViewById(R.id.m4399_ope_id_atv_title);
        atvWarn = findViewById(R.id.m4399_ope_id_atv_warn_tip);
        TextView tvName = findViewById(R.id.m4399_ope_id_tv_name);
        TextView tvIdentify = findViewById(R.id.m4399_ope_id_tv_identify);
        AlignTextView atvTips = findViewById(R.id.m4399_ope_id_atv_tip);
        AlignTextView atvForeign = findViewById(R.id.m4399_ope_id_atv_foreign);
        AlignTextView atvLink = findViewById(R.id.m4399_ope_id_atv_link);
        tvCommit = findViewById(R.id.m4399_ope_id_tv_commit);
        edtName = findViewById(R.id.m4399_ope_id_edt_name);
        edtIdentify = findViewById(R.id.m4399_ope_id_edt_identify);
        AlignTextView tvDestroy = findViewById(R.id.m4399_ope_id_atv_destroy);
        initView(
                ivClose,
                llSwitchAccount,
                tvSwitchAccount,
                atvTitle,
                atvWarn,
                tvName,
                tvIdentify,
                atvTips,
                atvForeign,
                atvLink,
                tvDestroy);
        setOnClickListener(ivClose,
                llSwitchAccount,
                atvTitle,
                atvWarn,
                atvTips,
                atvLink,
                atvForeign,
                tvDestroy);
        // transparency from the response sets how strongly the screen behind the dialog is dimmed.
        setDimAmount(entity.transparency);

        // The floating ball is shown with the ANTI source while this dialog is up, and
        // onTouchEvent forwards touches to it.
        OperateProvider.get().getBallController().show(FabController.ShowSource.ANTI);
    }

    // AlListener<String>.onFinished(AlResult<String>)
    @Override
    public void onFinished(AlResult<String> result) {
        // Label taps from every AlignTextView wired in setOnClickListener arrive here with the
        // tapped label's data, which ALabelSupport handles against the owner activity.
        ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch is passed to the floating-ball controller first, then handled by the normal
        // dialog logic.
        OperateProvider.get().getBallController().handleEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Returns void, unlike the other setters, so in a chain it must come last.
     */
    void setOnAuthResultListener(AlListener<Void> onAuthResultListener) {
        this.onAuthResultListener = onAuthResultListener;
    }

    AuthDialog setOnCloseListener(View.OnClickListener onCloseListener) {
        this.onCloseListener = onCloseListener;
        return this;
    }

    AuthDialog setOnSwitchAccountListener(View.OnClickListener onSwitchAccountListener) {
        this.onSwitchAccountListener = onSwitchAccountListener;
        return this;
    }
}
