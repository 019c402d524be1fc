/*
 * Runs login through the game-box app: it launches the game center's OAuth activity for a result,
 * then turns the returned refresh token into a user. The path runs from startGameBoxOauth to
 * onActivityResult, refreshUserModel, refreshUse with the cloud extension, and then verifyIfNeed.
 * When the server asks for verification, Verify runs and refreshUse is called again with the
 * captcha result, repeating until no verification is needed or a step fails. Each successful or
 * failed end of a refresh goes through onLoginFinished, which posts the result to Login and
 * finishes the activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.Verify;
import cn.m4399.operate.action.FromPathBuilder;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Misc;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

class GameBoxLoginHandler {
    /**
     * Request code that ties the OAuth launch to its result; onActivityResult drops any other
     * code.
     */
    private static final int REQUEST_CODE = 520;
    /**
     * Argument key under which GameBoxFragment looks up the intent action.
     */
    static final String KEY_ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";

    /**
     * Exit point of the flow: posts the result to the Login singleton, then finishes the host
     * activity.
     */
    private void onLoginFinished(Activity activity, AlResult<OauthModel> result) {
        Login.singleton().postLogin(result);
        activity.finish();
    }

    /**
     * Reports a failed refresh with the game-box version and stage "refresh" before ending the
     * login with that failure.
     */
    private void onRefreshError(Activity activity, AlResult<OauthModel> result) {
        new OpeExpReport().action("login.auth.refresh_token")
                .entry(activity)
                .statusCode(result.code())
                .errorResponse(result.message())
                .detail("game_box_version", App.gameBoxVersion())
                .detail("stage", "refresh")
                .report();

        onLoginFinished(activity, result);
    }

    /**
     * Refresh after verification: posts the refresh token with the captcha answer as JSON and
     * sends the result back through verifyIfNeed, so the server can ask for verification again.
     */
    private void refreshUse(final Activity activity, final String token,
                            final String uid, RetValue vResult) {
        ChainedMap<String, String> devBody = OperateProvider.get().devBodyUseUid(uid)
                .chain("captcha", vResult.jsonfy())
                .chain("refresh_token", token);
        Request.post().api("https://api.operate-sdk.example/openapiv2/oauth-getinfobyrefresh.html").body(devBody)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> response) {
                        if (response.success()) {
                            verifyIfNeed(activity, response, token, uid);
                        } else {
                            onRefreshError(activity, response);
                        }
                    }
                });
    }

    /**
     * First refresh after OAuth, delegated to the provider with the cloud extension; success goes
     * on to the verification check.
     */
    private void refreshUse(final Activity activity, final String token,
                            final String uid, String cloudExt) {
        OperateProvider.get().refreshUser(token,
                uid, cloudExt, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> response) {
                        if (response.success()) {
                            verifyIfNeed(activity, response, token, uid);
                        } else {
                            onRefreshError(activity, response);
                        }
                    }
                });
    }

    private void refreshUserModel(final Activity activity, Intent data) {
        String uid = "";
        // The uid is read as a string; if that throws, it is read as a long with 0 as default. A
        // missing uid stays empty.
        if (data.hasExtra("uid")) {
            try {
                uid = data.getStringExtra("uid");
            } catch (Exception e) {
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }

        String cloudExt = "";
        if (data.hasExtra("cloud_ext")) {
            cloudExt = data.getStringExtra("cloud_ext");
        }

        // Login type and cloud extension are stored before the refresh, so they are saved whatever
        // the refresh outcome.
        SdkPreference.set("key_login_type", data.getStringExtra("account_type"));
        SdkPreference.set("key_cloud_ext", cloudExt);

        String token = data.getStringExtra("refresh_token");
        refreshUse(activity, token, uid, cloudExt);
    }

    private void verifyIfNeed(final Activity activity, AlResult<OauthModel> result,
                              final String token, final String uid) {
        OauthModel model = result.data();
        // A failed verification ends the login with the verifier's result converted to an
        // OauthModel result.
        if (model.needVerify()) {
            new Verify().doVerify(activity, model.verifyModel, uid,
                    new AlListener<RetValue>() {
                        @Override
                        public void onFinished(AlResult<RetValue> response) {
                            if (response.success()) {
                                refreshUse(activity, token, uid, response.data());
                            } else {
                                onLoginFinished(activity, new AlResult<>(response));
                            }
                        }
                    });
        } else {
            onLoginFinished(activity, result);
        }
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AlLog.v("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode, resultCode,
                data == null ? "empty intent" : Misc.toString(data.getExtras()));
        if (requestCode != REQUEST_CODE) {
            return;
        }

        // RESULT_OK == -1
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only RESULT_OK with data continues; the udid returned by the game box is stored
            // before the refresh.
            OperateProvider.get().udid(data.getStringExtra("udid"));
            refreshUserModel(activity, data);
            return;
        }

        // Cancel ends the login with code 18. Any other code, or RESULT_OK without data, is only
        // reported with stage "parse"; no login result is posted and the activity is not finished.
        if (resultCode == Activity.RESULT_CANCELED) {
            onLoginFinished(activity, new AlResult<>(18, false,
                    R.string.m4399_ope_account_login_user_cancelled));
        } else {
            new OpeExpReport().action("login.auth.refresh_token")
                    .intent(data)
                    .statusCode(resultCode)
                    .detail("game_box_version", App.gameBoxVersion())
                    .detail("stage", "parse")
                    .report();
        }
    }

    /**
     * Builds an intent for the game center package carrying client, game, device, channel and user
     * identifiers plus a trace path, then starts it for a result from the fragment.
     */
    void startGameBoxOauth(final Fragment fragment, String intentAction) {
        Intent oauthIntent = new Intent(intentAction);
        oauthIntent.setPackage("com.m4399.gamecenter");
        OperateProvider core = OperateProvider.get();

        oauthIntent.putExtra("client_id", core.config().basic.clientId);
        oauthIntent.putExtra("game_id", core.config().gamebox.boxId);
        oauthIntent.putExtra("device_id", core.deviceId());
        oauthIntent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        oauthIntent.putExtra("channel", core.channelId());
        oauthIntent.putExtra("uid", core.user().uid);
        oauthIntent.putExtra("intent_external_trace",
                new FromPathBuilder().append(Res.getString(R.string.m4399_ope_game_box_from_login)).build());

        Activity activity = fragment.getActivity();
        AlLog.v("Use GameBox Intent, action=[%s], extra=[%s]", oauthIntent.getAction(), oauthIntent.getExtras());
        // With no valid activity the intent is not started and no login result is posted.
        if (!AlChecker.isActivityValid(activity)) {
            AlLog.v("Use GameBox Intent, startGameBoxOauth activity invalid");
            return;
        }

        try {
            // Starting through the fragment delivers the result to the fragment's
            // onActivityResult; the transition uses the start animations from the AlContext
            // options.
            fragment.startActivityForResult(oauthIntent, REQUEST_CODE);
            AlContext.Options options = AlContext.options();
            activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
        } catch (Exception e) {
            // If the game center cannot be started, the user gets a toast and a launch report is
            // filed; no login result is posted here.
            ActivityExt.toast(R.string.m4399_ope_game_box_start_error);
            e.printStackTrace();

            new OpeExpReport().action("operate.gamebox.launch_app")
                    .intent(oauthIntent)
                    .errorResponse(e)
                    .entry(activity.getClass().getSimpleName())
                    .report();
        }
    }
}
