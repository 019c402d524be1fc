/*
 * Game box configuration parsed from a server JSON object: the APK URL, logo, card text, a set of
 * tip strings, mini-version strings and two BaseModel blocks holding the download and upgrade
 * dialog texts. BoxDownloadDialog reads these fields directly, mostly through
 * GameBoxDownload.provide().
 */
package cn.m4399.operate.action;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxDownloadModel {
    public String boxSwitch;
    public String boxLogin;
    // 下载
    BaseModel download;
    // 更新
    BaseModel upgrade;
    // apk 下载地址
    String apkDownloadUrl;
    // logo
    String logo;
    // 盒子文案提示
    String boxForumMsg;
    String boxGiftMsg;
    String boxRaidersMsg;
    String boxWebSiteMsg;
    String boxEmptyDescription;
    String boxDownMsg;
    String boxCouponTip;

    String boxQuitTitle;
    String boxQa;
    // 卡片
    String card;
    // 版本
    String defaultVersion;
    String welfare;
    String chat;

    void parse(JSONObject json) {
        // 下载信息
        apkDownloadUrl = json.optString("apk_download_url");
        // logo
        logo = json.optString("logo");
        card = json.optString("card");

        JSONObject tips = json.optJSONObject("tips");
        // When "tips" or "mini_versions" is missing, those fields keep whatever they held before:
        // null on a new instance, or earlier values if parse runs again.
        if (tips != null) {
            boxForumMsg = tips.optString("game_box_game_forum_msg");
            boxGiftMsg = tips.optString("game_box_gift_bag_msg");
            boxRaidersMsg = tips.optString("game_box_user_raiders_msg");
            boxWebSiteMsg = tips.optString("game_box_website_msg");
            boxEmptyDescription = tips.optString("game_box_empty_description");
            boxDownMsg = tips.optString("game_box_down_msg_ask");
            boxCouponTip = tips.optString("game_box_coupon_tip");
            boxQuitTitle = tips.optString("game_box_quit_title");
            boxQa = tips.optString("game_box_qa");
            boxLogin = tips.optString("game_box_login");
            boxSwitch = tips.optString("game_box_switch");
        }

        JSONObject versions = json.optJSONObject("mini_versions");
        if (versions != null) {
            defaultVersion = versions.optString("default");
            welfare = versions.optString("welfare");
            chat = versions.optString("chat");
        }

        // download and upgrade are always replaced, even when their JSON objects are absent, so
        // they are never null after parse.
        download = new BaseModel(json.optJSONObject("download"));

        upgrade = new BaseModel(json.optJSONObject("upgrade"));
    }

    /**
     * Texts for one dialog variant: a title, a tip and two button labels.
     */
    static class BaseModel {
        String title;
        String tips;
        String negName;
        String posName;

        BaseModel(JSONObject object) {
            // A missing object leaves all four fields null.
            if (null == object) {
                return;
            }

            title = object.optString("title");
            tips = object.optString("tips");

            JSONArray buttons = object.optJSONArray("buttons");
            if (null != buttons) {
                // Button 0 supplies the negative label and button 1 the positive one; with a
                // single button, posName stays null.
                JSONObject button = buttons.optJSONObject(0);
                if (button != null) {
                    negName = button.optString("name");
                }
                button = buttons.optJSONObject(1);
                if (button != null) {
                    posName = button.optString("name");
                }
            }
        }
    }
}
