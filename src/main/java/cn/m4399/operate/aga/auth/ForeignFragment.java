/*
 * Full-screen web page that lets script report a finished authentication and acts on it when the
 * fragment is destroyed. Script reaches it through two bridges: the inner object registered as
 * "android" and the fragment itself as "AppBridge". Both can set the authSuccess flag. onDestroy
 * reads the flag and, if it is set, revalidates the user, requests a heartbeat, broadcasts
 * CloseDialog.ACTION and calls destroyUI on the anti controller.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.aga.anti.CloseDialog;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {
    /**
     * Set from bridge calls, read in onDestroy, and never reset.
     */
    private boolean authSuccess;

    /**
     * The steps chain: forced validation, then on success a heartbeat with the new user data, then
     * on a non-error heartbeat the close broadcast, postAga when agaPass holds, and destroyUI. A
     * failure at either step only toasts its message.
     */
    private void authSuccessHandle() {
        OperateProvider.get().validateUserForce(new AlListener<UserModel>() {
            @Override
            public void onFinished(final AlResult<UserModel> result) {
                if (result.success()) {
                    // When success, to heartbeat quickly.
                    OperateProvider.get().getAntiController().heartbeatAgain(result.data(), false,
                            true, new AlListener<AntiEntity>() {
                                @Override
                                public void onFinished(AlResult<AntiEntity> result1) {
                                    if (AgaHandle.agaRequestException(result1)) {
                                        ActivityExt.toast(result1.message());
                                    } else {
                                        Intent intent = new Intent(CloseDialog.ACTION);
                                        // This runs after the fragment has been destroyed, so the
                                        // activity may already be gone.
                                        if (getActivity() != null) {
                                            getActivity().sendBroadcast(intent);
                                        }

                                        if (AgaHandle.agaPass(result1)) {
                                            AgaHandle.postAga();
                                        }
                                        OperateProvider.get().getAntiController().destroyUI();
                                    }
                                }
                            });
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });

        // Notify the pay auth result listener when auth succeeds.
        if (OperateProvider.get().getPayAgaAuthResultListener() != null) {
            OperateProvider.get().getPayAgaAuthResultListener().onFinished(AlResult.OK);
        }
    }

    @Override
    public void onDestroy() {
        if (authSuccess) {
            authSuccessHandle();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mWebView.addJsInterface(new ForeignJsInterface(), "android");
        // Only send carries @JavascriptInterface on the fragment, so send is the only method
        // callable through this bridge.
        mWebView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 将相关方法添加到JS桥
     */
    private class ForeignJsInterface {

        @JavascriptInterface
        public void finishActivity(String finishParams) {
            authSuccess = true;
            ForeignFragment.this.finishActivity();
        }

        @JavascriptInterface
        public String device() {
            return OperateProvider.get().devRaw();
        }
    }

    @JavascriptInterface
    public void send(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String name = jsonObject.optString("name", "");
            // Only these three event names mark success. Other names, or a missing name (which
            // defaults to ""), leave the flag unchanged, and parse errors are only printed.
            if ("sec:abroad/realname/success".equals(name)
                    || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name)) {
                authSuccess = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
