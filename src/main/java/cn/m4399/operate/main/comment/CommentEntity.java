/*
 * Parses the comment-dialog config answer. isSuccess accepts it only when code is 200 and result
 * is not empty. parse then fills the texts, the limits, the close switch and three button entities
 * from the JSON it is given.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The content and limits of the comment dialog.
 */
public class CommentEntity implements ResponseModel {
    /**
     * Toast shown when the comment was made, and when it was not.
     */
    public String commentSuccess;
    public String unComment;
    /**
     * How many "experience again" choices a day are allowed before the dialog rests for the day.
     */
    public int times;
    /**
     * On how many days at most the user may choose not to be prompted.
     */
    public int totalTimes;
    /**
     * Seconds of play before the dialog is offered again; 0 for the dialog the user asked for.
     */
    public int cycle;
    /**
     * True only when close_visible is exactly 1; a missing key or any other value gives false.
     */
    public boolean closeVisible;
    public String content;
    public ButtonEntity topButtonEntity;
    public ButtonEntity negativeButtonEntity;
    public ButtonEntity positiveButtonEntity;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Both checks must pass, so a 200 answer with an empty result still counts as a failure.
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        commentSuccess = json.optString("comment_success");
        unComment = json.optString("un_comment");
        // optInt gives 0 for a missing key, so an absent times, total_times or cycle reads as 0.
        times = json.optInt("times");
        totalTimes = json.optInt("total_times");
        cycle = json.optInt("cycle");
        closeVisible = json.optInt("close_visible") == 1;
        content = json.optString("content");
        // A missing button object becomes an entity with an empty name, so the three button fields
        // are never null after parse.
        topButtonEntity = new ButtonEntity(json.optJSONObject("top_button"));
        negativeButtonEntity = new ButtonEntity(json.optJSONObject("negative_button"));
        positiveButtonEntity = new ButtonEntity(json.optJSONObject("positive_button"));
    }

    /**
     * A dialog button; an empty name hides it.
     */
    public static class ButtonEntity {
        public final String name;

        ButtonEntity(JSONObject button) {
            name = button == null ? "" : button.optString("name");
        }
    }
}
