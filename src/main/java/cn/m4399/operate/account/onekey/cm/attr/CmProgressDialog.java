/*
 * Shows a dialog that cannot be cancelled by touch or by the default back handling, with an image
 * that spins under a rotate animation. The image resource is given at construction and is applied,
 * with the animation restarted, each time the window's focus changes.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.R;

public class CmProgressDialog extends AlertDialog {
    private final int progressDrawable;

    public CmProgressDialog(Context context, int progressDrawable) {
        super(context);

        this.progressDrawable = progressDrawable;

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The release of any key dismisses the dialog, and returning true for the back
                // key, on both press and release, keeps the default back handling from running.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * Default layout defined in the SDK.
     *
     * <pre>
     *     layout/umcsdk_loading_alert.xml
     * </pre>
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umcsdk_loading_alert);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Relies on umcsdk_loading_alert containing an ImageView with this id.
        ImageView progressBar = (ImageView) findViewById(R.id.ct_account_login_loading);
        progressBar.setImageResource(progressDrawable);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.ct_account_rotate_anim_iv);
        progressBar.startAnimation(animation);
    }
}
