/*
 * Builds an Android Intent that opens one page of the GameBox app, launches it, and falls back to
 * a web page or a GameBox download dialog when no activity can take it. Each page method (comment,
 * forum, gift, tool and so on) replaces the single intent field, usually sets the prompt or title
 * too, and returns this. A caller therefore chains one page method, then the optional wapUrl,
 * wapTitle, wapOrientation or fromPath, and then start. The private intent factories read game ids
 * and user credentials from OperateProvider when the page method runs, so the provider must be
 * ready before then. Only the last page method chained counts, because each one overwrites the
 * intent and the prompt.
 */
package cn.m4399.operate.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

public class GameBoxAction {

    /**
     * ACTION_ROUTER is the generic entry point: router intents carry a routerUrl extra that names
     * the target page, while each of the other actions addresses one page directly.
     */
    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";
    public static final String ACTION_GAME_SHARE = "com.m4399.gamecenter.action.SHARE";

    /**
     * These are the values detailIntent puts in the tab current-item extra of the game detail
     * page, choosing which tab starts selected. The value 2 is not used here.
     */
    private static final int DETAILS_INTRODUCTION = 0;
    private static final int DETAILS_STRATEGY = 1;
    private static final int DETAILS_COMMENT = 3;
    private static final int DETAILS_WELFARE = 4;
    private static final String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";
    private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private static final String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    /**
     * This is the one intent that start launches. It stays null until a page method runs, and each
     * later page method overwrites it.
     */
    private Intent intent;
    /**
     * This is the fallback page start(Activity) shows when the intent can't be resolved. When it
     * is null or empty, start shows the download dialog instead.
     */
    private String wapUrl;
    private CharSequence wapTitle;
    // Message shown in the download dialog when the GameBox can't be started.
    private String prompt = GameBoxDownload.provide().boxDownMsg;
    /**
     * When true, the WAP fallback uses HtmlOrientation; when false, it uses HtmlFullScreenDialog.
     * A set tool flag takes precedence over both.
     */
    private boolean wapOrientation;

    /**
     * Only tool() sets this, and nothing resets it, so every later start on this instance uses the
     * tool orientation key for its WAP fallback.
     */
    private boolean tool;
    /**
     * This is the trace string built by FromPathBuilder and stays null until fromPath is called.
     * start(Activity) puts it in the intent_external_trace extra and also passes it to the
     * download dialog.
     */
    private String from;

    /**
     * Judge if the action is supported by checking the activity. It also makes for the gamebox
     * supports the {@code action} if the activity exists.
     *
     * @param action An action supported by GameBox.
     * @return {@code true} if the action is supported, otherwise {@code false}
     */
    public static boolean support(String action) {
        // The action is matched only against activities of the GameBox package, so this returns
        // false when GameBox is absent or no activity of it declares the action.
        return AlChecker
                .isActionSupported(action, "com.m4399.gamecenter");
    }

    /**
     * Show the activity detail action dialog with its url.
     *
     * @param id  The activity id.
     * @param url The activity url.
     * @return Action dialog
     */
    public GameBoxAction activityDetail(int id, String url) {
        // This uses the router-based intent with the id and the url as raw extras. No prompt is
        // set, so the download dialog keeps the current prompt.
        intent = activityDetailIntentNew(id, url);
        return this;
    }

    /**
     * Show the {@code Comment} action dialog.
     *
     * @return The action dialog
     */
    public GameBoxAction comment() {
        // The game id comes from the configured boxId rather than from a caller argument.
        intent = detailIntent(DETAILS_COMMENT);
        return this;
    }

    /**
     * Show the coupon center action dialog.
     *
     * @param coupon The coupon id.
     * @return The action dialog
     */
    public GameBoxAction coupon(String coupon) {
        intent = couponIntent(coupon);
        // The coupon tip replaces the default message only in the download dialog shown when
        // GameBox can't open the page.
        prompt = GameBoxDownload.provide().boxCouponTip;
        return this;
    }

