/*
 * Shows the quit-game confirmation dialog. The first call posts the device body and user state to
 * the exit endpoint and caches the parsed model in a static field, and later calls reuse that
 * cache without a new request. show builds either an empty layout or a list layout from the model:
 * the left button confirms the quit, the right button means staying, and showEntry inflates one
 * row per list entry. A static show flag is set in exit and cleared when the dialog is dismissed,
 * so a second dialog cannot open while one is pending or visible. The caller learns each outcome
 * through onQuitGame(true) or onQuitGame(false).
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.action.OperateActionImpl;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.video.record.ApiRecord;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class QuitGame {
    /**
     * Rows are indexed by an entry's type minus one, so types 1 to 5 are the valid range. Each row
     * holds the icon drawable, the background shape and the event code reported on tap; for
     * example, type 3 uses row 2 and reports 120.
     */
    private static final int[][] ItemSpec = {
            {R.drawable.m4399_ope_quit_dialog_item_forum, R.drawable.m4399_ope_shape_quit_dialog_item_forum, 30},
            {R.drawable.m4399_ope_quit_dialog_item_gift, R.drawable.m4399_ope_shape_quit_dialog_item_gift, 32},
            {R.drawable.m4399_ope_quit_dialog_item_coupon, R.drawable.m4399_ope_shape_quit_dialog_item_coupon, 120},
            {R.drawable.m4399_ope_quit_dialog_item_strategy, R.drawable.m4399_ope_shape_quit_dialog_item_strategy, 31},
            {R.drawable.m4399_ope_quit_dialog_item_activitys, R.drawable.m4399_ope_shape_quit_dialog_item_activitys, 121}};

    private static final String API_EXITS_INDEX = "https://api.example/openapiv2/exit-index.html";

    /**
     * Every call shares this response; while it is null the next exit sends the request again.
     */
    private static QuitGameModel model;
    /**
     * Stays true from the moment exit accepts a call until the dialog's dismiss override clears
     * it. Calls arriving in between return without showing anything or calling the listener.
     */
    private static boolean show;

    static void exit(Activity activity, OperateCenter.OnQuitGameListener listener) {
        if (show) {
            return;
        }
        show = true;

        new QuitGame().quit(activity, listener);
    }

    private void quit(final Activity activity, final OperateCenter.OnQuitGameListener listener) {
        if (model == null) {
            HashMap<String, String> request = OperateProvider.get().devBody();
            request.put("state", OperateProvider.get().user().state);
            Request.post().api(API_EXITS_INDEX).body(request).execute(
                    QuitGameModel.class, new AlListener<QuitGameModel>() {
                        @Override
                        public void onFinished(AlResult<QuitGameModel> result) {
                            // Whatever result.data() returns is cached and shown. When it is null,
                            // the dialog falls back to the built-in labels and the empty layout,
                            // and the next call requests again.
                            model = result.data();
                            show(activity, listener, result.data());
                        }
                    });
            return;
        }

        show(activity, listener, model);
    }

    private void show(final Activity activity, final OperateCenter.OnQuitGameListener listener,
            final QuitGameModel model) {
        // The empty layout is chosen when there is no model, the server flags the response empty,
        // or the list has no entries.
        final boolean emptyLayout = model == null || model.isEmpty || model.quitArray.length() == 0;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(R.dimen.m4399_dialog_width_304)
                .negativeButton(model == null ? Res.getString(R.string.m4399_ope_quit_game)
                        : model.leftButton.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventReport.reportOnce(118);
                        // Recording cleanup runs only on Lollipop and later. The anti controller
                        // is torn down before the dialog closes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ApiRecord.quitRm();
                        }
                        OperateProvider.get().getAntiController().destroy();

                        dialog.dismiss();
                        // The listener hears of the quit 600 ms after dismissal, on the main
                        // looper. Only after it returns is the process force-quit, and only if
                        // left_button's func is kill_process.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onQuitGame(true);
                                if (model != null && "kill_process".equals(
                                        model.leftButton.optString("func"))) {
                                    App.forceQuit(activity);
                                }
                            }
                        }, 600);
                    }
                }).positiveButton(
                        model == null ? Res.getString(R.string.m4399_ope_quit_stay_at_game)
                                : model.rightButton.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventReport.reportOnce(119);
                        dialog.dismiss();
                        listener.onQuitGame(false);
                        // Without a model, or with any other func, staying ends here. Only the
                        // literal func checked here makes right_button be parsed as a protocol
                        // model and launched.
                        if (model == null || !"4399game".equals(
                                model.rightButton.optString("func"))) {
                            return;
                        }
                        OperateActionImpl.ProtocolSupportModel protocolModel = new OperateActionImpl
                                .ProtocolSupportModel();
                        protocolModel.parse(model.rightButton);
                        OperateActionImpl.use(activity, protocolModel);
                    }
                }).theme(R.style.m4399_Operate_Theme_Dialog_Content_Translucent)
                .cancelable(true)
                .layout(emptyLayout ? R.layout.m4399_ope_quit_dialog_empty : R.layout.m4399_ope_quit_dialog);

        new ActionDialog(activity, builder) {

            @Override
            public void dismiss() {
                super.dismiss();
                // Clearing the flag after the real dismissal lets a later exit call show the
                // dialog again.
                show = false;
            }

            @Override
            protected void onViewCreated() {
                if (model != null) {
                    // Titles are rendered as HTML: the empty layout takes empty_title and the list
                    // layout takes title. With no model, the layout's own title text is left
                    // unchanged.
                    setText(R.id.m4399_ope_quit_dialog_title, Html.fromHtml(emptyLayout ? model
                            .emptyTitle : model.title));
                }

                if (emptyLayout) {
                    // The close icon exists only in the empty layout. It reports its event, closes
                    // the dialog and tells the listener the player stays.
                    setAction(R.id.m4399_ope_quit_dialog_iv_close, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventReport.reportOnce(124);
                            dismiss();
                            listener.onQuitGame(false);
                        }
                    });

                    return;
                }

                RelativeLayout rlTitleBg = (RelativeLayout) findViewById(
                        R.id.m4399_ope_quit_dialog_title_bg);
                // ViewOutlineProvider needs Lollipop, so on older versions the title background
                // keeps square corners. The outline is rebuilt from the view's current size with a
                // 10 dp radius.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rlTitleBg.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Res.dip2px(10.0f));
                        }
                    });

                    rlTitleBg.setClipToOutline(true);
                }

                LinearLayout llEntry = (LinearLayout) findViewById(
                        R.id.m4399_ope_id_ll_quit);

                showEntry(activity, llEntry, model);
            }
        }.show();
    }

    private void showEntry(final Activity activity, final LinearLayout parent,
            final QuitGameModel model) {
        for (int i = 0; i < model.quitArray.length(); i++) {
            View itemView = AlContext.inflate(R.layout.m4399_ope_quit_item);
            final JSONObject json = model.quitArray.optJSONObject(i);
            // A non-object element stops the loop, so no rows after it are added. For example, a
            // list of [obj, 5, obj] shows only the first row.
            if (json == null) {
                return;
            }

            final int type = json.optInt("type") - 1;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventReport.reportOnce(ItemSpec[type][2]);
                    OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl
                            .ProtocolSupportModel();
                    model.parse(json);
                    OperateActionImpl.use(activity, model);
                }
            });
            // The row is attached before its views are filled, so getChildCount below equals 1
            // exactly for the first row.
            parent.addView(itemView);

            ((TextView) itemView.findViewById(R.id.m4399_ope_id_tv_quit_ic)).setText(
                    json.optString("title"));
            ((TextView) itemView.findViewById(R.id.m4399_ope_id_tv_quit_content)).setText(
                    json.optString("desc"));
            ((ImageView) itemView.findViewById(R.id.m4399_ope_quit_item_iv)).setImageDrawable(
                    Res.getDrawable(ItemSpec[type][0]));

            RelativeLayout rlBg = (RelativeLayout) itemView.findViewById(
                    R.id.m4399_ope_quit_dialog_rl_bg);
            rlBg.setBackgroundResource(ItemSpec[type][1]);

            // Only the first row loses its top margin, so the list starts flush with its container
            // while later rows keep the layout's spacing.
            if (parent.getChildCount() == 1) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rlBg
                        .getLayoutParams();
                layoutParams.topMargin = 0;
                rlBg.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * isSuccess accepts only a code of 200 together with a non-empty result.
     */
    private static class QuitGameModel implements ResponseModel {
        String title;
        String emptyTitle;
        boolean isEmpty;
        JSONArray quitArray;
        JSONObject leftButton;
        JSONObject rightButton;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            return new JSONLint().same(200, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            emptyTitle = json.optString("empty_title");
            // A missing isEmpty defaults to 1, meaning empty. Only an explicit value other than 1
            // allows the list layout.
            isEmpty = json.optInt("isEmpty", 1) == 1;
            quitArray = json.optJSONArray("list");
            leftButton = json.optJSONObject("left_button");
            rightButton = json.optJSONObject("right_button");
        }
    }
}
