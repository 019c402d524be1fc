/*
 * Customer service page built on a full-screen web fragment, with a native question box under the
 * web content. Text typed in the box is sent to the page by calling its window functions through
 * loadUrl, and the page reaches native code through CustomerServiceJs, registered as "android". A
 * global layout listener on the activity's decor view detects the soft keyboard and scrolls the
 * content above it; sendQuestionEvent adds this listener from initView and onDestroy removes it.
 * The page is locked to portrait while open and returns to the configured orientation on destroy.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.component.DefaultTextWatcher;

import org.json.JSONObject;

public class CustomerServiceFragment extends HtmlFullScreenBackGameFragment
        implements View.OnTouchListener {

    /**
     * Created in initView and used to hide the keyboard after a send or on a touch.
     */
    private CustomerServiceJs jsHandler;
    private EditText edtQuestion;
    /**
     * Set once a layout pass sees the keyboard; onTouch reads it.
     */
    private boolean isKeyboardShowing;
    private View decorView;

    /**
     * Kept so that onDestroy can remove the same listener instance from the decor view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

    /**
     * 监听软键盘显示事件
     */
    private ViewTreeObserver.OnGlobalLayoutListener getGlobalLayoutListener(
            final View parentView, final View contentView) {
        return onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // onDestroy nulls decorView, so a late callback does nothing.
                if (decorView == null) return;

                // Example: a parent measured at 2000 px and a visible frame of 1200 px give a
                // heightDiff of 800, so the content scrolls up 800 px; a heightDiff of 0 scrolls
                // it back to the top.
                Rect r = new Rect();
                //获取当前界面可视部分
                decorView.getWindowVisibleDisplayFrame(r);
                //获取父布局的高度
                int screenHeight = parentView.getMeasuredHeight();
                //计算键盘的高度
                int heightDiff = screenHeight - r.height();
                //滚动内容以避开键盘
                contentView.scrollTo(0, heightDiff);
                //若大于0时，说明键盘弹出了
                if (heightDiff > 0) {
                    isKeyboardShowing = true;
                }
                // Posting defers the page's scroll call until after the current layout pass. It
                // runs on every layout change, not only when the keyboard opens.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:window.editorScrollToBottom(0);");
                    }
                });
            }
        };
    }

    /**
     * 问题提交
     */
    private void sendQuestionEvent() {
        // Must run after initView has found edtQuestion and created jsHandler, because the
        // listeners below use both.
        final TextView tvSend = mRootView.findViewById(R.id.m4399_ope_id_tv_send);
        edtQuestion.setMovementMethod(ScrollingMovementMethod.getInstance());
        edtQuestion.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Send is enabled only when the text holds something other than whitespace; each
                // edit also notifies the page.
                tvSend.setEnabled(
                        !TextUtils.isEmpty(edtQuestion.getText().toString().trim()));
                mWebView.loadUrl("javascript:window.editorInputStatus();");
            }
        });
        // The keyboard listener is attached only if the activity is valid. Otherwise decorView
        // stays null and onDestroy removes nothing.
        if (AlChecker.isActivityValid(getActivity())) {
            // 监听键盘显示事件
            decorView = getActivity().getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(getGlobalLayoutListener(
                    mRootView.findViewById(R.id.m4399_ope_id_ll_parent),
                    mRootView.findViewById(R.id.m4399_ope_id_ll_content))
            );
        }
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 转义为 JS 字符串字面量，避免引号或换行破坏脚本
                mWebView.loadUrl("javascript:window.editorRenderData("
                        + JSONObject.quote(edtQuestion.getText().toString()) + ");");
                // Clearing the box fires afterTextChanged again, which disables Send.
                edtQuestion.setText("");
                jsHandler.hideSoftInputFromWindow();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_customer_service_fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initView() {
        super.initView();

        // onDestroy restores the orientation from the config.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        edtQuestion = mRootView.findViewById(R.id.m4399_ope_id_edt_question);
        // Exposes jsHandler to the page as window.android and gives it the question box.
        mWebView.addJsInterface(jsHandler = new CustomerServiceJs(getActivity(),
                        edtQuestion),
                "android"
        );

        // The page receives the user state and the game key through the user agent string.
        mWebView.appendUserAgent(
                "State/" + OperateProvider.get().user().state
                        + " GameKey/" + OperateCenter.getInstance().getConfig().getGameKey()
        );
        // Lets onTouch hide the keyboard when the user touches the web content.
        mWebView.setOnTouchListener(this);
        sendQuestionEvent();
    }

    @Override
    public void onDestroy() {
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        // Removing the listener stops it from firing after this fragment is gone.
        if (decorView != null && onGlobalLayoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            decorView = null;
        }

        super.onDestroy();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (isKeyboardShowing) {
            // 隐藏键盘
            jsHandler.hideSoftInputFromWindow();
        }
        // Returning false leaves the touch to the WebView.
        return false;
    }

    @Override
    public void onUrlError(String url, String desc) {
        super.onUrlError(url, desc);
        // On a load error the question bar is hidden. Tapping the error container shows the
        // WebView and the question bar again and reloads mEntryUrl.
        findViewById(R.id.m4399_ope_ll_question).setVisibility(View.GONE);
        mViewError.findViewById(R.id.m4399_webview_error_view_container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mWebView.setVisibility(View.VISIBLE);
                        mViewError.setVisibility(View.GONE);
                        findViewById(R.id.m4399_ope_ll_question).setVisibility(View.VISIBLE);
                        mWebView.reloadUrl(mEntryUrl);
                    }
                }
        );
    }
}
