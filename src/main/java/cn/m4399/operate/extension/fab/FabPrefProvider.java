/*
 * Stores per-user ball flags in SdkPreference, appending the current uid to every key so each
 * account keeps its own record. The first-creation and notice-prompt checks also write their flag,
 * so each key answers in the not-yet-seen way only once. Click flags are written separately by
 * saveClick and saveClickMsg.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.persist.SdkPreference;

public class FabPrefProvider {
    private static final String KEY_FIRST_CREATE_BALL = "key_first_create_ball";
    // 是否点击过小球
    private static final String KEY_HAS_CLICKED_BALL = "key_has_clicked_ball";
    private static final String KEY_HAS_CLICK_NEW_MSG = "key_has_click_new_msg";
    // 公告缓存key
    private static final String KEY_HAS_PROMPT_NOTICE = "key_has_prompt_notice";

    private String ballFirstCreateKey() {
        return KEY_FIRST_CREATE_BALL + "_" + provider().user().uid;
    }

    private String ballHasClickedKey() {
        return KEY_HAS_CLICKED_BALL + "_" + provider().user().uid;
    }

    private String newMsgClickedKey() {
        return KEY_HAS_CLICK_NEW_MSG + "_" + provider().user().uid;
    }

    /**
     * 公告提示缓存key
     */
    private String promptHasNoticeKey(String time) {
        // Each notice update time gets its own key, so a notice with a new time is prompted again.
        return KEY_HAS_PROMPT_NOTICE + "_" + provider().user().uid + "_" + time;
    }

    private OperateProvider provider() {
        return OperateProvider.get();
    }

    /**
     * 个人消息是否已点击过
     */
    public boolean hasNewMsgClicked(String id) {
        // Only the last clicked message id is kept, so the check is true only for that id.
        return id.equals(SdkPreference.get(newMsgClickedKey(), null));
    }

    /**
     * 公告提示是否已经提示过
     * @param time 服务器端通知更新时间
     */
    boolean hasPromptNotice(String time) {
        // The first call for a time returns false and stores true; later calls return true.
        boolean hasPromptNotice = SdkPreference.get(promptHasNoticeKey(time), false);
        if (!hasPromptNotice)
            SdkPreference.set(promptHasNoticeKey(time), true);

        return hasPromptNotice;
    }

    boolean isFirstCreate() {
        boolean isFirstCreate = SdkPreference.get(ballFirstCreateKey(), true);
        if (isFirstCreate) {
            SdkPreference.set(ballFirstCreateKey(), false);
        }
        return isFirstCreate;
    }

    /**
     * 悬浮小球是否未被点击过
     */
    boolean isNotClicked() {
        return !SdkPreference.get(ballHasClickedKey(), false);
    }

    void saveClick() {
        SdkPreference.set(ballHasClickedKey(), true);
    }

    void saveClickMsg(String id) {
        SdkPreference.set(newMsgClickedKey(), id);
    }

}
