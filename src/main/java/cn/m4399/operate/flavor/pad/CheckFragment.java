/*
 * Drives a three-step check screen: network connected, game box app installed at a high enough
 * version, and the game purchased. Each step's state lives in the static ItemDesc rows. initView
 * builds the rows and registers a receiver. onResume calls reDraw to recolour them, and setting
 * step 3 to the checking state launches the purchase check through GameBoxCheck.startCheck.
 * onActivityResult reads the outcome. A purchased result posts a delayed height animation and then
 * a delayed callback to GameBoxCheck.innerListener before the host activity is finished.
 */
package cn.m4399.operate.flavor.pad;

import util.OperateUtils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxDownload;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {
    /**
     * Last purchase-check result from onActivityResult; REQUIRE_CHECK until a result arrives, and
     * reset to it in onPause so the next reDraw checks again.
     */
    private int purchaseState = GameBoxCheck.REQUIRE_CHECK;
    /**
     * Registered in initView and unregistered in onDestroy, both only while the activity is valid.
     */
    private NetworkCheck networkCheck;
    /**
     * True from launching the purchase check until onActivityResult, so redrawing step 3 in the
     * checking state does not launch a second check.
     */
    private boolean mChecking;

    /**
     * Rows of {step number starting at 1, title string id, action-button string id or 0, state};
     * state -1 is not yet checkable, 0 done, 2 checking, 3 needs user action.
     */
    private static int[][] ItemDesc;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_pad_flow_fragment;
    }

    /**
     * Refills the row view already at child index desc[0] - 1, so that row must have been added
     * before this is called.
     */
    private View inflateItem(LinearLayout container, int desc[]) {
        View rlItem = container.getChildAt(desc[0] - 1);
        ((TextView) rlItem.findViewById(R.id.m4399_pad_tv_step)).setText(String.valueOf(desc[0]));

        TextView stateView = (TextView) rlItem.findViewById(R.id.m4399_pad_tv_title);
        // Caps the title at 172 dp when the screen is landscape and the activity is not locked to
        // portrait, otherwise at 126 dp.
        stateView.setMaxWidth(Res.dip2px(!OperateUtils.isPortrait()
                && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 172 : 126));
        stateView.setText(desc[1]);

        TextView actionView = (TextView) rlItem.findViewById(R.id.m4399_pad_tv_set_action);
        // 0 leaves whatever action text the row already shows.
        if (desc[2] != 0) {
            actionView.setText(desc[2]);
        }

        // The line view is hidden only for state -1, so a step shows it once it has been
        // evaluated.
        if (desc[3] == GameBoxCheck.REQUIRE_CHECK) {
            container.getChildAt(desc[0] - 1).findViewById(R.id.m4399_pad_line).setVisibility(View.GONE);
        } else {
            container.getChildAt(desc[0] - 1).findViewById(R.id.m4399_pad_line).setVisibility(View.VISIBLE);
        }
        return rlItem;
    }

    /**
     * Appends a new row and then fills the last child by index; this lines up only because rows
     * are added in step order 1, 2, 3.
     */
    private void inflateItem(int desc[], View.OnClickListener clickListener) {
        LinearLayout container = (LinearLayout) findViewById(R.id.m4399_pad_id_ll_item);
        container.addView(AlContext.inflate(R.layout.m4399_pad_flow_item));
        inflateItem(container, desc)
                .findViewById(R.id.m4399_pad_tv_set_action)
                .setOnClickListener(clickListener);
        // Step 3 is the last row, so its separator is hidden.
        if (desc[0] == 3) {
            container.getChildAt(desc[0] - 1).findViewById(R.id.m4399_ope_id_view_line).setVisibility(View.GONE);
        }
    }

    /**
     * 若未检测，初始化不同状态对应的待点击事件
     */
    private void initUnCheck() {
        // Recreated on each initView, so every step starts in state -1 with no action text until
        // reDraw fills them in.
        ItemDesc = new int[][]{
                {1, R.string.m4399_pad_connect_network, 0, GameBoxCheck.REQUIRE_CHECK},
                {2, R.string.m4399_pad_install_game_box, 0, GameBoxCheck.REQUIRE_CHECK},
                {3, R.string.m4399_pad_purchased, 0, GameBoxCheck.REQUIRE_CHECK}
        };
        inflateItem(ItemDesc[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkCheck.openNetworkSetting(getContext());
            }
        });
        inflateItem(ItemDesc[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameBoxDownload gameBoxDownload = new GameBoxDownload();
                // Asks for the upgrade variant when reDraw has put the upgrade label on step 2's
                // button.
                gameBoxDownload.show(getActivity(), ItemDesc[1][2] == R.string.m4399_pad_upgrade_now,
                    R.string.m4399_ope_game_box_from_pad);
            }
        });
        inflateItem(ItemDesc[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 3's button acts on the last check result; it toasts instead when there is
                // no network.
                if (AlChecker.isNetworkValid()) {
                    if (purchaseState == GameBoxCheck.RESULT_NOT_LOGIN) {
                        GameBoxCheck.openLogin(getContext());
                    } else if (purchaseState == GameBoxCheck.RESULT_NOT_PURCHASE) {
                        GameBoxCheck.openGameDetail(getContext());
                    } else if (purchaseState == GameBoxCheck.RESULT_FAILURE) {
                        // State 2 makes showItemByStatus start a new check, unless one is already
                        // running.
                        ItemDesc[2][3] = 2;
                        showItemByStatus(ItemDesc[2]);
                    }
                } else {
                    ActivityExt.toast(R.string.m4399_network_error_no_connection);
                }
            }
        });
    }

    /**
     * 显示对应状态的颜色显示
     *
     * @param desc 描述
     */
    private void showItemByStatus(int[] desc) {
        // Defaults below are the values for state 2: a progress spinner and no action button.
        int whichColor = R.color.m4399_pad_color_white_dedede;
        int whichTextColor = R.color.m4399_pad_color_black_de000000;
        int actionBnVisibility = View.VISIBLE;
        int progressVisibility = View.GONE;
        int returnVisibility = View.GONE;
        // State 3: red badge and title, button shown. State 0: primary colour, tick shown, button
        // hidden. State -1: grey title and nothing else.
        if (desc[3] == 3) {
            whichColor = R.color.m4399_ope_color_ff5b45;
            whichTextColor = R.color.m4399_ope_color_ff5b45;
            actionBnVisibility = View.VISIBLE;
        } else if (desc[3] == 0) {
            actionBnVisibility = View.GONE;
            returnVisibility = View.VISIBLE;
            whichColor = R.color.m4399_ope_color_primary;
            whichTextColor = R.color.m4399_ope_color_primary;
        } else if (desc[3] == -1) {
            actionBnVisibility = View.GONE;
            progressVisibility = View.GONE;
            whichTextColor = R.color.m4399_pad_color_gray_40000000;
        } else {
            actionBnVisibility = View.GONE;
            progressVisibility = View.VISIBLE;
            returnVisibility = View.VISIBLE;
        }

        LinearLayout ll = (LinearLayout) findViewById(R.id.m4399_pad_id_ll_item);
        View rlItem = inflateItem(ll, desc);
        GradientDrawable gradientDrawable = (GradientDrawable) rlItem.findViewById(R.id.m4399_pad_tv_step).getBackground();
        gradientDrawable.setColor(getResources().getColor(whichColor));

        TextView stateView = (TextView) rlItem.findViewById(R.id.m4399_pad_tv_title);
        stateView.setTextColor(getResources().getColor(whichTextColor));

        View actionBn = rlItem.findViewById(R.id.m4399_pad_tv_set_action);
        actionBn.setVisibility(actionBnVisibility);

        View progressView = rlItem.findViewById(R.id.m4399_pad_progress);
        progressView.setVisibility(progressVisibility);

        // For state -1 the tick and spinner are left as they are.
        if (desc[3] != GameBoxCheck.REQUIRE_CHECK) {
            // Done or failed rows stop any running spin; the tick is shown only for state 0,
            // because returnVisibility stays GONE for state 3.
            if (progressVisibility == View.GONE) {
                View ivReturn = rlItem.findViewById(R.id.m4399_pad_iv_ok);
                ivReturn.setVisibility(returnVisibility);
                progressView.clearAnimation();
            } else if (!mChecking) {
                Animation loadAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.m4399_ope_rotate_refresh);
                progressView.startAnimation(loadAnimation);
                GameBoxCheck.startCheck(this);

                mChecking = true;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the flag first lets a later state-2 redraw launch the check again.
        mChecking = false;
        switch (requestCode) {
            case GameBoxCheck.REQUEST_CODE:
                // The failure and retry texts are preset, so a missing intent or an unmatched
                // result still leaves step 3 failed with a retry button.
                ItemDesc[2][1] = R.string.m4399_pad_failure;
                ItemDesc[2][2] = R.string.m4399_pad_retry;
                ItemDesc[2][3] = 3;
                if (null == data) {
                    showItemByStatus(ItemDesc[2]);
                    return;
                }

                // A missing "result" extra gives 0, which matches no branch, so the failure texts
                // stay.
                purchaseState = data.getIntExtra("result", 0);
                if (purchaseState == GameBoxCheck.RESULT_PURCHASED) {
                    String reportUrl = data.getStringExtra("report_url");
                    String uid = data.getStringExtra("uid");
                    showPurchased(reportUrl, uid);
                    return;
                } else if (purchaseState == GameBoxCheck.RESULT_NOT_LOGIN) {
                    ItemDesc[2][1] = R.string.m4399_pad_un_login;
                    ItemDesc[2][2] = R.string.m4399_pad_login_now;
                } else if (purchaseState == GameBoxCheck.RESULT_NOT_PURCHASE) {
                    ItemDesc[2][1] = R.string.m4399_pad_un_purchase;
                    ItemDesc[2][2] = R.string.m4399_pad_purchase_now;
                }
                ItemDesc[2][3] = 3;
                showItemByStatus(ItemDesc[2]);
                break;

            default:
                break;
        }
    }

    /**
     * Marks step 3 done, then starts the report timer and the success animation half a second
     * later.
     */
    private void showPurchased(final String reportUrl, final String uid) {
        final UploadTime uploadTime = new UploadTime();
        uploadTime.setReportUrl(reportUrl);
        uploadTime.setUid(uid);
        ItemDesc[2][1] = R.string.m4399_pad_purchased_this_game;
        ItemDesc[2][3] = 0;
        showItemByStatus(ItemDesc[2]);

        // The 500 ms delay is posted on the verify layout, so it runs on the UI thread.
        findViewById(R.id.m4399_pad_verify_layout).postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadTime.startRecordTime(getContext());
                showVerifyPassAlert();
            }
        }, 500);
    }

    private void showVerifyPassAlert() {
        final RelativeLayout verifyLayout = (RelativeLayout) findViewById(R.id.m4399_pad_verify_layout);
        int originalHeight = verifyLayout.getMeasuredHeight();

        // Uses the screen density while the fragment is attached; the fixed factor covers the
        // detached case, where getResources cannot be used.
        float scale = isAdded()
            ? getResources().getDisplayMetrics().density
            : 2.162162f;
        // Converts 74 dp to pixels, rounding to nearest. For example, density 2.0 gives 74 * 2 +
        // 0.5 = 148.5, which becomes 148 px.
        int finalHeight = (int) (74 * scale + 0.5f);
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, finalHeight);
        animator.setDuration(500);
        // When the animation starts, the step list is swapped for the success tip, so the layout
        // shrinks with only the tip inside.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisible(R.id.m4399_pad_verify_container, false);
                setVisible(R.id.m4399_pad_success, true);
                setVisible(R.id.m4399_pad_tv_verify_pass_tip, true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After 800 ms more, the caller's listener hears OK before the host activity is
                // finished; innerListener was set by openCheckFlowPage.
                verifyLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GameBoxCheck.innerListener.onFinished(AlResult.OK);
                        finishActivity();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = verifyLayout.getLayoutParams();
                // Each frame writes the interpolated height into the layout params, which resizes
                // the verify layout.
                params.height = (Integer) animation.getAnimatedValue();
                verifyLayout.setLayoutParams(params);
            }
        });
        animator.start();
    }

    @Override
    public boolean onBackPressed() {
        // 拦截返回键，直接退出游戏
        App.forceQuit(OperateProvider.get().gameActivity());
        // Returning true consumes the key, so the page never just closes back into the game.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks portrait and applies notch support only when a game box is installed and its
        // version is below the orientation-aware version.
        if (checkOrientation()) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            NotchScreenCompat.supportActivity(getActivity());
        }
    }

    private boolean checkOrientation() {
        return !TextUtils.isEmpty(App.gameBoxVersion())
                && App.gameBoxVersion().compareTo(GameBoxCheck.GAME_BOX_MIN_VERSION_SUPPORT_ORIENTATION) < 0;
    }

    @Override
    protected void initView() {
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.m4399_pad_verify_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        if (AlChecker.isActivityValid(getActivity())) {
            // The card is 404 dp wide in landscape unless the activity is locked to portrait,
            // otherwise 304 dp.
            params.width = Res.dip2px(!OperateUtils.isPortrait()
                    && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 404 : 304);
        }
        mainLayout.setLayoutParams(params);

        // The rows must exist before the receiver is registered, because reDraw only refills
        // existing children.
        initUnCheck();
        // Connectivity and package add, replace and remove broadcasts reach NetworkCheck, which is
        // given this fragment.
        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        networkIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        networkIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkCheck = new NetworkCheck(this);
        if (AlChecker.isActivityValid(getActivity())) {
            getActivity().registerReceiver(networkCheck, networkIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AlChecker.isActivityValid(getActivity())) {
            getActivity().unregisterReceiver(networkCheck);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forces a fresh purchase check on return, because the user may have logged in or bought
        // the game meanwhile.
        purchaseState = GameBoxCheck.REQUIRE_CHECK;
    }

    @Override
    public void onResume() {
        super.onResume();
        reDraw();
    }

    /**
     * 重新绘制Item状态
     */
    void reDraw() {
        // Without network only step 1 is updated, to failed; the return leaves steps 2 and 3 in
        // their previous state.
        if (!AlChecker.isNetworkValid()) {
            ItemDesc[0][1] = R.string.m4399_pad_un_connect_network;
            ItemDesc[0][3] = 3;
            showItemByStatus(ItemDesc[0]);
            return;
        } else {
            ItemDesc[0][1] = R.string.m4399_pad_connected_network;
            ItemDesc[0][3] = 0;
            showItemByStatus(ItemDesc[0]);
        }

        String boxVersion = App.gameBoxVersion();
        // An empty version means no game box; otherwise versions from "3.8.1" upward, compared as
        // strings, can run the check.
        boolean isSupportCheck = !TextUtils.isEmpty(boxVersion)
                && boxVersion.compareTo(GameBoxCheck.GAME_BOX_MIN_VERSION_SUPPORT) >= 0;
        if (isSupportCheck) {
            ItemDesc[1][1] = R.string.m4399_pad_installed_game_box;
            ItemDesc[1][3] = 0;
            showItemByStatus(ItemDesc[1]);
            // Puts step 3 into the checking state only when no result is held, which launches the
            // check via showItemByStatus.
            if (purchaseState == GameBoxCheck.REQUIRE_CHECK) {
                ItemDesc[2][3] = 2;
                showItemByStatus(ItemDesc[2]);
            }
        } else {
            // True when no version is reported, which picks the not-installed title and the
            // install-now button over the upgrade ones.
            boolean haveGameBox = TextUtils.isEmpty(boxVersion);
            ItemDesc[1][1] = haveGameBox
                    ? R.string.m4399_pad_not_installed_game_box
                    : R.string.m4399_pad_game_box_version_is_lower;
            ItemDesc[1][2] = haveGameBox
                    ? R.string.m4399_pad_install_now
                    : R.string.m4399_pad_upgrade_now;
            ItemDesc[1][3] = 3;
            showItemByStatus(ItemDesc[1]);
            ItemDesc[2][1] = R.string.m4399_pad_purchased;
            // Step 3 is greyed out with its default title until step 2 passes.
            ItemDesc[2][3] = -1;
            showItemByStatus(ItemDesc[2]);
        }
    }
}
