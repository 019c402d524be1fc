/*
 * Hosts the user center web page in a full-width dialog and links it to native state. Native
 * events reach the page as opeApi.* JavaScript calls, and the page reports back through the
 * opeNativeApi interface. onViewCreated sets up the web view: the JS interface, the chrome client,
 * the touch listener and the video lifecycle helper. show() makes the registrations that dismiss()
 * removes, and onStart/onStop resume and pause the web view. The mLoaded and mPreload flags decide
 * whether the page gets onFirstOpenWindow and whether back is handled by the page or cancels the
 * dialog.
 */
package cn.m4399.operate.extension.index;

import util.OperateUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.fab.FabPrefProvider;
import cn.m4399.operate.provider.MessageProvider;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Observable;
import java.util.Observer;

/**
 * User center dialog to display the main page.
 */
public class UserCenterDialog extends HtmlDialog implements Observer {
    // Whether the page is told about a screen change when shown.
    private final boolean mOriChange;
    /**
     * Created in show() only on API 17 and above, so below that it stays null when dismiss()
     * passes it to unregisterDisplayListener.
     */
    private UserCenterNewHandler.CustomDisplayListener customDisplayListener;
    // Id handed to the js interface.
    private final String mCid;
    /**
     * Set true by the JS interface callback and false on a url error; isLoaded() combines it with
     * a url check.
     */
    private boolean mLoaded;
    /**
     * When true, show() and the JS interface callback do not send onFirstOpenWindow; setPreload
     * can change it after construction.
     */
    private boolean mPreload;
    /**
     * Receiver returned by registerReceiver in show() and handed back to unregisterReceiver in
     * dismiss().
     */
    private BroadcastReceiver mReceiver;
    // Broadcast receiver to listener the action of video.
    private final VideoActionBroadcastReceiver mVideoActionBroadcastReceiver;
    // The helper to handle video lifecycle.
    private WebViewVideoLifecycleHelper mWebViewVideoLifecycleHelper;

    /**
     * width(-1) equals the MATCH_PARENT layout constant, so the dialog spans the screen width. The
     * video receiver is created here but registered only in show().
     */
    public UserCenterDialog(
            final Activity activity,
            final String url,
            final String cid,
            final boolean preload,
            final boolean oriChange
    ) {
        super(activity, url,
                2,
                new AbsDialog.Builder()
                        .layout(R.layout.m4399_ope_uc_dialog)
                        .width(-1)
                        .transition(R.style.m4399_Operate_Anim_New_UserCenterDialog)
                        .theme(R.style.m4399_Operate_UserCenterDialog_Theme)
                        .cancelable(true));

        // The later registrations, the lifecycle helper and the JS interface all take
        // getOwnerActivity(), so it is set first.
        setOwnerActivity(activity);
        // The Js interface needs.
        mCid = cid;
        mPreload = preload;
        this.mOriChange = oriChange;
        mVideoActionBroadcastReceiver = new VideoActionBroadcastReceiver();
    }

    /**
     * This method is used to execute JavaScript code through WebView.
     * When the Android version is 4.4 or above, you can call the method evaluateJavascript to execute the JavaScript code.
     *
     * @param js The JavaScript code.
     */
    private void evalJs(String js) {
        // The method can only be called on the UI thread.
        if (Build.VERSION.SDK_INT >= 19) {
            mWebView.evaluateJavascript(js, null);
        } else {
            // Before API 19 the script runs by loading it as a javascript: URL, which cannot hand
            // back a result.
            mWebView.loadUrl("javascript:" + js);
        }
    }

