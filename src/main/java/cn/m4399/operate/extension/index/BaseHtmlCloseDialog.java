/*
 * Dialog counterpart of `BaseCornerFragment`. It builds a cancelable, full-width web dialog with
 * the user-center layout, theme and animation. At construction it registers a receiver on the
 * Application context that dismisses the dialog on the `UserCenterUiHandler` broadcast. `show`
 * applies notch handling and, on API 17 and above, registers a display listener that reapplies it
 * whenever the display changes. `dismiss` undoes both registrations.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public abstract class BaseHtmlCloseDialog extends HtmlDialog {
    private BroadcastReceiver receiver;
    private UserCenterNewHandler.CustomDisplayListener customDisplayListener;
    /**
     * Read only in `onViewCreated` to size the parent layout.
     */
    private final boolean fullscreen;

    public BaseHtmlCloseDialog(Activity activity, boolean fullscreen,
                               String title, int navigation) {
        super(activity, title, navigation, new AbsDialog.Builder()
                .layout(R.layout.m4399_ope_uc_general_html)
                .cancelable(true)
                .transition(R.style.m4399_Operate_Anim_New_UserCenterDialog)
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .theme(R.style.m4399_Operate_UserCenterDialog_Theme)
        );
        // The owner must be set here, because `dismiss` and `dismissAll` use `getOwnerActivity` to
        // reach the Application and the activity.
        setOwnerActivity(activity);
        initBroadCast(activity);
        this.fullscreen = fullscreen;
    }

    private void initBroadCast(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        // Registered on the Application rather than the activity, so it lives until `dismiss`
        // unregisters it.
        activity.getApplication().registerReceiver(
                receiver, UserCenterUiHandler.getIntentFilter()
        );
    }

    @Override
    public void dismiss() {
        // The dialog is dismissed first, then cleaned up. Nulling the receiver makes a repeated
        // `dismiss` skip the unregister. Before `show`, or below API 17, the display listener
        // passed on is null.
        super.dismiss();
        if (getOwnerActivity() != null && receiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
        UserCenterNewHandler.unregisterDisplayListener(getOwnerActivity(), customDisplayListener);
    }

    protected void dismissAll() {
        UserCenterUiHandler.dismissAll(getOwnerActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after `super.onCreate`, so the window is already set up when the navigation bar is
        // made translucent.
        UserCenterNewHandler.translucentNavigationHandle(getWindow());
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Uses the same "accountAction" bridge as the fragment pages.
        mWebView.addJsInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");
        final RelativeLayout parent = (RelativeLayout) findViewById(R.id.m4399_ope_id_rl_parent);
        // clicking the parent closes all pages
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAll();
            }
        });
        // Lays out the parent according to the `fullscreen` flag given at construction.
        UserCenterUiHandler.screenHandle(getOwnerActivity(), parent, fullscreen);
    }

    @Override
    public void show() {
        // Notch handling is applied after the window is shown. The listener is kept so `dismiss`
        // can unregister it.
        super.show();
        UserCenterNewHandler.userCenterBlackNotch(getWindow());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            customDisplayListener = new UserCenterNewHandler.CustomDisplayListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    UserCenterNewHandler.userCenterBlackNotch(BaseHtmlCloseDialog.this.getWindow());
                }
            };
            UserCenterNewHandler.registerDisplayListener(getOwnerActivity(), customDisplayListener);
        }
    }
}
