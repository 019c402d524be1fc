/*
 * Chooses and shows the upgrade dialog for an UpgradeModel: the model's flags select a native
 * dialog, a game-center dialog, a mixed dialog that prefers a WAP page, or an error dialog, and
 * the caller's dismiss listener is attached to whichever one is shown. The game-center dialog
 * fills in the message, date and size. In compulsory mode it hides the "next time" button and
 * turns the back key into a double-press quit of the game. MixedDialog reuses all of that and
 * replaces only the positive button's action.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.action.FromPathBuilder;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Show the hint & interacting messages for upgrade.
 */
class UpgradeController {
    /**
     * Flags are tested in this order, so a model that is both native and game-center gets the
     * native dialog, and one matching no flag gets the error dialog. Every dialog is parented to
     * the game activity from OperateProvider.
     */
    static void showUpgradeDialog(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        AlLog.v("[Upgrade] %s, %s, %s, %s, %s",
                model.apkUrl(), model.patchUrl(), model.gameBoxUpgrade(), model.gameBoxButtonVisibility(), model.wapUrl());

        Dialog dialog;
        Activity host = OperateProvider.get().gameActivity();
        if (model.useNative()) {
            dialog = new UpgradeDialog(host, model);
        } else if (model.useGameBoxAndUrl()) {
            dialog = new MixedDialog(host, model);
        } else if (model.useGameBoxOnly()) {
            dialog = new GameBoxDialog(host, model);
        } else {
            dialog = newErrorTypeDialog(host);
        }

        // Set for every branch, so the listener also runs when the error dialog closes.
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * To gamecenter for upgrade
     */
    static class GameBoxDialog extends AbsDialog {
        /**
         * Window in milliseconds within which a second back press quits in compulsory mode.
         */
        private static final long THRESHOLD_BACK_PRESSED = 2000L;
        UpgradeModel model;
        /**
         * Starting at zero makes the first back press show the hint, since the elapsed time is far
         * above the threshold.
         */
        private long mLastBackPressAt = 0;

        public GameBoxDialog(Activity host, UpgradeModel model) {
            // Compulsory upgrades are not cancelable; applyParams sets this again and also blocks
            // closing on an outside touch.
            super(host, new Builder()
                    .layout(R.layout.m4399_ope_upgrade_dialog_redirect)
                    .width(R.dimen.m4399_dialog_width_medium)
                    .cancelable(!model.isCompel()));

            this.model = model;
            setOwnerActivity(host);
        }

        @Override
        protected void onViewCreated() {
            ContentBasic();

            // Size shown in megabytes to one decimal, e.g. 15,728,640 bytes gives "15.0M", then
            // coloured with the primary colour where it appears in the format string.
            final String size =
                    String.format(Locale.getDefault(), "%.1fM", model.apkSizeByte() / ApiUpgrade.BYTES_PER_MB);
            @SuppressWarnings("unchecked")
            final Pair<String, CharacterStyle[]>[] formatPairs = new Pair[]{
                    new Pair<>(size, new CharacterStyle[]{new ForegroundColorSpan(Res.getColor(R.color.m4399_ope_color_primary))})
            };
            final TextView tvState = (TextView) findViewById(R.id.m4399_ope_upd_tv_state);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(AlText.spanFormat(R.string.m4399_ope_upd_fmt_apk_size, formatPairs));
        }

        @Override
        protected void applyParams() {
            setCancelable(!model.isCompel());
            setCanceledOnTouchOutside(false);
            // title
            setTitle(Res.getString(R.string.m4399_ope_upd_title, model.apkVersionName()));

            inflateViewStub(R.id.m4399_id_stub_positive_container);

            // Only optional upgrades get the "next time" button and divider; compulsory ones keep
            // the lone positive button with the single-button background.
            if (!model.isCompel()) {
                inflateViewStub(R.id.m4399_id_stub_negative_container);
                inflateViewStub(R.id.m4399_id_stub_vertical_divider);

                final TextView tvNegative = (TextView) findViewById(R.id.m4399_id_tv_negative);
                tvNegative.setText(R.string.m4399_ope_upd_action_next_time);
                tvNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                findViewById(R.id.m4399_id_tv_positive)
                        .setBackgroundResource(R.drawable.m4399_ope_support_dialog_btn_single_bg);
            }

            PositiveBtn();
        }

        @Override
        public void onBackPressed() {
            if (model.isCompel()) {
                // Example: back at 10,000 ms shows the hint and records the time; back at 11,500
                // ms is within 2000 ms, so the dialog closes and the game is force-quit; back at
                // 12,500 ms instead shows the hint again and resets the time.
                long now = System.currentTimeMillis();
                if (now - mLastBackPressAt < THRESHOLD_BACK_PRESSED) {
                    dismiss();
                    OperateProvider operate = OperateProvider.get();
                    App.forceQuit(operate.gameActivity());
                } else {
                    ActivityExt.toast(R.string.m4399_ope_upd_force_hint);
                    mLastBackPressAt = now;
                }
            } else {
                super.onBackPressed();
            }
        }

        protected void PositiveBtn() {
            TextView tvPositive = (TextView) findViewById(R.id.m4399_id_tv_positive);
            tvPositive.setText(R.string.m4399_ope_upd_check_external_update);
            tvPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Statistics source 0 marks this button; MixedDialog's fallback uses 2 for the
                    // same game-center jump.
                    UpgradeStatistics.upgradeFromYxh(0);
                    EventReport.reportOnce(66);
                    // gamebox action
                    GameBoxAction action = new GameBoxAction();
                    action.gameDetail()
                            .fromPath(new FromPathBuilder()
                                    .append(Res.getString(R.string.m4399_ope_upd_check_external_update_trace)))
                            .start(getOwnerActivity());
                }
            });
        }

        protected void ContentBasic() {
            final TextView tvInfoMsg = (TextView) findViewById(R.id.m4399_ope_upd_tv_message);
            // Only "\r\n" pairs are turned into <br/> before the message is parsed as HTML.
            tvInfoMsg.setText(Html.fromHtml(model.upgradeMsg().replaceAll("\r\n", "<br/>")));

            final TextView tvTime = (TextView) findViewById(R.id.m4399_ope_upd_tv_time);
            String timeFmtString = "yyyy-MM-dd";
            SimpleDateFormat format = new SimpleDateFormat(timeFmtString, Locale.getDefault());
            // dateline is passed to Date as milliseconds since the epoch and shown as yyyy-MM-dd
            // in the default locale.
            String updTimeString = format.format(new Date(model.dateline()));
            tvTime.setText(Res.getString(R.string.m4399_ope_upd_time, updTimeString));
        }
    }

    // To the WAP page when a url is given, otherwise to the gamecenter
    static class MixedDialog extends GameBoxDialog {

        public MixedDialog(Activity host, UpgradeModel model) {
            super(host, model);
        }

        /*
         * Jump to mobile page for downloading the latest installation file.
         */
        @Override
        protected void PositiveBtn() {
            TextView tvPositive = (TextView) findViewById(R.id.m4399_id_tv_positive);
            tvPositive.setText(R.string.m4399_ope_upd_check_external_update);
            tvPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check the url of wap page
                    if (!TextUtils.isEmpty(model.wapUrl())) {
                        UpgradeStatistics.upgradeFromWap();
                        EventReport.reportOnce(67);
                        String title = Res.getString(R.string.m4399_ope_upd_title, model.apkVersionName());
                        String url = model.wapUrl();
                        // Opens the page full-screen inside OperateActivity, titled with the same
                        // version string as the dialog.
                        HtmlFragment.Creator()
                                .clazz(HtmlFullScreenFragment.class)
                                .title(title)
                                .url(url)
                                .start(getOwnerActivity(), OperateActivity.class);
                    } else {
                        // If the url is empty, redirect to the gamecenter detail.
                        UpgradeStatistics.upgradeFromYxh(2);
                        EventReport.reportOnce(66);
                        // gamebox action
                        GameBoxAction action = new GameBoxAction();
                        action.gameDetail()
                                .fromPath(new FromPathBuilder()
                                        .append(Res.getString(R.string.m4399_ope_upd_check_external_update_trace)))
                                .start(getOwnerActivity());
                    }
                }
            });
        }
    }

    /**
     * Used when the model matches no dialog type; its only button dismisses, which still triggers
     * the dismiss listener set by the caller.
     */
    private static Dialog newErrorTypeDialog(Activity host) {
        return new ConfirmDialog(host, new AbsDialog.Builder()
                .title(R.string.m4399_ope_upd_check_error_unknown)
                .positiveButton(R.string.m4399_action_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }));
    }
}