    /**
     * Call a JavaScript method telling the redDot is visible.
     */
    private void onMSGRedDotVisible() {
        // Get the msgBoard id.
        final MessageProvider msgProvider = new MessageProvider();
        // The request is asynchronous. The page is told only when it succeeds and the stored
        // preference says the message with that id has not been clicked yet.
        msgProvider.provideNewMsg(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (!result.success()) {
                    return;
                }
                String msgId = result.data().json().optString("id");
                // Whether to display a red dot icon.
                boolean msgBoardRedDotIsClicked =
                        new FabPrefProvider().hasNewMsgClicked(msgId);
                if (!msgBoardRedDotIsClicked) {
                    mWebView.invokeJsMethod("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    // Handle the touch event of the user center page.
    private void pageTouch() {
        // Both values are read once, when the listener is installed, so later window changes do
        // not update them.
        final int gutter = UserCenterNewHandler.calculate(getWindow(), "right");
        final int boundaryShort =
                UserCenterNewHandler.calculate(getWindow(), "height");
        findViewById(R.id.m4399_native_webview).setOnTouchListener(
                new View.OnTouchListener() {
                    @SuppressLint({"ClickableViewAccessibility"})
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            final int xPosition = (int) event.getX();
                            final int yPosition = (int) event.getY();
                            final boolean inBound;
                            if (OperateUtils.isPortrait()) {
                                // In portrait a touch counts inside the bottom strip of height
                                // boundaryShort; for example, with a view height of 2000 and
                                // boundaryShort 600, any y above 1400 counts.
                                inBound = yPosition > v.getHeight() - boundaryShort;
                            } else {
                                // In landscape a touch counts left of the right-hand gutter; for
                                // example, with a width of 2000 and a gutter of 700, any x below
                                // 1300 counts.
                                inBound = xPosition < v.getWidth() - gutter;
                            }
                            if (inBound) {
                                OperateProvider.get().getBallController().pageTouch();
                            }
                        }
                        // Returning false leaves the event unconsumed, so the web view still gets
                        // it.
                        return false;
                    }
                });
    }

    /**
     * The video scripts act on the page element with id thread_video and are wrapped in a block.
     */
    private void pauseVideo() {
        evalJs("{" +
                "document.getElementById('thread_video').pause();" +
                "}");
    }

    private void playVideo() {
        evalJs("{" +
                "document.getElementById('thread_video').play();" +
                "}");
    }

    /**
     * Mutes first, then pauses on a mobile network and plays on Wi-Fi. For any other network type
     * the play state is left as it is.
     */
    private void recoverVideoState() {
        setVideoMuted(true);
        final String netType = Device.networkType();

        if (Device.networkTypeIsMobile(netType)) {
            pauseVideo();
        } else if (Device.networkTypeIsWifi(netType)) {
            playVideo();
        }
    }

    /**
     * Called at the end of show() and undone in dismiss(). The filter holds only
     * ACTION_RECOVER_VIDEO_STATE.
     */
    private void registerVideoActionBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVideoActionBroadcastReceiver, filter);
    }

    private void setVideoMuted(boolean muted) {
        // %b prints the boolean, so true gives the statement muted = true;.
        evalJs(String.format("{" +
                "document.getElementById('thread_video').muted = %b;" +
                "}", muted));
    }

