/*
 * Lets a web page's file input pick images by starting a chooser activity from the HtmlFragment
 * and handing the result back to the WebView. On Android 5.0 and later, onShowFileChooser keeps
 * the array callback and starts the intent from FileChooserParams under REQUEST_SELECT_FILE. The
 * older openFileChooser methods keep a single-Uri callback and start an ACTION_GET_CONTENT chooser
 * under FILE_CHOOSER_RESULT_CODE. The fragment must forward its results to onActivityResult, which
 * delivers the pending callback once and clears it.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * 图片选择, 通过 HtmlFragment 启动选择界面并接收结果
 */
public class FileChooseWebChromeClient extends AlWebView.BaseWebChromeClient {
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private static final int REQUEST_SELECT_FILE = 100;
    private final HtmlFragment htmlFragment;

    /**
     * Pending callbacks; each is delivered once in onActivityResult and set to null after it.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    /**
     * Narrows the intent to one package with an image type; returns false if starting it throws
     * for any reason, true otherwise.
     */
    private boolean tryMiuiFileChooser(Intent intent) {
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The branch follows the running SDK, so on 5.0 and later only REQUEST_SELECT_FILE results
        // are handled, and before that only FILE_CHOOSER_RESULT_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE && uploadMessageArray != null) {
                uploadMessageArray.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
                uploadMessageArray = null;
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (uploadMessage == null) {
                    return;
                }

                // A cancelled pick or a missing intent delivers null, e.g. RESULT_CANCELED gives
                // onReceiveValue(null).
                Uri result = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    // For Android >=5.0
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A callback still pending from an earlier request is answered with null first, so it is
        // not left without a value before the new one replaces it.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        try {
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // The callback is cleared before returning false, so a later result cannot deliver a
            // value to it.
            uploadMessageArray = null;
            ActivityExt.toast(R.string.m4399_webview_show_file_chooser_failed);
            return false;
        }
    }

    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }
}