    /**
     * Active the creator center page.
     *
     * @return The action dialog
     */
    public GameBoxAction creatorCenter() {
        intent = creatorCenterIntent();
        return this;
    }

    /**
     * Shows dynamic message dialog.
     *
     * @return The action dialog
     */
    public GameBoxAction dynamic() {
        // This shares the forum prompt with forum() and post(), but its intent carries only the
        // game id.
        prompt = GameBoxDownload.provide().boxForumMsg;
        intent = dynamicIntent();
        return this;
    }

    /**
     * Show the intent with specified url.
     *
     * @param extraUrl The url to specify.
     * @return The action dialog
     */
    public GameBoxAction extraUrl(String extraUrl) {
        // The intent is a plain ACTION_VIEW on the parsed url, so any app that handles that uri
        // can resolve it, not only GameBox.
        intent = extraUrlIntent(extraUrl);
        return this;
    }

    /**
     * Show the {@code Forum} action dialog.
     *
     * @return The action dialog
     */
    public GameBoxAction forum() {
        // The title only takes effect if a wapUrl is also set, because forum() sets no fallback
        // url of its own.
        wapTitle = Res.getString(R.string.m4399_ope_game_box_game_forum);
        prompt = GameBoxDownload.provide().boxForumMsg;
        intent = forumIntent();
        return this;
    }

    /**
     * Set the origin of start path of GameBox.
     *
     * @param resId The string resource id indicate the path.
     * @return This action.
     */
    public GameBoxAction fromPath(int resId) {
        // This builds a single-segment trace from the string resource and overwrites any trace set
        // earlier.
        this.from = new FromPathBuilder().append(Res.getString(resId)).build();
        return this;
    }

    /**
     * Set the origin of start path of GameBox.
     *
     * @param builder The constructor of {@code from}.
     * @return This action.
     */
    public GameBoxAction fromPath(FromPathBuilder builder) {
        this.from = builder.build();
        return this;
    }


    /**
     * Show the {@code GameDetail} action dialog of the current game.
     *
     * @return The action dialog
     */
    public GameBoxAction gameDetail() {
        // The configured box id is sent here as a String extra, while detailIntent and giftIntent
        // put it as an int.
        intent = gameDetailIntent(String.valueOf(provider().config().gamebox.boxId));
        return this;
    }

    /**
     * Show the {@code Gift} action dialog.
     *
     * @param providerAction The intent action used to open the gift page.
     * @return The action dialog
     */
    public GameBoxAction gift(String providerAction) {
        // When the given action contains GAME_DETAILS, a no-gift toast appears immediately, before
        // start runs, and the intent is still built with that action.
        if (providerAction.contains("GAME_DETAILS"))
            ActivityExt.toast(R.string.m4399_ope_game_box_no_gift);

        wapTitle = Res.getString(R.string.m4399_ope_game_box_gift);
        prompt = GameBoxDownload.provide().boxGiftMsg;
        // The action name comes from the caller, and giftIntent pins the package so that only
        // GameBox can resolve it.
        intent = giftIntent(providerAction);
        return this;
    }

    /**
     * Show the {@code Gift} action dialog with its gift id.
     * @param giftId the gift id.
     * @return The action dialog
     */
    public GameBoxAction giftDetail(int giftId) {
        // No prompt or title is set here, so start falls back with the current default download
        // message.
        this.intent = giftDetailIntent(giftId);
        return this;
    }

    /**
     * Show the {@code Home} action dialog.
     * <p>
     * <p>
     * The {@code Home} action will launch the GameBox.
     *
     * @param ctx The Activity instance.
     */
    public void home(Activity ctx) {
        // Unlike the other page methods, home launches at once instead of returning this for
        // chaining.
        prompt = GameBoxDownload.provide().boxEmptyDescription;
        // getLaunchIntentForPackage returns null when the package isn't installed, and start then
        // treats the action as unsupported.
        intent = ctx.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        start(ctx);
    }

