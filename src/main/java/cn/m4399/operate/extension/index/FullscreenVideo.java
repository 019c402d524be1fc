/*
 * Moves a web video's fullscreen view into a dedicated activity that hosts a fullscreen dialog.
 * show stores the helper, view and hidden listener in static Params, then launches the activity
 * with FullscreenVideoFragment. The fragment registers itself statically when constructed, so the
 * static dismiss can reach it. The fragment calls the helper's enter on create and exit on
 * destroy, and on destroy clears both statics, which lets show work again. Back presses from the
 * fragment or the dialog only notify the hidden listener and close nothing themselves.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.component.FullscreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * 展示全屏播放视频
 */
public class FullscreenVideo {
    @SuppressLint("StaticFieldLeak")
    private static Params sParams;
    @SuppressLint("StaticFieldLeak")
    private static FullscreenVideoFragment sFullscreenVideoFragment;

    public static void show(Activity context,
                            WebViewVideoLifecycleHelper helper,
                            View fullscreen,
                            AlListener<Void> hiddenListener) {
        // While a fragment instance exists, further calls are ignored, so a second fullscreen
        // request keeps the first view and listener.
        if (sFullscreenVideoFragment == null) {
            sParams = new Params(helper, fullscreen, hiddenListener);

            AbsActivity.Launcher(context, OperateActivity.class).fragment(FullscreenVideoFragment.class)
                    .start();
        }
    }

    public static void dismiss() {
        if (sFullscreenVideoFragment != null) {
            sFullscreenVideoFragment.dismiss();
        }
    }

    public static class FullscreenVideoFragment extends AbsFragment {
        private FullscreenDialog mFullscreenDialog;

        public FullscreenVideoFragment() {
            // Registering in the constructor makes the instance reachable by the static dismiss as
            // soon as the fragment is created.
            sFullscreenVideoFragment = this;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.m4399_ope_fullscreen_video_fragment;
        }

        @Override
        protected void initView() {
            show();
        }

        @Override
        public boolean onBackPressed() {
            if (sParams != null) {
                sParams.mHiddenListener.onFinished(AlResult.OK);
            }
            // Returning true consumes the back press, so the activity stays open until dismiss is
            // called.
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (sParams != null) {
                sParams.mWebViewVideoLifecycleHelper.enter(nonNullActivity());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (sParams != null) {
                sParams.mWebViewVideoLifecycleHelper.exit(nonNullActivity());
            }

            // Clearing both statics here is what allows the next show call to launch again.
            sParams = null;
            sFullscreenVideoFragment = null;

        }

        public void show() {
            mFullscreenDialog = new FullscreenDialog(nonNullActivity()) {
                @Override
                protected void onAddChild(FrameLayout container) {
                    if (sParams != null) {
                        // Attaches the fullscreen view handed over by show; the null check covers
                        // the case where Params has already been cleared.
                        container.addView(sParams.mFullscreenView);
                    }

                }

                @Override
                protected void onBack() {
                    if (sParams != null) {
                        sParams.mHiddenListener.onFinished(AlResult.OK);
                    }
                }
            };
            mFullscreenDialog.show();
        }


        @Override
        public void dismiss() {
            if (mFullscreenDialog != null) {
                // Nulling the field makes a repeated dismiss skip the dialog and only finish the
                // activity.
                mFullscreenDialog.dismiss();
                mFullscreenDialog = null;
            }
            finishActivity();
        }
    }

    private static class Params {
        final WebViewVideoLifecycleHelper mWebViewVideoLifecycleHelper;
        final View mFullscreenView;
        final AlListener<Void> mHiddenListener;

        public Params(WebViewVideoLifecycleHelper mWebViewVideoLifecycleHelper, View mFullscreenView, AlListener<Void> mHiddenListener) {
            this.mWebViewVideoLifecycleHelper = mWebViewVideoLifecycleHelper;
            this.mFullscreenView = mFullscreenView;
            this.mHiddenListener = mHiddenListener;
        }
    }
}
