/*
 * Real-name binding page shown as an HtmlFragment inside OperateActivity. Its layout adapts to
 * orientation, and its page bridge works the same way as BindIdCardFragment's. show stores the
 * caller's listener statically and starts the activity. onViewCreated disables the transition
 * animation, makes the window translucent on Android 8.0, starts the account check, registers
 * AppBridge and a broadcast receiver, and lays out close buttons and containers for portrait or
 * landscape. The page's send calls set authSuccess, and onDestroy turns that into user
 * revalidation and an OK report; a close without success sends nothing.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.UserCenterNewHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.progress.CircleProgressController;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBindIdCardFragment extends HtmlFragment {
    /**
     * Obtained from registerReceiver in onViewCreated and released in onDestroy.
     */
    private BroadcastReceiver receiver;
    private boolean authSuccess;
    /**
     * Caller callback; called only on a successful verification and nulled after that call.
     */
    private static AlListener<Void> mListener;

    /**
     * Replaces any listener already stored. Navigation 0 and the vice dialog theme are fixed here,
     * unlike in BindIdCardFragment.
     */
    public static void show(Activity at, String title, String url, AlListener<Void> callback) {
        mListener = callback;
        HtmlFragment.Creator()
            .clazz(NewBindIdCardFragment.class)
            .title(title)
            .navigation(0)
            .url(url)
            .start(at, R.style.m4399_Operate_ViceDialog_Theme, OperateActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_uc_new_bind_id_layout;
    }

    @Override
    protected void initView() {
        super.initView();
        // When the html client callback fires while the fragment is attached, the window gets the
        // layout-in-screen and inset-decor flags. The same value is used as the mask, so only
        // those two bits change.
        setHtmlWebViewClient(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (getActivity() != null) {
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                }
            }
        });
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null) {
            // Zero animations, so closing matches the unanimated opening in onViewCreated.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDestroy() {
        // Only success does work here; otherwise the listener is not called and stays stored.
        if (authSuccess) {
            authSuccessHandle();
        }

        super.onDestroy();
        // Pairs with the registerReceiver call in onViewCreated.
        UserCenterNewHandler.unregisterReceiver(getActivity(), receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }

        // Does anything only on Android 8.0; on other releases it returns at once.
        translucentActivity(getActivity());
        CheckState.checkState(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                final OauthModel model = result.data();
                // An invalid or missing model finishes the host activity. Codes 606 to 609 then
                // kick the user out, and other codes toast.
                if (model == null || !model.userValid()) {
                    finishActivity();
                    if (result.code() == 606 ||
                            result.code() == 607 ||
                            result.code() == 608 ||
                            result.code() == 609) {
                        ApiAccount.kickOut(OperateProvider.get().gameActivity(),
                                result.code(), result.message());
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });
        // Registered before super.onViewCreated so the page can reach send as AppBridge.
        mWebView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
        receiver = UserCenterNewHandler.registerReceiver(getActivity(), null, "vice");

        // Landscape hides both close icons, makes both corner containers fullscreen and sets the
        // window parameters to match parent; portrait is handed to viceHandle.
        if (!OperateProvider.get().getBallController().isPort()) {
            findViewById(R.id.m4399_ope_id_iv_close).setVisibility(View.GONE);
            findViewById(R.id.m4399_ope_id_iv_placeholder_close).setVisibility(View.GONE);
            ((CornerLinearLayout) findViewById(R.id.m4399_ope_id_cl_placeholder_container))
                    .fullscreen(true);
            ((CornerLinearLayout) findViewById(R.id.m4399_ope_id_cl_container))
                    .fullscreen(true);
            if (null != getActivity()) {
                WindowManager.LayoutParams wlp = getActivity().getWindow().getAttributes();
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else {
            UserCenterNewHandler.viceHandle(getActivity());
        }

        // Tints the loading spinner with a grey color resource.
        CircleProgressController.apply((ImageView) findViewById(R.id.m4399_id_iv_cpb),
                Res.getColor(R.color.m4399_ope_color_c6c6c6), 1);
    }

    /**
     * Same as BindIdCardFragment.authSuccessHandle. It revalidates the user, reruns the heartbeat,
     * and reports OK right after validation. On validation failure it only shows a toast.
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

    /**
     * Clears the window and decor backgrounds. It then uses reflection to read the activity's
     * options through the hidden getActivityOptions method. It finds the nested class whose simple
     * name contains TranslucentConversionListener and calls convertToTranslucent with a null
     * listener and those options. Any failure is logged and ignored, including the case where no
     * nested class matches and the parameter type stays null.
     */
    private void translucentActivity(Activity activity) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            // 设置透明背景
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 取消系统背景
            activity.getWindow().getDecorView().setBackground(null);
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);

            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // If more than one nested class matches, the last one found is used.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method method = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            method.setAccessible(true);
            method.invoke(activity, null, options);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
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