    /**
     * Show the {@code Introduction} action dialog.
     *
     * @param gameId The game ID use to start the gamebox.
     * @return The action dialog
     */
    public GameBoxAction introduction(int gameId) {
        // This builds the same router intent as website(), but with the caller's game id instead
        // of the configured one.
        prompt = GameBoxDownload.provide().boxWebSiteMsg;
        intent = detailIntent(DETAILS_INTRODUCTION, gameId);
        return this;
    }

    /**
     * Call-back after {@link #start(Activity)} opened the GameBox or the WAP page.
     * <p>
     * <p>
     * It will be invoked in activity's UI thread, you can update UI at here.
     * <p>
     * The default implement does nothing.
     *
     * @param inWap Set to {@code true} when the WAP page was shown instead of the GameBox,
     *              {@code false} when the GameBox intent was used.
     */
    protected void onStarted(boolean inWap) {}

    /**
     * Show the post-detail action dialog.
     *
     * @param post    The post id.
     * @param forumId The forum id of the post.
     * @param from    Set the source of calling this action.
     * @return The action dialog.
     */
    public GameBoxAction post(int post, int forumId, String from) {
        prompt = GameBoxDownload.provide().boxForumMsg;
        intent = postIntent(post, forumId, from);
        return this;
    }

    /**
     * Show the {@code Publish} action dialog.
     * <p>
     * The {@code Publish} action will cause bring up smart-edit layout of posting question to a
     * specified game.
     *
     * @return The action dialog
     */
    public GameBoxAction qa() {
        // This builds a publish intent with the question flag set, and the prompt is replaced by
        // the question-specific message.
        intent = qaIntent();
        prompt = GameBoxDownload.provide().boxQa;
        return this;
    }

    /**
     * Share the image to game dynamic timeline.
     *
     * @param image The path of the image to share.
     * @return The action dialog.
     */
    public GameBoxAction share(String image) {
        // The image path is passed through unchanged as the share_img_path extra.
        intent = shareIntent(image);
        return this;
    }

    /**
     * Start the GameBox with dialog prompt.
     * <ul>
     * <li>When the GameBox intent is used, call {@link #onStarted(boolean)} with
     * {@code false}.</li>
     * <li>When a WAP page is shown instead, call {@link #onStarted(boolean)} with
     * {@code true}.</li>
     * <li>Otherwise show the GameBox download dialog without calling it.</li>
     * </ul>
     *
     * @param context The activity instance
     */
    public void start(final Activity context) {
        // The support check, the launch and all dialogs run inside this runnable, so the fields
        // are read when it runs on the UI thread, not when start is called.
        context.runOnUiThread(new Runnable() {
            public void run() {
                // An intent that no activity resolves is handled the same way as a missing intent.
                boolean inGameBox = intent != null && AlChecker.isIntentSupported(intent);
                if (inGameBox) {
                    // The trace is attached only on this path, so start(Activity, listener) never
                    // adds it.
                    intent.putExtra("intent_external_trace", from);
                    // The listener ignores the result, so a failed launch is reported only by the
                    // toast and the exception report inside useIntent.
                    useIntent(context, new AlListener<Void>() {
                        public void onFinished(AlResult<Void> result) {
                            // Empty.
                        }
                    });
                } else if (TextUtils.isEmpty(wapUrl)) {
                    // This returns before onStarted, so the callback never fires when only the
                    // download dialog appears.
                    new GameBoxDownload().show(context, prompt, false, from);
                    return;
                } else if (tool)
                    HtmlOrientation
                            .show(context, wapTitle, wapUrl, "toolHtmlDialogOrientation");
                else if (!wapOrientation)
                    new HtmlFullScreenDialog(context, wapUrl, new AbsDialog.Builder().title(wapTitle))
                            .show();
                else
                    HtmlOrientation.show(context, wapTitle, wapUrl, "htmlDialogOrientation");
                // This passes false after the intent path and true after any WAP dialog. It is
                // reached even when useIntent could not start the activity.
                onStarted(!inGameBox);
            }
        });
    }

