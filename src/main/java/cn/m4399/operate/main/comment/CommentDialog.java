/*
 * Shows the game-rating prompt described by a CommentEntity and records the user's choices in
 * SdkPreference as "yyyy-MM-dd,count" strings that CommentProvider reads back. Its constructor
 * installs OperateProvider.commentResultListener, which CommentFragment calls after the rating
 * page returns. The top button starts that fragment. The positive button counts a "try again" and
 * may restart CommentProvider's timer, and the negative button counts a "do not prompt" day. Label
 * taps in the message go to ALabelSupport, and a user change dismisses the dialog through the
 * Observer callback.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * 游戏评价对话框.
 */
public class CommentDialog extends AbsDialog implements AlListener<String>, View.OnClickListener
        , Observer {
    /**
     * Holds today's date and how many times "try again" was pressed today, e.g. "<today>,2".
     */
    static final String KEY_COMMENT_EXPERIENCE_AGAIN_TIMES = "key_comment_experience_again_times";
    /**
     * Holds the last day a "do not prompt" was counted and how many such days have been counted so
     * far.
     */
    static final String KEY_COMMENT_NOT_PROMPT_TIMES = "key_comment_not_prompt_times";
    private final CommentEntity commentEntity;

    public CommentDialog(Activity ownerAct, CommentEntity entity) {
        super(ownerAct, new Builder().layout(R.layout.m4399_ope_comment_dialog)
                .width(R.dimen.m4399_dialog_width_304));
        setOwnerActivity(ownerAct);
        commentEntity = entity;

        // Replaces any listener installed by an earlier dialog, so only the newest dialog's entity
        // texts are toasted.
        OperateProvider.get().commentResultListener = new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // 显示文案，评论成功则关闭
                boolean success = result.success();
                if (success) {
                    count();
                    dismiss();
                }
                // The toast is shown for both outcomes; only success also counts and closes.
                ActivityExt.toast(success ? commentEntity.commentSuccess
                        : commentEntity.unComment);
            }
        };
    }

    // 记录当天"体验再来"的次数，返回是否已达到上限
    private boolean count() {
        // Example with times 3: stored "<today>,2" becomes "<today>,3", which reaches the limit,
        // so unTipCount runs and true is returned. Stored "<today>,3" returns true without
        // writing. An empty value or another day writes "<today>,1" and returns false.
        String numStr = SdkPreference.get(KEY_COMMENT_EXPERIENCE_AGAIN_TIMES, "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = sdf.format(new Date());
        if (!TextUtils.isEmpty(numStr)) {
            String[] split = numStr.split(",");
            if (split[0].equals(date)) {
                if (Integer.parseInt(split[1]) < commentEntity.times) {
                    int count = Integer.parseInt(split[1]) + 1;
                    SdkPreference.set(KEY_COMMENT_EXPERIENCE_AGAIN_TIMES, date + "," + count);
                    // 点击操作达到条件之后，本次启动弹不做评价，同时计算入不提示
                    if (count >= commentEntity.times) {
                        unTipCount();
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
        // 第一次或不在同一天
        numStr = date + ",1";
        SdkPreference.set(KEY_COMMENT_EXPERIENCE_AGAIN_TIMES, numStr);
        return false;
    }

    private void unTipCount() {
        // Counts at most one "do not prompt" per day, up to totalTimes. Empty becomes "<today>,1".
        // An earlier day with 2 and totalTimes 3 becomes "<today>,3". The same day, or a count
        // already at totalTimes, leaves the value unchanged.
        String numStr = SdkPreference.get(KEY_COMMENT_NOT_PROMPT_TIMES, "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = sdf.format(new Date());
        if (!TextUtils.isEmpty(numStr)) {
            String[] split = numStr.split(",");
            // 与上次不在同一天
            if (!split[0].equals(date)) {
                if (Integer.parseInt(split[1]) < commentEntity.totalTimes) {
                    numStr = date + "," + (Integer.parseInt(split[1]) + 1);
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            // 第一次
            numStr = date + "," + 1;
        }
        SdkPreference.set(KEY_COMMENT_NOT_PROMPT_TIMES, numStr);
    }

    @Override
    protected void onViewCreated() {
        // Without an entity nothing can be drawn, so the dialog reports a broken state and closes.
        if (commentEntity == null) {
            ActivityExt.toast(R.string.m4399_error_broken_state);
            dismiss();
            return;
        }

        // 用户切换时关闭对话框
        OperateProvider.get().addUserObserver(this);

        ImageView imageClose = findViewById(R.id.m4399_ope_id_iv_close);
        imageClose.setVisibility(commentEntity.closeVisible ? View.VISIBLE : View.GONE);
        imageClose.setOnClickListener(this);

        AlignTextView atvMessage = findViewById(R.id.m4399_ope_id_atv_message);
        atvMessage.drawText(commentEntity.content, R.color.m4399_ope_color_333333,
                3.0F, 16);
        atvMessage.setOnALabelClick(this);

        Button btnTop = findViewById(R.id.m4399_ope_id_btn_top);
        Button btnNegative = findViewById(R.id.m4399_ope_id_btn_negative);
        Button btnPositive = findViewById(R.id.m4399_ope_id_btn_positive);

        initButton(btnTop, commentEntity.topButtonEntity.name);
        initButton(btnNegative, commentEntity.negativeButtonEntity.name);
        initButton(btnPositive, commentEntity.positiveButtonEntity.name);

        // The divider between the bottom buttons shows only when both the negative and the
        // positive button are visible.
        findViewById(R.id.m4399_ope_id_line).setVisibility(
                btnNegative.getVisibility() == View.VISIBLE
                        && btnPositive.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    private void initButton(Button button, String name) {
        // An empty name hides the button and leaves it without a click listener; other names are
        // rendered as HTML.
        if (TextUtils.isEmpty(name)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(name));
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void applyParams() {

    }

    @Override
    public void dismiss() {
        // 手动弹出的对话框关闭后，交由 CommentProvider 处理后续的自动评价
        if (commentEntity != null && commentEntity.cycle == 0) {
            OperateProvider.get().commentProvider.manualCommentDialogOnDismiss();
        }

        OperateProvider.get().deleteUserObserver(this);

        super.dismiss();
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Receives the data of a label tapped in the message text and hands it to ALabelSupport
        // with the game activity.
        ALabelSupport.onALabelClick(OperateProvider.get().gameActivity(), this, result.data());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The close and negative buttons dismiss the dialog.
        if (id == R.id.m4399_ope_id_iv_close) {
            // Counting here means a close can also reach the daily limit and record a "do not
            // prompt" day.
            count();
        } else if (id == R.id.m4399_ope_id_btn_top) {
            Activity ownerAct = getOwnerActivity();
            // Returns without dismissing, so the dialog stays open until commentResultListener
            // reports a successful rating.
            AbsActivity.Launcher(ownerAct, OperateActivity.class)
                    .fragment(CommentFragment.class)
                    .theme(R.style.m4399_Operate_Theme_Activity_Translucent)
                    .start();
            return;
        } else if (id == R.id.m4399_ope_id_btn_negative) {
            unTipCount();
        } else if (id == R.id.m4399_ope_id_btn_positive) {
            // Dismissed before counting, so the dialog is closed whether or not a new timer
            // starts; once count() reports the limit, no timer is started.
            dismiss();
            // 体验再来N次
            if (count()) {
                return;
            }
            OperateProvider.get().commentProvider.startTimeMachine(commentEntity);
            return;
        } else {
            // Other ids are ignored and keep the dialog open.
            return;
        }

        dismiss();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // Any Throwable from dismiss is swallowed so it does not escape the observer
            // notification.
            try {
                dismiss();
            } catch (Throwable e) {
                // Just ignore it!
            }
        }
    }
}
