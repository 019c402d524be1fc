/*
 * Plays the user's side of the SDK for the account tests. game gives a freshly initialized
 * GameHost with nobody logged in, and login starts OperateCenter.login and collects its results.
 * toLoginPage, loginWith and finish step through the terms dialog, the web login page and the
 * real-name dialog, in that order. inbox fetches over HTTP the codes a user reads outside the app.
 * Login state lives in the OperateCenter singleton, which is why game logs out whatever a previous
 * test left logged in.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * What the person playing does around the SDK: logs in on the panel, reads texts and captcha
 * answers (the stand-in's inbox), and fills in web pages the SDK shows.
 */
public final class Player {
    private Player() {
    }

    /** A game started afresh (its own key, so init runs in full) with nobody logged in. */
    public static GameHost game(String name) {
        // A nanoTime suffix makes each key distinct, so init runs in full every time.
        GameHost game = new GameHost().init(name + "-" + System.nanoTime());
        if (OperateCenter.getInstance().isLogin()) {
            // The provider is given the game's activity before the logout.
            OperateProvider.get().gameActivity(game.game);
            OperateCenter.getInstance().logout();
            game.settle(500);
        }
        return game;
    }

    /** Calls OperateCenter.login; the events get [code, user] of each onLoginFinished. */
    public static GameHost.Events login(GameHost game) {
        GameHost.Events done = new GameHost.Events();
        // Every onLoginFinished adds [code, user]; the success flag is not kept, so callers go by
        // the code.
        OperateCenter.getInstance().login(game.game, (success, code, user) -> done.add(code, user));
        return done;
    }

    public static OpeResultListener results(GameHost.Events events) {
        // Adapts the events so any result listener records into the same list.
        return events::add;
    }

    public static boolean shows(GameHost game, String id) {
        try {
            return game.find(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean onLoginPage(GameHost game) {
        Activity top = game.top();
        // The exact class check excludes subclasses of OperateActivity; Page.url is reached only
        // once that holds, and a null URL means the page has not loaded yet.
        return top instanceof OperateActivity && !top.isFinishing()
                && top.getClass() == OperateActivity.class && Page.url(game) != null;
    }

    /** Agrees to the terms if asked, then waits for the login page. */
    public static void toLoginPage(GameHost game) {
        // Either the terms dialog or the login page may come first, so both are waited for, each
        // for up to 8 seconds.
        game.until(() -> shows(game, "m4399_id_tv_positive") || onLoginPage(game), 8000);
        if (!onLoginPage(game)) {
            game.click("m4399_id_tv_positive");
            game.until(() -> onLoginPage(game), 8000);
        }
    }

    /** A whole login on the web page with the authorization code the page hands out. */
    public static User loginWith(GameHost game, String code) {
        GameHost.Events done = login(game);
        toLoginPage(game);
        Page.authorize(game, code);
        finish(game, done);
        // 16 is the only code treated as success; anything else fails with the screen and what the
        // host has seen.
        if (!done.any() || (int) done.last()[0] != 16) {
            throw new AssertionError("login failed: " + (done.any() ? done.last()[0] : "no result")
                    + "\n" + game.screen() + game.seen());
        }
        return (User) done.last()[1];
    }

    /** Waits for the login's result; anti-addiction asks a new account for its real name first. */
    public static void finish(GameHost game, GameHost.Events done) {
        // Either the result arrives or the ID card field of the real-name dialog appears; only in
        // the second case is the name filled in before waiting again.
        game.until(() -> done.any() || shows(game, "m4399_ope_id_edt_identify"), 10000);
        if (!done.any()) {
            verifyRealName(game);
            game.until(done::any, 10000);
        }
    }

    /** Anti-addiction asks a new account for its real name: an adult's is given. */
    public static void verifyRealName(GameHost game) {
        String card = "11010119900307001";
        // Each of the 17 digits is multiplied by its weight and the products are summed, then sum
        // % 11 picks the 18th character from 10X98765432. Here the sum is 154 and 154 % 11 is 0,
        // so '1' is appended.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (card.charAt(i) - '0') * weights[i];
        }
        game.type("m4399_ope_id_edt_name", "Li Lei");
        game.type("m4399_ope_id_edt_identify", card + "10X98765432".charAt(sum % 11));
        game.click("m4399_ope_id_tv_commit");
    }

    /** What the person reads outside the SDK: a text to a phone, a captcha's answer. */
    public static String inbox(String key) {
        // The key names the inbox, for example captcha or sms: followed by a phone number; it is
        // URL-encoded so that characters such as ':' survive.
        return fetch("https://standin.example/inbox?key=" + encode(key));
    }

    public static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is read before it is decoded as UTF-8; any failure, such as a bad URL
            // or an HTTP error, becomes an IllegalStateException.
            in.transferTo(out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
