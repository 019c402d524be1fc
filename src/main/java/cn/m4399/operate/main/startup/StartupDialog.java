/*
 * Dialog that always shows the first entry of Startup.results. showImage uses a WebView for a GIF
 * file that exists and is non-empty, or an ImageView for a PNG found in Startup's image cache, and
 * otherwise moves on through close. Touching the image runs the entry's enter action and sets
 * mJump, so the next loss of window focus calls close; the close button calls close too. close
 * drops the first entry and shows the next one, or clears the list and dismisses. Events are
 * reported with the current entry's id.
 */
package cn.m4399.operate.main.startup;

import util.OperateUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import java.io.File;

import org.json.JSONObject;

/**
 * 开屏图
 */
class StartupDialog extends HtmlDialog {
    /**
     * Set on touch-down after the enter action is launched, so the next focus loss advances to the
     * following image; cleared in close.
     */
    private boolean mJump;

    /**
     * Wraps the path in a minimal HTML page whose img fills the viewport, so the WebView can play
     * the GIF.
     */
    private String htmlData(String src) {
        return OperateUtils.concat("<!DOCTYPE html><html><head>    <meta charset=\"UTF-8\">    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">    <title>img</title></head><body>    <img src=\"",
                src, "\" style=\"width: 100%;height: 100%;\"/></body></html>");
    }

    public StartupDialog(Activity activity, String url, int type,
                         AbsDialog.Builder builder) {
        super(activity, url, type, builder);
        // Kept so the touch handler can pass this activity to OperateActionImpl.use.
        setOwnerActivity(activity);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Startup.showDialog already checked that entry 0 has a packing, which is the path or
        // cache key shown here.
        showImage(Startup.results.get(0).packing);
    }

    /**
     * 开屏图点击监听
     */
    private void action(int id) {
        // The close button is shown and rebound each time an image is displayed.
        setVisible(R.id.m4399_ope_special_shaped_iv_close, true);
        // 关闭
        setAction(R.id.m4399_ope_special_shaped_iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                event(71);
                close();
            }
        });

        // 加载区域控制
        findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 点击事件处理
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // The list may already be empty after close cleared it; closing again just
                    // posts another dismiss.
                    if (Startup.results.size() == 0) {
                        close();
                        return false;
                    }

                    OperateActionImpl.ProtocolSupportModel protocol = new OperateActionImpl.ProtocolSupportModel();
                    // The entry's enter JSON is parsed into a protocol model and handed to
                    // OperateActionImpl.use along with the owner activity.
                    protocol.parse(Startup.results.get(0).enter);
                    OperateActionImpl.use(getOwnerActivity(), protocol);
                    // The reported event type depends on whether AlChecker.isGameBoxInstalled
                    // returns true.
                    event(AlChecker.isGameBoxInstalled() ? 69 : 70);
                    mJump = true;
                }
                // Returning false leaves the touch unconsumed, so the view still receives it.
                return false;
            }
        });
    }

    /**
     * 关闭开屏图
     */
    private void close() {
        mJump = false;

        // 还有下一张图
        if (Startup.results.size() > 1) {
            // 移除第一张图片，直接显示第二张图
            Startup.results.remove(0);
            // showImage may call close again if this entry isn't ready, so unready entries are
            // skipped one after another.
            showImage(Startup.results.get(0).packing);
        } else {
            Startup.results.clear();
            // dismiss is posted to the main looper so it runs on the UI thread after the current
            // handler returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    /**
     * 事件上报
     */
    private void event(int type) {
        JSONObject params = new JSONObject();
        try {
            // Any exception here is caught, so the event is still reported with whatever params
            // holds, possibly an empty object.
            params.put("id", Startup.results.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventReport.reportOnce(type, params.toString());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A focus loss on its own does nothing; only after a jump does the dialog move on, so the
        // next image is waiting when the user comes back.
        if (!hasFocus && mJump) {
            close();
        }
    }

    /**
     * 显示开屏图
     */
    private void showImage(String imagePath) {
        // An empty path leaves the dialog unchanged.
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        // 有包返回，并且是gif
        if (imagePath.endsWith(Startup.TAG_GIF) && new File(imagePath).exists()
                && new File(imagePath).length() > 0) {
            // gif显示
            mWebView.setVisibility(View.VISIBLE);
            mWebView.setTranslate();
            mWebView.findViewById(R.id.m4399_smooth_progress_bar).setVisibility(View.GONE);
            ((WebView) mWebView.findViewById(R.id.m4399_native_webview))
                    .loadDataWithBaseURL(null, htmlData("file://" + imagePath), null, null, null);

            // 隐藏 PNG
            findViewById(R.id.m4399_ope_special_shaped_iv_pic).setVisibility(View.GONE);

            // Touch handling attaches only to the view that is currently visible.
            action(R.id.m4399_native_webview);
        }
        // png显示
        else if (imagePath.endsWith(Startup.TAG_PNG) &&
                Startup.sImageLoader.getBitmap(imagePath) != null) {
            mWebView.setVisibility(View.GONE);

            ImageView imageView = (ImageView) findViewById(R.id.m4399_ope_special_shaped_iv_pic);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(Startup.sImageLoader.getBitmap(imagePath));

            action(R.id.m4399_ope_special_shaped_iv_pic);
        }
        // 图片不存在，则不显示
        else {
            // Neither a ready GIF nor a cached PNG: skip to the next entry, or dismiss if this was
            // the last one.
            close();
        }
    }

    @Override
    public void onUrlError(String which, String message) {
        // 加载动图失败，忽略即可
    }
}
