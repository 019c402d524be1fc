/*
 * Routes a clicked a-label string to an action chosen by its prefix. The actions are copying text
 * to the clipboard, opening feedback, opening a customer-service web page, starting a
 * GameBoxAction, opening the ID-card binding page, or opening the label itself as a URL in a
 * full-screen HTML fragment. Options such as titles, tool ids and orientation travel inside the
 * label as "&key=value" markers, which are found with string searches and cut out before the
 * target starts. The second overload catches "customonclick:" labels and reports them to a
 * listener instead of navigating.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Handles click actions of a-labels.
 * <ol>
 * <li>customonclick:label custom click action</li>
 * </ol>
 */
public class ALabelSupport {

    /**
     * Labels with this prefix always open CustomerServiceFragment, and their title marker is
     * stripped from the URL. Labels with the 54 prefix keep the marker in the URL.
     */
    private static final String JUMP_TO_SERVER_PREFIX = "jump-to-server:";
    private static final String JUMP_TO_54SERVER_PREFIX = "jump-to-54-server:";
    private static final String JUMP_TO_CIRCLE = "jump-to-circle";
    private static final String JUMP_TO_STRATEGY = "jump-to-strategy";
    private static final String JUMP_TO_DYNAMIC = "jump-to-dynamic";
    private static final String JUMP_TO_GIFT = "jump-to-gift";
    private static final String JUMP_TO_WEBSITE = "jump-to-website";
    /**
     * The text after this prefix must parse as an int post id.
     */
    private static final String JUMP_TO_POST_DETAIL = "jump-to-post-detail:";
    private static final String JUMP_TO_POST_COUPON = "jump-to-post-coupon:";
    private static final String EXTRA_A_LABEL_CLICK = "extra_a_label_click";
    /**
     * The URL after this prefix must end in a path segment like "123.html", whose number becomes
     * the activity id.
     */
    private static final String JUMP_TO_GAME_BOX_ACTIVIES = "jump-to-game-box-activies:";
    private static final String ACTIVITY_SUFFIX = ".html";
    private static final String JUMP_TO_GAME_BOX_TOOL = "jump-to-game-box-tool:";
    private static final String JUMP_TO_GAME_BOX_TOOL_ID = "&game-box-tool-id=";
    private static final String JUMP_TO_GAME_BOX_TOOL_TITLE = "&game-box-tool-title=";
    private static final String JUMP_TO_AUTH_H5 = "jump-to-auth-H5:";
    /**
     * Orientation markers are removed from the label, so the remaining text can be used as the
     * page URL.
     */
    private static final String BIND_IDCARD_FRAGMENT_ORIENTATION_LANDSCAPE = "&bindIdCardFragmentOrientation=landscape";
    private static final String BIND_IDCARD_FRAGMENT_ORIENTATION_PORTRAIT = "&bindIdCardFragmentOrientation=portrait";
    private static final String JUMP_TO_AUTH_H5_TITLE = "&jump-to-auth-H5-title=";
    private static final String ANDROID_CUSTOM_TITLE = "&android-custom-title=";
    /**
     * These are passed to BindIdCardFragment.show. When the label has no orientation marker, -1 is
     * passed instead.
     */
    private static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
    private static final int SCREEN_ORIENTATION_PORTRAIT = 1;
    /**
     * A label with a custom title gets NAVIGATION_NONE. Without one it gets the back-with-title
     * scaffold.
     */
    private static final int NAVIGATION_SCAFFOLD_BACK_WITH_TITLE = 1;
    private static final int NAVIGATION_NONE = 0;

