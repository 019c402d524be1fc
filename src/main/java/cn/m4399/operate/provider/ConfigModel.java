/*
 * Turns the SDK configuration response into typed, read-only section objects. isSuccess accepts a
 * response, parse keeps its JSON, and withSwitchModel then builds every section from that JSON
 * plus a separate switch object before dropping the JSON. Each section class extends Switchable,
 * which takes its on/off flag from the switch object under the same key, and then reads its own
 * settings through optConfig. A missing section or value falls back to empty strings, zeros or
 * fixed defaults, so building never stops on absent keys. parse must run before withSwitchModel,
 * and withLintPrompt is independent of both.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.action.GameBoxDownload;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * p sdk 的配置信息
 */
public class ConfigModel implements ResponseModel {
    /**
     * All section fields stay null until withSwitchModel runs. After that call each one is
     * non-null, because missing sections fall back to empty objects rather than null.
     */
    public Basic basic;
    public Statistics statistics;
    public Update update;
    public Maintain maintain;
    public Login login;
    public Protect protect;
    public Assist assist;
    public GameBox gamebox;
    public Pay pay;
    public Operate operate;
    public DuJia dujia;
    public Customer customer;
    public Coupon coupon;
    public Fcm fcm;
    /**
     * Copied from OperateCenter's current config when withSwitchModel runs, not read from the
     * response.
     */
    public String gameKey;
    public FuFei fuFei;
    public Health health;
    /**
     * Set only by withLintPrompt, so it can be null even after withSwitchModel has filled the
     * other sections.
     */
    public LintPrompt lintPrompt;

    // 缺少对应节点时返回空对象，避免调用方判空
    private static JSONObject optConfig(JSONObject config, String key) {
        // A null parent and a missing key both lead to a fresh empty object. So does a key holding
        // a non-object value, because optJSONObject yields null for it. That lets chained lookups
        // such as optConfig(optConfig(box, "basic"), ...) run without null checks.
        if (config != null) {
            JSONObject value = config.optJSONObject(key);
            if (value != null) {
                return value;
            }
        }
        return new JSONObject();
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject content) {
        // Applies two JSONLint rules, same(200, "code") and notEmpty("result"), to content. The
        // HTTP statusCode argument is not consulted.
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(content);
    }

    /**
     * Holds the response only between parse and withSwitchModel, which sets it back to null.
     */
    private JSONObject rawConfig;

    @Override
    public void parse(JSONObject response) {
        // Stores the whole response without reading it. withSwitchModel later looks up section
        // keys such as "basic" directly on this object.
        rawConfig = response;
    }

    @Override
    public String toString() {
        // rawConfig prints as null once withSwitchModel has run, because that method clears it.
        return "ConfigModelNew{" +
                "basic=" + basic +
                ", statistics=" + statistics +
                ", update=" + update +
                ", maintain=" + maintain +
                ", login=" + login +
                ", protect=" + protect +
                ", assist=" + assist +
                ", gamebox=" + gamebox +
                ", pay=" + pay +
                ", operate=" + operate +
                ", dujia=" + dujia +
                ", customer=" + customer +
                ", coupon=" + coupon +
                ", fcm=" + fcm +
                ", rawConfig=" + rawConfig +
                '}';
    }

    /**
     * integrationChart must be non-null, because the LintPrompt constructor reads from it without
     * a check.
     */
    void withLintPrompt(JSONObject integrationChart) {
        lintPrompt = new LintPrompt(integrationChart);
    }

