/*
 * Decides when to show the rating prompt and runs the timer that shows it automatically. Both
 * paths first call check to ask the server whether the user already commented, and a successful
 * result stops them; then dialogRequest fetches a CommentEntity. autoProvider filters it through
 * the day and daily limits that CommentDialog writes to SdkPreference and starts a TimeMachine
 * whose task shows CommentDialog once its threshold is reached. manualProvider shows the dialog at
 * once and suspends the timer. The timer, its task, the cached entity and manualCommentShowing
 * persist across calls, and CommentDialog calls back into startTimeMachine and
 * manualCommentDialogOnDismiss.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 评价提供类.
 */
public class CommentProvider implements Observer {
    private static final String API_COMMENT = "https://api.example/openapiv2/comment.html";
    private static final String API_COMMENT_CHECK = "https://api.example/openapiv2/comment-check.html";

    /**
     * Non-null only while an automatic countdown runs; removeTimeObserver cancels it and clears it
     * together with mAbsoluteConditionTask.
     */
    private TimeMachine mTimeMachine;
    private TimeMachine.AbsoluteConditionTask mAbsoluteConditionTask;
    /**
     * Entity cached for the automatic prompt; set in autoProvider and startTimeMachine and cleared
     * when the countdown fires.
     */
    private CommentEntity mCommentEntity;

    /**
     * True from the moment the manual dialog is shown until manualCommentDialogOnDismiss runs.
     * While it is true, autoProvider caches the entity but starts no timer.
     */
    private boolean manualCommentShowing;

