package cn.m4399.operate.account.onekey.api;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

import java.util.Map;

/**
 * Fluent login UI settings. Every setter returns this, and logo and animations stay 0 unless set.
 */
public class LoginUiModel extends LoginModel {

    private int appLogo;
    private int appNameRes;
    private String appNameText;

    private int loginActivityLayout;

    private int startEnterAnimation;
    private int startExitAnimation;
    private int finishEnterAnimation;
    private int finishExitAnimation;

    private PrivacySpannableHolder privacySpanHolder;
    private ExtendViewHolder[] extendViewHolders;

    private boolean privacyChecked;
    private int privacyConfirmDialogLayout;
    private int privacyContentActivityLayout;

    /**
     * Privacy starts unchecked. The default app name, layouts and dialogs come from the SDK
     * resources.
     */
    public LoginUiModel() {
        appNameRes = R.string.ct_account_default_app_name;
        loginActivityLayout = R.layout.ct_account_auth_activity;

        privacyChecked = false;
        privacyConfirmDialogLayout = R.layout.ct_account_privacy_dialog;
        privacyContentActivityLayout = R.layout.ct_account_privacy_webview_activity;
    }

    public int appLogo() {
        return appLogo;
    }

    public LoginUiModel appLogo(int appLogo) {
        this.appLogo = appLogo;
        return this;
    }

    /**
     * Name of application.
     *
     * @param appNameRes resource id of application name, such as R.string.app
     * @return The current Model
     */
    public LoginUiModel appName(int appNameRes) {
        this.appNameRes = appNameRes;
        return this;
    }

    /**
     * Priority is higher than {@link #appName(int)}
     */
    public LoginUiModel appName(String appNameText) {
        this.appNameText = appNameText;
        return this;
    }

    public int appNameRes() {
        return appNameRes;
    }

    public String appNameText() {
        return appNameText;
    }

    /**
     * Extends your view to this.
     */
    public LoginUiModel extendView(ExtendViewHolder... extendViewHolders) {
        // The array is stored as passed. A call with no arguments stores an empty array, which
        // noExtendView treats the same as null.
        this.extendViewHolders = extendViewHolders;
        return this;
    }

    public ExtendViewHolder[] extendViewHolders() {
        return extendViewHolders;
    }

    /**
     * Overridden only to narrow the return type, so chained calls can keep using the UI setters.
     */
    @Override
    public LoginUiModel extraArg(String key, String value) {
        super.extraArg(key, value);
        return this;
    }

    @Override
    public LoginUiModel extraArg(Map<String, String> extraArg) {
        super.extraArg(extraArg);
        return this;
    }

    /**
     * Finish login activity animation.
     *
     * @param enterAnim Animation resource id for enter anim.
     * @param exitAnim  Animation resource id for exit anim.
     * @return The current Model.
     */
    public LoginUiModel finishActivityAnimation(int enterAnim,
                                                int exitAnim) {
        finishEnterAnimation = enterAnim;
        finishExitAnimation = exitAnim;
        return this;
    }

    public int finishEnterAnimation() {
        return finishEnterAnimation;
    }

    public int finishExitAnimation() {
        return finishExitAnimation;
    }

    /**
     * Override to use your Activity Layout;
     */
    public LoginUiModel loginActivityLayout(int loginActivityLayout) {
        this.loginActivityLayout = loginActivityLayout;
        return this;
    }

    public int loginActivityLayout() {
        return loginActivityLayout;
    }

    public boolean noExtendView() {
        return extendViewHolders == null || extendViewHolders.length <= 0;
    }

    /**
     * If privacy agreement's checker is checked or not.
     *
     * @param privacyChecked The privacy agreement's checker status.
     * @return The current Model
     */
    public LoginUiModel privacyChecked(boolean privacyChecked) {
        this.privacyChecked = privacyChecked;
        return this;
    }

    public boolean privacyChecked() {
        return privacyChecked;
    }

    /**
     * Layout for privacy confirm dialog.
     */
    public LoginUiModel privacyConfirmDialogLayout(int privacyConfirmDialogLayout) {
        this.privacyConfirmDialogLayout = privacyConfirmDialogLayout;
        return this;
    }

    public int privacyConfirmDialogLayout() {
        return privacyConfirmDialogLayout;
    }

    /**
     * Layout for privacy content activity.
     */
    public LoginUiModel privacyContentActivityLayout(int privacyContentActivityLayout) {
        this.privacyContentActivityLayout = privacyContentActivityLayout;
        return this;
    }

    public int privacyContentActivityLayout() {
        return privacyContentActivityLayout;
    }

    /**
     * No holder content, display application name and operator privacy default.
     *
     * @return Spannable holder for agreement checking tips. When the holder is null, the default
     * format and privacy will be constructed.
     */
    public PrivacySpannableHolder privacySpannableHolder() {
        // The default is built once on first call and cached. Changing appName afterwards does not
        // change it, but privacySpans(null) makes it rebuild.
        if (privacySpanHolder == null) {
            // A non-empty appNameText wins over appNameRes. An empty string falls back to the
            // resource.
            String appName = TextUtils.isEmpty(appNameText) ? Res.getString(appNameRes) : appNameText;
            // The default includes an OperatorPrivacy, so validate() returns 0. Color id 0 skips
            // the color lookup.
            privacySpanHolder = new PrivacySpannableHolder(R.string.ct_account_fmt_link_privacy_activity,
                    new PrivacySpannableHolder.OperatorPrivacy(0),
                    new PrivacySpannableHolder.Content(appName, 0));
        }
        return privacySpanHolder;
    }

    /**
     * Spannable holder for agreement checking tips.
     *
     * @param privacySpanHolder Holder
     * @return The current Model
     */
    public LoginUiModel privacySpans(PrivacySpannableHolder privacySpanHolder) {
        this.privacySpanHolder = privacySpanHolder;
        return this;
    }

    /**
     * Start login activity animation.
     *
     * @param enterAnim Animation resource id for enter anim.
     * @param exitAnim  Animation resource id for exit anim.
     * @return The current Model.
     */
    public LoginUiModel startActivityAnimation(int enterAnim, int exitAnim) {
        startEnterAnimation = enterAnim;
        startExitAnimation = exitAnim;
        return this;
    }

    public int startEnterAnimation() {
        return startEnterAnimation;
    }

    public int startExitAnimation() {
        return startExitAnimation;
    }

    /**
     * {@link #extendViewHolders} of LoginUiModel.
     */
    public final static class ExtendViewHolder {
        public final int view;
        public final View.OnClickListener listener;

        public ExtendViewHolder(int extendViewId, View.OnClickListener listener) {
            this.view = extendViewId;
            this.listener = listener;
        }
    }
}
