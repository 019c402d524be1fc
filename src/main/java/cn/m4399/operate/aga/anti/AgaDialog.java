/*
 * Builds and runs the anti-addiction notice dialog from either of two data models. It draws the
 * main and sub texts and an optional remaining-time block, filling the %before_start% tag with a
 * formatted duration. For each countdown it shows, it registers a task on one shared TimeMachine.
 * Once a task's threshold is reached, the observer is removed and the heartbeat runs again; if
 * that succeeds, the dialog closes and the controller's UI is torn down. Button texts and inline
 * links are routed to ALabelSupport, and the dialog also receives link clicks from its text views
 * as an AlListener.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.AgaHandle;
import cn.m4399.operate.account.ApiAccount;
import cn.m4399.operate.aga.anti.entity.AgaDialogEntity;
import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.recharge.order.post.AddictionModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class AgaDialog extends ActionDialog implements AlListener<String> {
    private final CharSequence negativeButtonCS;
    private final CharSequence positiveButtonCS;

    private final String subContentText;
    private final String detailText;
    private final View.OnClickListener onDetailClickListener;
    /**
     * Used as the window's dim amount when the view is created.
     */
    private final float transparency;

    /**
     * Countdown settings copied from the entity: beforeStart is the threshold in seconds,
     * beforeStartCountdown is the point at which the countdown title and format take over, and the
     * format strings may contain %day%, %hour%, %min% and %sec%.
     */
    public String contentText;
    public long beforeStart;
    public long beforeStartCountdown;
    public String beforeStartFormat;
    public String beforeStartCountdownFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartText;

    /**
     * Created on first use by startTimeMachine and shared by every countdown task in this dialog;
     * removeTimeObserver resets it to null.
     */
    private TimeMachine timeMachine;
    private TimeMachine.AbsoluteConditionTask absoluteConditionTask;

    /**
     * The dialog is made wider when the entity has tips text. A null link gives an empty detail
     * text, and an empty detail text keeps the detail row hidden.
     */
    AgaDialog(Activity activity, AgaDialogEntity entity,
                     View.OnClickListener onDetailClickListener,
                     DialogInterface.OnClickListener negativeListener,
                     DialogInterface.OnClickListener positiveListener) {
        super(activity, new AbsDialog.Builder().layout(R.layout.m4399_ope_aga_dialog)
                .width(TextUtils.isEmpty(entity.tips) ? R.dimen.m4399_dialog_width_normal : R.dimen.m4399_ope_dialog_width_big)
                .negativeButton(entity.negativeButtonText(), negativeListener)
                .positiveButton(entity.positiveButtonText(), positiveListener));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeButtonCS = entity.negativeButtonText();
        positiveButtonCS = entity.positiveButtonText();

        contentText = entity.content;
        subContentText = entity.tips;
        detailText = entity.link == null ? "" : entity.link.name;
        this.onDetailClickListener = onDetailClickListener;
        beforeStart = entity.beforeStart;
        beforeStartCountdown = entity.beforeStartCountdown;
        beforeStartFormat = entity.beforeStartFormat;
        beforeStartCountdownFormat = entity.beforeStartCountdownFormat;
        beforeStartTitle = entity.beforeStartTitle;
        beforeStartCountdownTitle = entity.beforeStartCountdownTitle;
        beforeStartText = entity.beforeStartText;
        transparency = entity.transparency;

        // fcm logout
        if (OperateProvider.get().config().fcm.logout && entity.logout) {
            // Logs out at construction time, before the dialog is shown, and only when both the
            // config flag and the entity flag are set.
            ApiAccount.logout();
        }
    }

    /**
     * Builds the dialog for an addiction model. Both button labels are parsed as HTML, and the
     * negative button simply cancels the dialog.
     */
    public AgaDialog(Activity activity, AddictionModel entity, String content,
                     View.OnClickListener onDetailClickListener,
                     DialogInterface.OnClickListener onPositionButtonListener) {
        super(activity, new AbsDialog.Builder().layout(R.layout.m4399_ope_aga_dialog)
                .width(R.dimen.m4399_dialog_width_normal)
                .negativeButton(Html.fromHtml(entity.button1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).positiveButton(Html.fromHtml(entity.button2), onPositionButtonListener));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeButtonCS = Html.fromHtml(entity.button1);
        positiveButtonCS = Html.fromHtml(entity.button2);

        contentText = content;
        subContentText = entity.tip;
        // The detail row gets a fixed label only when the model carries a detail URL; otherwise it
        // stays hidden.
        detailText = TextUtils.isEmpty(entity.detailUrl) ? "" : Res.getString(R.string.m4399_ope_remain_time_check_detail);
        this.onDetailClickListener = onDetailClickListener;
        beforeStart = entity.beforeStart;
        beforeStartCountdown = entity.beforeStartCountdown;
        beforeStartFormat = entity.beforeStartFormat;
        beforeStartCountdownFormat = entity.beforeStartCountdownFormat;
        beforeStartTitle = entity.beforeStartTitle;
        beforeStartCountdownTitle = entity.beforeStartCountdownTitle;
        beforeStartText = entity.beforeStartText;
        transparency = entity.transparency;
    }

    /**
     * Runs the anti-addiction heartbeat again once the countdown threshold is reached
     */
    private void heartbeatAgain() {
        // A request error only shows a toast and leaves the dialog open. Any other result
        // dismisses it and destroys the anti-addiction UI, first posting the aga flow when the
        // result does not block login.
        OperateProvider.get().getAntiController().heartbeatAgain(OperateProvider.get().user(), true, false,
                new AlListener<AntiEntity>() {
                    @Override
                    public void onFinished(AlResult<AntiEntity> result) {
                        if (AgaHandle.agaRequestException(result)) {
                            ActivityExt.toast(result.message());
                        } else {
                            if (AgaHandle.agaUnInterceptLogin(result)) {
                                AgaHandle.postAga();
                            }
                            AgaDialog.this.dismiss();
                            OperateProvider.get().getAntiController().destroyUI();
                        }
                    }
                });
    }

    private void makeLinkClickable(SpannableStringBuilder spannableBuilder, final URLSpan span) {
        int flags = spannableBuilder.getSpanFlags(span);
        // Clicks are sent to ALabelSupport with the original span's URL, and the underline is
        // turned off.
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ALabelSupport.onALabelClick(getOwnerActivity(), this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        // The clickable span covers the whole text, not only the link's range, and reuses the
        // original span's flags.
        spannableBuilder.setSpan(clickable, 0, spannableBuilder.length(), flags);
        // remove URLSpan
        spannableBuilder.removeSpan(span);
    }

    private void removeTimeObserver() {
        // clear timeMachine and time observer
        if (timeMachine != null && absoluteConditionTask != null) {
            // The timer is cancelled before the observer is removed. Nulling both fields lets a
            // later startTimeMachine create a fresh timer.
            timeMachine.cancel();
            timeMachine.removeTimeObserver(absoluteConditionTask);
            timeMachine = null;
            absoluteConditionTask = null;
        }
    }

    /**
     * Splits seconds into days, hours within the day, minutes and seconds, then fills whichever
     * tags the format has. For example, 90061 seconds with "%day%d %hour%h %min%m %sec%s" gives
     * "1d 1h 1m 1s". Hours past a whole day appear only through %day%.
     */
    private String secondsConvertToDHMS(long seconds, String format) {
        long day = seconds / (24 * 3600);
        long hour = seconds % (24 * 3600) / 3600;
        long minute = seconds % 3600 / 60;
        long second = seconds % 60;
        String consoleText = "";
        // format is empty
        if (TextUtils.isEmpty(format)) {
            // An empty or null format yields an empty string, and a format without any tag is
            // returned as it is.
            return "";
        } else if (!format.contains("%day%") && !format.contains("%hour%") && !format.contains("%min%") && !format.contains("%sec%")) {
            // do not contain tags, return origin format
            return format;
        }
        if (format.contains("%day%")) {
            consoleText = format.replace("%day%", day + "");
        }
        if (format.contains("%hour%")) {
            // consoleText is empty only while no earlier tag has been replaced, so each later tag
            // is replaced in the text built so far rather than in the raw format.
            consoleText = consoleText.isEmpty() ? format.replace("%hour%", hour + "") : consoleText.replace("%hour%", hour + "");
        }
        if (format.contains("%min%")) {
            consoleText = consoleText.isEmpty() ? format.replace("%min%", minute + "") : consoleText.replace("%min%", minute + "");
        }
        if (format.contains("%sec%")) {
            consoleText = consoleText.isEmpty() ? format.replace("%sec%", second + "") : consoleText.replace("%sec%", second + "");
        }
        return consoleText;
    }

    private void setDimAmount(float transparency) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Changes how strongly the window behind the dialog is dimmed.
        lp.dimAmount = transparency;
        window.setAttributes(lp);
    }

    private void setTextViewHTML(TextView text) {
        CharSequence htmlText = text.getText();
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(htmlText);
        // separate the URL and set different styles which is clickable.
        URLSpan[] urls = spannableBuilder.getSpans(0, htmlText.length(), URLSpan.class);
        // Nothing changes when the text has no links. Otherwise the rebuilt text takes link
        // movement, and the transparent highlight hides the press colour.
        if (urls.length > 0) {
            for (URLSpan span : urls) {
                makeLinkClickable(spannableBuilder, span);
            }
            text.setText(spannableBuilder);
            text.setHighlightColor(Res.getColor(android.R.color.transparent));
            text.setMovementMethod(LinkMovementMethod.getInstance());
            // Clears any click listener on the view so that a touch is handled only by the link
            // movement method.
            text.setOnClickListener(null);
        }
    }

    private void startTimeMachine(final TextView remainingTiTle, final View target,
                          final long beforeStart, final String srcText, final String findText) {
        // Several countdowns in one dialog share one timer with a one-unit interval. Each call
        // registers another observer, but the field keeps only the last task.
        if (timeMachine == null) {
            timeMachine = new TimeMachine(1);
        }
        absoluteConditionTask = new TimeMachine.AbsoluteConditionTask(beforeStart) {
            @Override
            public void onTick(boolean isTimeout, long elapsed, long sleepSec, long interval) {
                AlLog.v("====== AbsoluteConditionTask %s: Do task when threshold(%s sec) reached, now sleepSec: %s sec", hashCode(), mThreshold, sleepSec);
                long leftTime;
                // Once the elapsed sleep time reaches the threshold, the timer is stopped and the
                // heartbeat is requested. The display below is still updated for this tick.
                if (sleepSec >= mThreshold) {
                    removeTimeObserver();
                    heartbeatAgain();
                }
                // Can go negative after the threshold, so each display clamps it to 0.
                leftTime = mThreshold - sleepSec;
                if (target instanceof AlignTextView) {
                    AlignTextView alignTextView = (AlignTextView) target;
                    if (srcText.contains(findText)) {
                        // Each tick redraws from the original template, so the tag can be replaced
                        // again every second.
                        alignTextView.refreshText(srcText.replaceAll(findText, secondsConvertToDHMS(leftTime < 0 ? 0 : leftTime, beforeStartFormat)),
                                R.color.m4399_ope_color_666666, 4, 14);
                    }
                } else if (target instanceof TextView) {
                    TextView textView = (TextView) target;
                    if (remainingTiTle != null) {
                        // The title changes just once, on the tick when one second less than the
                        // countdown remains. For example, with beforeStart 300 and countdown 60,
                        // it switches when 59 seconds remain.
                        if (leftTime == beforeStartCountdown - 1) {
                            remainingTiTle.setText(beforeStartCountdownTitle);
                        }
                        // With a title attached, the time text keeps its first rendering until the
                        // countdown phase begins, and from then on uses the countdown format.
                        if (leftTime < beforeStartCountdown) {
                            textView.setText(Html.fromHtml(secondsConvertToDHMS(leftTime < 0 ? 0 : leftTime, beforeStartCountdownFormat)));
                        }
                    } else if (srcText.contains(findText)) {
                        // With no title attached, the template is refilled every tick with the
                        // before-start format.
                        textView.setText(Html.fromHtml(srcText.replaceAll(findText, secondsConvertToDHMS(leftTime < 0 ? 0 : leftTime, beforeStartFormat))));
                    }
                }
            }
        };
        // The observer has to be registered before the timer starts, so that the first tick
        // reaches it.
        timeMachine.addTimeObserver(absoluteConditionTask);
        timeMachine.start();
    }

    // ============== Overrides ===============

    @Override
    protected void applyParams() {
        // Runs after the base class has applied its parameters, so that the button views already
        // hold their text before their links are converted.
        super.applyParams();
        // support for clicking link in content of dialog.
        if (!TextUtils.isEmpty(negativeButtonCS)) {
            setTextViewHTML((TextView)findViewById(R.id.m4399_id_tv_negative));
        }
        if (!TextUtils.isEmpty(positiveButtonCS)) {
            setTextViewHTML((TextView)findViewById(R.id.m4399_id_tv_positive));
        }
    }

    @Override
    public void dismiss() {
        // The real dismissal waits 800 ms on a Handler bound to the calling thread's looper. Any
        // Throwable it throws is swallowed, so a window that is already gone does not crash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeTimeObserver();
                try {
                    AgaDialog.super.dismiss();
                } catch (Throwable ignored) {
                }
            }
        }, 800);
    }

    /**
     * Called when a link inside the content or sub-content text views is clicked; the result data
     * is the link target passed to ALabelSupport.
     */
    @Override
    public void onFinished(AlResult<String> result) {
        // support for clicking link in content of dialog.
        ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the floating ball controller first, then get the dialog's normal handling.
        OperateProvider.get().getBallController().handleEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onViewCreated() {
        // 没有按钮时，调整窗口底部间距
        if (TextUtils.isEmpty(negativeButtonCS) && TextUtils.isEmpty(positiveButtonCS)) {
            // With neither button shown, extra bottom padding takes the place of the button bar.
            findViewById(R.id.m4399_ope_id_fll_aga_parent).setPadding(0, 0, 0, Res.dip2px(20));
        }

        // handle main content text by a count-down task
        AlignTextView content = findViewById(R.id.m4399_ope_id_atv_title);
        // The first drawing uses the full beforeStart value. The timer task refreshes it only when
        // beforeStart is positive and the tag is present.
        content.drawText(!TextUtils.isEmpty(contentText) && contentText.contains("%before_start%") ?
                        contentText.replaceAll("%before_start%", secondsConvertToDHMS(beforeStart, beforeStartFormat)) : contentText ,
                R.color.m4399_ope_color_666666, 4, 15);
        // refresh time when is count-down
        if (beforeStart > 0 && !TextUtils.isEmpty(contentText) && contentText.contains("%before_start%")) {
            startTimeMachine(null, content , beforeStart, contentText , "%before_start%");
        }
        // handle sub content text by a count-down task
        final AlignTextView subContent = findViewById(R.id.m4399_ope_id_atv_content);
        subContent.drawText(!TextUtils.isEmpty(subContentText) && subContentText.contains("%before_start%") ?
                        subContentText.replaceAll("%before_start%", secondsConvertToDHMS(beforeStart, beforeStartFormat)) : subContentText,
                R.color.m4399_ope_color_888888, 3, 12);
        if (beforeStart > 0 && !TextUtils.isEmpty(subContentText) && subContentText.contains("%before_start%")) {
            startTimeMachine(null, subContent , beforeStart, subContentText , "%before_start%");
        }

        // handle clicks on links inside the texts
        content.setOnALabelClick(this);
        subContent.setOnALabelClick(this);

        // 出现距离
        if (beforeStart > 0 && beforeStartCountdown > 0) {
            TextView remainingTitle = findViewById(R.id.m4399_ope_id_tv_remaining_title);
            TextView remainingTime = findViewById(R.id.m4399_ope_id_tv_remaining_time);
            // When beforeStart is at least the countdown value, the dialog starts in its
            // before-start phase, so the title view is passed on to switch later. Otherwise the
            // countdown title is shown from the start and no title view is passed.
            boolean showBeforeStart = beforeStart >= beforeStartCountdown;
            String remainingTitleText = showBeforeStart ? beforeStartTitle : beforeStartCountdownTitle;
            remainingTitle.setVisibility(TextUtils.isEmpty(remainingTitleText) ? View.GONE : View.VISIBLE);
            remainingTitle.setText(Html.fromHtml(remainingTitleText));
            String remainingTimeText = beforeStartText;
            remainingTime.setVisibility(TextUtils.isEmpty(remainingTimeText) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(remainingTimeText)) {
                // The countdown task is started only when there is time text to show, so a title
                // on its own never ticks.
                remainingTime.setText(Html.fromHtml(remainingTimeText.contains("%before_start%") ?
                            remainingTimeText.replaceAll("%before_start%", secondsConvertToDHMS(beforeStart, beforeStartFormat)) : remainingTimeText
                ));
                // refresh time count-down task ,and distinguish title
                startTimeMachine(showBeforeStart ? remainingTitle : null, remainingTime,
                        beforeStart, beforeStartText, "%before_start%");
            }
            // The whole remaining block is hidden only when both the title and the time views are
            // hidden.
            findViewById(R.id.m4399_ope_id_ll_remaining).setVisibility(remainingTitle.getVisibility() == View.GONE &&
                    remainingTime.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
        }

        // 详情，当存在 detailText 才使可见，且加上对应的动作
        TextView detail = findViewById(R.id.m4399_ope_id_tv_detail);
        // The click listener is attached to the container, so a click anywhere in the row triggers
        // it.
        if (!TextUtils.isEmpty(detailText)) {
            detail.setText(detailText);
            View detailContainer = findViewById(R.id.m4399_ope_id_ll_detail);
            detailContainer.setVisibility(View.VISIBLE);
            detailContainer.setOnClickListener(onDetailClickListener);
        }

        // set custom transparency
        setDimAmount(transparency);

        // 启动浮标
        OperateProvider.get().getBallController().show(FabController.ShowSource.ANTI);
    }
}
