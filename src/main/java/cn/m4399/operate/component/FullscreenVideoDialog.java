/*
 * Plays one video full screen in a WebView built from an inline HTML page whose video element has
 * controls and autoplay. The dialog can be closed by the back key as well as the back button, and
 * the WebView it creates is torn down on close.
 */
package cn.m4399.operate.component;

import util.OperateUtils;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The fullscreen video.
 */
public class FullscreenVideoDialog extends FullscreenDialog {
    private final String mUrl;
    /**
     * Public, and null before onAddChild and after dismiss, so outside callers must check it
     * before use.
     */
    public WebView mWebView;

    /**
     * Same layout as the image page, with the source in a video element; the player fills the
     * width and never exceeds the screen height.
     */
    private String html(String src) {
        return OperateUtils.concat(
                "<!DOCTYPE html>\n" +
                        "<html lang=\"en\">\n" +
                        "<head>\n" +
                        "    <meta charset=\"UTF-8\">\n" +
                        "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                        "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                        "    <title>fullscreen video</title>\n" +
                        "    <style type=\"text/css\">\n" +
                        "        html {\n" +
                        "            height: 100%;\n" +
                        "        }\n" +
                        "\n" +
                        "        body {\n" +
                        "            height: 100%;\n" +
                        "            margin: 0;\n" +
                        "            background-color: black;\n" +
                        "        }\n" +
                        "\n" +
                        "        .container {\n" +
                        "            height: 100%;\n" +
                        "            display: flex;\n" +
                        "            align-items: center;\n" +
                        "        }\n" +
                        "\n" +
                        "        .video {\n" +
                        "            max-height: 100%;\n" +
                        "            width: 100%;\n" +
                        "            object-fit: contain;\n" +
                        "        }\n" +
                        "    </style>\n" +
                        "</head>\n" +
                        "\n" +
                        "<body>\n" +
                        "    <div class=\"container\">\n" +
                        "        <video class=\"video\" controls autoplay src=\"", src, "\"></video>\n" +
                        "    </div>\n" +
                        "</body>\n" +
                        "\n" +
                        "</html>");
    }

    public FullscreenVideoDialog(Context context, String url) {
        super(context);
        this.mUrl = url;
    }

    @Override
    protected void onAddChild(FrameLayout parent) {
        // Re-enables the back-key cancel that the base class turns off.
        setCancelable(true);

        mWebView = new WebView(parent.getContext());
        WebSettings webSettings = mWebView.getSettings();
        // On API 17 and later the user-gesture requirement is lifted so the autoplay attribute can
        // start playback without a tap; earlier versions keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        // No base URL is given, so a relative src has nothing to resolve against and the source
        // should be absolute.
        mWebView.loadDataWithBaseURL(null, html(mUrl), null, null, null);

        parent.addView(mWebView);
    }

    @Override
    protected void onBack() {
        dismiss();
    }

    /**
     * Back, the back button and the host all close the dialog here; the page and its player go
     * with it.
     */
    @Override
    public void dismiss() {
        // super.dismiss runs first so the dialog is gone before its WebView is destroyed; nulling
        // the field makes a repeated dismiss skip the destroy.
        super.dismiss();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * The host forwards its lifecycle here so that playback pauses while hidden. Before onAddChild
     * has run, or after dismiss, there is no WebView, so this does nothing.
     */
    public void pause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void resume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }
}
