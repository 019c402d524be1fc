/*
 * Hosts a full-screen video dialog for a URL passed in the fragment arguments. When the dialog is
 * dismissed it finishes the host activity and sends a local broadcast asking for the earlier video
 * state to be restored. Fragment pause and resume are forwarded to the dialog.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.m4399.operate.R;
import cn.m4399.operate.component.FullscreenVideoDialog;
import cn.m4399.operate.support.app.AbsFragment;

public class CompatibilityFullscreenVideoFragment extends AbsFragment {
    public static final String KEY_VIDEO_URL = "VIDEO_URL";
    private String mVideoUrl;
    private FullscreenVideoDialog mFullscreenVideoDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_fullscreen_video_fragment;
    }

    /**
     * Returns false when there are no arguments; a missing URL key becomes an empty string.
     */
    @Override
    protected boolean initModel() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mVideoUrl = bundle.getString(KEY_VIDEO_URL, "");
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void initView() {
        final Context context = getContext();
        if (context != null) {
            // Overrides `dismiss` so closing the video also closes the page. It then sends the
            // action string through `LocalBroadcastManager`, so only receivers inside this app get
            // it.
            mFullscreenVideoDialog = new FullscreenVideoDialog(context, mVideoUrl) {
                @Override
                public void dismiss() {
                    super.dismiss();

                    CompatibilityFullscreenVideoFragment.this.finishActivity();
                    // 通知恢复视频播放状态
                    LocalBroadcastManager
                            .getInstance(context)
                            .sendBroadcast(new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"));
                }
            };
        }
        mFullscreenVideoDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guarded because the dialog exists only when a context was available in `initView`.
        if (mFullscreenVideoDialog != null) {
            mFullscreenVideoDialog.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFullscreenVideoDialog != null) {
            mFullscreenVideoDialog.resume();
        }
    }
}
