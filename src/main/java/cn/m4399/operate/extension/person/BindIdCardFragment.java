/*
 * Shows an identity-card binding web page inside a corner fragment and reports the outcome to one
 * caller-supplied listener held in static state. The static show methods record theme,
 * orientation, navigation and toolbar choice, run a server state check, and open the fragment only
 * when the account is valid or still needs verification. The page reports back through the send
 * bridge, which sets authSuccess. onDestroy reads that flag and either revalidates the user and
 * reports OK, or reports BAD. Only one flow can be pending at a time, because a later show
 * replaces the stored listener and settings.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * 0 when show got a title, so newNav may add the tool layout; 1 when the title was null.
     */
    private static int navigation;
    /**
     * Callback for the current flow; nulled after each call so a flow reports at most once.
     */
    private static AlListener<Void> mListener;
    /**
     * Set from the JavaScript bridge when the page reports a completed verification; read once in
     * onDestroy.
     */
    private boolean authSuccess;
    private static int theme;
    private static boolean sUseToolItem = true;
    private static int sOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Forces a fresh user validation, then reruns the heartbeat through the anti controller. The
     * listener gets OK right after validation succeeds, without waiting for the heartbeat result.
     * If validation fails, only a toast is shown and the listener stays stored.
     */
    private void authSuccessHandle() {
        OperateProvider.get().validateUserForce(new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    OperateProvider.get().getAntiController().heartbeatAgain(result.data(), false,
                        true, new AlListener<AntiEntity>() {
                            @Override
                            public void onFinished(AlResult<AntiEntity> result) {
                                // A heartbeat request error is only toasted; otherwise the
                                // controller UI is torn down, with postAga called first when
                                // agaPass holds.
                                if (AgaHandle.agaRequestException(result)) {
                                    ActivityExt.toast(result.message());
                                } else {
                                    if (AgaHandle.agaPass(result)) AgaHandle.postAga();
                                    OperateProvider.get().getAntiController().destroyUI();
                                }
                            }
                        });
                    if (mListener != null) {
                        mListener.onFinished(AlResult.OK);
                        mListener = null;
                    }
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    private void newNav() {
        // Only titled flows (navigation 0) get the tool layout; its single text item closes this
        // fragment and every user-center view.
        if (navigation == 0) {
            new Navigation(findViewById(R.id.m4399_ope_id_ll_container))
                .toolsLayout(R.layout.m4399_ope_extension_nav_tools_single_text,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAll();
                        }
                    });
        }
    }

    public static void show(Activity at, boolean fullscreen, int orientation, String title,
        String url, AlListener<Void> callback) {
        sFullscreen = fullscreen;
        mListener = callback;
        sOrientation = orientation;
        theme = fullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
            : R.style.m4399_Operate_Theme_Activity_Translucent;
        // Example: title "Verify" gives 0 and the nav tools are built; a null title gives 1 and
        // newNav adds nothing.
        navigation = (null == title) ? 1 : 0;
        // Covers the network check; it is dismissed first in the callback, whatever the result.
        final ProgressDialog pd = new ProgressDialog(at, R.string.m4399_ope_loading);
        CheckState.checkState(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                pd.dismiss();
                if (!result.success()) {
                    // A failed check passes its code and message to the caller as a Void result
                    // and ends the flow without opening the page.
                    if (mListener != null) mListener.onFinished(new AlResult<Void>(result));
                    mListener = null;
                } else {
                    final OauthModel model = result.data();
                    // A null model falls through to kickOut, just like an invalid account that
                    // needs no verification.
                    if ((model != null && model.userValid()) || (model != null && model.needVerify())) {
                        BaseCornerFragment.show(at, BindIdCardFragment.class, navigation, theme,
                            title, url);
                    } else {
                        ApiAccount.kickOut(OperateProvider.get().gameActivity(),
                            result.code(), result.message());
                    }
                }
            }
        });
    }

    /**
     * Delegates to the six-argument show, then records whether the tool item is built; the flag is
     * static, so it also applies to later calls of the other overload.
     */
    public static void show(Activity at, boolean fullscreen, int orientation, String title,
        String url, boolean useToolItem, AlListener<Void> callback) {
        show(at, fullscreen, orientation, title, url, callback);
        sUseToolItem = useToolItem;
    }

    @Override
    protected void dismissAll() {
        // Closes the user-center UI only while attached, then always finishes the hosting
        // activity.
        if (null != getActivity()) UserCenterUiHandler.dismissAll(getActivity());
        finishActivity();
    }

    @Override
    public void onDestroy() {
        // Closing without a success event counts as failure and reports BAD; a success starts
        // revalidation instead.
        if (authSuccess) {
            authSuccessHandle();
        } else {
            if (mListener != null) {
                mListener.onFinished(AlResult.BAD);
                mListener = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered before the base view setup runs, so the page can reach send as AppBridge.
        mWebView.addJsInterface(this, "AppBridge");
        // 透明主题在 Android 8.0 上不设置屏幕方向
        if (!(theme == R.style.m4399_Operate_Theme_Activity_Translucent
            && Build.VERSION.SDK_INT == Build.VERSION_CODES.O)) {
            setOrientation(sOrientation);
        }
        super.onViewCreated(view, savedInstanceState);
        if (sUseToolItem) {
            newNav();
        }
    }

    @JavascriptInterface
    public void send(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            JSONObject params = json.optJSONObject("params");
            String name = json.optString("name", "");
            if ("sec:abroad/realname/success".equals(name)
                || "sec:guardian/updated".equals(name)
                || "sec:realname/updated".equals(name)) {
                authSuccess = true;
            } else if (params != null && "1".equals(params.optString("ok"))) {
                authSuccess = true;
                finishActivity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
