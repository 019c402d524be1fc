/*
 * Chooses an authentication dialog by model.logic. Each of the four LogicDialog subclasses wires
 * the main button differently, and any other value gives a confirm dialog that reports 57 when
 * dismissed. Every step listener here follows the same rule: 50 or 54 finishes the dialog with
 * that code, 55 is ignored, and any other code shows its state as a toast and leaves the dialog
 * open so the user can try again.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class LogicDialogFactory {
    /**
     * For example, logic 3 gives an AndDialog, while 0, 5 or a negative value falls through to
     * fallbackDialog.
     */
    static AbsDialog create(Activity activity, AuthModel model, OpeResultListener l) {
        int logic = model.logic;
        if (logic == 4) {
            return new OrDialog(activity, model, l);
        } else if (logic == 3) {
            return new AndDialog(activity, model, l);
        } else if (logic == 2) {
            return new UnaryDialog(activity, model, l);
        } else if (logic == 1) {
            return new ConstDialog(activity, model, l);
        } else {
            return fallbackDialog(activity, l);
        }
    }

    private static AbsDialog fallbackDialog(Activity activity, final OpeResultListener listener) {
        ConfirmDialog configMiss = new ConfirmDialog(
                activity,
                new AbsDialog.Builder().title(R.string.m4399_ope_auth_logic_miss_config)
        );
        configMiss.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs whenever the confirm dialog is dismissed, and calls the listener directly.
                listener.onResult(57,
                        Res.getString(R.string.m4399_ope_auth_logic_miss_config));
            }
        });

        return configMiss;
    }

    private static class UnaryDialog extends LogicDialog {

        public UnaryDialog(Activity activity, AuthModel model, OpeResultListener listener) {
            super(activity, model, listener);
        }

        @Override
        protected void onViewCreated() {
            super.onViewCreated();

            setAction(R.id.m4399_ope_auth_logic_main_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A unary dialog runs only the main button's first link.
                    useFirstStep(model.btnMain.firstLink, new OpeResultListener() {
                        @Override
                        public void onResult(int result, String state) {
                            AlLog.v("///=== UnaryDialog AuthStep firstStep: %s, %s", result,
                                    state);
                            // For example, a result of 54 finishes with 54, 55 does nothing, and
                            // 51 toasts its state.
                            if (result == 50
                                    || result == 54) {
                                onFinished(result, state);
                            } else if (result != 55) {
                                ActivityExt.toast(state);
                            }
                        }
                    });
                }
            });
        }
    }

    private static class ConstDialog extends LogicDialog {

        public ConstDialog(Activity activity, AuthModel model, OpeResultListener listener) {
            super(activity, model, listener);
        }

        @Override
        protected void onBtnXClicked() {
            // ConstDialog runs no step: both the close button and the main button report 54 with
            // the auditing text.
            onFinished(54,
                    R.string.m4399_ope_auth_logic_auditing);
        }

        @Override
        protected void onViewCreated() {
            super.onViewCreated();

            setAction(R.id.m4399_ope_auth_logic_main_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFinished(54,
                            R.string.m4399_ope_auth_logic_auditing);
                }
            });
        }
    }

    private static class OrDialog extends LogicDialog {

        public OrDialog(Activity activity, AuthModel model, OpeResultListener listener) {
            super(activity, model, listener);
        }

        /**
         * The `or` layout only has more one otherBtn, than unary layout.
         */
        private void _OtherBtn() {
            int res = R.id.m4399_ope_auth_logic_other_btn;

            // The other button is hidden when model.btnOther is null, so its click listener below
            // cannot fire in that case.
            showTextOrGone(res, model.btnOther);
            if (null != model.btnOther) {
                TextView mainBtn = (TextView) findViewById(R.id.m4399_ope_auth_logic_main_btn);
                // Add spaces between two buttons
                ViewGroup.LayoutParams lp = mainBtn.getLayoutParams();
                // The top margin is changed only when the layout params support margins; 4 dp is
                // converted to pixels by Res.dip2px.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.topMargin = Res.dip2px(4.0f);
                    mainBtn.setLayoutParams(mlp);
                }
            }
            setAction(res, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The other button runs btnOther.firstLink through the secondStep slot, so the
                    // main and other buttons each keep their own cached step.
                    useSecondStep(model.btnOther.firstLink, newStepListener());
                }
            });
        }

        /**
         * Each click gets a new listener, and the result rule is the same as UnaryDialog's.
         */
        private OpeResultListener newStepListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int result, String state) {
                    AlLog.v("///=== OrDialog AuthStep: %s, %s", result, state);

                    if (result == 50
                            || result == 54) {
                        onFinished(result, state);
                    } else if (result != 55) {
                        ActivityExt.toast(state);
                    }
                }
            };
        }

        @Override
        protected void onViewCreated() {
            super.onViewCreated();

            _OtherBtn();
            setAction(R.id.m4399_ope_auth_logic_main_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useFirstStep(model.btnMain.firstLink, newStepListener());
                }
            });
        }
    }

    private static class AndDialog extends LogicDialog {

        public AndDialog(Activity activity, AuthModel model, OpeResultListener listener) {
            super(activity, model, listener);
        }

        @Override
        protected void onViewCreated() {
            super.onViewCreated();

            setAction(R.id.m4399_ope_auth_logic_main_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useFirstStep(model.btnMain.firstLink, new OpeResultListener() {
                        @Override
                        public void onResult(int result, String state) {
                            AlLog.v("///=== AndDialog AuthStep useFirstStep: %s, %s", result,
                                    state);
                            // A 50 from the first step does not finish the dialog; it starts the
                            // second link. For example, first 50 then second 54 gives
                            // onFinished(54), while a first result of 54 finishes at once.
                            if (result == 50) {
                                // First step succeeded, go on with the second one
                                useSecondStep(model.btnMain.secondLink, new OpeResultListener() {
                                    @Override
                                    public void onResult(int result, String state) {
                                        AlLog.v("///=== AndDialog AuthStep useSecondStep: "
                                                        + "%s, %s",
                                                result,
                                                state);
                                        // The second step's result is handled like a unary step's:
                                        // 50 or 54 finishes, 55 is ignored, and anything else is
                                        // toasted.
                                        if (result == 50
                                                || result ==
                                                54) {
                                            onFinished(result, state);
                                        } else if (result != 55) {
                                            ActivityExt.toast(state);
                                        }
                                    }
                                });
                            } else if (result == 54) {
                                onFinished(result, state);
                            } else if (result != 55) {
                                ActivityExt.toast(state);
                            }
                        }
                    });
                }
            });
        }
    }
}
