/*
 * Shows one image full screen in a WebView built from an inline HTML page, and closes on a finger
 * lift, the back button or the back key.
 */
package cn.m4399.operate.component;

import util.OperateUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The fullscreen image.
 */
public class FullscreenImgDialog extends FullscreenDialog {
    /**
     * Base for resolving a relative image URL in the generated page.
     */
    private final String mBaseUrl;
    private final String mUrl;

    /**
     * Wraps src in a page that centers the image vertically on black, scaled to the full width
     * without exceeding the height. Example: src "a.png" becomes the attribute value of the single
     * img element.
     */
    private String html(String src) {
        return OperateUtils.concat(
                "<!DOCTYPE html>\n" +
                        "<html lang=\"en\">\n" +
                        "\n" +
                        "<head>\n" +
                        "    <meta charset=\"UTF-8\">\n" +
                        "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                        "    <title>fullscreen img</title>\n" +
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
                        "        .image {\n" +
                        "            max-height: 100%;\n" +
                        "            width: 100%;\n" +
                        "            object-fit: contain;\n" +
                        "        }\n" +
                        "    </style>\n" +
                        "</head>\n" +
                        "\n" +
                        "<body>\n" +
                        "    <div class=\"container\">\n" +
                        "        <img class=\"image\" src=\"", src, "\" />\n" +
                        "    </div>\n" +
                        "</body>\n" +
                        "\n" +
                        "</html>");
    }

    public FullscreenImgDialog(Context context, String baseUrl, String url) {
        super(context);
        this.mBaseUrl = baseUrl;
        this.mUrl = url;
    }

    @Override
    protected void onAddChild(FrameLayout parent) {
        // Re-enables the back-key cancel that the base class turns off.
        setCancelable(true);

        final WebView wv = new WebView(parent.getContext()) {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouchEvent(MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        FullscreenImgDialog.this.dismiss();
                        break;
                }
                return true;
            }
        };
        // A null MIME type makes WebView treat the generated page as text/html.
        wv.loadDataWithBaseURL(mBaseUrl, html(mUrl), null, null, null);

        parent.addView(wv);
    }

    @Override
    protected void onBack() {
        dismiss();
    }
}
