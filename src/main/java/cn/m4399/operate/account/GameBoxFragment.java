/*
 * Hosts the game-box OAuth login in a fragment with no view of its own, so that it can receive the
 * result of the activity it starts. On creation it checks that the SDK config exists and the
 * providers are ready. If not, it initialises the support context, reports a failed login and
 * closes the host activity. Otherwise it asks GameBoxLoginHandler to launch the game-box OAuth
 * activity, and it forwards every activity result to that same handler, which runs the rest of the
 * flow.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public class GameBoxFragment extends OperateFragment {
    /**
     * One handler per fragment; the same instance starts the OAuth request and receives its
     * result.
     */
    private final GameBoxLoginHandler mHandler = new GameBoxLoginHandler();

    @Override
    protected int getLayoutId() {
        // No layout: the fragment is headless, in line with onCreateView returning null.
        return 0;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AlLog.v("GameBoxFragment onActivityResult %s %s %s", requestCode, resultCode, data);
        // The handler ignores request codes other than its own, so results of other requests pass
        // through without effect.
        mHandler.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperateConfig config = OperateCenter.getInstance().getConfig();
        try {
            AlLog.v("GameBoxFragment onCreate config %s", config);
            // A missing config or unready providers ends the login with code 5 instead of
            // launching the game box.
            if (config == null || !providers().isReady()) {
                if (null != getContext()) {
                    // The support context is initialised with the SDK's theme and animations
                    // before the toast and the login result are posted; appId is null and notch
                    // compatibility is false when config is missing.
                    AlContext.Options so =
                            new AlContext.Options(getContext().getApplicationContext());
                    so.appId(config == null ? null : config.getGameKey())
                            .sdkProgramName(OperateProvider.SDK_NAME)
                            .sdkDisplayName(Res.getString(R.string.m4399_ope_init_prompt_sdk_name))
                            .sdkVersion(OperateProvider.version())
                            .sdkBuildType("release")
                            .authority("operate")
                            .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .startInAnim(R.anim.m4399_ope_support_slide_in_right)
                            .startOutAnim(R.anim.m4399_ope_support_slide_out_left)
                            .finishInAnim(R.anim.m4399_ope_support_slide_in_left)
                            .finishOutAnim(R.anim.m4399_ope_support_slide_out_right)
                            .dialogAnim(R.style.m4399_Anim_Slide)
                            .compatNotchScreen(config != null && config.compatNotch())
                            .uploadCrash(true);
                    AlContext.init(so);
                    ActivityExt.toast(R.string.m4399_error_broken_state);
                    Login.singleton().postLogin(new AlResult<>(5,
                            false, R.string.m4399_error_broken_state));
                    finishActivity();
                    return;
                } else {
                    // Without a context nothing is initialised and no login result is posted.
                    AlLog.v("GameBoxFragment onCreate getContext is null");
                    return;
                }
            }
            Bundle args = getArguments();
            AlLog.v("GameBoxFragment onCreate getArguments %s", args);
            if (args == null) {
                AlLog.v("GameBoxFragment onCreate getArguments is null");
                return;
            }
            // The action comes from the arguments, falling back to the game center's default OAuth
            // action.
            mHandler.startGameBoxOauth(this,
                    args.getString(GameBoxLoginHandler.KEY_ACTION_OAUTH, "com.m4399.gamecenter.action.OAUTH"));
        } catch (Exception e) {
            // Any exception during setup is only logged; no login result is posted from here.
            AlLog.v("GameBoxFragment onCreate exception %s", e);
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