    /**
     * Start the GameBox, or show the GameBox download dialog when it can't be started.
     *
     * @param context  The activity instance
     * @param listener To listen the activity result.
     */
    public void start(Activity context, AlListener<Void> listener) {
        // Unlike start(Activity), this path runs on the caller's thread and has no WAP fallback.
        // It adds no trace extra, never calls onStarted, and labels the download dialog with the
        // publish resource instead of from. When the dialog is shown, the listener is never
        // called.
        if (intent == null || !AlChecker.isIntentSupported(intent))
            new GameBoxDownload().show(context, prompt, false,
                    R.string.m4399_ope_game_box_from_publish);
        else
            useIntent(context, listener);
    }

    /**
     * Show the {@code Strategy} action dialog.
     *
     * @return The action dialog
     */
    public GameBoxAction strategy() {
        // The strategy title only applies if the caller also supplies a wapUrl.
        wapTitle = Res.getString(R.string.m4399_ope_game_box_strategy);
        prompt = GameBoxDownload.provide().boxRaidersMsg;
        intent = detailIntent(DETAILS_STRATEGY);
        return this;
    }

    /**
     * Show the {@code tools} action dialog.
     *
     * @param id    Tool id, to show them in GameBox.
     * @param title Tool name, to show them if current page can't work.
     * @param url   Tool url, show they in GameBox if the page supports.
     * @return The action dialog
     */
    public GameBoxAction tool(int id, String title, String url) {
        // Setting this flag makes the WAP fallback of start(Activity) use the tool orientation
        // dialog.
        tool = true;
        intent = toolIntent(id, title, url);
        return this;
    }

    /**
     * Share the video content into GameBox.
     *
     * @param iconPath     game icon
     * @param videoPath    video path
     * @param coverPath    video cover picture path
     * @param videoSize    video size
     * @param videoLength  video length
     * @return The action dialog
     */
    public GameBoxAction video(String iconPath, String videoPath, String coverPath, long videoSize,
            int videoLength) {
        // The arguments are forwarded to videoIntent, which adds the configured game and hub ids.
        intent = videoIntent(iconPath, videoPath, coverPath, videoSize, videoLength);
        return this;
    }

    public GameBoxAction vip() {
        // This routes to box/vip with the current user's credentials and leaves the prompt and
        // title unchanged.
        intent = vipIntent();
        return this;
    }

    /**
     * Whether the WAP page is shown in the orientation dialog instead of the full screen dialog.
     *
     * @param ori {@code true} to use the orientation dialog.
     */
    public GameBoxAction wapOrientation(boolean ori) {
        // This only affects the WAP fallback, and only while tool is false.
        wapOrientation = ori;
        return this;
    }

    /**
     * Title of the WAP page to show in case the GameBox can't be started.
     *
     * @param title The title to set.
     */
    public GameBoxAction wapTitle(CharSequence title) {
        // The title is used by whichever WAP dialog start(Activity) picks.
        wapTitle = title;
        return this;
    }

    /**
     * WAP html URL to show in case the GameBox can't be started.
     *
     * @param url the url to show in a activity/dialog.
     */
    public GameBoxAction wapUrl(String url) {
        // Setting a non-empty url makes start(Activity) show this page instead of the download
        // dialog when the intent fails.
        wapUrl = url;
        return this;
    }

    /**
     * Show the {@code WebSite} action dialog.
     *
     * @return The action dialog
     */
    public GameBoxAction website() {
        // This builds the same intent as introduction() for the configured game; the other detail
        // methods differ only in tab index and prompt.
        prompt = GameBoxDownload.provide().boxWebSiteMsg;
        intent = detailIntent(DETAILS_INTRODUCTION);
        return this;
    }

    /**
     * Show the {@code Welfare} action dialog.
     *
     * @return The action dialog
     */
    public GameBoxAction welfare() {
        // The welfare tab reuses the gift prompt.
        prompt = GameBoxDownload.provide().boxGiftMsg;
        intent = detailIntent(DETAILS_WELFARE);
        return this;
    }

