/*
 * A full-screen, cancelable HTML dialog owned by the given activity. Both constructors give the
 * builder a fullscreen theme, the HTML layout and width -1 (the MATCH_PARENT value) before passing
 * it to HtmlDialog. Notch handling is applied once the view exists, and a single URL interceptor
 * is installed.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(
            Activity activity,
            String url,
            AbsDialog.Builder builder) {
        // Gravity 0 is the value of Gravity.NO_GRAVITY.
        this(activity, url, 0, builder);
    }

    public HtmlFullScreenDialog(
            Activity activity,
            String url,
            int gravity,
            AbsDialog.Builder builder) {
        super(activity, url, gravity,
                builder.theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .layout(R.layout.m4399_ope_support_fragment_html)
                        .width(-1)
                        .cancelable(true));
        setOwnerActivity(activity);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        NotchScreenCompat.applyOn(this);
    }

    @Override
    protected UrlInterceptor[] newInterceptors() {
        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean test(String uri) {
                return uri.startsWith("m4399://");
            }

            @Override
            public boolean intercept(WebView view, String link) {
                return false;
            }
        }};
    }
}