    /**
     * 自动评价，逻辑如下：
     * 顺序的执行以下逻辑，直到达到对话框展示条件。
     * <p>
     * 如果不允许弹出评价对话框， 直接跳出。
     * 如果用户不符合评价条件，直接跳出。
     * 如果当前处于天数限制内，直接跳出。
     * 如果当前处于次数够用，但没到不在提示内，直接跳出。
     * 如果弹出评价对话框，直接跳出。
     */
    public void autoProvider() {
        // With the switch off, neither the check nor the fetch request is sent.
        if (!OperateProvider.get().config().operate.commentSwitch) {
            return;
        }

        check(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    return;
                }

                // 拉取评价信息
                dialogRequest("2", new AlListener<CommentEntity>() {
                    @Override
                    public void onFinished(AlResult<CommentEntity> result) {
                        // 拉取评论信息后，若用户已退出则丢弃所获得的评论信息
                        if (!OperateProvider.get().user().isValid()) {
                            return;
                        }
                        if (result.success()) {
                            CommentEntity model = result.data();
                            // 如果当前处于天数限制内，直接跳出
                            if (notPromptReturn(model)) {
                                return;
                            }
                            // 如果当前处于次数够用，但没到不在提示内，直接跳出。
                            if (experienceAgainReturn(model)) {
                                return;
                            }
                            // 缓存对话框需要数据
                            mCommentEntity = model;
                            // 手动评价弹框显示期间不启动定时器
                            if (!manualCommentShowing) {
                                startTimeMachine(model);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 手动评价.
     *
     * @param activity 宿主 Activity
     */
    public void manualProvider(final Activity activity) {
        // Dismissed on both outcomes of check: directly when a comment already exists, otherwise
        // once the dialog content arrives.
        final ProgressDialog progress = ProgressDialog.show(activity, R.string.m4399_ope_loading);

        check(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    progress.dismiss();
                    // The server message is shown as the reason no prompt appears.
                    ActivityExt.toast(result.message());
                } else {
                    dialogRequest("1", new AlListener<CommentEntity>() {
                        @Override
                        public void onFinished(AlResult<CommentEntity> result) {
                            progress.dismiss();
                            // 拉取评论信息后，若用户已退出则丢弃所获得的评论信息
                            if (!OperateProvider.get().user().isValid()) {
                                return;
                            }
                            if (result.success()) {
                                // 手动弹起弹框后拒绝自动展示
                                removeTimeObserver();
                                // 手动弹框期间，停止自动评价计时
                                manualCommentShowing = true;
                                CommentDialog dialog = new CommentDialog(activity, result.data());
                                dialog.show();
                            } else {
                                ActivityExt.toast(result.message());
                            }
                        }
                    });
                }
            }
        });
    }

    void check(final AlListener<Void> listener) {
        final Map<String, String> body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);

        Request.post().api(API_COMMENT_CHECK).body(body).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                // A network failure gives AlResult.BAD. Otherwise code, result flag and message
                // come from the response JSON, where optInt, optBoolean and optString give 0,
                // false and an empty string for missing fields.
                if (result.success()) {
                    JSONObject object = result.data().json();
                    int code = object.optInt("code");
                    boolean b = object.optBoolean("result");
                    String message = object.optString("message");
                    listener.onFinished(new AlResult<Void>(code, b, message));
                } else {
                    listener.onFinished(AlResult.BAD);
                }
            }
        });
    }

    /**
     * 请求评价对话框内容
     */
    private void dialogRequest(String type, final AlListener<CommentEntity> listener) {
        final Map<String, String> body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);
        body.put("type", type);

        Request.post().api(API_COMMENT).body(body).execute(CommentEntity.class,
                new AlListener<CommentEntity>() {
                    @Override
                    public void onFinished(AlResult<CommentEntity> result) {
                        // The result is forwarded unchanged; the request layer is asked for a
                        // CommentEntity through the class passed to execute.
                        listener.onFinished(result);
                    }
                });
    }

    /**
     * 如果当前处于天数限制内，直接跳出。
     *
     * @return 是否跳出。
     */
    private boolean notPromptReturn(CommentEntity model) {
        // key_comment_not_prompt_times --天数
        String numStr = SdkPreference.get(CommentDialog.KEY_COMMENT_NOT_PROMPT_TIMES, "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = sdf.format(new Date());
        boolean result;
        // Reads the value that CommentDialog.unTipCount writes. The same day gives true. An
        // earlier day with count 3 and totalTimes 3 gives true, but with count 1 gives false.
        // Empty gives false.
        if (!TextUtils.isEmpty(numStr)) {
            String[] split = numStr.split(",");
            // 与上次在同一天
            if (split[0].equals(date)) {
                result = true;
            } else {
                // 不提示次数是否已达上限
                result = Integer.parseInt(split[1]) >= model.totalTimes;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 当天"体验再来"次数已达上限时不弹出.
     *
     * @return 是否跳出。
     */
    private boolean experienceAgainReturn(CommentEntity model) {
        // A null entity, as when nothing is cached, never suppresses the prompt.
        if (model == null) {
            return false;
        }
        // key_comment_experience_again_times --次数
        String date;
        boolean result = false;
        String numStr = SdkPreference.get(CommentDialog.KEY_COMMENT_EXPERIENCE_AGAIN_TIMES, "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        date = sdf.format(new Date());
        if (!TextUtils.isEmpty(numStr)) {
            String[] split = numStr.split(",");
            // With times 2, "<today>,2" suppresses and "<today>,1" does not; a value from another
            // day never suppresses.
            if (split[0].equals(date)) {
                // 达到体验次数再来N次不弹
                if (Integer.parseInt(split[1]) < model.times) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    void manualCommentDialogOnDismiss() {
        // Once the daily "try again" limit is reached, no timer is restarted.
        if (experienceAgainReturn(mCommentEntity)) {
            return;
        }
        if (mCommentEntity != null) {
            // The server is asked again because the user may have commented from the manual
            // dialog.
            check(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (!result.success()) {
                        // 重新开始自动评价计时
                        startTimeMachine(mCommentEntity);
                    }
                }
            });
        }
        manualCommentShowing = false;
    }

    void removeTimeObserver() {
        OperateProvider.get().deleteUserObserver(this);
        // Always unregisters the user observer, but tears down the timer only when both it and its
        // task exist.
        if (mTimeMachine != null && mAbsoluteConditionTask != null) {
            mTimeMachine.cancel();

            mTimeMachine.removeTimeObserver(mAbsoluteConditionTask);
            mTimeMachine = null;
            mAbsoluteConditionTask = null;
        }
    }

    void startTimeMachine(final CommentEntity commentEntity) {
        OperateProvider.get().addUserObserver(this);
        // 清除上次的时间机器
        removeTimeObserver();

        mCommentEntity = commentEntity;

        mTimeMachine = new TimeMachine(1);
        mAbsoluteConditionTask = new TimeMachine.AbsoluteConditionTask(commentEntity.cycle) {
            @Override
            public void onTick(boolean finished, long total, long elapsedTime, long leftTime) {
                // A logged-out user stops the countdown, and the threshold check below still runs
                // for this tick.
                if (!OperateProvider.get().user().isValid()) {
                    removeTimeObserver();
                }
                // The timer is removed before the asynchronous check so later ticks cannot trigger
                // it again.
                if (elapsedTime >= mThreshold) {
                    removeTimeObserver();
                    check(new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (!result.success()) {
                                CommentDialog d = new CommentDialog(
                                        OperateProvider.get().gameActivity(), commentEntity);
                                d.show();
                            }
                        }
                    });
                    // Cleared right away, before the check answers; the dialog gets the entity
                    // through the captured commentEntity.
                    mCommentEntity = null;
                }
            }
        };
        mTimeMachine.addTimeObserver(mAbsoluteConditionTask);
        mTimeMachine.start();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // A UserModel notification, sent when the user changes, cancels the pending automatic
            // prompt.
            removeTimeObserver();
        }
    }
}