    private Intent gameDetailIntent(String gameId) {
        // No package is set, so resolution is not limited to GameBox and any app declaring this
        // action can match.
        Intent intent = new Intent(ACTION_GAME_DETAILS);
        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", OperateProvider.get().deviceId());
        return intent;
    }

    private Intent giftIntent(String providerActionName) {
        Intent intent = new Intent(providerActionName);
        intent.setPackage("com.m4399.gamecenter");
        // Credentials are read when the intent is built, so a later login or user switch does not
        // update an intent that already exists.
        intent.putExtra("client_id", provider().config().basic.clientId);
        intent.putExtra("game_id", provider().config().gamebox.boxId);
        intent.putExtra("uid", provider().user().uid);
        intent.putExtra("access_token", provider().user().accessToken);
        intent.putExtra("device_id", provider().deviceId());
        return intent;
    }

    private Intent forumIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", provider().config().gamebox.circleId);
        intent.putExtra("forums_id", provider().config().gamebox.forumsId);
        intent.putExtra("uid", provider().user().uid);
        intent.putExtra("access_token", provider().user().accessToken);
        intent.putExtra("game_id", provider().config().gamebox.boxId);
        intent.putExtra("device_id", provider().deviceId());
        intent.putExtra("client_id", provider().config().basic.clientId);
        return intent;
    }

    private Intent dynamicIntent() {
        // This intent carries only the game id, with no package restriction and no user
        // credentials, unlike the publish intent built by shareIntent.
        Intent intent = new Intent(ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", provider().config().gamebox.boxId);
        return intent;
    }

    private Intent shareIntent(String path) {
        Intent intent = new Intent(ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", provider().user().uid);
        intent.putExtra("game_id", provider().config().gamebox.boxId);
        intent.putExtra("client_id", provider().config().basic.clientId);
        intent.putExtra("access_token", provider().user().accessToken);
        intent.putExtra("device_id", provider().deviceId());

        intent.putExtra("share_img_path", path);
        return intent;
    }

    private Intent detailIntent(int currentIndex) {
        // The game defaults to the configured boxId.
        return detailIntent(currentIndex, provider().config().gamebox.boxId);
    }

    /**
     * The router resolves routerUrl to the game detail page, and the tab extra selects the
     * starting tab; for example, detailIntent(3) with boxId 42 opens game 42 on tab 3.
     */
    private Intent detailIntent(int currentIndex, int gameId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", currentIndex);
        return intent;
    }

    private Intent postIntent(int post, int forum, String from) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", post);
        intent.putExtra("intent.extra.gamehub.forums.id", forum);
        // When from is null or empty, the extra is left out entirely instead of being sent empty.
        if (AlText.nonEmpty(from))
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        return intent;
    }

    private Intent activityDetailIntent(int id, String url) {
        String uriFormat = "m4399://activityDetail?id=%d&url=%s";
        // The url is URL-encoded so that its own ? and & characters don't split the query; for
        // example, id 5 with url a?b=1 yields id=5&url=a%3Fb%3D1.
        String uriString = String.format(Locale.CHINA, uriFormat, id, URLEncoder.encode(url));
        Uri uri = Uri.parse(uriString);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * The url travels raw as an extra, so no encoding is needed here.
     */
    private Intent activityDetailIntentNew(int id, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "activities/detail");
        intent.putExtra("intent.extra.activity.id", id);
        intent.putExtra("intent.extra.activity.url", url);
        return intent;
    }

    private Intent giftDetailIntent(int giftId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", giftId);
        intent.putExtra("uid", provider().user().uid);
        intent.putExtra("access_token", provider().user().accessToken);
        intent.putExtra("client_id", provider().config().basic.clientId);
        return intent;
    }

    private Intent qaIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        // If reading circleId throws, the stack trace is printed and the intent is built without
        // the hub id extra.
        try {
            intent.putExtra("intent.extra.gamehub.id", provider().config().gamebox.circleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id", provider().config().gamebox.forumsId);
        intent.putExtra("intent.extra.is.selected.qa", true);
        intent.putExtra("intent.extra.gamehub.publish.from", 3);
        return intent;
    }

    private Intent creatorCenterIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", provider().user().accessToken);
        intent.putExtra("uid", provider().user().uid);
        intent.putExtra("client_id", provider().config().basic.clientId);
        return intent;
    }

    private Intent videoIntent(String iconPath, String videoPath, String coverPath, long videoSize,
            int videoLength) {
        // The configured game id, name, hub and forum ids are combined with the caller's media
        // files. The size goes in as a long extra and the duration as an int, so the receiving
        // side must read each with the matching getter.
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id", provider().config().gamebox.boxId);
        intent.putExtra("intent.extra.game.name", provider().config().basic.gameName);
        intent.putExtra("intent.extra.game.icon", iconPath);
        intent.putExtra("intent.extra.gamehub.id", provider().config().gamebox.circleId);
        intent.putExtra("intent.extra.game.forums.id", provider().config().gamebox.forumsId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("video_cover", coverPath);
        intent.putExtra("video_size", videoSize);
        intent.putExtra("video_duration", videoLength);
        intent.putExtra("intent_open_home", 0);
        return intent;
    }

    private Intent vipIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", provider().user().accessToken);
        intent.putExtra("uid", provider().user().uid);
        intent.putExtra("client_id", provider().config().basic.clientId);
        return intent;
    }

    private Intent couponIntent(String coupon) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", provider().config().basic.clientId);
        intent.putExtra("game_id", provider().config().gamebox.boxId);
        intent.putExtra("uid", provider().user().uid);
        intent.putExtra("access_token", provider().user().accessToken);
        intent.putExtra("device_id", provider().deviceId());
        intent.putExtra("coupon_id", coupon);
        return intent;
    }

    /**
     * The id is omitted when it is -1 and the title when it is null, while the url is always put,
     * even if null.
     */
    private Intent toolIntent(int id, String title, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        if (id != -1) {
            intent.putExtra("intent.extra.game.tool.id", id);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", url);
        return intent;
    }

    private Intent extraUrlIntent(String extraUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Uri.parse does no validation, so a url that no app handles only surfaces later, when
        // isIntentSupported fails and start takes the fallback.
        Uri uri = Uri.parse(extraUrl);
        intent.setData(uri);
        return intent;
    }

    /**
     * The provider is looked up on every call, so each intent reflects the provider state at the
     * moment it is built.
     */
    private OperateProvider provider() {
        return OperateProvider.get();
    }

    /**
     * This launches the current intent and reports OK or BAD to the listener; it expects intent to
     * be non-null, which both start paths check first.
     */
    private void useIntent(Activity ctx, AlListener<Void> listener) {
        AlLog.v("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(),
                intent.getExtras());
        AlResult<Void> result = AlResult.OK;
        try {
            // A finishing or otherwise invalid activity can't start another one, so this path
            // reports BAD without throwing.
            if (AlChecker.isActivityValid(ctx)) {
                ctx.startActivity(intent);
                AlContext.Options opt = AlContext.options();
                // The SDK-wide transition animations are applied right after startActivity, which
                // is where overridePendingTransition has to be called.
                ctx.overridePendingTransition(opt.startInAnim, opt.startOutAnim);
            } else {
                ActivityExt.toast(R.string.m4399_ope_game_box_start_error_activity);
                AlLog.v("page error, retry later");
                result = AlResult.BAD;
            }
            listener.onFinished(result);
        } catch (Exception e) {
            ActivityExt.toast(R.string.m4399_ope_game_box_start_error);
            e.printStackTrace();
            // A launch failure is toasted, then reported together with the intent, the exception
            // and the calling activity's class name, before the listener gets BAD.
            new OpeExpReport().action("operate.gamebox.launch_app").intent(intent)
                    .errorResponse(e).entry(ctx.getClass().getSimpleName()).report();
            result = AlResult.BAD;
            listener.onFinished(result);
        }
    }
}
