/*
 * Opens an HTML page in the screen orientation that the page asks for. The public show overloads
 * store the requested orientation in the static mLand. The private show then compares mLand with
 * the current screen: a mismatch opens a full-screen dialog, and a match launches this fragment in
 * an activity. The fragment sets the activity to mLand's orientation in initView and restores the
 * configured orientation in onDestroy, so mLand must be set before the launch.
 */
package cn.m4399.operate.extension.index;

import util.OperateUtils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * 修改屏幕方向Fragment
 */
public class HtmlOrientation extends HtmlFullScreenFragment {
    private static boolean mLand;

    public static void show(Activity activity, String title, String url, String orientation) {
        if ("follow_game".equals(orientation)) {
            // 跟随游戏
            mLand = !OperateUtils.isLandscapeScreen();
        } else {
            // vertical / horizontal
            mLand = "horizontal".equals(orientation);
        }
        show(activity, title, url);
    }

    public static void show(Activity activity, CharSequence title, String url, String orientationParam) {
        // The marker built by oriUrlParamLand is both the landscape test and the text removed from
        // the url, so the loaded page never sees it.
        mLand = url.contains(oriUrlParamLand(orientationParam));
        url = url.replace(oriUrlParamLand(orientationParam), "");

        // The cast requires title to be a String; any other CharSequence type throws
        // ClassCastException here.
        show(activity, (String) title, url);
    }

    private static String oriUrlParamLand(String orientationParam) {
        return OperateUtils.join("&", orientationParam, "=landscape");
    }

    private static void show(Activity activity, String title, String url) {
        final boolean screenLand = OperateUtils.isLandscapeScreen();

        if ((screenLand && !mLand) || (!screenLand && mLand)) {
            // 网页期望屏幕方向与当前游戏屏幕方向不同，则以对话框方式显示，关闭时不恢复游戏设定的方向
            new HtmlFullScreenDialog(activity, url, new AbsDialog.Builder().title(title)).show();
        } else {
            // 网页期望屏幕方向与当前游戏屏幕方向相同，则以Activity方式显示，关闭时恢复游戏设定的方向
            HtmlFragment.Creator().clazz(HtmlOrientation.class).url(url).title(title).start(activity, OperateActivity.class);
        }
    }


    @Override
    protected void initView() {
        super.initView();

        setOrientation(mLand ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDestroy() {
        // Restoring before super.onDestroy hands the activity back in the orientation taken from
        // the operator config.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    @Override
    protected UrlInterceptor[] newInterceptors() {
        // Matches urls that start with the custom scheme prefix, and intercept returns false for
        // them.
        return new UrlInterceptor[]{
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        return url.startsWith("m4399://");
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        return false;
                    }
                }
        };
    }
}
