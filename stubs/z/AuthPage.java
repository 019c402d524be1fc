/*
 * Stand-in for the China Mobile one-key login SDK (not served by any registry): the auth page
 * builder, whose setters fill the theme (a_2) that the auth page is drawn from.
 */
package z;

public final class AuthPage {
    private AuthPage() {
    }

    public static class Builder extends a_2.a_3 {
        /** Copied into the theme by finishBuild: the page shows the layout set by setLayout. */
        public boolean customLayout;

        public void setDefaults() {
            theme = new a_2();
        }

        public void clearViews() {
            theme.layout = 0;
            theme.titleLayout = 0;
        }

        public void setLayout(int layoutRes) {
            theme.layout = layoutRes;
        }

        public void finishBuild() {
            theme.customLayout = customLayout;
        }

        public void setLoginTextColor(int color) {
            theme.loginTextColor = color;
        }

        public void setLoginBgResName(String drawableName) {
            theme.loginBgResName = drawableName;
        }

        public void setLoginText(String text, int color, int size) {
            theme.loginText = text;
            theme.loginTextColor = color;
            theme.loginTextSize = size;
        }

        public void setLoginMarginTop(int marginTop) {
            theme.loginMarginTop = marginTop;
        }

        public void setLoginTopOffset(int topOffset) {
            theme.loginTopOffset = topOffset;
        }

        public void setLoginHeight(int height) {
            theme.loginHeight = height;
        }

        public void setLoginMargins(int left, int right) {
            theme.loginMarginLeft = left;
            theme.loginMarginRight = right;
        }

        public void setLoginClickListener(LoginListener listener) {
            theme.loginListener = listener;
        }

        public void setPhoneTextSize(int size) {
            theme.phoneTextSize = size;
        }

        public void setPhoneTextColor(int color) {
            theme.phoneTextColor = color;
        }

        public void setPhoneMarginTop(int marginTop) {
            theme.phoneMarginTop = marginTop;
        }

        public void setPhoneTopOffset(int topOffset) {
            theme.phoneTopOffset = topOffset;
        }

        public void setTitleLayout(int layoutRes) {
            theme.titleLayout = layoutRes;
        }

        public void setTitleTextSize(int size) {
            theme.titleTextSize = size;
        }

        public void setTitleTextColor(int color) {
            theme.titleTextColor = color;
        }

        public void setCheckedImage(String drawableName) {
            theme.checkedImage = drawableName;
        }

        public void setUncheckedImage(String drawableName) {
            theme.uncheckedImage = drawableName;
        }

        public void setCheckboxImages(String checked, String unchecked) {
            theme.checkedImage = checked;
            theme.uncheckedImage = unchecked;
        }

        public void setPrivacyChecked(boolean checked) {
            theme.privacyChecked = checked;
        }

        public void setPrivacyText(String text, String name1, String url1, String name2, String url2,
                                   String name3, String url3, String name4, String url4) {
            theme.privacyText = text;
            theme.privacyLinks = new String[]{name1, url1, name2, url2, name3, url3, name4, url4};
        }

        public void setPrivacyTextStyle(int size, int color, int operatorColor) {
            theme.privacyTextSize = size;
            theme.privacyTextColor = color;
            theme.privacyOperatorColor = operatorColor;
        }

        public void setPrivacyLinkStyle(int color, int linkColor) {
            theme.privacyTextColor = color;
            theme.privacyLinkColor = linkColor;
        }

        public void setPrivacyCheckboxFirst() {
            theme.privacyCheckboxFirst = true;
        }

        public void setPrivacyTextFirst() {
            theme.privacyTextFirst = true;
        }

        public void setPrivacyLinkDefault() {
            theme.privacyLinkInBrowser = true;
        }

        public void setPrivacyUncheckedToast(String toast) {
            theme.privacyUncheckedToast = toast;
        }

        public void setPrivacyEnd() {
            theme.privacyAtEnd = true;
        }
    }
}
