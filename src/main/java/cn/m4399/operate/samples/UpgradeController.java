/*
 * Runs a sample upgrade by chaining SingleGame calls. doUpgrade saves the activity and trigger,
 * disables the trigger and starts a check. The check's result either installs a file already
 * prepared, starts a download, or ends the flow. Download chains into install, and every end path
 * goes through onDone, which restores the saved label and re-enables the trigger. The fields hold
 * one flow at a time, so a new doUpgrade replaces them.
 */
package cn.m4399.operate.samples;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;

import java.util.Locale;

/**
 * Upgrades the game through the SDK's own steps: check, download, then install. The trigger view
 * is disabled meanwhile and, if it shows text, shows the download progress.
 */
public class UpgradeController {
    private Activity mActivity;
    private View mTrigger;
    /**
     * Read back by onDone; showText ignores it unless the trigger is a TextView.
     */
    private CharSequence mLabel;

    public void doUpgrade(Activity activity, View trigger) {
        mActivity = activity;
        mTrigger = trigger;
        if (trigger instanceof TextView) {
            mLabel = ((TextView) trigger).getText();
        }
        // Stays disabled until onDone, so the trigger cannot start a second flow meanwhile.
        trigger.setEnabled(false);

        SingleGame.doCheck(activity, new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onStart() {
                showText("Checking...");
            }

            @Override
            public void onProgress(long... values) {
            }

            @Override
            public void onFinished(int code, String message, UpgradeInfo info) {
                // Any code other than need-upgrade ends the flow with the SDK's message shown as a
                // toast.
                if (code != UpgradeInfo.STATUS_NEED_UPGRADE) {
                    onDone(message);
                } else if (info.havePreparedFile()) {
                    install(info);
                } else {
                    download(info);
                }
            }
        });
    }

    private void download(final UpgradeInfo info) {
        SingleGame.doDownload(info, new UpgradeProgress<Void>() {
            @Override
            public void onStart() {
                showText("0%");
            }

            /**
             * values[0] is the bytes downloaded and values[1] the total.
             */
            @Override
            public void onProgress(long... values) {
                // An unknown total (0 or less) leaves the text as it is and avoids a division by
                // zero.
                if (values[1] > 0) {
                    // Integer percent: 3 of 8 bytes gives 300 / 8 = 37, shown as "37%"; "%%"
                    // prints the percent sign.
                    showText(String.format(Locale.US, "%d%%", values[0] * 100 / values[1]));
                }
            }

            @Override
            public void onFinished(int code, String message, Void data) {
                // The SDK takes both 0 and -1 as a finished download.
                if (code == 0 || code == -1) {
                    install(info);
                } else {
                    onDone(message);
                }
            }
        });
    }

    /**
     * The installer comes up after progress 5; only failures are reported to onFinished.
     */
    private void install(UpgradeInfo info) {
        SingleGame.doInstall(info, new UpgradeProgress<Void>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long... values) {
                // Ends the flow without a toast once the installer is up.
                if (values[0] == 5) {
                    onDone(null);
                }
            }

            @Override
            public void onFinished(int code, String message, Void data) {
                // Restores the trigger and shows the failure message.
                onDone(message);
            }
        });
    }

    private void showText(CharSequence text) {
        // A trigger without text shows no progress; only its enabled state changes.
        if (mTrigger instanceof TextView) {
            ((TextView) mTrigger).setText(text);
        }
    }

    /**
     * Gives the trigger back its label and shows the message, if any.
     */
    private void onDone(String message) {
        showText(mLabel);
        mTrigger.setEnabled(true);
        // A null message, as from the installer step, restores the trigger without a toast.
        if (message != null) {
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
