/*
 * Decides whether the current user passes authentication. A skip-listed state short-circuits with
 * 53; otherwise one POST fetches an AuthModel behind a progress dialog. A passed status returns 50
 * and a response without a main button returns 57. Anything else is handed to LogicDialogFactory,
 * and its result reaches the caller except in the restart case handled below.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.HashSet;

public class ApiAuthentication {
    private static final String API_FLEX = "https://api.example/openapiv2/flex-index.html";

    /**
     * A shared static set, compared against the user's state string before any request is made.
     */
    static final HashSet<String> skipList = new HashSet<>();

    private void onFinished(OpeResultListener listener, int status, int message) {
        listener.onResult(status, Res.getString(message));
    }

    public void authenticate(final Activity activity, final OpeResultListener listener) {
        // Users whose state is in skipList bypass the authentication.
        String userLabel = OperateProvider.get().user().state;
        if (ApiAuthentication.skipList.contains(userLabel)) {
            onFinished(listener, 53, R.string.m4399_ope_auth_logic_skip);
            return;
        }

        // cannot know the auth status until request...
        final ProgressDialog progress = ProgressDialog.show(
                activity, R.string.m4399_ope_loading);
        HashMap<String, String> bodyMixed = OperateProvider.get().devBody().chain(
                "state", OperateProvider.get().user().state);
        Request.post().api(API_FLEX).body(bodyMixed).execute(
                AuthModel.class, new AlListener<AuthModel>() {
                    @Override
                    public void onFinished(AlResult<AuthModel> result) {
                        progress.dismiss();
                        if (result.success()) {
                            authenticate(activity, result.data(), listener);
                        } else {
                            // A failed request reports 57 with the request's own message rather
                            // than a string resource.
                            listener.onResult(57, result.message());
                        }
                    }
                });
    }

    private void authenticate(final Activity activity, final AuthModel model,
            final OpeResultListener listener) {
        // Status 50 is checked before the button, so a user who has passed needs no config at all.
        if (model.status == 50) {
            onFinished(listener, 50, R.string.m4399_ope_auth_logic_passed);
            return;
        }

        if (model.btnMain == null) {
            onFinished(listener, 57, R.string.m4399_ope_auth_logic_miss_config);
            return;
        }

        // Show logic; a pending result whose main button does more than close starts over.
        LogicDialogFactory.create(activity, model, new OpeResultListener() {
            @Override
            public void onResult(int status, String message) {
                AlLog.v("///===/// Authentication: %d, %s", status, message);
                if (status == 54 && !model.btnMain.justClose()) {
                    ApiAuthentication.this.authenticate(activity, listener);
                } else {
                    listener.onResult(status, message);
                }
            }
        }).show();
    }
}