    void withSwitchModel(JSONObject switchModel) {
        // Needs OperateCenter to be set up with a config, since getConfig() is dereferenced
        // directly.
        gameKey = OperateCenter.getInstance().getConfig().getGameKey();
        // Basic takes no switch argument, so it has no on/off flag.
        basic = new Basic(rawConfig, "basic");
        statistics = new Statistics(rawConfig, switchModel, "statistics");
        update = new Update(rawConfig, switchModel, "update");
        maintain = new Maintain(rawConfig, switchModel, "maintain");
        login = new Login(rawConfig, switchModel, "login");
        protect = new Protect(rawConfig, switchModel, "protect");
        assist = new Assist(rawConfig, switchModel, "assist");
        gamebox = new GameBox(rawConfig, switchModel, "gamebox");
        // Pay and FuFei read only their switch flag and nothing from rawConfig.
        pay = new Pay(switchModel, "pay");
        operate = new Operate(rawConfig, switchModel, "operate");
        dujia = new DuJia(rawConfig, switchModel, "dujia");
        customer = new Customer(rawConfig, switchModel, "customer");
        coupon = new Coupon(rawConfig, switchModel, "coupon");
        fcm = new Fcm(rawConfig, switchModel, "fcm");
        health = new Health(rawConfig, switchModel, "health");
        fuFei = new FuFei(switchModel, "fufei");

        // Clearing rawConfig means a second call would pass null to every section. optConfig then
        // turns each lookup into an empty object, so all settings drop to defaults while the
        // switch flags still come from switchModel.
        rawConfig = null;
    }

    /**
     * 整合检查建议
     */
    public static class LintPrompt {
        /**
         * 是否需要整合检查弹窗，默认关闭
         */
        public final boolean enabled;
        /**
         * 整合检查弹窗标题，默认为空字符串
         */
        public final String title;
        /**
         * 整合检查弹窗内容，默认为空字符串
         */
        public final String message;
        /**
         * 浏览器跳转地址
         */
        public final String issuesUrl;

        public LintPrompt(JSONObject integrationChart) {
            // Only the exact value 1 enables the prompt; a missing key or any other number such as
            // 2 gives false. The three strings become empty when absent.
            enabled = integrationChart.optInt("prompt_enabled", 0) == 1;
            title = integrationChart.optString("prompt_title");
            message = integrationChart.optString("prompt_message");
            issuesUrl = integrationChart.optString("issues_url");
        }
    }

    /**
     * p 基础信息
     */
    public static class Basic {
        public final String gameName;
        public final String gamePackage;
        public final String clientId;
        public final String runtime;
        /**
         * Read with optInt, so a missing "team" gives 0.
         */
        public final int team;

        @Override
        public String toString() {
            return "Basic{" +
                    "gameName='" + gameName + '\'' +
                    ", gamePackage='" + gamePackage + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", runtime='" + runtime + '\'' +
                    ", team='" + team + '\'' +
                    '}';
        }

        Basic(JSONObject config, String key) {
            // The constructor is reached through optConfig, so a missing basic section yields
            // empty strings and team 0.
            JSONObject basic = optConfig(config, key);
            gameName = basic.optString("name");
            gamePackage = basic.optString("package");
            clientId = basic.optString("client_id");
            runtime = basic.optString("runtime");
            team = basic.optInt("team");
        }
    }

    /**
     * p 可开关功能模块
     */
    private static class Switchable {
        /**
         * Non-final, unlike most section fields, so callers can change it after construction.
         */
        public boolean switched;

        /**
         * switches must be non-null, because optJSONObject is called on it directly.
         */
        public Switchable(JSONObject switches, String key) {
            JSONObject config = switches.optJSONObject(key);
            // switched is true only when switches[key] is an object whose "switch" is 1. For
            // example {"pay":{"switch":1}} turns Pay on, while a missing "pay" entry or "switch":0
            // leaves it off.
            this.switched = config != null && 1 == config.optInt("switch", 0);
        }
    }

    /**
     * 统计信息
     */
    public static class Statistics extends Switchable {
        /**
         * Stays empty when the statistics section has no "collect_url".
         */
        public final String collectUrl;
        public final int heartbeatTime;
        public final int watcherTime;
        public final int foregroundTime;
        public final String clickUrl;

        Statistics(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject stat = optConfig(config, key);
            collectUrl = stat.optString("collect_url");
            // The defaults 50, 5 and 30 apply only when the key is absent. An explicit 0 is kept,
            // unlike the Fcm intervals, which ignore values that are not positive.
            heartbeatTime = stat.optInt("heartbeat_time", 50);
            watcherTime = stat.optInt("watcher_time", 5);
            foregroundTime = stat.optInt("foreground_time", 30);
            clickUrl = stat.optString("click_url");
        }