    private void unregisterVideoActionBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mVideoActionBroadcastReceiver);
    }

    /**
     * Clears the page without closing the dialog; does nothing before the web view exists.
     */
    public void aboutBlank() {
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
        }
    }

    @Override
    public void dismiss() {
        // Undoes, in turn, the registrations made in show(): the user observer, the receiver, the
        // network-change receiver, the display listener and the video broadcast receiver.
        OperateProvider.get().deleteUserObserver(this);
        UserCenterNewHandler.unregisterReceiver(getOwnerActivity(), mReceiver);
        super.dismiss();
        NetworkChange.unRegisterReceiver(getOwnerActivity());
        UserCenterNewHandler.unregisterDisplayListener(getOwnerActivity(), customDisplayListener);
        unregisterVideoActionBroadcastReceiver();
    }

    /**
     * Returns true only when the web view's entry url equals the url that the recovery lookup
     * gives for mEntryUrl and the JS interface has marked the page loaded. Returns false before
     * the web view exists.
     */
    public boolean isLoaded() {
        if (mWebView == null) {
            return false;
        }
        String bkUrl = NetworkContext.recovery().lookup(mEntryUrl);
        String webStrUrl = mWebView.getEntryUrl();
        AlLog.v("******: bkUrl: %s, prevUrl: %s", bkUrl, webStrUrl);
        // The current web page has been loaded before and the url loading
        // has finished.
        return webStrUrl.equals(bkUrl) && mLoaded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserCenterNewHandler.translucentNavigationHandle(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {
        // Don't need to do anything.
    }

    /**
     * Back is always consumed here. A loaded page receives onBackPressed in JavaScript; otherwise
     * the dialog is cancelled. Other keys go to the parent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If it has been loaded before, tell js will return the previous page
            // by backBtn, otherwise dismiss it.
            if (isLoaded()) {
                mWebView.invokeJsMethod("opeApi.onBackPressed");
            } else {
                this.cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering with the application and entering the owner activity let the helper pause
        // and resume the web view with that activity while the dialog is started. onStop reverses
        // both steps in the opposite order.
        mWebViewVideoLifecycleHelper.register();
        mWebViewVideoLifecycleHelper.enter(getOwnerActivity());
        mWebView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWebViewVideoLifecycleHelper.exit(getOwnerActivity());
        mWebViewVideoLifecycleHelper.unregister();
        mWebView.onPause();
    }

    @Override
    public void onUrlError(String url, String msg) {
        // Swaps the web view for the error container, closes any secondary dialog and hides the
        // placeholder.
        super.onUrlError(url, msg);
        final View container = findViewById(R.id.m4399_ope_id_container);
        container.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);

        UserCenterNewHandler.dismissViceDialog(getOwnerActivity());
        UserCenterNewHandler.userCenterPlaceholderVisibility(this, View.GONE);

        // With mLoaded false, isLoaded() returns false, so back now cancels the dialog instead of
        // calling into the page.
        setLoaded(false);

        // Offline reloading handling.
        mViewError.findViewById(R.id.m4399_webview_error_view_container).
                setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps while the network is invalid are ignored, and the error
                                // view stays until a tap with a valid network.
                                if (!AlChecker.isNetworkValid()) {
                                    return;
                                }
                                UserCenterNewHandler.userCenterPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                                mWebView.setVisibility(View.VISIBLE);
                                mViewError.setVisibility(View.GONE);
                                container.setVisibility(View.GONE);
                                // The placeholder and web view are shown again before reloading,
                                // so the placeholder covers the new load.
                                mWebView.reloadUrl(mEntryUrl);
                            }
                        }
                );
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // onStart and onStop use this helper without a null check.
        mWebViewVideoLifecycleHelper = new WebViewVideoLifecycleHelper(getOwnerActivity().getApplication(), mWebView);
        // Set background translucent.
        mWebView.setTranslate();
        // Initialize api which called by js.
        mWebView.addJsInterface(
                new UserCenterJsInterface(
                        getOwnerActivity(),
                        mWebView,
                        this,
                        mCid,
                        new AlListener<Void>() {
                            // onFirstOpenWindow is sent only for a page that is not preloaded and
                            // not already loaded. The check runs before setLoaded(true), so a
                            // repeat callback for the same url does not send it again.
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                // Tell the page it is opened for the first time.
                                if (!mPreload && !isLoaded()) {
                                    mWebView.invokeJsMethod("opeApi.onFirstOpenWindow");
                                }
                                setLoaded(true);
                            }
                        }),
                "opeNativeApi");
        mWebView.setWebChromeClient(new UCWebChromeClient(mWebView));
        // Allow media to play without a user gesture.
        mWebView.setMediaPlaybackRequiresUserGesture();
        pageTouch();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on focus gain and on loss. Every occurrence of the current uid plus a dash is
        // removed from the coupon JSON text; for example, uid 42 turns "42-abc" into "abc".
        String jsonStr = OperateProvider.get().getDelayHelper().getDelayCouponJson().toString();
        // Remove the string of uid in uc.
        jsonStr = jsonStr.replaceAll(
                OperateProvider.get().user().uid + "-", "");
        if (mWebView != null) {
            mWebView.invokeJsMethod("opeApi.couponRenderStatus", jsonStr);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    public void setPreload(boolean preload) {
        mPreload = preload;
    }

    /**
     * Each call makes new registrations, and a second show() without dismiss() overwrites
     * mReceiver and customDisplayListener with new instances.
     */
    @Override
    public void show() {
        super.show();
        // Reset the screen size for the ucDialog.
        UserCenterNewHandler.reSizeScreen(true);
        // Tell the page about the screen change.
        if (mOriChange) {
            mWebView.invokeJsMethod("opeApi.onChangeScreen");
        }

        UserCenterNewHandler.userCenterHandle(this);

        OperateProvider.get().addUserObserver(this);
        mReceiver = UserCenterNewHandler.registerReceiver(getOwnerActivity(), this, "userCenter");

        NetworkChange.registerReceiver(getOwnerActivity(), new NetworkChange.NetStateChangeObserver() {
            @Override
            public void onChange(String netType) {
                if (mWebView != null) {
                    mWebView.invokeJsMethod("opeApi.networkChange", netType);
                }
            }
        });

        UserCenterNewHandler.userCenterBlackNotch(getWindow());

        // If it's not preloaded, Notice the user center page to refresh it at
        // first to display.
        if (!mPreload && isLoaded()) {
            // Unlike the JS callback, this fires when the page is already loaded, such as when the
            // dialog is reopened after its page finished loading earlier.
            mWebView.invokeJsMethod("opeApi.onFirstOpenWindow");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            customDisplayListener = new UserCenterNewHandler.CustomDisplayListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    if (AlChecker.isActivityValid(getOwnerActivity())) {
                        UserCenterNewHandler.userCenterBlackNotch(getWindow());
                    }
                }
            };
            UserCenterNewHandler.registerDisplayListener(getOwnerActivity(), customDisplayListener);
        }
        // The payment success flag is consumed once: the page is told, then the flag is cleared so
        // the next show() does not repeat it.
        if (ApiRecharge.singleton().isPaySuccess()) {
            mWebView.invokeJsMethod("opeApi.onRecharge");
            ApiRecharge.singleton().setPaySuccess(false);
        }
        registerVideoActionBroadcastReceiver();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof UserModel) {
            if (mWebView != null) {
                mWebView.invokeJsMethod("opeApi.onUserRefresh");
            }
            UserCenterNewHandler.dismissViceDialog(getOwnerActivity());
        }
    }

    /**
     * first and redDotFirst make their actions run once per client instance. The placeholder is
     * shown on the first progress event, and the red-dot check runs the first time progress passes
     * 99, which means it reaches 100.
     */
    private class UCWebChromeClient extends AlWebView.BaseWebChromeClient {
        private boolean first = true;
        private boolean redDotFirst = true;

        public UCWebChromeClient(AlWebView alWebView) {
            super(alWebView);
        }

        /**
         * This method is used to execute JavaScript code through WebView.
         * When the Android version is 4.4 or above, you can call the method evaluateJavascript to execute the JavaScript code.
         *
         * @param js The JavaScript code.
         */
        private void evalJs(String js) {
            // The method can only be called on the UI thread.
            if (Build.VERSION.SDK_INT >= 19) {
                UserCenterDialog.this.mWebView.evaluateJavascript(js, null);
            } else {
                UserCenterDialog.this.mWebView.loadUrl("javascript:" + js);
            }
        }

        private void pauseVideo() {
            evalJs("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.pause();\n" +
                    "}");
        }

        private void playVideo() {
            evalJs("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.play();\n" +
                    "}");
        }

        private void setVideoMuted(boolean muted) {
            evalJs(String.format("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.muted = %b;\n" +
                    "}\n", muted));
        }

        /**
         * After the fullscreen view closes, recoverVideoState and the lines after it both apply
         * the mute-then-network rule. The second pass goes through this client's own script
         * helpers.
         */
        @Override
        public void onHideCustomView() {
            FullscreenVideo.dismiss();
            recoverVideoState();
            // Mute, then pause or play depending on the network type.
            setVideoMuted(true);
            final String netType = Device.networkType();
            if (Device.networkTypeIsMobile(netType)) {
                pauseVideo();
            } else if(Device.networkTypeIsWifi(netType)) {
                playVideo();
            }
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            if (progress > 99 && redDotFirst) {
                onMSGRedDotVisible();
                redDotFirst = false;
            }
            if (first) {
                UserCenterNewHandler.userCenterPlaceholderVisibility(UserCenterDialog.this,
                        View.VISIBLE);
                first = false;
            }
        }

        /**
         * When FullscreenVideo finishes, callback.onCustomViewHidden tells the web view that the
         * custom view is gone. The video is unmuted and played whatever the network type.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            FullscreenVideo.show(getOwnerActivity(), mWebViewVideoLifecycleHelper, view, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    callback.onCustomViewHidden();
                }
            });
            // Unmute and play the video.
            setVideoMuted(false);
            playVideo();
        }
    }

    /**
     * Non-static, so it can call the dialog's recoverVideoState. It is registered through
     * LocalBroadcastManager, so only in-process broadcasts reach it.
     */
    public class VideoActionBroadcastReceiver extends BroadcastReceiver {
        /**
         * Sending a local broadcast with this action makes a shown dialog mute the video and apply
         * the network rule.
         */
        public static final String ACTION_RECOVER_VIDEO_STATE =
                "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RECOVER_VIDEO_STATE.equals(action)) {
                recoverVideoState();
            }
        }
    }
}
