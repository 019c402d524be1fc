/*
 * Drives the recording menu shown on the host activity: show marks the recording API status as 1
 * and opens the help dialog on first entry, otherwise the menu dialog. MenuDialog wires its
 * buttons to help, a quit confirmation, the two recording entrances, the video list and the
 * settings page, and fills its labels in applyParams from the storage of the shared ApiRecordImpl
 * instance and the duration chosen in Set. Handlers that open another dialog over the menu first
 * drop the dim flag; applyParams adds it back, and it runs again each time the window regains
 * focus, so counts and durations refresh on return.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.CheckStorageSpace;
import cn.m4399.operate.video.record.storage.StorageModel;
import cn.m4399.operate.video.record.sus.SusController;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

/**
 * The menu dialog for recording.
 */
class Menu {

    /**
     * Shortcut to the shared recording instance; every status, storage and start/stop call in this
     * file goes through it.
     */
    private static ApiRecordImpl api() {
        return ApiRecordImpl.singleton();
    }

    /**
     * Game activity from the provider; recording is started and stopped on it rather than on the
     * dialog's owner activity.
     */
    private static Activity gameActivity() {
        return OperateProvider.get().gameActivity();
    }

    /**
     * Shows the help dialog on first entry, otherwise the menu dialog.
     *
     * @param activity The container activity to host.
     */
    static void show(Activity activity) {
        // Set before either dialog opens; the recording entrance later raises it to 2, while the
        // edit entrance leaves it at this value.
        api().status = 1;

        // shows dialogs of record function
        if (HelpDialog.isFirstEnter(false)) {
            HelpDialog.showHelp(activity);
        } else {
            MenuDialog.showMenu(activity);
        }
    }

    static class MenuDialog extends AbsDialog {

        /**
         * The context must be an Activity, since it is cast and kept as owner, and every click
         * handler below works through getOwnerActivity().
         */
        public MenuDialog(Context context, Builder builder) {
            super(context, builder
                    .layout(R.layout.m4399_record_menu_main_dialog)
                    .width(R.dimen.m4399_dialog_width_medium));
            setOwnerActivity((Activity) context);
        }

