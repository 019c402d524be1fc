/*
 * Runs the large-scale activation check and its dialogs. activate() posts the device body with the
 * user's state to the activation-check endpoint. The parsed response leads to one of three
 * outcomes: immediate success; a non-cancelable install prompt when a check is required and no
 * accepted app is present; or an intercept dialog when activation is not allowed. Success posts an
 * activated report whose result is ignored, then passes OK to the listener and dismisses open
 * dialogs. cancel() dismisses both dialogs and sets a flag that turns later finish and pop calls
 * into no-ops.
 */
package cn.m4399.operate.flavor.ea.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.flavor.ea.EaUrls;
import cn.m4399.operate.flavor.ea.utils.CommonMainHandler;
import cn.m4399.operate.flavor.ea.utils.handler.preset.requester.AlRequestExecutor;
import cn.m4399.operate.flavor.ea.utils.handler.preset.requester.AlRequesterFactory;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationModeLargeScale implements ActivationMode {
    /**
     * Second package accepted by the install check, counted only when the config's
     * activateKbSwitch is on.
     */
    private static final String PKG_HYKB = "com.xmcy.hykb";
    private final Activity mActivity;
    /**
     * Not final: the mode context swaps it through setListener() when activation is requested
     * again mid-flow.
     */
    private AlListener<Void> mListener;
    /**
     * Set by cancel() and never cleared; a response or resume arriving afterwards can no longer
     * report a result or open dialogs.
     */
    private boolean mCanceled;
    /**
     * Both dialog references let finish() and cancel() close them and let the pop methods skip a
     * duplicate while one is showing.
     */
    private AbsDialog mInstallAppDialog;
    private AbsDialog mInterceptDialog;

    ActivationModeLargeScale(Activity activity, AlListener<Void> listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Example: allow=true with need_check=false gives success; allow=true with need_check=true and
     * neither app installed gives the install prompt; allow=false shows the intercept dialog
     * whatever need_check says.
     */
    private void activate(ActivationConfResponse response) {
        if (response.isAllow()) {
            if (!response.isNeedCheck() || requiredAppIsInstalled()) {
                activateSuccess();
            } else {
                requestPopInstallAppDialog();
            }
        } else {
            requestPopInterceptDialog(response);
        }
    }

    /**
     * The activated report is sent before finish(), and its outcome never affects the result.
     */
    private void activateSuccess() {
        reportActivated();
        finish(true);
    }

    /**
     * Wraps the POST in AlRequesterFactory.require with the activity; the parsed
     * ActivationConfResponse is delivered to listener.
     */
    private void activationConf(AlListener<ActivationConfResponse> listener) {
        AlRequesterFactory.require(mActivity, new AlRequestExecutor<ActivationConfResponse>() {
            @Override
            public void request(AlListener<ActivationConfResponse> listener) {
                Map body = OperateProvider.get().devBody();
                body.put("state", OperateProvider.get().user().state);
                Request.post().api(EaUrls.URL_ACTIVATION_LARGE_SCALE)
                        .body(body)
                        .execute(ActivationConfResponse.class, listener);
            }
        }, listener)
                .executeRequest();
    }

    /**
     * The listener hears the result before any dialog closes, and only success closes them; the
     * intercept close button dismisses its own dialog before calling finish(false).
     */
    private void finish(boolean result) {
        if (mCanceled)
            return;

        mListener.onFinished(result ? AlResult.OK : AlResult.BAD);
        if (mInstallAppDialog != null && mInstallAppDialog.isShowing() && result) {
            mInstallAppDialog.dismiss();
        }
        if (mInterceptDialog != null && mInterceptDialog.isShowing() && result) {
            mInterceptDialog.dismiss();
        }
    }

    /**
     * Built with cancelable(false); its button opens the game detail page through GameBoxAction,
     * and completion comes from the resume check registered in onViewCreated.
     */
    private void popInstallAppDialog() {
        ConfigModel.DuJia dujia = OperateProvider.get().config().dujia;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(dujia.activatePopupTitle)
                .width(R.dimen.m4399_ope_dialog_width_304)
                .theme(R.style.m4399_Theme_Dialog_Base)
                .cancelable(false)
                .positiveButton(dujia.activatePopupBtnText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_activation)
                                        .gameDetail()
                                        .wapOrientation(true)
                                        .start(mActivity);
                            }
                        });

        // A repeat activate() that again needs the install would otherwise stack a second prompt.
        if (mInstallAppDialog != null && mInstallAppDialog.isShowing()) {
            return;
        }

        mInstallAppDialog = new ConfirmDialog(mActivity, builder) {
            @Override
            protected void onViewCreated() {
                // Registered on the Application, so returning to mActivity, for example from the
                // game detail page, re-runs requiredAppIsInstalled(); the callback removes itself
                // on success or when mActivity is destroyed.
                mActivity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (mActivity == activity) {
                            if (requiredAppIsInstalled()) {
                                activateSuccess();
                                dismiss();
                                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                            }
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if (mActivity == activity) {
                            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
        };
        mInstallAppDialog.show();
    }

    /**
     * The dialog stays until the close button, cancel(), or a successful finish(true) dismisses
     * it; the OK button only runs the server action.
     */
    private void popInterceptDialog(final ActivationConfResponse activationConfResponse) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(R.layout.m4399_ea_activation_intercept_dialog)
                .width(R.dimen.m4399_dialog_width_304)
                .cancelable(false);

        if (mInterceptDialog != null && mInterceptDialog.isShowing()) {
            return;
        }

        mInterceptDialog = new AbsDialog(mActivity, builder) {
            // When the countdown fires, this re-runs the outer activate(). A second denial finds
            // this dialog still showing, so no new dialog or countdown is made and the check is
            // not repeated again; an allowed response with the app present dismisses the dialog
            // through finish(true).
            private final Runnable mRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    activate();
                }
            };

            @Override
            protected void applyParams() {
            }

            // Removing the pending runnable keeps a dismissed dialog from starting another check.
            @Override
            public void dismiss() {
                super.dismiss();
                CommonMainHandler.remove(mRefreshRunnable);
            }

            // Touches are first handed to the ball controller, then handled normally.
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                OperateProvider.get().getBallController().handleEvent(event);
                return super.onTouchEvent(event);
            }

            @Override
            protected void onViewCreated() {
                TextView tv = (TextView) findViewById(R.id.m4399_ope_id_tv_message);
                tv.setMovementMethod(ScrollingMovementMethod.getInstance());
                tv.setText(activationConfResponse.getContent());
                int idTvOk = R.id.m4399_ope_id_btn_ok;
                setText(idTvOk, activationConfResponse.getButtonText());
                setAction(R.id.m4399_ope_id_ib_close, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Kicks the account out through ApiAccount, then dismisses, which also
                        // cancels the countdown, and reports failure.
                        ApiAccount.kickOut(mActivity, 606, "");
                        dismiss();
                        finish(false);
                    }
                });
                // Runs the server-supplied action only if the response carried an enter object; it
                // neither dismisses the dialog nor finishes the flow.
                setAction(idTvOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject actionJson = activationConfResponse.getButtonAction();
                        if (actionJson != null) {
                            OperateActionImpl.ProtocolSupportModel actionModel = new OperateActionImpl.ProtocolSupportModel();
                            actionModel.parse(actionJson);
                            OperateActionImpl.use(mActivity, actionModel);
                        }
                    }
                });
                // Null when the response had no countdown key, in which case no refresh is
                // scheduled; the value is passed unchanged to CommonMainHandler.delayed.
                Long countdown = activationConfResponse.getCountdown();
                if (countdown != null) {
                    CommonMainHandler.delayed(mRefreshRunnable, countdown);
                }
            }
        };
        mInterceptDialog.show();
    }

    /**
     * Sent through AlRequesterFactory.optional with an empty listener, so its response is ignored.
     */
    private void reportActivated() {
        AlRequesterFactory.optional(mActivity, new AlRequestExecutor<JSONModel>() {
            @Override
            public void request(AlListener<JSONModel> listener) {
                Map body = OperateProvider.get().devBody();
                body.put("state", OperateProvider.get().user().state);
                Request.post().api(EaUrls.URL_ACTIVATION_LARGE_SCALE_ACTIVATED)
                        .body(body)
                        .execute(JSONModel.class, listener);
            }
        }, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
            }
        }).executeRequest();
    }

    /**
     * Both request* wrappers check the flag because the network response may arrive after
     * cancel().
     */
    private void requestPopInstallAppDialog() {
        if (mCanceled)
            return;

        popInstallAppDialog();
    }

    private void requestPopInterceptDialog(ActivationConfResponse activationConfResponse) {
        if (mCanceled)
            return;

        popInterceptDialog(activationConfResponse);
    }

    /**
     * Example: no game box, switch off and the PKG_HYKB package installed gives false; turning the
     * switch on makes it true.
     */
    private boolean requiredAppIsInstalled() {
        return AlChecker.isGameBoxInstalled() || (OperateProvider.get().config().dujia.activateKbSwitch && AlChecker.isAppInstalled(PKG_HYKB));
    }

    /**
     * Each call issues a fresh check request; the mode context calls it on every activation
     * request, and the intercept countdown calls it again.
     */
    @Override
    public void activate() {
        activationConf(new AlListener<ActivationConfResponse>() {
            @Override
            public void onFinished(AlResult<ActivationConfResponse> result) {
                activate(result.data());
            }
        });
    }

    /**
     * Dismissing the intercept dialog here goes through its dismiss() override, so a pending
     * countdown refresh is removed too.
     */
    @Override
    public void cancel() {
        if (mInterceptDialog != null) {
            mInterceptDialog.dismiss();
            mInterceptDialog = null;
        }
        if (mInstallAppDialog != null) {
            mInstallAppDialog.dismiss();
            mInstallAppDialog = null;
        }
        mCanceled = true;
    }

    /**
     * Replaces only the completion target; a check already in flight reports to the new listener.
     */
    @Override
    public void setListener(AlListener<Void> listener) {
        mListener = listener;
    }

    /**
     * Parsed form of the activation-check response; fields keep their defaults when keys are
     * missing.
     */
    private static class ActivationConfResponse implements ResponseModel {
        private boolean allow;
        private String content;
        /**
         * Boxed so that an absent countdown (null) differs from a zero one.
         */
        private Long countdown;
        private boolean needCheck;
        private String buttonText;
        private String buttonFunc;
        private JSONObject buttonAction;

        public JSONObject getButtonAction() {
            return buttonAction;
        }

        public String getButtonFunc() {
            return buttonFunc;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getContent() {
            return content;
        }

        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllow() {
            return allow;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        /**
         * A response counts as successful when its "code" field matches 200 under JSONLint.
         */
        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new JSONLint().same(200, "code").on(json);
        }

        /**
         * allow and need_check default to false, so a body carrying only code 200 is treated as
         * denied and leads to the intercept dialog.
         */
        @Override
        public void parse(JSONObject json) {
            allow = json.optBoolean("allow", false);
            needCheck = json.optBoolean("need_check", false);
            final Object config = json.opt("config");
            if (config instanceof JSONObject) {
                // Only the first entry of config.buttons is read; a missing name or func comes
                // back as an empty string from optString.
                JSONArray arrayButtons = ((JSONObject) config).optJSONArray("buttons");
                if (arrayButtons != null) {
                    JSONObject jsonButton = arrayButtons.optJSONObject(0);
                    if (jsonButton != null) {
                        buttonText = jsonButton.optString("name");
                        buttonFunc = jsonButton.optString("func");
                        buttonAction =  jsonButton.optJSONObject("enter");
                    }
                }
                content = ((JSONObject) config).optString("content");
            }
            // has() is checked so that a missing key leaves countdown null; a present but
            // non-numeric value becomes 0 through optLong.
            if (json.has("countdown")) {
                countdown = json.optLong("countdown");
            }
        }
    }
}
