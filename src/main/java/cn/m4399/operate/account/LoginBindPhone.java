/*
 * Decides from server config whether a phone-binding page follows login, and shows that page in a
 * full-screen web fragment. parse stores the redirect settings in static fields. openBind, called
 * from Login.postAga, either reports OK at once or opens BindPhoneFragment. The fragment reports
 * through the static listener when it is destroyed: code 0 if binding succeeded or skipping was
 * allowed, otherwise it logs the user out and reports code 1.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.Navigation;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {
    private static boolean mOpen;
    private static String mUrl;
    private static String mTitle;
    private static boolean mSkip;
    private static AlListener<Void> mListener;

    /**
     * Walks connects → event (type "redirect") → url (type "phone"). Missing connects or a
     * non-redirect event turn binding off, but a url of another type returns with the previous
     * settings left as they were.
     */
    public static void parse(JSONObject data) {
        JSONObject connect = data.optJSONObject("connects");
        if (connect == null) {
            mOpen = false;
            return;
        }
        JSONObject event = connect.optJSONObject("event");
        if ((event == null) || !"redirect".equals(event.optString("type"))) {
            mOpen = false;
            return;
        }
        JSONObject url = event.optJSONObject("url");
        if ((url == null) || !"phone".equals(url.optString("type"))) {
            return;
        }
        mSkip = event.optJSONObject("btn_skip") != null;
        mTitle = event.optString("title");
        mOpen = true;
        String param = url.optString("value");
        // Example: "a/b#c" becomes "a/b?isHideTop=1#c". A value with no "#" leaves mUrl unchanged.
        String[] urls = param.split("#");
        // Insert isHideTop=1 in front of the "#" part of the url
        if (urls.length > 1) {
            mUrl = urls[0] + "?isHideTop=1#" + urls[1];
        }
    }

    /**
     * An invalid activity returns without calling the listener. When binding is off or there is no
     * URL, the listener gets OK (code 0), which lets postAga go on to activation.
     */
    public static void openBind(final Activity activity, AlListener<Void> listener) {
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        if (!mOpen || TextUtils.isEmpty(mUrl)) {
            listener.onFinished(AlResult.OK);
            return;
        }
        mListener = listener;
        BindPhoneProvider.bindPhoneState(new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                // The page opens only when the bind-state query returns 0. For other codes the
                // stored listener is not invoked here.
                if (code == 0) {
                    HtmlFragment.Creator()
                            .clazz(BindPhoneFragment.class)
                            .title(mTitle)
                            .url(mUrl)
                            .navigation(0)
                            .start(activity, OperateActivity.class);
                }
            }
        });
    }

    /**
     * Registered as a user observer and as the JavaScript object "bindPhoneCallback", so either a
     * user change or a page callback can close it.
     */
    public static class BindPhoneFragment extends HtmlFullScreenFragment implements Observer {
        private static final int STATE_BOUND_SUCCESS = 2;
        private static final int STATE_BOUND_SUCCESS_NO_CLOSE = 1;
        private int mCode;
        private String mMessage;

        @Override
        protected void initView() {
            super.initView();
            if (!AlChecker.isActivityValid(getActivity())) {
                return;
            }
            // Only skippable pages can be cancelled. The right navigation text becomes the skip
            // button and the return button is hidden; a non-skippable page hides the right button
            // instead.
            setCancelable(mSkip);
            OperateProvider.get().addUserObserver(this);
            mWebView.addJsInterface(this, "bindPhoneCallback");

            new Navigation(findViewById(R.id.m4399_navigation_bar)).toolsLayout(
                    R.layout.m4399_ope_extension_nav_tools_single_text, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishActivity();
                        }
                    });
            int id;
            if (mSkip) {
                id = R.id.m4399_nav_return;
                TextView btnSkip = (TextView) findViewById(R.id.m4399_operate_nav_right);
                btnSkip.setText(Res.getString(R.string.m4399_ope_account_bind_skip));
                btnSkip.setTextSize(14);
                btnSkip.setTextColor(Res.getColor(R.color.m4399_ope_color_bind_skip));
            } else {
                id = R.id.m4399_operate_nav_right;
            }
            setVisible(id, false);
        }

        @JavascriptInterface
        public void onResult(int code, String message) {
            mCode = code;
            mMessage = message;
            finishActivity();
        }

        /**
         * Records the state without closing. Code 1 means bound but still open, so the skip button
         * is hidden.
         */
        @JavascriptInterface
        public void result(int code, String message) {
            mCode = code;
            mMessage = message;
            if (code == 1) {
                setVisible(R.id.m4399_operate_nav_right, false);
            }
        }

        @Override
        protected void onHostBackPressed() {
            finishActivity();
        }

        @Override
        public boolean onBackPressed() {
            // A non-skippable page returns true here, which leaves it open on the back key.
            return !mSkip;
        }

        @Override
        public void update(Observable o, Object arg) {
            if(arg instanceof UserModel) {
                finishActivity();
            }
        }

        @Override
        public void onDestroy() {
            // Bound states 2 and 1, or any skippable page, report success with code 0. Otherwise
            // the user is logged out and code 1 is reported, which makes postAga stop.
            if ((mCode == STATE_BOUND_SUCCESS) || (mCode == STATE_BOUND_SUCCESS_NO_CLOSE) || mSkip) {
                mListener.onFinished(new AlResult<Void>(0, true, mMessage));
            } else {
                ApiAccount.logout(false);
                mListener.onFinished(new AlResult<Void>(1, false, mMessage));
            }
            OperateProvider.get().deleteUserObserver(this);
            super.onDestroy();
        }
    }
}
