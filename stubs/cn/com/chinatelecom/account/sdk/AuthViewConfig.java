/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry): what the auth
 * page puts into the views of the caller's layout (logo, privacy text, the privacy web page's
 * title) and which views report their taps to the caller. The fields are read by the stand-in's
 * pages.
 */
package cn.com.chinatelecom.account.sdk;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class AuthViewConfig {
    public int logoViewId;
    public int logoRes;
    /** Layout params of the logo, in pixels or MATCH_PARENT/WRAP_CONTENT. */
    public int logoWidth;
    public int logoHeight;
    public boolean logoHidden;
    public int logoOffsetY;

    public int privacyTextViewId;
    public CharSequence privacyText;

    public int webNavId;
    public int webTitleId;

    public List<Integer> clickIds = new ArrayList<>();
    public OnViewClickListener clickListener;

    private AuthViewConfig() {
    }

    public static class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        public Builder setLogoView(int viewId, int logoRes, int width, int height, boolean hidden, int offsetY) {
            config.logoViewId = viewId;
            config.logoRes = logoRes;
            config.logoWidth = width;
            config.logoHeight = height;
            config.logoHidden = hidden;
            config.logoOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, CharSequence text) {
            config.privacyTextViewId = viewId;
            config.privacyText = text;
            return this;
        }

        /** The nav bar of the privacy web page, and the title view inside it. */
        public Builder setPrivacyWebviewActivity(int navViewId, int titleViewId) {
            config.webNavId = navViewId;
            config.webTitleId = titleViewId;
            return this;
        }

        public Builder setViewClickListener(ArrayList<Integer> viewIds, OnViewClickListener listener) {
            config.clickIds = new ArrayList<>(viewIds);
            config.clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}
