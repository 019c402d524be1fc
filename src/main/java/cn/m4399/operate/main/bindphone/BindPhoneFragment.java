/*
 * Hosts the phone-binding web page full screen and turns what the page reports into one callback.
 * The page calls result or onResult through the "bindPhoneCallback" JavaScript object to store a
 * code and message, and onResult also closes the activity. onDestroy then maps the stored code and
 * delivers it to the listener held by OperateProvider.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.Res;

/**
 * 绑定手机号码页面.
 */
public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int STATE_BOUND_SERVER = 201;
    private static final int STATE_BOUND_CANCEL = -2;
    private static final int STATE_BOUND_SUCCESS_CLOSE = 2;
    private static final int STATE_BOUND_SUCCESS = 1;
    /**
     * Stays -2 until the page reports, and onDestroy maps an unreported -2 to 1.
     */
    private int code = STATE_BOUND_CANCEL;
    private String message = Res.getString(R.string.m4399_ope_bind_phone_cancel_bind);

    @Override
    public void onDestroy() {
        OpeResultListener listener = OperateProvider.get().getPhoneBindResultListener();
        // Mapping: -2 becomes 1, 1 or 2 become 0, and any other code, such as 201, is passed
        // through unchanged.
        if (code == STATE_BOUND_CANCEL) {
            code = STATE_BOUND_SUCCESS;
        } else {
            code = (code == STATE_BOUND_SUCCESS || code == STATE_BOUND_SUCCESS_CLOSE) ? 0 : code;
        }
        listener.onResult(code, message);
        // 恢复游戏配置的屏幕方向
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    @JavascriptInterface
    public void result(int code, String message) {
        // Only stores the values; the listener is told later, from onDestroy.
        this.code = code;
        this.message = message;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mWebView.addJsInterface(this, "bindPhoneCallback");
        // 绑定手机页面固定为竖屏
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    public void onResult(int code, String message) {
        this.code = code;
        this.message = message;
        finishActivity();
    }
}
