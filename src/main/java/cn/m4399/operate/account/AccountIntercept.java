/*
 * Shows a dialog telling the user to log in again, but only when the single-login config flag is
 * set. The dialog's title, button label and message come from a server popup request, with string
 * resources used when that request fails. Tapping the button starts an interface login if the
 * network is up, or shows a toast if not. The dialog observes the Login singleton and closes
 * itself once it is notified of a valid user or skip-login is configured. It unregisters from
 * Login in dismiss().
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帐号冲突拦截
 */
public class AccountIntercept {

    /**
     * The result listener does nothing; closing the dialog is handled by update() when Login
     * notifies its observers.
     */
    private static void login(Activity activity) {
        ApiAccount.doLogin(activity, ApiAccount.LOGIN_INTERFACE, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                // Do nothing.
            }
        });
    }

    private static void loginPopUp(AlListener<LoginPopUpModel> listener) {
        // Request body is the device parameters plus the current user's state and a fixed popup
        // key.
        HashMap<String, String> params = OperateProvider.get().devBody();
        params.put("state", OperateProvider.get().user().state);
        params.put("key", "sdk_login_popup");
        // The response is parsed into LoginPopUpModel and the listener gets the AlResult whether
        // or not the request succeeded.
        Request.post().api("https://api.example/openapiv2/label-index.html")
                .body(params)
                .execute(LoginPopUpModel.class, listener);
    }

    public static void showAccountInterceptDialog(final Activity activity) {
        // With the flag off, no request is sent and no dialog appears.
        if (OperateProvider.get().config().login.singleLogin) {
            loginPopUp(new AlListener<LoginPopUpModel>() {
                @Override
                public void onFinished(AlResult<LoginPopUpModel> result) {
                    // Shown on failure too; the constructor then uses resource strings for every
                    // text.
                    new AccountInterceptDialog(activity, result).show();
                }
            });
        }
    }

    private static class AccountInterceptDialog extends ConfirmDialog implements Observer {

        /**
         * result.success() is checked separately for title, button label and content, so all three
         * come from one source. Registering as an observer here pairs with the removal in
         * dismiss().
         */
        private AccountInterceptDialog(final Activity activity,
                                       AlResult<LoginPopUpModel> result) {
            super(activity, new AbsDialog.Builder().title(result.success() ? result.data().title :
                            Res.getString(R.string.m4399_ope_account_intercept_dialog_title))
                            .positiveButton(result.success() ? result.data().name :
                                            Res.getString(R.string
                                                    .m4399_ope_account_intercept_dialog_action),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The network is checked at tap time. The dialog is
                                            // not dismissed here, so it stays up until a login
                                            // notification closes it.
                                            if (AlChecker.isNetworkValid()) {
                                                login(activity);
                                            } else {
                                                ActivityExt.toast(R.string.m4399_network_error_no_connection);
                                            }
                                        }
                                    }),
                    result.success() ? result.data().content : Res.getString(R.string
                            .m4399_ope_account_intercept_dialog_content));

            Login.singleton().addObserver(this);
        }

        @Override
        public void dismiss() {
            // Unregisters before calling super.dismiss(), so the observer is removed even if
            // super.dismiss() throws. Any Throwable from it is swallowed.
            Login.singleton().deleteObserver(this);

            try {
                super.dismiss();
            } catch (Throwable ignore) {

            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Notifications with any other argument type are ignored. A UserModel closes the
            // dialog when it is valid or when skip-login is configured.
            if (arg instanceof UserModel) {
                if (((UserModel) arg).isValid() || OperateProvider.get().config().login
                        .skipLogin) {
                    dismiss();
                }
            }
        }
    }

    /**
     * Holds popup texts taken from the response; name becomes the dialog's button label.
     */
    private static class LoginPopUpModel implements ResponseModel {

        String title;
        String content;
        String name;
        String func;

        @Override
        public boolean isSuccess(int constantCode, JSONObject data) {
            // Success is decided by the JSONLint chain on the "code" key (against 200) and on a
            // non-empty "result" key.
            return new JSONLint()
                    .same(200, "code")
                    .notEmpty("result")
                    .on(data);
        }

        @Override
        public void parse(JSONObject data) {
            // org.json optString returns an empty string for missing keys, so title and content
            // are never null after parsing.
            content = data.optString("content");
            title = data.optString("title");

            // Only the first button is read. A missing array or a non-object first entry leaves
            // name and func null.
            JSONArray buttons = data.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject okButton = buttons.optJSONObject(0);
                if (okButton != null) {
                    name = okButton.optString("name");
                    func = okButton.optString("func");
                }
            }
        }
    }
}
