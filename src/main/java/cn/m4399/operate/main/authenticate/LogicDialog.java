/*
 * Shows an authentication dialog with a message, a main button, an optional tip, a close button
 * and a skip button, and reports one result code with a text to the caller's listener before it
 * dismisses. Subclasses wire the main button to useFirstStep or useSecondStep. These build an
 * AuthStep step from a link the first time, keep it, and run it. While it is alive, the dialog
 * reacts to three outside events: a UserModel update from the provider, a user-center broadcast,
 * and a repeat broadcast sent when another dialog of this kind shows. dismiss releases the
 * observer and both receivers. onFinished clears the listener, so later calls only dismiss.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.ALabelSupport;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.index.UserCenterUiHandler;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * Define the actions of authentication dialog, and how to call callback.
 */
class LogicDialog extends ActionDialog {
    /**
     * Built once, when the class is initialised, from the configured game key, so OperateCenter's
     * config must be ready before this class is first used.
     */
    private static final String REPEAT_ACTION =
            "cm.m4399.operate.LogicDialog." + OperateCenter
                    .getInstance()
                    .getConfig()
                    .getGameKey();
    private final Observer observer = new Observer() {
        @Override
        public void update(@SuppressWarnings("NullableProblems") Observable o, Object arg) {
            // Any UserModel update sets abort, so later useFirstStep and useSecondStep calls
            // return without running a step, and then finishes the dialog with 56.
            if (null != arg && arg instanceof UserModel) {
                abort = true;
                onFinished(56,
                        R.string.m4399_ope_auth_logic_cancel_for_state);
            }
        }
    };
    private final BroadcastReceiver agaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast that matches UserCenterUiHandler's filter finishes the dialog with
                // 55, and any exception is swallowed.
                onFinished(55,
                        R.string.m4399_ope_auth_logic_cancel_for_state);
            } catch (Throwable e) {
            }
        }
    };
    /**
     * Read by the subclasses to label and wire their buttons.
     */
    AuthModel model;

    /**
     * Set to null after the first reported result, which keeps the callback to at most one call.
     */
    OpeResultListener listener;
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AlLog.v("Authentication dialog REPEAT, just dismiss this");
                // Dismisses without onFinished, so this dialog's listener gets no result when a
                // newer dialog replaces it.
                dismiss();
            } catch (Throwable e) {
            }
        }
    };
    /**
     * Set only by the observer and never reset, so once a user update arrives no step can start
     * again.
     */
    private boolean abort;
    /**
     * Each step is created from its link on first use and reused for later clicks, and both are
     * cleared once a result is reported.
     */
    private AuthStep.Step firstStep, secondStep;

    public LogicDialog(Activity activity, AuthModel model, OpeResultListener listener) {
        // The dialog can be cancelled only when model.canSkip() allows it, and touching outside
        // never closes it.
        super(activity, new AbsDialog.Builder()
                .title(model.title)
                .width(R.dimen.m4399_dialog_width_304)
                .cancelable(model.canSkip())
                .layout(R.layout.m4399_ope_auth_logic_dialog));

        setCanceledOnTouchOutside(false);

        this.model = model;
        this.listener = listener;
        setOwnerActivity(activity);
        AlLog.v("///=== user LogicDialog: %s", getClass().getName());

        // The observer and agaReceiver are registered here in the constructor rather than in show,
        // so dismiss must run to release them.
        OperateProvider.get().addUserObserver(observer);
        getOwnerActivity().registerReceiver(agaReceiver, UserCenterUiHandler.getIntentFilter());
    }

    private static IntentFilter buildRepeatFilter() {
        // Matches the broadcast sent when another authentication dialog shows
        IntentFilter filter = new IntentFilter();
        filter.addAction(REPEAT_ACTION);
        return filter;
    }

    @Override
    public void dismiss() {
        OperateProvider.get().deleteUserObserver(observer);
        // Both receivers are removed in one try block, and any failure, such as a receiver already
        // removed by an earlier dismiss, is swallowed.
        try {
            getOwnerActivity().unregisterReceiver(agaReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable e) {
        }

        super.dismiss();
    }

    /**
     * Reports 52 by default; ConstDialog overrides it.
     */
    protected void onBtnXClicked() {
        onFinished(52,
                R.string.m4399_ope_auth_logic_deny);
    }

    private void _CloseBtn() {
        // The close button shows only when model.btnX is non-null.
        boolean visible = model.btnX != null;
        ImageView closeBtn = (ImageView) findViewById(R.id.m4399_ope_auth_logic_close_btn);
        if (visible) {
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnXClicked();
                }
            });
        } else {
            closeBtn.setVisibility(View.GONE);
        }
    }

    private void _SkipBtn() {
        int res = R.id.m4399_ope_auth_logic_skip_btn;
        LogicDialog.this.showTextOrGone(res, model.btnSkip);
        LogicDialog.this.setAction(res, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the current user's state to ApiAuthentication.skipList before the dialog
                // reports 53.
                ApiAuthentication.skipList.add(OperateProvider.get().user().state);

                onFinished(53,
                        Res.getString(R.string.m4399_ope_auth_logic_skip));
            }
        });
    }

    private void _TipText() {
        TextView tipTv = (TextView) findViewById(R.id.m4399_ope_auth_logic_tip_tv);
        if (null == tipTv) {
            return;
        }

        // The tip is rendered as HTML, and a null or empty tip hides the view.
        if (!TextUtils.isEmpty(model.tip)) {
            tipTv.setVisibility(View.VISIBLE);
            tipTv.setText(Html.fromHtml(model.tip));
        } else {
            tipTv.setVisibility(View.GONE);
        }
    }

    protected void onFinished(int code, int detail) {
        onFinished(code, Res.getString(detail));
    }

    /**
     * The listener is called at most once: the first call reports and clears it, and every call
     * dismisses.
     */
    protected void onFinished(int code, String detail) {
        AlLog.v("===== Authenticate finished with result: %d, %s", code, detail);

        if (null != listener) {
            listener.onResult(code, detail);
            firstStep = null;
            secondStep = null;
            listener = null;
        }

        dismiss();
    }

    /**
     * Reports 57 when a step cannot be built, either because the link is null or because
     * AuthStep.newStep returned null.
     */
    protected final void onStepError() {
        onFinished(57, R.string.m4399_ope_auth_logic_error_step);
    }

    @Override
    protected void onViewCreated() {
        AlignTextView msgTV = (AlignTextView) findViewById(R.id.m4399_ope_auth_logic_msg_tv);
        msgTV.drawText(model.content,
                R.color.m4399_ope_color_de000000,
                3.0f,
                14);
        // Clicks on link labels in the message are handed to ALabelSupport with the clicked data.
        msgTV.setOnALabelClick(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                ALabelSupport.onALabelClick(getOwnerActivity(), this, result.data());
            }
        });
        // Only the main button's label is set here; each subclass attaches its action after
        // calling super.onViewCreated.
        setText(R.id.m4399_ope_auth_logic_main_btn, model.btnMain.name);

        _TipText();
        _CloseBtn();
        _SkipBtn();
    }

    @Override
    public void show() {
        super.show();

        try {
            // The broadcast goes out before this dialog registers its own receiver, so it is aimed
            // at dialogs that are already showing, which then dismiss themselves.
            getOwnerActivity().sendBroadcast(new Intent(REPEAT_ACTION));
            // Dismiss this dialog when another one shows later
            getOwnerActivity().registerReceiver(repeatReceiver,
                    buildRepeatFilter());
        } catch (Throwable e) {
        }
    }

    /**
     * Shows the view with btn.name when btn is non-null, hides it when btn is null, and does
     * nothing if the view is missing.
     */
    void showTextOrGone(int resId, AuthModel.BtnBasic btn) {
        TextView textView = (TextView) findViewById(resId);

        if (null != textView) {
            if (null != btn) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(btn.name);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Once aborted, it returns without a result. With a null link, or when newStep yields null, it
     * reports 57. Otherwise it runs the step with link.value. After the first call the cached step
     * is reused, even if a later call passes a different link.
     */
    void useFirstStep(AuthModel.Link link, OpeResultListener listener) {
        if (abort) {
            return;
        }

        if (null != link) {
            if (null == firstStep) {
                firstStep = AuthStep.newStep(link);
            }

            AlLog.v("///=== Authenticate use firstStep: %s", (null == firstStep)
                                                               ? "null"
                                                               : firstStep.toString());
            if (null != firstStep) {
                firstStep.authenticate(getOwnerActivity(), link.value, listener);
                return;
            }
        }

        onStepError();
    }

    /**
     * Follows the same rules as useFirstStep, but uses the secondStep slot.
     */
    void useSecondStep(AuthModel.Link link, OpeResultListener listener) {
        if (abort) {
            return;
        }

        if (null != link) {
            if (null == secondStep) {
                secondStep = AuthStep.newStep(link);
            }

            AlLog.v("///=== Authenticate use secondStep: %s", (null == secondStep)
                                                                ? "null"
                                                                : secondStep.toString());
            if (null != secondStep) {
                secondStep.authenticate(getOwnerActivity(), link.value, listener);
                return;
            }
        }

        onStepError();
    }
}