        @Override
        public String toString() {
            return "Statistics{" +
                    "switched=" + switched +
                    ", collectUrl='" + collectUrl + '\'' +
                    ", heartbeatTime=" + heartbeatTime +
                    ", watcherTime=" + watcherTime +
                    ", clickUrl=" + clickUrl +
                    "} " + super.toString();
        }
    }

    /**
     * 更新信息
     */
    public static class Update extends Switchable {
        public final boolean autoUpdate;

        Update(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject update = optConfig(config, key);
            // autoUpdate is true only when "auto_update" is exactly 1.
            autoUpdate = 1 == update.optInt("auto_update", 0);
        }

        @Override
        public String toString() {
            return "Update{" +
                    "switched=" + switched +
                    ", autoUpdate=" + autoUpdate +
                    "} " + super.toString();
        }
    }

    /**
     * 版本维护信息
     */
    public static class Maintain extends Switchable {
        public final boolean state;
        public final String title;
        public final String url;
        public final int duration;
        public final boolean cancelable;

        Maintain(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject maintain = optConfig(config, key);
            // Only the value 1 counts as true for state and cancelable. duration is 0 when absent.
            state = maintain.optInt("state", 0) == 1;
            title = maintain.optString("title");
            url = maintain.optString("url");
            duration = maintain.optInt("duration");
            cancelable = maintain.optInt("cancelable", 0) == 1;
        }

        @Override
        public String toString() {
            return "Maintain{" +
                    "switched=" + switched +
                    ", state=" + state +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    ", duration=" + duration +
                    ", cancelable=" + cancelable +
                    "} " + super.toString();
        }
    }

    /**
     * 登录配置
     */
    public static class Login extends Switchable {
        /**
         * 是否允许跳过登录
         */
        public final boolean skipLogin;
        /**
         * 头像的原始域名
         */
        public String avatarOriginalDomain;
        /**
         * 头像的替换域名
         */
        public String avatarReplacedDomain;
        /**
         * 是否允许仓库登录
         */
        public final boolean gameBoxAllowed;
        /**
         * 是否仅允许仓库登录
         */
        public final boolean gameBoxOnly;

        /**
         * True only when "single_login" is 1.
         */
        public final boolean singleLogin;
        /**
         * 是否显示年龄
         */
        public final boolean isShowAge;
        /**
         * 登录协议，默认空串
         */
        public final String protocol;

        Login(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject login = optConfig(config, key);
            skipLogin = login.optInt("skip_login", 0) == 1;
            // gameBoxAllowed comes from "auth_login" and gameBoxOnly from "only_auth_login".
            // toString prints them as authLogin and onlyAuthLogin.
            gameBoxAllowed = login.optInt("auth_login", 0) == 1;
            gameBoxOnly = login.optInt("only_auth_login", 0) == 1;
            singleLogin = login.optInt("single_login", 0) == 1;
            isShowAge = login.optInt("is_show_age", 0) == 1;
            // Empty string when the login section has no "protocol".
            protocol = login.optString("protocol");

            // The two avatar domains are assigned only when "user_domain" is an object, so
            // otherwise they stay null rather than empty. Inside that object, a missing "s" or "r"
            // gives an empty string.
            JSONObject userDomain = login.optJSONObject("user_domain");
            if (userDomain != null) {
                avatarOriginalDomain = userDomain.optString("s");
                avatarReplacedDomain = userDomain.optString("r");
            }
        }

        @Override
        public String toString() {
            return "Login{" +
                    "switched=" + switched +
                    ", authLogin=" + gameBoxAllowed +
                    ", onlyAuthLogin=" + gameBoxOnly +
                    ", skipLogin=" + skipLogin +
                    ", isShowAge=" + isShowAge +
                    "} " + super.toString();
        }
    }

    /**
     * 保护与验证码配置
     */
    public static class Protect extends Switchable {
        public final int everyTime;
        public final boolean kickCheckEnabled;
        public final int captchaType;

        Protect(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject protect = optConfig(config, key);
            // Defaults to 0 when "every_time" is absent.
            everyTime = protect.optInt("every_time");
            // Enabled for captcha_switch values 2 and 3 only; 0, 1 or a missing key give false.
            kickCheckEnabled = (protect.optInt("captcha_switch") == 3 || protect.optInt("captcha_switch") == 2);
            captchaType = protect.optInt("captcha_type");
        }

