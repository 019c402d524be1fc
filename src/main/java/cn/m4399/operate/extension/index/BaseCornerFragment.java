/*
 * Base fragment for secondary web pages shown in `OperateActivity`. In portrait and when not full
 * screen, it plays a slide-from-bottom animation on entry and on exit. It registers a broadcast
 * receiver on the activity for `UserCenterUiHandler`'s filter, which finishes the page when the
 * broadcast arrives. It exposes the "accountAction" bridge to the page, and a tap on the parent
 * layout dismisses all user-center UI. The full-screen flag is static, so every instance shares
 * it.
 */
package cn.m4399.operate.extension.index;

import util.OperateUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

/**
 * 以二级页面打开的基类碎片
 */
public class BaseCornerFragment extends HtmlFullScreenFragment {
    /**
     * Shared by all instances and subclasses. It drives `isFullScreen`, the slide animations and
     * `screenHandle`; its only assignment here is the initializer.
     */
    protected static boolean sFullscreen = false;
    /**
     * Created in `onViewCreated` and unregistered in `onDestroy`; null means not registered.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // The exit slide animation plays only in portrait and when not full screen, matching the
        // entry condition in `onCreate`.
        if (getActivity() != null && OperateUtils.isPortrait()) {
            if (!sFullscreen) {
                getActivity().overridePendingTransition(R.anim.m4399_ope_dialog_slide_in_bottom,
                        R.anim.m4399_ope_dialog_slide_out_bottom);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set anim with slide in and slid out
        if (getActivity() != null && OperateUtils.isPortrait()) {
            if (!sFullscreen) {
                getActivity().overridePendingTransition(R.anim.m4399_ope_dialog_slide_in_bottom,
                        R.anim.m4399_ope_dialog_slide_out_bottom);
            }
        }
        super.onCreate(savedInstanceState);
    }

    private void initBroadCast(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Exceptions from finishing are printed and swallowed, so a broadcast arriving at
                // a bad moment cannot crash the receiver.
                try {
                    finishActivity();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        activity.registerReceiver(receiver, UserCenterUiHandler.getIntentFilter());
    }

    /**
     * Starts the given fragment class inside `OperateActivity`, passing the request code,
     * navigation style, title and URL through the creator.
     */
    protected static void show(Activity activity,
                               Class<? extends HtmlFragment> clazz,
                               int navigation, int requestCode, String title, String url) {
        HtmlFragment.Creator()
                .clazz(clazz)
                .title(title)
                .navigation(navigation)
                .url(url)
                .start(activity, requestCode, OperateActivity.class);
    }

    protected void dismissAll() {
        if (getActivity() != null) {
            UserCenterUiHandler.dismissAll(getActivity());
        }
    }

    @Override
    protected boolean isFullScreen() {
        return sFullscreen;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_uc_general_html;
    }

    @Override
    public void onDestroy() {
        // Unregisters only when registered and still attached. Nulling the field prevents a second
        // unregister.
        if (receiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView.addJsInterface(
                new AccountActionJsInterface(),
                "accountAction"
        );
        // The activity is made translucent before the receiver is registered and the parent layout
        // is wired.
        translucentActivity(getActivity());
        if (getActivity() != null) {
            initBroadCast(getActivity());
        }

        final RelativeLayout parent = (RelativeLayout) findViewById(R.id.m4399_ope_id_rl_parent);
        // clicking the parent closes all pages
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAll();
            }
        });
        // Adjusts the parent layout according to the shared full-screen flag.
        UserCenterUiHandler.screenHandle(getActivity(), parent, sFullscreen);
    }

    /**
     * Page bridge shared with `BaseHtmlCloseDialog`. `kickOut` parses the JSON and passes its
     * "toast" field (empty if absent) with code 606 to `ApiAccount.kickOut` on the game activity.
     * Malformed JSON is printed and nothing else happens.
     */
    public static class AccountActionJsInterface {
        /**
         * 接口踢出接口
         */
        @JavascriptInterface
        public void kickOut(String json) {
            try {
                JSONObject data = new JSONObject(json);
                ApiAccount.kickOut(OperateProvider.get().gameActivity(), 606,
                        data.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
