/*
 * Opens the game box app on this game's detail page (tab item 3) so the user can rate it, then
 * reports back, with no UI of its own. onCreate sends the router intent. If nothing handles it,
 * the activity closes and a download prompt is shown instead. When the game box returns,
 * onActivityResult reports through OperateProvider.commentResultListener, which CommentDialog
 * installs, and closes the hosting activity.
 */
package cn.m4399.operate.main.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.R;
import cn.m4399.operate.action.FromPathBuilder;
import cn.m4399.operate.action.GameBoxDownload;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;

/**
 * 为游戏评价，启动宿主并将当前游戏详情页面显示到最顶部.
 */
public class CommentFragment extends OperateFragment {
    private static final String GAME_BOX_MIN_VERSION_SUPPORT_COMMENT_RESULT = "6.7.0.0";

    @Override
    protected int getLayoutId() {
        // No layout and a null view, so the hosting activity shows nothing from this fragment.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启动宿主
        startGameBoxComment();
    }

    @Override
    protected void initView() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 新版本宿主支持查询评论结果
        if (App.gameBoxVersion().compareTo(GAME_BOX_MIN_VERSION_SUPPORT_COMMENT_RESULT) >= 0) {
            OperateProvider.get().commentProvider.check(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    // A successful check, meaning the server already records a comment, becomes
                    // AlResult.OK, which makes the dialog count, close and toast its success text.
                    OperateProvider.get().commentResultListener.onFinished(result.success() ?
                            AlResult.OK : AlResult.BAD);
                }
            });
        } else {
            OperateProvider.get().commentResultListener.onFinished(AlResult.OK);
        }
        // Runs right after the check is sent, so the server answer may arrive after the activity
        // is gone.
        finishActivity();
    }

    private void startGameBoxComment() {
        // The explicit package restricts this router action to the game box.
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        OperateProvider provider = OperateProvider.get();
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", provider.config().gamebox.boxId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", provider.user().uid);
        intent.putExtra("client_id", provider.config().basic.clientId);
        intent.putExtra("access_token", provider.user().accessToken);
        intent.putExtra("device_id", provider.deviceId());

        // The trace extra is added and the game box started only when some activity resolves the
        // intent; request code 0 brings the result back to onActivityResult.
        if (AlChecker.isIntentSupported(intent)) {
            intent.putExtra("intent_external_trace",
                    new FromPathBuilder().append(getString(R.string.m4399_ope_comment_trace)).build());
            AlLog.d("Use GameBox Intent, action=[%s], extra=[%s]",
                    intent.getAction(), intent.getExtras());
            startActivityForResult(intent, 0);
        } else {
            // The activity is finished before the download prompt, which is shown on the game
            // activity instead.
            finishActivity();
            new GameBoxDownload()
                    .show(OperateProvider.get().gameActivity(),
                            Res.getString(R.string.m4399_ope_game_box_down_msg_ask), false,
                            R.string.m4399_ope_comment_trace);
        }
    }

}
