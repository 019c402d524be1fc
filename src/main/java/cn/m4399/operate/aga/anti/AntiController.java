/*
 * Coordinates anti-addiction timing and prompts: init builds a UI renderer, a model and a
 * foreground poller, which then call back through AntiBridge, and the controller forwards dialogs,
 * bubbles and loading screens to the renderer. Play time lives in timeLast and timeLastAssistant,
 * which grow by offset seconds whenever the poller reports the app in the foreground with no
 * dialog open, and a heartbeat is posted to the model when the assistant counter crosses a
 * multiple of the model's interval. A separate countdown task on the shared timer shows bubbles at
 * set moments and the blocking dialog when time runs out. init must run first, since render, model
 * and antiForegroundTask are only created there.
 */
package cn.m4399.operate.aga.anti;

import android.text.TextUtils;

import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.aga.anti.entity.AgaDialogEntity;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.aga.anti.entity.AuthDialogEntity;
import cn.m4399.operate.aga.anti.entity.BubbleEntity;
import cn.m4399.operate.aga.anti.entity.LoadingEntity;
import cn.m4399.operate.aga.anti.entity.ManualCheckEntity;
import cn.m4399.operate.fv.FVBubbleEntity;
import cn.m4399.operate.fv.FVStatusEntity;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntiController implements AntiBridge {

    /**
     * Seconds removed from the countdown per tick, width of each bubble window, and default
     * seconds added per foreground poll.
     */
    private static final int COUNT_DOWN_OFFSET = 5;
    /**
     * Turns seconds into milliseconds for timer.schedule.
     */
    private static final int MULTIPLE = 1000;
    private AntiForegroundTask antiForegroundTask;
    private final AlTimer timer = new AlTimer();

    private CountDownTask countDowntask;
    private AntiUIRenderImpl render;
    private AntiModel model;

    private boolean background;

    /**
     * Seconds of play counted for the current uid: set to 1 when watching starts and to -1 as a
     * stopped marker, which getTimeLast exposes.
     */
    private int timeLast = 1;
    /**
     * Twin of timeLast used only to decide when a heartbeat is due; resetTimeLastAssistant moves
     * it back to 1 without touching timeLast.
     */
    private int timeLastAssistant = 1;
    /**
     * Seconds added per foreground poll; replaced through offset(int).
     */
    private int offset = COUNT_DOWN_OFFSET;

    @Override
    public void onAntiAuthDialogShow(AuthDialogEntity dialog, final Map<String, Object> outcome) {
        // With onlyFirst, the dialog shows only if this uid's flag was unset, and the flag is
        // written true either way: the first call reads false and shows, every later call reads
        // true and skips.
        boolean show = true;
        if (dialog.onlyFirst) {
            final OperateProvider provider = OperateProvider.get();
            String key = provider.user().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            boolean shown = SdkPreference.get(key, false);
            show = !shown;
            SdkPreference.set(key, true);
        }
        AlLog.d("onAntiAuthDialogShow->show=%s,dialog=%s", show, dialog);

        if (show) {
            render.showAntiAuthDialogInUI(dialog, outcome, null);
        }
    }
    
    @Override
    public void onDialogShow(final AgaDialogEntity dialog, final Map<String, Object> outcome) {
        boolean show = true;
        // Same first-only rule as the auth dialog, with its own key so each dialog kind is tracked
        // apart.
        if (dialog.onlyFirst) {
            final OperateProvider provider = OperateProvider.get();
            String key = provider.user().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            boolean shown = SdkPreference.get(key, false);
            show = !shown;
            SdkPreference.set(key, true);
        }
        AlLog.d("onDialogShow->show=%s,dialog=%s", show, dialog);

        if (show) {
            render.showDialogInUI(dialog, outcome);
        }
    }

    @Override
    public void onFVStatusDialogShow(FVStatusEntity entity, final Map<String, Object> outcome) {
        boolean show = true;
        // Same first-only rule, keyed separately for the status dialog.
        if (entity.onlyFirst) {
            final OperateProvider provider = OperateProvider.get();
            String key = provider.user().uid + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            boolean shown = SdkPreference.get(key, false);
            show = !shown;
            SdkPreference.set(key, true);
        }
        AlLog.d("onFVStatusDialogShow->show=%s,dialog=%s", show, entity);

        if (show) {
            render.showFVStatusDialogInUI(entity, outcome);
        }
    }

    /**
     * 防沉迷人工审核弹窗
     *
     * @param review  弹窗信息
     */
    @Override
    public void onManualCheckDialogShow(ManualCheckEntity review, Map<String, Object> outcome) {
        boolean show = true;
        // Same first-only rule, keyed separately for the manual review dialog.
        if (review.onlyFirst) {
            final OperateProvider provider = OperateProvider.get();
            String key = provider.user().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            boolean shown = SdkPreference.get(key, false);
            show = !shown;
            SdkPreference.set(key, true);
        }
        AlLog.d("onManualCheckDialogShow->show=%s,dialog=%s", show, review);

        if (show) {
            render.showManualCheckDialogInUI(review, outcome, null);
        }
    }

    /**
     * Restarts only when the model reports a new uid; otherwise the running counters and timer are
     * left as they are.
     */
    private void watch(boolean heartbeat) {
        // Check if it's the new uid. If yes, countdowns start from 1.
        if (model.uidChanged()) {
            AlLog.d("start watch");
            antiForegroundTask.start();
            // Clearing the timer drops pending heartbeats and countdown ticks before the counters
            // go back to 1.
            timer.clear();
            timeLast = 1;
            timeLastAssistant = 1;
            if (heartbeat) {
                timer.post(heartbeatTask);
            }
        }
    }

    public void antiDialogProvider(UserModel user, final AlListener<AntiEntity> listener) {
        model.heartbeatForLogin(user, listener);
    }

    public void clearAntiForegroundTask() {
        // Returns early when init has not run, since model would also be null.
        if (antiForegroundTask == null) {
            return;
        }
        antiForegroundTask.clear();
        onCancelWatch();

        timeLast = -1;
        timeLastAssistant = -1;
        model.reset();
    }

    public void destroy() {
        AlLog.d("anti destroy");

        // Same teardown as clearAntiForegroundTask, plus dismissing every dialog.
        if (antiForegroundTask == null) {
            return;
        }
        antiForegroundTask.clear();
        destroyUI();

        onCancelWatch();
        timeLast = -1;
        timeLastAssistant = -1;
        model.reset();
    }

    public void destroyUI() {
        if (render != null) {
            render.dismissAll();
        }
        setDialogShowingState(false);
    }

    @Override
    public int getTimeLast() {
        return timeLast;
    }

    public void heartbeatAgain(final UserModel user, boolean check, boolean force,
            final AlListener<AntiEntity> listener) {
        model.heartbeatAgain(user, check, force, new AlListener<AntiEntity>() {
            @Override
            public void onFinished(AlResult<AntiEntity> result) {
                if (AgaHandle.agaPass(result)) {
                    ApiInitialize.initialized(user.isValid(), user.toUser());
                }

                listener.onFinished(result);
            }
        });
    }

    public void init() {
        // Keys a counter by today's date; when today's key reads 0, all stored per-day data is
        // wiped and the day is marked, so time added through AntiPref.add starts over on each new
        // day.
        String today = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        if (0 == AntiPref.get(today)) {
            AntiPref.clear();
            AntiPref.set(today, 1);
        }

        render = new AntiUIRenderImpl(this);
        model = new AntiModel(this);
        antiForegroundTask = new AntiForegroundTask(this);
    }

    public void offset(int offset) {
        this.offset = offset;
    }

    @Override
    public void onAppStateUpdated(boolean background) {
        this.background = background;

        // Time only advances in the foreground while neither dialog is showing, so a blocking
        // prompt freezes the count.
        if (!background && !model.dialogShowing && !model.confirmDialogShowing) {
            timeLast += offset;
            timeLastAssistant += offset;
            AntiPref.add(model.uid(), offset);
            // The remainder falls below offset only on the poll right after a multiple of interval
            // is crossed: with interval 60 and offset 5, the assistant counter goes 56 then 61,
            // and 61 % 60 = 1 < 5 posts one heartbeat.
            if (timeLastAssistant % model.interval < offset) {
                timer.post(heartbeatTask);
            }
        }
    }

    @Override
    public void onBubbleShow(BubbleEntity bubble, Map<String, Object> outcome) {
        AlLog.d("onBubbleShow->=%s", bubble);
        if (TextUtils.isEmpty(bubble.content)) {
            return;
        }

        render.showBubbleInUI(bubble, outcome);
    }

    @Override
    public void onCancelWatch() {
        if (countDowntask != null) {
            countDowntask.cancel();
        }
    }

    @Override
    public void onCountDown(AgaDialogEntity dialog, Map<String, Object> outcome,
            AntiEntity.CountDownEntity timeEntity, int timeRemain) {
        // Cancelling the previous task stops two countdowns from decrementing and showing prompts
        // at once.
        if (null != countDowntask) {
            countDowntask.cancel();
        }
        countDowntask = new CountDownTask(dialog, outcome, timeEntity, timeRemain);
        // First tick runs COUNT_DOWN_OFFSET * MULTIPLE = 5000 ms after scheduling.
        timer.schedule(countDowntask, COUNT_DOWN_OFFSET * MULTIPLE);
    }

    @Override
    public void onDialogDismiss(Map<String, Object> outcome) {
        model.handleDialogDismiss(outcome);
    }

    @Override
    public void onFVBubbleShow(FVBubbleEntity bubble, Map<String, Object> outcome) {
        AlLog.d("onBubbleShow->=%s", bubble);
        if (TextUtils.isEmpty(bubble.content)) {
            return;
        }

        render.showFVBubbleInUI(bubble, outcome);
    }

    @Override
    public void onLoadingDialogDismiss() {
        render.onLoadingDialogDismiss();
    }

    @Override
    public void onLoadingDialogShow(LoadingEntity loading, Map<String, Object> outcome) {
        render.onLoadingDialogShow(loading, outcome);
    }

    @Override
    public void onLoginHeartbeat(boolean status) {
        render.onLoginHeartbeat(status);
    }

    @Override
    public void onResetHeartbeat() {
        onCancelWatch();
        // -1 marks the counters as stopped until watch sets them back to 1.
        timeLast = -1;
        timeLastAssistant = -1;
        model.reset();
    }

    @Override
    public void resetTimeLastAssistant() {
        timeLastAssistant = 1;
    }

    public void setDialogShowingState(boolean show) {
        model.dialogShowing = show;
    }

    public void validate(boolean heartbeat) {
        // Tears everything down first; watch then restarts only if the uid changed.
        destroy();
        watch(heartbeat);
    }

    /**
     * A single shared instance, so timer.post and timer.clear refer to the same runnable.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            model.heartbeat();
        }
    };

    /**
     * Each run subtracts COUNT_DOWN_OFFSET from the remaining seconds, then shows the bubble for
     * the moment whose window holds the new remainder, or the blocking dialog once it reaches
     * zero.
     */
    private class CountDownTask implements Runnable {

        private final AgaDialogEntity dialog;
        private final Map<String, Object> map;
        private final AntiEntity.CountDownEntity countDown;
        private int timeRemain;

        private boolean cancel;

        private CountDownTask(AgaDialogEntity dialog, Map<String, Object> map,
                AntiEntity.CountDownEntity countDown, int remain) {
            this.countDown = countDown;
            this.dialog = dialog;
            timeRemain = remain;
            this.map = map;
        }

        private void cancel() {
            cancel = true;
            timeRemain = 0;
            // Zeroing timeRemain and removing the task from the timer make a cancelled countdown
            // inert.
            timer.remove(this);
        }

        // (moment - OFFSET, moment], return moment as flag
        private int needBubble(int remain, List<Integer> moments) {
            // time is up: 0 means show the dialog
            if (remain <= 0) {
                return 0;
            }

            // Windows are (time - 5, time]: with moments [60, 30], remain 58 returns 60, 55
            // returns -1 because 55 is not above 55, and 30 returns 30.
            for (Integer time : moments) {
                if (remain > time - COUNT_DOWN_OFFSET && remain <= time) {
                    return time;
                }
            }

            return -1;
        }

        @Override
        public void run() {
            // Returns before decrementing, so time spent in the background does not use up the
            // countdown.
            if (cancel || background) {
                return;
            }

            timeRemain -= COUNT_DOWN_OFFSET;
            AlLog.d("count down remain =%s", timeRemain);

            int flag = needBubble(timeRemain, countDown.moments);
            if (flag > 0) {
                BubbleEntity bubble = countDown.map.get(flag);
                if (bubble != null) {
                    render.showBubbleInUI(bubble, map);
                }
            } else if (flag == 0) {
                // Marking the dialog as showing stops onAppStateUpdated from adding time, and
                // cancel turns later runs into no-ops.
                setDialogShowingState(true);
                render.showDialogInUI(dialog, map);
                cancel = true;
            }
        }
    }
}
