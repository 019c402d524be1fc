/*
 * Sends a friend invitation only after checking that the game box is installed and new enough;
 * when the check fails the user gets a toast or a download prompt instead. The invitation posts
 * the game key, login state and target uid and reports through ListenerAdapter.
 */
package cn.m4399.operate.service.friendship;

import android.app.Activity;

import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxDownload;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;
import java.util.Map;

/**
 * 邀请好友
 */
public class InviteProvider {
    private static final String FRIEND_INVITE = "https://m.api.example/openapiv2/friend-invite.html";
    private static final String GAME_BOX_MIN_VERSION_SUPPORT_INVITE = "7.4.0.0";

    private boolean checkBox(Activity activity) {
        // 有没安装盒子
        if (!AlChecker.isGameBoxInstalled()) {
            ActivityExt.toast(R.string.m4399_ope_game_box_down_msg_invite);
            return false;
        }

        // 判断盒子的版本，只有7.4.0.0及以上版本支持邀请
        if (OperateActionImpl.compareVersion(App.gameBoxVersion(), GAME_BOX_MIN_VERSION_SUPPORT_INVITE) < 0) {
            new GameBoxDownload().show(activity, true, R.string.m4399_ope_game_box_from_friend);
            return false;
        }

        return true;
    }

    public void invite(Activity activity, String toUid, DataListener<Void> listener) {
        // When the check fails the listener is never called; the user sees only the toast or the
        // dialog.
        if (!checkBox(activity))
            return;

        Map<String, String> model = new HashMap<>();
        model.put("game_key", OperateProvider.get().config().gameKey);
        model.put("state", OperateProvider.get().user().state);
        model.put("to_uid", toUid);

        Request.post().api(FRIEND_INVITE)
                .body(model)
                .execute(JSONModel.class, ListenerAdapter.toAlListener(listener));
    }
}
