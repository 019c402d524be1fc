/*
 * Holds everything the status dialog shows: a status code, title, content, an optional link and
 * four buttons. The two-argument constructor presets the status, title and negative button from a
 * Key. parse then overlays the server JSON, and its icon key can replace the status code.
 * ButtonEntity and LinkEntity ignore null sub-objects, so missing keys leave their fields unset.
 */
package cn.m4399.operate.fv;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;

public class FVStatusEntity {
    public boolean onlyFirst;
    /**
     * The default of 4 matches none of the Key type codes 0 to 3.
     */
    public int status = 4;
    public String title;
    public String content;
    public LinkEntity linkEntity = new LinkEntity();
    public ButtonEntity closeButtonEntity = new ButtonEntity();
    public ButtonEntity accountButtonEntity = new ButtonEntity();
    public ButtonEntity negativeButtonEntity = new ButtonEntity();
    public ButtonEntity positiveButtonEntity = new ButtonEntity();

    public FVStatusEntity() {
    }

    public FVStatusEntity(int status, String title) {
        this.status = status;
        this.title = title;
        // Maintain status (0) gets the quit-game caption and the "exit_game" action. Every other
        // status gets the success caption and "fv_exit_popup".
        negativeButtonEntity.name = Res.getString(status == FVStatusProvider.Key.maintain.type()
                ? R.string.m4399_ope_quit_game : R.string.m4399_ope_fv_status_success_action);
        negativeButtonEntity.action = status == FVStatusProvider.Key.maintain.type()
                ? "exit_game" : "fv_exit_popup";
    }

    public void parse(JSONObject object) {
        if (null == object) {
            return;
        }
        onlyFirst = object.optInt("only_first") == 1;
        title = object.optString("title");
        content = object.optString("content");

        JSONObject object0 = object.optJSONObject("btn_change_account");
        accountButtonEntity.parse(object0);

        JSONObject object1 = object.optJSONObject("link");
        linkEntity.parse(object1);

        JSONObject object2 = object.optJSONObject("close_button");
        closeButtonEntity.parse(object2);

        // If "buttons" has an object at index 0, its fields replace the constructor's preset
        // negative caption and action.
        JSONArray array = object.optJSONArray("buttons");
        if (null != array) {
            if (array.length() > 0) {
                JSONObject object3 = array.optJSONObject(0);
                negativeButtonEntity.parse(object3);
            }
            if (array.length() > 1) {
                JSONObject object3 = array.optJSONObject(1);
                positiveButtonEntity.parse(object3);
            }
        }
        String iconName = object.optString("icon");
        // An empty or unrecognised icon returns early and keeps the current status. For example,
        // "face_detect" maps to limit, which sets status to 3.
        if (TextUtils.isEmpty(iconName)) {
            return;
        }
        FVStatusProvider.Key key;
        switch (iconName) {
            case "face_detect_maintain":
                key = FVStatusProvider.Key.maintain;
                break;
            case "face_detect_success":
                key = FVStatusProvider.Key.success;
                break;
            case "face_detect_fail":
                key = FVStatusProvider.Key.fail;
                break;
            case "face_detect":
                key = FVStatusProvider.Key.limit;
                break;
            default:
                return;
        }
        status = key.type();
    }

    public static class LinkEntity {
        public String url;
        public String name;
        public int forumsId;
        public int tid;

        /**
         * The method is private but callable from the enclosing class. tid defaults to 0 when
         * absent.
         */
        private void parse(JSONObject object) {
            if (null == object) {
                return;
            }
            url = object.optString("url");
            name = object.optString("name");
            forumsId = object.optInt("forums_id");
            tid = object.optInt("tid", 0);
        }
    }

}
