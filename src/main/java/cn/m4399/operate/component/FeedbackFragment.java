/*
 * Opens a complaint web page in an HTML fragment hosted by OperateActivity. show requests the
 * title and URL for the complaint entry, adds the SDK version to the URL and starts the fragment
 * either fullscreen or in a translucent activity. The page's script interface finishes the
 * activity once a complaint is committed. The navigation bar offers back, a customer service page
 * and a return to the game. A static fullscreen flag, written by show, chooses the theme, the
 * fragment's fullscreen mode and whether bottom slide transitions run.
 */
package cn.m4399.operate.component;

import util.OperateUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.FeedbackUrlProvider;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.ReportViolationUrl;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.Navigation;

public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Static because the fragment is created later by the framework and reads it from there; each
     * show call overwrites it.
     */
    private static boolean sFullscreen;

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null && OperateUtils.isSlideInEnabled() && !sFullscreen) {
            getActivity().overridePendingTransition(R.anim.m4399_ope_dialog_slide_in_bottom, R.anim.m4399_ope_dialog_slide_out_bottom);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The transition is overridden before super.onCreate, under the same condition as on
        // finish, so a page that slides in from the bottom also slides out.
        if (getActivity() != null && OperateUtils.isSlideInEnabled() && !sFullscreen) {
            getActivity().overridePendingTransition(R.anim.m4399_ope_dialog_slide_in_bottom, R.anim.m4399_ope_dialog_slide_out_bottom);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Closes every user center screen on the activity before finishing this one, so the player
     * ends up back in the game and not on an underlying user center page.
     */
    private void backToGame() {
        if (getActivity() != null) {
            UserCenterUiHandler.dismissAll(getActivity());
        }
        finishActivity();
    }

    public static void show(final Activity activity, final boolean fullscreen) {
        // Written before the asynchronous request, so the theme picked in the callback and the
        // fragment's later checks both see the value passed here.
        sFullscreen = fullscreen;
        FeedbackUrlProvider.request(activity, "complaintAdd", new AlListener<FeedbackUrlProvider.FeedbackEntity>() {
            @Override
            public void onFinished(AlResult<FeedbackUrlProvider.FeedbackEntity> result) {
                FeedbackUrlProvider.FeedbackEntity entity = result.data();
                HtmlFragment.Creator()
                        .clazz(FeedbackFragment.class)
                        .title(entity.title)
                        .url(ReportViolationUrl.handle(entity.url, "sdk_version=" + OperateProvider.version()))
                        .start(activity,
                                sFullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : R.style.m4399_Operate_Theme_Activity_Translucent,
                                OperateActivity.class);
            }
        });
    }

    /**
     * Html view.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_uc_general_html;
    }

    @Override
    protected boolean isFullScreen() {
        return sFullscreen;
    }

    @Override
    public void onViewCreated(View savedInstanceState, Bundle arguments) {
        super.onViewCreated(savedInstanceState, arguments);

        // Exposed to page script as CommitComplaintsSuccess; its listener, set below, finishes the
        // activity when the page reports a committed complaint.
        ComplaintsJSHandler complaintsJS = new ComplaintsJSHandler();
        mWebView.addJsInterface(complaintsJS, "CommitComplaintsSuccess");
        translucentActivity(getActivity());

        complaintsJS.setListener(new ComplaintsJSHandler.ComplaintsListener() {
            @Override
            public void onCommitSuccess() {
                // complaint committed
                finishActivity();
            }
        });

        new Navigation(findViewById(R.id.m4399_navigation_bar))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .title(getTitle())
                .toolsLayout(R.layout.m4399_ope_extension_nav_tools_iv_text,
                        new Navigation.ToolItem(R.id.m4399_ope_id_iv_service, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The service icon does nothing unless the customer service switch
                                // in the config is on. The fragment class depends on whether the
                                // entry URL contains a fixed API prefix.
                                ConfigModel.Customer customer = OperateProvider.get().config().customer;
                                if (customer.switched) {
                                    String enterUrl = customer.enterUrl;
                                    HtmlFullScreenFragment54.Creator()
                                            .clazz(enterUrl.contains("https://m.4399api.com/openapiv2/") ? CustomerServiceFragment.class : CustomerServiceFragment54.class)
                                            .title(R.string.m4399_ope_index_customer_service_web_title)
                                            .url(enterUrl)
                                            .start(getActivity(), OperateActivity.class);
                                }
                            }
                        }),
                        new Navigation.ToolItem(R.id.m4399_ope_id_tv_to_game, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                backToGame();
                            }
                        }));

        // Taps that reach the root layout also return to the game, like the tool button.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.m4399_ope_id_rl_parent);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToGame();
            }
        });

        // Screen adjustment for the fullscreen flag runs last, once every view has been wired.
        UserCenterUiHandler.screenHandle(getActivity(), findViewById(R.id.m4399_ope_id_rl_parent), sFullscreen);
    }
}
