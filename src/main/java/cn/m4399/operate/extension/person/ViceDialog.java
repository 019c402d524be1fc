/*
 * Shows a secondary user-center web page in a full-width dialog built on HtmlDialog. Once the view
 * exists, it adds a JavaScript bridge, a chrome client that forwards page progress, and a loading
 * spinner. Layout and theme depend on which constructor is used, and the setX field then decides
 * whether notch handling and outside-tap dismissal apply. show() lays the window out over the
 * screen, hands sizing to UserCenterNewHandler.viceHandle, and registers a broadcast receiver. On
 * API 17 and above it also registers a display listener that reruns viceHandle, and dismiss()
 * unregisters both through the same handler.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.UserCenterNewHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.webview.AlWebView;

public class ViceDialog extends HtmlDialog {
    /**
     * True for the first two constructors and false for the third; when false, show() applies
     * notch handling and onTouchEvent may close every user-center dialog.
     */
    private final boolean setX;
    private final boolean closeVisibility;
    /**
     * Both this and customDisplayListener are assigned in show() and handed back to
     * UserCenterNewHandler in dismiss(); customDisplayListener stays null below API level 17.
     */
    private BroadcastReceiver receiver;
    private UserCenterNewHandler.CustomDisplayListener customDisplayListener;

    public ViceDialog(Activity activity, String url,
                      AbsDialog.Builder builder, boolean closeVisibility) {
        // Keeps the caller's builder but overrides layout, full width, cancelable, theme and
        // transition; 0 is passed as the type.
        super(activity, url, 0, builder
                .layout(R.layout.m4399_ope_uc_vice_dialog)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(R.style.m4399_Operate_ViceDialog_Theme)
                .transition(0)
        );
        setOwnerActivity(activity);
        this.closeVisibility = closeVisibility;
        this.setX = true;
    }

    public ViceDialog(Activity activity, String url, boolean closeVisibility) {
        // Same setup as the builder constructor, but on a fresh builder and with type 2.
        super(activity, url, 2, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_uc_vice_dialog)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(R.style.m4399_Operate_ViceDialog_Theme)
                .transition(0)
        );
        setOwnerActivity(activity);
        this.closeVisibility = closeVisibility;
        this.setX = true;
    }

    public ViceDialog(Activity activity, String url,
                      boolean closeVisibility, int type, boolean setX) {
        // Here the setX argument only chooses between the translucent and opaque pay themes; the
        // field is set false either way, and the new user-center animation style is used.
        super(activity, url, type, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_uc_vice_dialog)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(setX ? R.style.m4399_Operate_Pay_ViceDialog_Translucent_Theme : R.style.m4399_Operate_Pay_ViceDialog_Theme)
                .transition(R.style.m4399_Operate_Anim_New_UserCenterDialog)
        );
        setOwnerActivity(activity);
        this.closeVisibility = closeVisibility;
        this.setX = false;
        UserCenterNewHandler.reSizeScreen(true);
    }

    private static class ViceWebChromeClient extends AlWebView.BaseWebChromeClient {
        public ViceWebChromeClient(Dialog dialog, AlWebView view) {
            super(view);
            this.dialog = dialog;
        }

        private final Dialog dialog;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Does not call super; each progress value goes to UserCenterNewHandler together with
            // the owning dialog.
            UserCenterNewHandler.onProgressChanged(dialog, newProgress);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss(); receiver and customDisplayListener are the values stored by
        // show(), so they are still null if show() never ran.
        UserCenterNewHandler.unregisterReceiver(getOwnerActivity(), receiver);
        UserCenterNewHandler.unregisterDisplayListener(getOwnerActivity(), customDisplayListener);
    }

    /**
     * Acts only on ACTION_UP; in portrait a tap counts when it lies above the computed
     * heightPadding, otherwise when it lies right of viceWidth.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap outside the content area closes the whole user center
        if (!setX && event.getAction() == MotionEvent.ACTION_UP
                && (OperateProvider.get().getBallController().isPort() ?
                event.getY() < UserCenterNewHandler.calculate(getWindow(), "heightPadding") :
                event.getX() > UserCenterNewHandler.calculate(getWindow(), "viceWidth"))) {
            UserCenterNewHandler.dismissAll(getOwnerActivity());
        }
        // The event reaches the base dialog whether or not dismissAll ran.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        mWebView.setTranslate();
        // Exposes the bridge to page scripts as window.opeNativeApi; its completion listener does
        // nothing.
        mWebView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), mWebView,
                this, "", new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {

            }
        }), "opeNativeApi");
        mWebView.setWebChromeClient(new ViceWebChromeClient(this, mWebView));
        View divideView = findViewById(R.id.m4399_navigation_bar);
        if (divideView != null) {
            // Swallow clicks on the navigation bar
            divideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // Tints the spinner ImageView with the grey colour before the page finishes loading.
        CircleProgressController.apply((ImageView) findViewById(R.id.m4399_ope_id_iv_cpb),
                Res.getColor(R.color.m4399_ope_color_c6c6c6), 1);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (!setX) {
            UserCenterNewHandler.userCenterBlackNotch(window);
        }
        // Runs after super.show(), so the window is already showing; the display listener below
        // repeats this call whenever the display changes.
        UserCenterNewHandler.viceHandle(this, setX, closeVisibility);
        receiver = UserCenterNewHandler.registerReceiver(getOwnerActivity(), this, "vice");
        if (null != window) {
            // The mask equals the value, so only these two bits are set and other window flags
            // stay untouched; content may lay out over the full screen while still insetting for
            // decorations.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            UserCenterNewHandler.registerDisplayListener(getOwnerActivity(),
                    customDisplayListener = new UserCenterNewHandler.CustomDisplayListener() {
                        @Override
                        public void onDisplayChanged(int displayId) {
                            super.onDisplayChanged(displayId);
                            UserCenterNewHandler.viceHandle(ViceDialog.this, setX, closeVisibility);
                        }
                    }
            );
        }
    }
}
