/*
 * Stand-in for the China Mobile one-key login SDK (not served by any registry): the theme of the
 * auth page, under the obfuscated name the callers use. The fields are read by the stand-in's
 * auth page; sizes are in dp (text in sp), 0 keeps the platform default. The nested a_3 is the
 * builder base that AuthPage.Builder fills.
 */
package z;

public class a_2 implements Cloneable {
    public boolean customLayout;
    public int layout;

    public int titleLayout;
    public int titleTextSize;
    public int titleTextColor;

    public int phoneTextSize;
    public int phoneTextColor;
    /** Top of the number below the title bar, and from the page top when there is no title bar. */
    public int phoneMarginTop;
    public int phoneTopOffset;

    public String loginText;
    public int loginTextSize;
    public int loginTextColor;
    public String loginBgResName;
    public int loginMarginTop;
    public int loginTopOffset;
    public int loginHeight;
    public int loginMarginLeft;
    public int loginMarginRight;
    public LoginListener loginListener;

    public String checkedImage;
    public String uncheckedImage;
    public boolean privacyChecked;
    /** Privacy text, with the operator clause placeholder, and up to four name/url pairs. */
    public String privacyText;
    public String[] privacyLinks = new String[0];
    public int privacyTextSize;
    public int privacyTextColor;
    public int privacyOperatorColor;
    public int privacyLinkColor;
    public String privacyUncheckedToast;
    /** Checkbox before the text rather than after it. */
    public boolean privacyCheckboxFirst;
    /** Text aligned to the start rather than centred. */
    public boolean privacyTextFirst;
    /** Clause names open their url in the browser rather than being only coloured. */
    public boolean privacyLinkInBrowser;
    /** Privacy row at the bottom of the page rather than under the login button. */
    public boolean privacyAtEnd;

    a_2 copy() {
        try {
            a_2 theme = (a_2) super.clone();
            theme.privacyLinks = privacyLinks.clone();
            return theme;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class a_3 {
        protected a_2 theme = new a_2();

        /** Builds the theme from what was set so far. */
        public a_2 L() {
            return theme.copy();
        }
    }
}
