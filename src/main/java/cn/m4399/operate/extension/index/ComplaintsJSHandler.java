/*
 * Bridge whose `onCommitSuccess` is called by page JavaScript and passed on to a single listener;
 * `setListener` must be called before the page can call it.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

public class ComplaintsJSHandler {

    public interface ComplaintsListener {
        void onCommitSuccess();
    }

    private ComplaintsListener mListener;

    @SuppressLint("DefaultLocale")
    @JavascriptInterface
    public void onCommitSuccess() {
        mListener.onCommitSuccess();
    }

    public void setListener(ComplaintsListener listener) {
        mListener = listener;
    }
}
