/*
 * Full-screen web page that hosts a feedback form. It registers a bridge named
 * "CommitComplaintsSuccess", which finishes the activity when the page reports a successful
 * submission. It also builds a navigation bar with a back arrow, a service icon and a
 * return-to-game item. Return-to-game closes every user-center window and the host activity.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.app.Navigation;

/**
 * 全屏反馈页
 */
public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Acts only when the activity is still valid: it dismisses user-center UI first, then finishes
     * the activity.
     */
    private void closeAll() {
        Activity activity = getActivity();
        if (AlChecker.isActivityValid(activity)) {
            Activity owner = activity;
            UserCenterUiHandler.dismissAll(owner);
            owner.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new bridge is made each time the view is created. The listener is set after
        // registration, which works because the listener is read only when the page calls in.
        ComplaintsJSHandler mJSHandler = new ComplaintsJSHandler();
        mWebView.addJsInterface(mJSHandler, "CommitComplaintsSuccess");
        // close status when commit successfully.
        mJSHandler.setListener(new ComplaintsJSHandler.ComplaintsListener() {
            @Override
            public void onCommitSuccess() {
                finishActivity();
            }
        });

        // The back arrow uses the fragment's back handling and the service icon uses the
        // activity's back handling. The title comes from the fragment's own title.
        new Navigation(findViewById(R.id.m4399_navigation_bar))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }).title(getTitle())
                .toolsLayout(R.layout.m4399_ope_extension_nav_tools_iv_text,
                        new Navigation.ToolItem(R.id.m4399_ope_id_iv_service,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onActivityBackPressed();
                                    }
                                }),
                        new Navigation.ToolItem(R.id.m4399_ope_id_tv_to_game,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeAll();
                                    }
                                }));
    }
}
