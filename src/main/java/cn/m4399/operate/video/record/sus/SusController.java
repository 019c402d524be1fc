/*
 * Single-instance controller for the recording floating ball and its tip bubble. create() builds
 * and attaches a new ball when none exists, hiding the regular SDK ball and the user center and
 * subscribing to user changes; otherwise it only rotates or refreshes the existing ball.
 * detachFromWindow reverses this and drops the ball. Click codes from the ball go through
 * onAssistViewClick to ApiRecordImpl to open the record menu, stop a clip, stop recording with a
 * dialog or a toast, or start recording. A user-change notification makes the current recording do
 * an interrupt save.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.edit.ApiVideoEdit;
import cn.m4399.operate.video.record.container.ApiRecordImpl;

import java.util.Observable;
import java.util.Observer;

public class SusController implements SusScrollerView.OnEventListener, Observer {
    /**
     * Codes passed back by the ball view as separatedCode to onAssistViewClick.
     */
    static final int CODE_MENU = 1;
    static final int CODE_STOP_CLIP = 2;
    static final int CODE_STOP_RECORD = 3;
    static final int CODE_START_RECORD = 4;
    static final int CODE_STOP_RECORD_TOAST = 5;

    private static final SusController SINGLETON = new SusController();

    private BubbleTipView mBubble;
    private SusScrollerView mBall;

    /**
     * The time is wrapped in green font HTML before it goes into the title. The button set as
     * negative, labelled with the ..._positive string, only closes the dialog. The one set as
     * positive opens the video editor on the recorded file and output.
     */
    private void showSuccess(final Activity activity, String time) {
        time = "<font color='#27c089'>" + time + "</font>";
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(R.dimen.m4399_dialog_width_medium)
                .layout(R.layout.m4399_record_sus_confirm_success_dialog)
                .title(Html.fromHtml(Res.getString(
                        R.string.m4399_record_suspension_dialog_title, time)))
                .negativeButton(
                        R.string.m4399_record_suspension_dialog_btn_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .positiveButton(
                        R.string.m4399_record_suspension_dialog_btn_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Edit video
                                ApiVideoEdit.edit(OperateProvider.get().gameActivity(),
                                        record().storage.nameVideoFile(false),
                                        record().storage.output());
                            }
                        });
        new SuccessDialog(activity, builder, R.string.m4399_record_suspension_dialog_msg_save).show();
    }

    /**
     * The regular ball is hidden and the user center dismissed even when the ball is already
     * attached; the bubble is shown only for a rotate request on a ball that is not yet attached.
     */
    private void attacheToWindow(boolean rotate) {
        UserCenterUiHandler.dismissAll(OperateProvider.get().gameActivity());
        OperateProvider.get().getBallController().hide(FabController.ShowSource.RECORD);

        if (mBall.isAttached()) {
            return;
        }

        if (rotate) {
            mBubble.show();
        }

        mBall.setListener(this);
        mBall.attachToWindow();
    }

    /**
     * The regular ball is shown in every case; the rest runs only while a ball exists, and the
     * bubble object is kept for reuse.
     */
    private void detachFromWindow() {
        OperateProvider.get().getBallController().show(FabController.ShowSource.RECORD);
        if (mBall != null) {
            mBall.setListener(null);
            mBall.detachFromWindow();
            mBubble.detachFromWindow();
            mBall = null;

            OperateProvider.get().deleteUserObserver(this);
        }
    }

    public static SusController singleton() {
        return SINGLETON;
    }

    /**
     * With no ball yet, detachFromWindow only re-shows the regular ball, and attacheToWindow hides
     * it again right after. Nothing happens when the game activity is not valid.
     */
    public void create(boolean rotate) {
        if (mBall == null) {
            Activity activity = OperateProvider.get().gameActivity();
            if (AlChecker.isActivityValid(activity)) {
                detachFromWindow();
                mBall = new SuspensionView(activity, new SuspensionView.Conf(), rotate).create();
                mBubble = new BubbleTipView(activity);

                attacheToWindow(rotate);

                OperateProvider.get().addUserObserver(this);
            }
        } else {
            if (rotate) {
                mBall.rotate();
            } else {
                mBall.refreshTiming();
            }
        }
    }

    /**
     * The recording is finished before the ball is removed.
     */
    public void destroy() {
        record().finish();
        detachFromWindow();
    }

    public boolean isAttached() {
        return mBall != null && mBall.isAttached();
    }

    /**
     * For CODE_MENU, params "true" first stops recording with the true flag, then the ball is
     * removed and the record menu shown. CODE_STOP_CLIP schedules the delayed clip dialog before
     * stopping with params.
     */
    @Override
    public void onAssistViewClick(int separatedCode, String params) {
        ApiRecordImpl impl = record();

        Activity activity = OperateProvider.get().gameActivity();

        switch (separatedCode) {
            case CODE_MENU:
                if ("true".equals(params)) {
                    impl.stopRecord(activity, true);
                }
                detachFromWindow();
                impl.showRecordMenu(activity);
                break;
            case CODE_STOP_CLIP:
                ClipSuccessDialog.showSuccess(activity);
                impl.stopRecord(activity, params);
                break;
            case CODE_STOP_RECORD:
                // Falls through: CODE_STOP_RECORD shows the dialog and then shares the stop below,
                // while the toast is only for CODE_STOP_RECORD_TOAST.
                showSuccess(activity, params);
            case CODE_STOP_RECORD_TOAST:
                if (CODE_STOP_RECORD_TOAST == separatedCode) {
                    ActivityExt.toast(R.string.m4399_record_suspension_interrupt_save);
                }

                impl.stopRecord(activity, false);
                break;
            case CODE_START_RECORD:
                impl.startRecord(activity, false, false);
                break;
        }
    }

    @Override
    public void onTouchEvent() {
        if (mBall != null) {
            mBubble.detachFromWindow();
        }
    }

    public ApiRecordImpl record() {
        return ApiRecordImpl.singleton();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // Record Save
            record().interruptSave(OperateProvider.get().gameActivity());
        }
    }

    /**
     * The message string is resolved at construction; the close icon dismisses the dialog.
     */
    private static class SuccessDialog extends ActionDialog {
        private final CharSequence mMessage;

        public SuccessDialog(Activity activity, AbsDialog.Builder builder, int message) {
            super(activity, builder);
            mMessage = activity.getString(message);
        }

        @Override
        protected void onViewCreated() {
            ((TextView) findViewById(R.id.m4399_component_stub_msg_view)).setText(mMessage);
            setAction(R.id.m4399_ope_id_iv_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

}