        @Override
        public String toString() {
            return "Protect{" +
                    "everyTime=" + everyTime +
                    ", kickCheckEnabled=" + kickCheckEnabled +
                    ", captchaType=" + captchaType +
                    "} " + super.toString();
        }
    }

    /**
     * 辅助功能入口
     */
    public static class Assist extends Switchable {
        public final String enterUrl;

        Assist(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject assist = optConfig(config, key);
            // Empty string when the assist section lacks "enter_url".
            enterUrl = assist.optString("enter_url");
        }

        @Override
        public String toString() {
            return "Assist{" +
                    "enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Reads the gamebox section, which nests "basic", "circle", "raiders" and "gift" objects, each
     * read through optConfig. A missing level yields 0 ids and empty strings instead of failing.
     */
    public static class GameBox extends Switchable {
        /**
         * 仓库的游戏编号
         */
        public final int boxId;
        /**
         * 仓库的论坛编号
         */
        public final int forumsId;
        /**
         * 是否有论坛
         */
        public final boolean haveForums;
        /**
         * 仓库的圈子编号
         */
        public final int circleId;
        /**
         * 仓库的游戏下载地址
         */
        public final String downloadUrl;
        /**
         * 主游戏包的下载地址
         */
        public final String apkDownloadUrl;

        // services
        public final String circleAction;
        public final String circleWap;
        public final String raiderAction;
        public final String raiderWap;
        public final String giftAction;
        public final String giftWap;

        GameBox(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject box = optConfig(config, key);

            JSONObject basic = optConfig(box, "basic");
            boxId = basic.optInt("box_id");
            forumsId = basic.optInt("forums_id");
            // Derived rather than read: forums_id 123 gives true, while 0, a negative value or a
            // missing key gives false.
            haveForums = forumsId > 0;
            circleId = basic.optInt("circle_id");
            downloadUrl = basic.optString("download_url");
            apkDownloadUrl = basic.optString("apk_download_url");

            JSONObject circle = optConfig(box, "circle");
            // Each service object gives an action string and a wap string; both are empty when the
            // object is missing.
            circleAction = circle.optString("action");
            circleWap = circle.optString("wap");

            JSONObject raiders = optConfig(box, "raiders");
            raiderAction = raiders.optString("action");
            raiderWap = raiders.optString("wap");

            JSONObject gift = optConfig(box, "gift");
            giftAction = gift.optString("action");
            giftWap = gift.optString("wap");

            // Passes the basic sub-object to GameBoxDownload.parse as a side effect of
            // construction, so this runs every time withSwitchModel builds a GameBox.
            new GameBoxDownload().parse(basic);
        }

        @Override
        public String toString() {
            return "GameBox{" +
                    "boxId=" + boxId +
                    ", forumsId=" + forumsId +
                    ", circleId=" + circleId +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", apkDownloadUrl='" + apkDownloadUrl + '\'' +
                    ", circleAction='" + circleAction + '\'' +
                    ", circleWap='" + circleWap + '\'' +
                    ", raiderAction='" + raiderAction + '\'' +
                    ", raiderWap='" + raiderWap + '\'' +
                    ", giftAction='" + giftAction + '\'' +
                    ", giftWap='" + giftWap + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Carries only the switch flag, read from the switch object's "pay" entry.
     */
    public static class Pay extends Switchable {
        public Pay(JSONObject switches, String key) {
            super(switches, key);
        }

        @Override
        public String toString() {
            return "Pay{" +
                    "switched=" + switched +
                    "} " + super.toString();
        }
    }

    /**
     * 运营功能开关
     */
    public static class Operate extends Switchable {
        public final boolean activateSwitched;
        public final boolean shareSwitched;
        public final boolean commentSwitch;

        Operate(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject operate = optConfig(config, key);
            // Each flag is true only when its key holds 1. Note that activateSwitched is read from
            // "activation_check".
            activateSwitched = operate.optInt("activation_check", 0) == 1;
            shareSwitched = operate.optInt("share_switch", 0) == 1;
            commentSwitch = operate.optInt("comment_switch", 0) == 1;
        }

        @Override
        public String toString() {
            return "Operate{" +
                    "switched=" + switched +
                    ", activationCheck=" + activateSwitched +
                    ", shareSwitch=" + shareSwitched +
                    ", commentSwitch=" + commentSwitch +
                    "} " + super.toString();
        }
    }

    /**
     * Reads the dujia section: gift and activity lists, the nested activation popup settings, and
     * per-feature flags under "switched". These feature flags are separate from the inherited
     * switched flag.
     */
    public static class DuJia extends Switchable {
        public final boolean activitySwitched;
        /**
         * Created empty at declaration and filled by the constructor, so it is never null and is
         * empty when "activity" is absent.
         */
        public final List<DuJiaActivity> activityList = new ArrayList<>();
        public final boolean activateSwitched;
        /**
         * Compared against the two ACTIVATION_MODE constants. A missing "mode" gives 0, which
         * matches neither of them.
         */
        public final int activateMode;
        public final boolean activateKbSwitch;
        public static final int ACTIVATION_MODE_SMALL_SCALE = 1;
        public static final int ACTIVATION_MODE_LARGE_SCALE = 2;
        // 独家礼包激活码输入框标题
        public final String activatePopupTitle;
        public final String activatePopupBtnText;
        public final String activatePopupBtnUrl;
        public final String activateCodeLabel;
        public final String activateTips;
        public final String activateGetCdkBtnText;
        public final String activateGetCdkFunc;
        public final int activateGetCdkOpenType;
        public final String activateGetCdkCircleId;
        public final String activateGetCdkForumsId;
        public final String activateGetCdkTid;
        public final String activateGetCdkUrl;
        public final int activateGetCdkGiftId;
        public final String activateGetCdkGiftUrl;
        public final int activateGetCdkActivityId;
        public final String activateGetCdkActivityUrl;
        public final String activateBtnOkText;
        public final String activateBtnOkFunc;

        /**
         * Values that activateGetCdkOpenType is compared against. A missing "open_type" gives 0,
         * which matches none of them.
         */
        public static final int ACTIVATE_OPEN_TYPE_GAME_DETAIL = 1;
        public static final int ACTIVATE_OPEN_TYPE_FORUMS = 2;
        public static final int ACTIVATE_OPEN_TYPE_EXTRA_URL = 3;
        public static final int ACTIVATE_OPEN_TYPE_ACTIVITY_DETAIL = 4;
        public static final int ACTIVATE_OPEN_TYPE_GIFT_DETAIL = 5;

        public final boolean giftSwitched;
        public final List<DuJiaGift> giftList = new ArrayList<>();
        public final boolean circleSwitched;
        public final boolean updateSwitched;

        /**
         * True only for mode 2. A missing mode gives 0, which also fails this check, even though
         * it is not small-scale mode either.
         */
        public boolean isLargeScaleMode() {
            return ACTIVATION_MODE_LARGE_SCALE == activateMode;
        }

        DuJia(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject dujia = optConfig(config, key);

            // Array entries that are not objects are skipped, so the list can be shorter than the
            // array. For example [{...}, "x", {...}] yields two gifts.
            JSONArray giftArray = dujia.optJSONArray("gift");
            if (giftArray != null) {
                for (int i = 0; i < giftArray.length(); i++) {
                    JSONObject data = giftArray.optJSONObject(i);
                    if (data != null) {
                        giftList.add(new DuJiaGift(data));
                    }
                }
            }
            // Activities follow the same rule as gifts: a missing array leaves the list empty, and
            // non-object entries are dropped.
            JSONArray activityArray = dujia.optJSONArray("activity");
            if (activityArray != null) {
                for (int i = 0; i < activityArray.length(); i++) {
                    JSONObject data = activityArray.optJSONObject(i);
                    if (data != null) {
                        activityList.add(new DuJiaActivity(data));
                    }
                }
            }
            // The lookup path goes activate → popup → btn_ok and activate → popup_inside → btn_ok.
            // Those two separate "btn_ok" objects fill different fields.
            JSONObject activate = optConfig(dujia, "activate");
            activateMode = activate.optInt("mode");
            activateKbSwitch = activate.optInt("kb_switch", 0) == 1;
            JSONObject activatePopup = optConfig(activate, "popup");
            activatePopupTitle = activatePopup.optString("title");
            JSONObject activateBtnOk = optConfig(activatePopup, "btn_ok");
            activatePopupBtnText = activateBtnOk.optString("name");
            // Passes "" explicitly as the fallback, which gives the same result as the
            // one-argument optString.
            activatePopupBtnUrl = activateBtnOk.optString("url", "");
            JSONObject popupInsideConfig = optConfig(activate, "popup_inside");
            activateCodeLabel = popupInsideConfig.optString("code_label");
            activateTips = popupInsideConfig.optString("tips");

            // Holds the button that leads to a code source. The ids are kept as strings except
            // gift_id and activity_id, which are read as ints and default to 0.
            JSONObject getCdkBtnConfig = optConfig(popupInsideConfig, "btn_4399game");
            activateGetCdkBtnText = getCdkBtnConfig.optString("name");
            activateGetCdkFunc = getCdkBtnConfig.optString("func");
            activateGetCdkOpenType = getCdkBtnConfig.optInt("open_type");
            activateGetCdkCircleId = getCdkBtnConfig.optString("circle_id");
            activateGetCdkForumsId = getCdkBtnConfig.optString("forums_id");
            activateGetCdkTid = getCdkBtnConfig.optString("tid");
            activateGetCdkUrl = getCdkBtnConfig.optString("url");
            activateGetCdkActivityId = getCdkBtnConfig.optInt("activity_id");
            activateGetCdkActivityUrl = getCdkBtnConfig.optString("activity_url");
            activateGetCdkGiftId = getCdkBtnConfig.optInt("gift_id");
            activateGetCdkGiftUrl = getCdkBtnConfig.optString("gift_url");

            // This "btn_ok" is the one under popup_inside, not the popup button read above.
            JSONObject btnOkConfig = optConfig(popupInsideConfig, "btn_ok");
            activateBtnOkText = btnOkConfig.optString("name");
            activateBtnOkFunc = btnOkConfig.optString("func");

            // These flags default to 1, so a missing "switched" object or key leaves the feature
            // on. Only an explicit value other than 1 turns it off. Note that activateSwitched is
            // read from the key "active".
            JSONObject functionSwitched = optConfig(dujia, "switched");
            giftSwitched = functionSwitched.optInt("gift", 1) == 1;
            activitySwitched = functionSwitched.optInt("activity", 1) == 1;
            circleSwitched = functionSwitched.optInt("circle", 1) == 1;
            updateSwitched = functionSwitched.optInt("update", 1) == 1;
            activateSwitched = functionSwitched.optInt("active", 1) == 1;
        }

        @Override
        public String toString() {
            return "DuJia{" +
                    "activitySwitched=" + activitySwitched +
                    ", activityList=" + activityList +
                    ", activateSwitched=" + activateSwitched +
                    ", activateMode=" + activateMode +
                    ", activateKbSwitch=" + activateKbSwitch +
                    ", activatePopupTitle='" + activatePopupTitle + '\'' +
                    ", activatePopupBtnText='" + activatePopupBtnText + '\'' +
                    ", activatePopupBtnUrl='" + activatePopupBtnUrl + '\'' +
                    ", activateCodeLabel='" + activateCodeLabel + '\'' +
                    ", activateTips='" + activateTips + '\'' +
                    ", activateGetCdkBtnText='" + activateGetCdkBtnText + '\'' +
                    ", activateGetCdkFunc='" + activateGetCdkFunc + '\'' +
                    ", activateGetCdkOpenType=" + activateGetCdkOpenType +
                    ", activateGetCdkCircleId='" + activateGetCdkCircleId + '\'' +
                    ", activateGetCdkForumsId='" + activateGetCdkForumsId + '\'' +
                    ", activateGetCdkTid='" + activateGetCdkTid + '\'' +
                    ", activateGetCdkUrl='" + activateGetCdkUrl + '\'' +
                    ", activateGetCdkGiftId=" + activateGetCdkGiftId +
                    ", activateGetCdkGiftUrl='" + activateGetCdkGiftUrl + '\'' +
                    ", activateGetCdkActivityId=" + activateGetCdkActivityId +
                    ", activateGetCdkActivityUrl='" + activateGetCdkActivityUrl + '\'' +
                    ", activateBtnOkText='" + activateBtnOkText + '\'' +
                    ", activateBtnOkFunc='" + activateBtnOkFunc + '\'' +
                    ", giftSwitched=" + giftSwitched +
                    ", giftList=" + giftList +
                    ", circleSwitched=" + circleSwitched +
                    ", updateSwitched=" + updateSwitched +
                    '}';
        }
    }

    /**
     * One entry of the dujia "activity" array. A missing "type" gives 0, which equals
     * TYPE_ROUTE_ACTIVITY.
     */
    public static class DuJiaActivity {
        public final String id;
        public final String url;
        public final int type;
        /**
         * 路由跳转到活动详情页
         */
        public static final int TYPE_ROUTE_ACTIVITY = 0;
        /**
         * 路由跳转到活动列表页（首页独家）
         */
        public static final int TYPE_ROUTE_HOME = 1;

        @Override
        public String toString() {
            return "DuJiaActivity{" +
                    "id='" + id + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }

        DuJiaActivity(JSONObject data) {
            // The id is read as a string and becomes empty when "activity_id" is absent.
            id = data.optString("activity_id");
            url = data.optString("activity_url");
            type = data.optInt("type");
        }

    }

    /**
     * One entry of the dujia "gift" array. A missing "type" gives 0, which equals TYPE_ROUTE_GIFT.
     */
    public static class DuJiaGift {
        public final String id;
        public final String url;
        public final int type;
        /**
         * 路由跳转到礼包详情页
         */
        public static final int TYPE_ROUTE_GIFT = 0;
        /**
         * 路由跳转到礼包列表页（首页独家）
         */
        public static final int TYPE_ROUTE_HOME = 1;

        @Override
        public String toString() {
            return "DuJiaGift{" +
                    "id='" + id + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }

        DuJiaGift(JSONObject data) {
            // The id is read as a string, unlike the int gift id on the DuJia activation button.
            id = data.optString("gift_id");
            url = data.optString("gift_url");
            type = data.optInt("type");
        }
    }

    public static class Customer extends Switchable {
        public final String enterUrl;

        /**
         * Looks up "enter_url" directly on the section; a missing customer section yields an empty
         * string.
         */
        Customer(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            enterUrl = optConfig(config, key).optString("enter_url");
        }

        @Override
        public String toString() {
            return "Customer{" +
                    "switched=" + switched +
                    ", enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }

    }

    public static class Coupon extends Switchable {
        public final String myEnterUrl;
        public final String moreEnterUrl;
        public final String myEnterUrlV2;
        public final String moreEnterUrlV2;

        /**
         * The V2 and plain entry URLs are read independently, and each is empty when absent. No
         * fallback is applied between them.
         */
        Coupon(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject coupon = optConfig(config, key);
            myEnterUrl = coupon.optString("my_enter_url");
            moreEnterUrl = coupon.optString("more_enter_url");
            myEnterUrlV2 = coupon.optString("my_enter_url_v2");
            moreEnterUrlV2 = coupon.optString("more_enter_url_v2");
        }

        @Override
        public String toString() {
            return "Coupon{" +
                    "switched=" + switched +
                    ", myEnterUrl='" + myEnterUrl + '\'' +
                    ", moreEnterUrl='" + moreEnterUrl + '\'' +
                    ", myEnterUrlV2='" + myEnterUrlV2 + '\'' +
                    ", moreEnterUrlV2='" + moreEnterUrlV2 + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Reads the fcm section. Apart from ptId, its fields are non-final and start from field
     * defaults that the constructor overrides only when the response supplies usable values.
     */
    public static class Fcm extends Switchable {
        /**
         * 是否执行登出，默认关
         */
        public boolean logout;
        /**
         * 防沉迷渠道来源考核编号
         */
        public final String ptId;
        /**
         * 渠道方防沉迷密钥
         */
        public String secret = "{FCM_SECRET_PLACEHOLDER}";
        /**
         * 是否打开密钥加密开关
         */
        public boolean secretSwitch;
        /**
         * Defaults to 75, replaced only by a positive "default_interval". The unit is not set
         * here.
         */
        public int defaultInterval = 75;
        /**
         * Defaults to 2, replaced only by a positive "underage_retry_interval".
         */
        public int underageRetryInterval = 2;
        /**
         * Taken as given, with 0 when "underage_retry_times" is absent.
         */
        public int underageRetryTimes;

        Fcm(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject fcm = optConfig(config, key);
            this.ptId = fcm.optString("ptid");
            // logout is true only when "do_logout" is 1.
            this.logout = fcm.optInt("do_logout") == 1;

            // A non-empty secret is stored wrapped in braces, so "abc" becomes "{abc}", and
            // secretSwitch is set to true. An empty or missing secret keeps the field's initial
            // value, and secretSwitch stays false.
            final String secret = fcm.optString("secret");
            if (!TextUtils.isEmpty(secret)) {
                this.secret = "{" + secret + "}";
                secretSwitch = true;
            }
            // Zero or negative values are ignored. For example default_interval -5 keeps 75, while
            // 60 replaces it.
            int interval = fcm.optInt("default_interval", 0);
            if (interval > 0) {
                defaultInterval = interval;
            }
            // The local variable is reused for the second interval, under the same rule that only
            // positive values replace the default.
            interval = fcm.optInt("underage_retry_interval", 0);
            if (interval > 0) {
                underageRetryInterval = interval;
            }
            underageRetryTimes = fcm.optInt("underage_retry_times", 0);
        }

        @Override
        public String toString() {
            // Prints only switched and ptId; the secret and interval fields are left out.
            return "Fcm{" +
                    "switched=" + switched +
                    ", ptId=" + ptId +
                    "} " + super.toString();
        }
    }

    /**
     * Carries only the switch flag, read from the switch object's "fufei" entry.
     */
    public static class FuFei extends Switchable {
        FuFei(JSONObject switches, String key) {
            super(switches, key);
        }

        @Override
        public String toString() {
            return "FuFei{" +
                    "switched=" + switched +
                    "} " + super.toString();
        }
    }

    public static class Health extends Switchable {
        /**
         * One dialog button: action comes from the item's "func" and name from "name".
         */
        public static class ButtonEntity {
            public String action;
            public String name;

            @Override
            public String toString() {
                return "ButtonEntity{" +
                        "action='" + action + '\'' +
                        ", name='" + name + '\'' +
                        '}';
            }

            /**
             * item must be non-null, because it is read without a check.
             */
            private void parse(JSONObject item) {
                this.action = item.optString("func");
                this.name = item.optString("name");
            }
        }

        public final String url;
        /**
         * Defaults to 0 when "fail_times" is absent.
         */
        public final int healthFailTimes;

        /**
         * title, content and buttons are set only when the section has a "config" object, so
         * otherwise they stay null.
         */
        public String title;

        public String content;

        public ButtonEntity[] buttons;

        Health(JSONObject config, JSONObject switches, String key) {
            super(switches, key);
            JSONObject health = optConfig(config, key);
            this.url = health.optString("url");
            this.healthFailTimes = health.optInt("fail_times");
            JSONObject inConfig = health.optJSONObject("config");
            if (inConfig != null) {
                this.title = inConfig.optString("title");
                this.content = inConfig.optString("content");
                JSONArray buttonsJSON = inConfig.optJSONArray("buttons");
                if (buttonsJSON != null) {
                    int len = buttonsJSON.length();
                    // The array is sized to the JSON array, and each slot is filled from the
                    // element at the same index. An empty JSON array gives a zero-length array,
                    // while a missing one leaves buttons null.
                    buttons = new ButtonEntity[len];
                    for (int i = 0; i < len; i++) {
                        buttons[i] = new ButtonEntity();
                        buttons[i].parse(buttonsJSON.optJSONObject(i));
                    }
                }
            }
        }

        @Override
        public String toString() {
            // Arrays.toString prints "null" when buttons was never assigned.
            return "Health{" +
                    "switched=" + switched +
                    ", url='" + url + '\'' +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", buttons=" + Arrays.toString(buttons) +
                    "}";
        }
    }
}
