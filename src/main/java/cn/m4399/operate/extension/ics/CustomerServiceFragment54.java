/*
 * Customer service page in a full-screen web fragment that resizes its container so the web
 * content stays above the soft keyboard and the nav bar. A global layout listener on the
 * activity's fragment container calls resizeChildContent, which sets the container height from the
 * visible display frame. The page can open links in an external browser through the
 * customerService JS interface. Leaving goes through a confirm dialog that tells the page to
 * close, reports the time spent and finishes the activity.
 */
package cn.m4399.operate.extension.ics;

import util.OperateUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.VirtualKey;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.Navigation;

import org.json.JSONObject;

public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {

    /**
     * Start time in milliseconds, set in initView; the confirm handler reports the time elapsed
     * since then.
     */
    private long mDuration;
    /**
     * Visible height from the last resize. It starts at 0, so the first layout pass resizes unless
     * the visible height is also 0.
     */
    private int mUsableHeightPrevious;
    /**
     * The container's own params, changed in place, so the container must sit in a FrameLayout or
     * the cast in initKeyBoard fails.
     */
    private FrameLayout.LayoutParams mFrameLayoutParams;
    /**
     * Stays null if the activity was invalid or had no such view; no resizing happens then.
     */
    private View mContainer;

    // 导航栏高度缓存，-1 表示尚未计算。
    private int keyHeight = -1;

    /**
     * Runs on every global layout but acts only when the visible height has changed, so the
     * requestLayout below does not repeat without end.
     */
    private void resizeChildContent() {
        Rect rect = new Rect();
        mContainer.getWindowVisibleDisplayFrame(rect);
        int usableHeightNow = rect.bottom - rect.top;
        if (usableHeightNow != mUsableHeightPrevious) {
            int heightContent = mContainer.getRootView().getHeight();
            int hightDifference = heightContent - usableHeightNow;

            // Keyboard shown: shrink to the visible area; otherwise subtract the nav bar
            // height when the nav bar is present.
            if (hightDifference > (heightContent / 4)) {
                // Example: a root height of 2000 and a visible height of 1100 give a difference of
                // 900, which is more than 2000/4 = 500, so it is treated as the keyboard and the
                // height becomes 1100; a difference of 100 falls through to the nav bar branch.
                mFrameLayoutParams.height = heightContent - hightDifference;
            } else if (AlChecker.isActivityValid(getActivity())) {
                // The nav bar height is removed only when a nav bar background view exists and the
                // requested orientation is not LANDSCAPE, and is not BEHIND unless the screen is
                // in portrait.
                if (getActivity().findViewById(android.R.id.navigationBarBackground) != null
                        && getActivity().getRequestedOrientation()
                        != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        && (getActivity().getRequestedOrientation()
                        != ActivityInfo.SCREEN_ORIENTATION_BEHIND || OperateUtils.isPortrait())) {
                    // For example, 2000 - 120 = 1880, using the cached height from keyHeight().
                    mFrameLayoutParams.height = heightContent - keyHeight();
                } else {
                    mFrameLayoutParams.height = heightContent;
                }
            }
            mContainer.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Computed lazily and cached in the field; -1 marks the cache as stale.
     */
    private int keyHeight() {
        if (keyHeight == -1) {
            keyHeight = VirtualKey.navBarHeight(false, getContext());
        }
        return keyHeight;
    }

    @Override
    protected boolean forceNotchCompact() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_support_fragment_html;
    }

    /**
     * Needs the activity's fragment container, so it must be called once the fragment has an
     * activity, as initView does.
     */
    public void initKeyBoard() {
        if (AlChecker.isActivityValid(getActivity())) {
            mContainer = getActivity().findViewById(R.id.m4399_ope_fragment_container);
            if (mContainer != null) {
                mContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                resizeChildContent();
                            }
                        }
                );
                mFrameLayoutParams = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
            }
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // Start of the visit duration reported on exit.
        mDuration = System.currentTimeMillis();
        // Any other value leaves the orientation unchanged.
        if ("port".equals(HtmlFullScreenFragment54.orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("land".equals(HtmlFullScreenFragment54.orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Exposes browserByIntent to the page as window.customerService.
        mWebView.addJsInterface(new CustomerServiceInterface(), "customerService");

        // The page receives the user id through the user agent.
        mWebView.appendUserAgent("Uid/" + OperateProvider.get().user().uid);

        // The back button in the navigation bar goes through the same confirm dialog as the system
        // back key.
        View navView = findViewById(R.id.m4399_navigation_bar);
        if (navView != null) {
            new Navigation(navView).backAction(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        initKeyBoard();
    }

    /**
     * Always consumes back and only shows the dialog. The activity finishes only after the user
     * confirms; cancel just dismisses the dialog.
     */
    @Override
    public boolean onBackPressed() {
        new ConfirmDialog(getActivity(),
                new AbsDialog.Builder()
                        .positiveButton(R.string.m4399_action_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // 联系客服界面，点击窗口关闭按钮。
                                        mWebView.loadUrl("javascript:window.IM.SDKServer.closeByWindow()");
                                        // Reports event 99 with the elapsed milliseconds as a
                                        // string, e.g. "30000" for a 30 s visit. A JSON error is
                                        // printed, and the activity still finishes.
                                        try {
                                            JSONObject json = new JSONObject();
                                            json.put("duration", String.valueOf(
                                                    System.currentTimeMillis() - mDuration));
                                            EventReport.reportOnce(
                                                    99,
                                                    json.toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        finishActivity();
                                    }
                                })
                        .title(R.string.m4399_ope_customer_54_return_title)
                        .negativeButton(R.string.m4399_action_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
        ).show();
        return true;
    }

    @Override
    public void onResume() {
        // Clearing the cache makes the next resize read the nav bar height again.
        keyHeight = -1;
        if (mContainer != null) {
            mContainer.requestLayout();
        }
        super.onResume();
    }

    private class CustomerServiceInterface {
        @JavascriptInterface
        public void browserByIntent(String url) {
            try {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Exceptions, including the case where no app handles the intent, are caught and
                // printed, so the page gets no error back.
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
