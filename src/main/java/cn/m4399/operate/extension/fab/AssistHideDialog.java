/*
 * Decides how the floating ball is hidden when asked, and shows a confirmation dialog when that is
 * needed. showDialog() hides the ball at once when sensors are not supported or the no-reminder
 * preference is set, and otherwise builds a new dialog through newHide() while none is showing.
 * Two static flags are shared by all instances: show blocks a second dialog, and hide records that
 * the user chose to hide during this process. The dialog's checkboxes write their preferences as
 * they change, and its buttons hide or show the ball through the provider's ball controller and
 * report events.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.persist.SdkPreference;

class AssistHideDialog extends ActionDialog {
    /**
     * Preference key read by check() and written by setShowSphere() and the start-game checkbox.
     */
    private static final String KEY_FAB_HIDE_STAR_GAME = "key_fab_hide_start_game";
    /**
     * Preference key set by the no-reminder checkbox; while it is true, showDialog() hides
     * directly and both buttons report event 160.
     */
    private static final String KEY_FAB_REMINDER = "key_FAB_REMINDER";

    /**
     * hide is set by the positive button, the no-reminder path and setShowSphere();
     * selectStartup() reads it.
     */
    private static boolean hide = false;
    private static boolean show = false; // 用于防止多次重复弹出提示弹窗

    AssistHideDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder.layout(R.layout.m4399_ope_fab_hide_dialog_layout)
                .width(R.dimen.m4399_ope_dialog_width_304));
    }

    private static boolean check() {
        // Returns false when the key was never stored.
        return SdkPreference.get(KEY_FAB_HIDE_STAR_GAME, false);
    }

    static boolean getShowSphere() {
        return check();
    }

    /**
     * 生成新的隐藏弹窗对象并显示
     *
     * @param context Activity
     */
    private static void newHide(final Context context) {
        // The context is cast to Activity, so callers must pass an activity.
        AssistHideDialog aHideDialog = new AssistHideDialog((Activity) context,
                new AbsDialog.Builder()
                        .positiveButton(R.string.m4399_ope_fab_hide_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing show lets a later showDialog() build a new dialog.
                                hide = true;
                                show = false;
                                OperateProvider.get().getBallController().hide(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                                dialog.dismiss();
                                EventReport.reportOnce(158);
                                // The toast depends on the start-game preference as it stands when
                                // the button is pressed, including any checkbox change made in
                                // this dialog.
                                if (check()) {
                                    ActivityExt.toast(R.string.m4399_ope_fab_hide_display_next_startup);
                                    EventReport.reportOnce(157);
                                } else {
                                    ActivityExt.toast(R.string.m4399_ope_fab_hide_flip_device_redisplay);
                                }

                                if (SdkPreference.get(KEY_FAB_REMINDER, false)) {
                                    EventReport.reportOnce(160);
                                }
                            }
                        })
                        .negativeButton(R.string.m4399_action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling clears hide and shows the ball again through the same
                                // source.
                                hide = false;
                                show = false;
                                OperateProvider.get().getBallController().show(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                                dialog.dismiss();
                                EventReport.reportOnce(159);
                                if (SdkPreference.get(KEY_FAB_REMINDER, false)) {
                                    EventReport.reportOnce(160);
                                }
                            }
                        })
        );
        aHideDialog.show();
    }

    static boolean selectStartup() {
        // True only when the ball was hidden during this process and the start-game preference is
        // also set.
        return hide && check();
    }

    static void setShowSphere(boolean isShow) {
        // The argument goes to both the hide flag and the stored preference; the ball controller
        // is then asked to hide, whatever the argument.
        hide = isShow;
        SdkPreference.set(KEY_FAB_HIDE_STAR_GAME, isShow);
        OperateProvider.get().getBallController().hide(FabController.ShowSource.CENTER_SET_HIDE);
    }

    static void showDialog(Context topActivity) {
        if (!SensorCheck.supportSensor()) {
            // 不支持传感器时，不予弹窗提示，直接隐藏。
            ActivityExt.toast(R.string.m4399_ope_fab_hide_display_next_startup);
            OperateProvider.get().getBallController().hide(FabController.ShowSource.ASSIST_HIDE_DIALOG);
        } else if (SdkPreference.get(KEY_FAB_REMINDER, false)) {
            // Directly hide when reminder is turned off.
            hide = true;
            OperateProvider.get().getBallController().hide(FabController.ShowSource.ASSIST_HIDE_DIALOG);
            ActivityExt.toast(check() ? R.string.m4399_ope_fab_hide_display_next_startup :
                    R.string.m4399_ope_fab_hide_flip_device_redisplay);
        } else if (!show) {
            newHide(topActivity);
        }
    }

    private String htmlData(String dataUrl) {
        // Wraps the given URL in an img tag stretched to the full page width and height.
        return "<!DOCTYPE html>" + "<html>" + "<head>"
                + "    <meta charset=\"UTF-8\">"
                + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "    <title>img</title>" + "</head>" + "<body>"
                + "    <img src=\"" + dataUrl
                + "\" style=\"width: 100%;height: 100%;\"/>" + "</body>" + "</html>";
    }

    private void showGif() {
        AlWebView webView = (AlWebView) findViewById(R.id.m4399_fab_hide_webview_gif);
        webView.setVisibility(View.VISIBLE);
        // The progress bar inside the wrapper is hidden, since only a local asset is loaded.
        webView.setTranslate();
        webView.findViewById(R.id.m4399_smooth_progress_bar).setVisibility(View.GONE);
        WebView wv = (WebView) webView.findViewById(R.id.m4399_native_webview);
        String data = htmlData("file:///android_asset/m4399_ope_fab_hide_animation.gif");
        // The page is passed as inline data with no base URL; the image is referenced by its asset
        // file URL.
        wv.loadDataWithBaseURL(null, data, null, null, null);
    }

    @Override
    protected void onViewCreated() {
        // show stays true until a button clears it or the dialog window goes away.
        show = true;
        // Event 156 is reported once when the dialog content is created.
        EventReport.reportOnce(156);
        // 设置dialog默认滚回顶部
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The scroll runs 100 ms later on the main thread, after this method has returned.
                ScrollView sv = (ScrollView) findViewById(R.id.m4399_ope_id_fab_hide_dialog_scroll);
                sv.scrollTo(0, 0);
            }
        }, 100);

        // This checkbox starts from the layout's state, not from the stored preference, and writes
        // on every change.
        CheckBox checkBox = (CheckBox) findViewById(R.id.m4399_fab_hide_no_reminder);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SdkPreference.set(KEY_FAB_REMINDER, isChecked);
            }
        });

        CheckBox cb = (CheckBox) findViewById(R.id.m4399_fab_hide_start_game);
        // The box is checked before the listener is attached, so this initial sync writes nothing.
        cb.setChecked(check());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SdkPreference.set(KEY_FAB_HIDE_STAR_GAME, isChecked);
            }
        });

        showGif();
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing show here covers dismissals that do not go through either button.
        show = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On regaining focus, the box is synced with the preference again, since setShowSphere()
        // may change it while the dialog is open.
        if (hasFocus) {
            ((CheckBox) findViewById(R.id.m4399_fab_hide_start_game)).setChecked(check());
        }
    }
}
