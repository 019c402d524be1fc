/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry): the layouts of
 * the auth page, of its privacy dialog and of the privacy web page, the view ids inside them, and
 * the page transitions. The fields are read by the stand-in's pages.
 */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    public int authLayoutId;
    public int navReturnId;
    public int phoneId;
    public int brandId;
    public int loginBtnId;
    public int loadingId;
    public int loginTextId;
    public int otherLoginId;
    public int privacyCheckboxId;
    public int privacyTextId;

    public int privacyDialogLayoutId;
    public int dialogPrivacyId;
    public int dialogCancelId;
    public int dialogConfirmId;

    public int webviewLayoutId;
    public int webReturnId;
    public int webProgressId;
    public int webViewId;

    public int startEnterAnim;
    public int startExitAnim;
    public int finishEnterAnim;
    public int finishExitAnim;

    private AuthPageConfig() {
    }

    public static class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int layoutId) {
            config.authLayoutId = layoutId;
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturnId, int phoneId, int brandId, int loginBtnId,
                                              int loadingId, int loginTextId, int otherLoginId,
                                              int privacyCheckboxId, int privacyTextId) {
            config.navReturnId = navReturnId;
            config.phoneId = phoneId;
            config.brandId = brandId;
            config.loginBtnId = loginBtnId;
            config.loadingId = loadingId;
            config.loginTextId = loginTextId;
            config.otherLoginId = otherLoginId;
            config.privacyCheckboxId = privacyCheckboxId;
            config.privacyTextId = privacyTextId;
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            config.privacyDialogLayoutId = layoutId;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacyId, int cancelId, int confirmId) {
            config.dialogPrivacyId = privacyId;
            config.dialogCancelId = cancelId;
            config.dialogConfirmId = confirmId;
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            config.webviewLayoutId = layoutId;
            return this;
        }

        public Builder setWebviewActivityViewIds(int returnId, int progressId, int webViewId) {
            config.webReturnId = returnId;
            config.webProgressId = progressId;
            config.webViewId = webViewId;
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            config.startEnterAnim = enterAnim;
            config.startExitAnim = exitAnim;
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            config.finishEnterAnim = enterAnim;
            config.finishExitAnim = exitAnim;
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