    /**
     * Branches are tested in order and the first matching prefix wins. The game-box prefixes
     * without a trailing colon match any label that merely starts with them.
     */
    public static void onALabelClick(Activity activity, Object frag, String label) {
        if (label.startsWith("copy:")) {
            // replace removes every "copy:" in the label, not only the leading one. For example,
            // "copy:abc" puts "abc" on the clipboard.
            AlText.writeClipboard(label.replace("copy:", ""));
            ActivityExt.toast(R.string.m4399_ope_auth_copy_success);
        }
        // Label for jumping to feedback
        else if (label.startsWith("jump-to-feedback")) {
            // Full screen is chosen when "fullscreen" appears anywhere in the label.
            FeedbackFragment.show(activity, label.contains("fullscreen"));
        }
        // Jump to customer service
        else if (label.startsWith(JUMP_TO_SERVER_PREFIX)
                || label.startsWith(JUMP_TO_54SERVER_PREFIX)) {
            // The two prefixes cannot both match, because "jump-to-54-server:" does not start with
            // "jump-to-server:".
            boolean from5Server = label.startsWith(JUMP_TO_SERVER_PREFIX);
            HtmlFragment.Creator creator;

            String title = Res.getString(R.string.m4399_ope_index_customer_service_web_title);
            String url = label.replace(
                    from5Server ? JUMP_TO_SERVER_PREFIX : JUMP_TO_54SERVER_PREFIX, "");
            if (label.contains("&title=")) {
                title = label.substring(label.indexOf("&title="))
                        .replace("&title=", "");
                title = title.indexOf("&") > 0 ? title
                        .substring(0, title.indexOf("&"))
                        : title;

                if (from5Server) {
                    url = url.replace("&title=" + title, "");
                }
            }

            // The 54 fragment class is used only for the 54 prefix on SDK 23 or later. Everything
            // else falls back to CustomerServiceFragment.
            creator = HtmlFullScreenFragment54.Creator()
                    .clazz(from5Server || Device.SDK_INT < 23
                            ? CustomerServiceFragment.class : CustomerServiceFragment54.class)
                    .title(title)
                    .url(url);
            // Open customer service page
            creator.start(activity, OperateActivity.class);
        }
        // Goto gamebox actions
        else {
            // Only the branches that assign act reach act.start below. The tool, auth-H5 and
            // default branches start their own target and return.
            GameBoxAction act;
            if (label.startsWith(JUMP_TO_CIRCLE)) {
                act = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                        .forum();
            } else if (label.startsWith(JUMP_TO_STRATEGY)) {
                act = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                        .strategy();
            } else if (label.startsWith(JUMP_TO_DYNAMIC)) {
                act = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                        .dynamic();
            } else if (label.startsWith(JUMP_TO_GIFT)) {
                // The gift entry uses the giftAction taken from the provider's game-box config.
                act = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                        .gift(OperateProvider.get().config().gamebox.giftAction);
            } else if (label.startsWith(JUMP_TO_WEBSITE)) {
                act = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                        .website();
            } else if (label.startsWith(JUMP_TO_POST_DETAIL)) {
                // A non-numeric id makes Integer.parseInt throw NumberFormatException, which is
                // not caught here.
                String id = label.replace(JUMP_TO_POST_DETAIL, "");
                act = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                        .post(Integer.parseInt(id), OperateProvider.get().config().gamebox.forumsId,
                                EXTRA_A_LABEL_CLICK);
            } else if (label.startsWith(JUMP_TO_POST_COUPON)) {
                // Unlike the post id, the coupon id is passed on as a string.
                String id = label.replace(JUMP_TO_POST_COUPON, "");
                act = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                        .coupon(id);
            } else if (label.startsWith(JUMP_TO_GAME_BOX_ACTIVIES)) {
                String url = label.replace(JUMP_TO_GAME_BOX_ACTIVIES, "");
                Uri uri = Uri.parse(url);
                int id = Integer.parseInt(
                        uri.getLastPathSegment().replace(ACTIVITY_SUFFIX, ""));
                act = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                        .activityDetail(id, url);
            } else if (label.startsWith(JUMP_TO_GAME_BOX_TOOL)) {
                // In this branch, any parsing failure is caught and printed, and then nothing is
                // started.
                try {
                    String url, toolId;
                    String title = null;
                    label = label.replace(JUMP_TO_GAME_BOX_TOOL, "");

                    if (label.contains(JUMP_TO_GAME_BOX_TOOL_ID)) {
                        url = label.substring(0,
                                label.indexOf(JUMP_TO_GAME_BOX_TOOL_ID));
                        toolId = label.substring(
                                label.indexOf(JUMP_TO_GAME_BOX_TOOL_ID)
                                        + JUMP_TO_GAME_BOX_TOOL_ID.length());
                        if (toolId.contains("&")) {
                            toolId = toolId.substring(0, toolId.indexOf("&"));
                        }
                    } else if (label.contains(JUMP_TO_GAME_BOX_TOOL_TITLE)) {
                        url = label.substring(0,
                                label.indexOf(JUMP_TO_GAME_BOX_TOOL_TITLE));
                        // -1 stands for "no tool id" when the label carries only a title marker or
                        // no marker at all.
                        toolId = "-1";
                    } else {
                        url = label;
                        toolId = "-1";
                    }

                    // The title is everything after its marker, so the title marker must come last
                    // in the label.
                    if (label.contains(JUMP_TO_GAME_BOX_TOOL_TITLE)) {
                        title = label.substring(
                                label.indexOf(JUMP_TO_GAME_BOX_TOOL_TITLE)
                                        + JUMP_TO_GAME_BOX_TOOL_TITLE.length());
                    }
                    // title stays null when the label has no title marker.
                    new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_a_label)
                            .wapTitle(title)
                            .wapUrl(url)
                            .tool(Integer.parseInt(toolId), title, url)
                            .start(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns early because act was not assigned in this branch.
                return;
            } else if (label.startsWith(JUMP_TO_AUTH_H5)) {
                int orientation = -1;
                String title = null;
                label = label.replace(JUMP_TO_AUTH_H5, "");
                // Landscape is checked first. Only one orientation marker is removed.
                if (label.contains(BIND_IDCARD_FRAGMENT_ORIENTATION_LANDSCAPE)) {
                    orientation = SCREEN_ORIENTATION_LANDSCAPE;
                    label = label.replace(BIND_IDCARD_FRAGMENT_ORIENTATION_LANDSCAPE, "");
                }
                else if (label.contains(BIND_IDCARD_FRAGMENT_ORIENTATION_PORTRAIT)) {
                    orientation = SCREEN_ORIENTATION_PORTRAIT;
                    label = label.replace(BIND_IDCARD_FRAGMENT_ORIENTATION_PORTRAIT, "");
                }
                if (label.contains(JUMP_TO_AUTH_H5_TITLE)) {
                    title = label.substring(label.indexOf(JUMP_TO_AUTH_H5_TITLE))
                            .replace(JUMP_TO_AUTH_H5_TITLE, "");
                    label = label.replace(JUMP_TO_AUTH_H5_TITLE, "").replace(title, "");
                }
                BindIdCardFragment.show(activity, true,
                        orientation, title, label, new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {

                            }
                        });
                return;
            } else {
                // Any label not matched above is treated as a URL to open in a full-screen HTML
                // page.
                String title = null;
                // The custom title is everything after its marker, to the end of the label.
                if (label.contains(ANDROID_CUSTOM_TITLE)) {
                    title = label.substring(label.indexOf(ANDROID_CUSTOM_TITLE))
                            .replace(ANDROID_CUSTOM_TITLE, "");
                }
                String url = label;
                // The marker and title are stripped from the URL only when a title was found.
                // Otherwise the label is used unchanged.
                HtmlFragment.Creator creator = HtmlFragment
                        .Creator()
                        .clazz(HtmlFullScreenFragment.class)
                        .navigation(title == null
                                ? NAVIGATION_SCAFFOLD_BACK_WITH_TITLE
                                : NAVIGATION_NONE)
                        .title(title)
                        .url(title == null ? url : url.replace(ANDROID_CUSTOM_TITLE + title, ""));
                creator.start(activity, OperateActivity.class);
                return;
            }
            act.start(activity);
        }
    }

    /**
     * This is the banner-notification entry point. The notification is passed on as the frag
     * argument of the main handler.
     */
    public static void onALabelClick(Activity activity, BannerNotification notification,
                              String label, AlListener<Void> jumpToLabelListener) {
        String actFlag = "customonclick:";
        // "customonclick:" labels do not navigate. The listener receives an OK result, but the
        // label text is not passed to it.
        if (label.startsWith(actFlag)) {
            jumpToLabelListener.onFinished(new AlResult<Void>(AlResult.OK));
        } else {
            onALabelClick(activity, notification, label);
        }
    }
}