        @Override
        protected void onViewCreated() {
            setAction(R.id.m4399_id_record_menu_help, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops dimming what lies behind the menu while help sits on top; applyParams
                    // restores the dim when the menu regains focus.
                    clearFlags();
                    HelpDialog.showHelp(getOwnerActivity());
                }
            });
            setAction(R.id.m4399_id_record_menu_quit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFlags();
                    // The positive button only closes this confirmation and changes nothing else,
                    // while the negative button performs the quit.
                    new ConfirmDialog(getOwnerActivity(),
                            new AbsDialog.Builder()
                                    .title(R.string.m4399_record_menu_quit_title)
                                    .width(R.dimen.m4399_dialog_width_304)
                                    .positiveButton(R.string.m4399_record_menu_quit_btn_postive,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .negativeButton(R.string.m4399_record_menu_quit_btn_negative,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Tears down the SusController and stops recording
                                                    // on the game activity, then closes the confirmation
                                                    // and, through the unqualified dismiss(), the
                                                    // MenuDialog itself.
                                                    SusController.singleton().destroy();
                                                    api().stopRecord(gameActivity(), false);

                                                    dialog.dismiss();
                                                    dismiss();
                                                }
                                            }),
                            R.string.m4399_record_menu_quit_msg) {
                        @Override
                        protected void onViewCreated() {
                            // After the base layout is built, the title's top margin becomes 28dp
                            // and the message's top and bottom margins 6dp and 10dp; the casts
                            // require both views to sit in a LinearLayout.
                            super.onViewCreated();

                            TextView title = (TextView) findViewById(R.id.m4399_id_tv_dialog_title);
                            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) title.getLayoutParams();
                            llParams.setMargins(llParams.leftMargin,
                                    Res.dip2px(28),
                                    llParams.rightMargin,
                                    llParams.bottomMargin);
                            title.setLayoutParams(llParams);

                            TextView message = (TextView) findViewById(R.id.m4399_component_tv_message);
                            llParams = (LinearLayout.LayoutParams) message.getLayoutParams();
                            llParams.setMargins(llParams.leftMargin,
                                    Res.dip2px(6),
                                    llParams.rightMargin,
                                    Res.dip2px(10));
                            message.setLayoutParams(llParams);
                        }
                    }.show();
                }
            });
            setAction(R.id.m4399_record_id_entrance_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The storage check runs first; on failure the handler returns with the menu
                    // still open, and only on success does recording start, the event get reported
                    // once and the menu close.
                    new CheckStorageSpace().check(getOwnerActivity(), api().storage.rootDir(), new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (!result.success()) {
                                return;
                            }
                            // Unlike the recording entrance, this path leaves status at the value
                            // set by show.
                            api().startRecord(gameActivity(), true, true);
                            EventReport.reportOnce(64);

                            dismiss();
                        }
                    });
                }
            });
            setAction(R.id.m4399_record_id_entrance_recording, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CheckStorageSpace().check(getOwnerActivity(), api().storage.rootDir(), new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (!result.success()) {
                                return;
                            }
                            // Status is raised to 2 only on this entrance and only after the
                            // storage check passes.
                            api().status = 2;
                            api().startRecord(gameActivity(), false, true);
                            EventReport.reportOnce(78);

                            dismiss();
                        }
                    });
                }
            });
            setAction(R.id.m4399_ope_id_record_menu_my_video, new View.OnClickListener() {
                // Time of the previous tap, kept per listener so the two debounced buttons don't
                // block each other.
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    // Anti-shake.
                    long now = SystemClock.elapsedRealtime();
                    // Taps within 500 ms of the previous one are ignored, and lastClickTime
                    // updates even on ignored taps, so taps at 1000, 1300 and 1700 ms open the
                    // list once, at 1000.
                    if (now - lastClickTime > 500) {
                        AbsActivity.Launcher(getOwnerActivity(), OperateActivity.class)
                                .fragment(MyVideoFragment.class)
                                .start();
                    }
                    lastClickTime = now;
                }
            });
            setAction(R.id.m4399_ope_id_record_menu_set, new View.OnClickListener() {
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastClickTime > 500) {
                        // Same 500 ms debounce as the video list; the dim is dropped only when the
                        // settings page actually opens.
                        clearFlags();
                        Set.show(getOwnerActivity());
                    }
                    lastClickTime = now;
                }
            });
        }

        /**
         * Stops the menu window dimming what lies behind it, used before another dialog is opened
         * over the menu; applyParams adds the flag back.
         */
        private void clearFlags() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Window window = getWindow();
            if (window != null) {
                window.setAttributes(window.getAttributes());
            }
            // On regaining focus, for example after help or settings close, the contents are
            // rebuilt and the dim is restored.
            if (hasFocus) {
                applyParams();
            }
        }

        /**
         * Expects the group to contain the item title, prompt and arrow views; prompt and arrow
         * are made visible whatever state the layout gave them.
         */
        private void inflateItem(ViewGroup group, int title, String info) {
            ((TextView) group.findViewById(R.id.m4399_record_id_menu_item_tv)).setText(title);
            TextView view = (TextView) group.findViewById(R.id.m4399_record_id_menu_prompt);
            view.setVisibility(View.VISIBLE);
            view.setText(info);
            group.findViewById(R.id.m4399_record_id_menu_arrow).setVisibility(View.VISIBLE);
        }

        @Override
        protected void applyParams() {
            // Counts stored origin models whose MP4 still exists: with three models and one
            // missing file, the my-video row shows 2.
            int count = 0;
            ViewGroup item = (ViewGroup) findViewById(R.id.m4399_ope_id_record_menu_my_video);
            StorageModel[] originModels = api().storage.queryOrigin();
            for (StorageModel model : originModels) {
                AlLog.v(model);
                if (api().storage.isMp4Exist(model)) {
                    ++count;
                }
            }

            View entrance = findViewById(R.id.m4399_record_id_entrance_edit);
            entrance.findViewById(R.id.m4399_id_record_menu_entrance_iv)
                    .setBackgroundResource(R.drawable.m4399_record_menu_edit);
            TextView tvTitle = (TextView) entrance.findViewById(R.id.m4399_id_record_menu_entrance_tv_title);
            // The selected duration is wrapped in a coloured font tag and passed through
            // Html.fromHtml, so a duration of 15 shows as a coloured "15s" inside the formatted
            // title.
            String timeInSeconds = "<font color='#27c089'>" + Set.selectDur() + "s</font>";
            tvTitle.setText(Html.fromHtml(Res.getString(R.string.m4399_record_menu_cut_title, timeInSeconds)));
            TextView tvDesc = (TextView) entrance.findViewById(R.id.m4399_id_record_menu_entrance_tv_desc);
            tvDesc.setText(R.string.m4399_record_menu_cut_desc);

            inflateItem(item, R.string.m4399_record_menu_my_video, String.valueOf(count));
            item = (ViewGroup) findViewById(R.id.m4399_ope_id_record_menu_set);
            inflateItem(item, R.string.m4399_record_menu_set,
                    Res.getString(R.string.m4399_record_menu_set_time, Set.selectDur()));
            item.setBackgroundResource(R.drawable.m4399_ope_support_dialog_btn_single_bg);

            final LinearLayout llEntrance = (LinearLayout) this.findViewById(R.id.m4399_record_id_ll_entrance);
            final OperateCenter center = OperateCenter.getInstance();
            // Entrances stack vertically in portrait and sit side by side otherwise, as read from
            // the operate center's config.
            llEntrance.setOrientation(center.getConfig().isPortrait() ?
                    LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            // Dim is restored last, undoing clearFlags from any handler that opened a dialog over
            // the menu.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        static void showMenu(Activity activity) {
            // Each call builds a new dialog with a default Builder, so two calls show two separate
            // menus.
            new MenuDialog(activity, new Builder()).show();
        }
    }
}
