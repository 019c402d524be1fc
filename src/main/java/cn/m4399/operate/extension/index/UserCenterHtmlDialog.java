/*
 * Shows a titled web page in a closable dialog with a navigation bar; its back button calls
 * onBackPressed and its tools button calls dismissAll. Game page links are intercepted and opened
 * in the game box app by their numeric id. This is skipped when the title is the information
 * center title or the router action is not supported. On dismiss, the native web view inside
 * mWebView is destroyed.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    private final String title;

    public UserCenterHtmlDialog(Activity activity, String title, String url) {
        super(activity, false, url, 0);
        this.title = title;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The inner WebView is found by id and destroyed after the parent dismiss, and skipped
        // when it is not found.
        WebView webView = (WebView) mWebView.findViewById(R.id.m4399_native_webview);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected UrlInterceptor[] newInterceptors() {
        // Interception is skipped on the information center page and when the game box does not
        // support the router action.
        if (title.equals(Res.getString(R.string.m4399_ope_uc_information_center))
                || !GameBoxAction.support("com.m4399.gamecenter.action.ROUTER")) {
            return null;
        }
        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean test(String url) {
                // Only game site urls whose last path segment is a positive number.
                boolean satisfy = AlChecker.isGameBoxInstalled()
                        && TextUtils.indexOf(url, "http://a.gamecenter.example/mobile") != -1;
                if (!satisfy) {
                    return false;
                }
                // For example, a url ending in /123.html gives the segment 123.html and the index
                // 123, so the test passes; 0.html and abc.html fail.
                String index = Uri.parse(url).getLastPathSegment().replace(".html", "");
                return TextUtils.isDigitsOnly(index) && Integer.parseInt(index) > 0;
            }

            @Override
            public boolean intercept(WebView webView, String uri) {
                // Parsed the same way as in test, which has already checked that it is a positive
                // number.
                String index = Uri.parse(uri).getLastPathSegment().replace(".html", "");
                // The game id.
                new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_index)
                        .introduction(Integer.parseInt(index))
                        .start(getOwnerActivity());
                return false;
            }
        }};

    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        final View container = findViewById(R.id.m4399_ope_id_ll_container);
        if (title.equals(Res.getString(R.string.m4399_ope_uc_information_center))) {
            // Only the information center container is drawn with a software layer.
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        new Navigation(container).title(title).backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).toolsLayout(R.layout.m4399_ope_extension_nav_tools_single_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterHtmlDialog.this.dismissAll();
            }
        });
    }

}
