/*
 * Asks the server whether the current user is a coin-value test user, but only when the config
 * switch is on. Positive answers are remembered per uid in a static set, so later checks for that
 * uid skip the request. The last successful reply is kept in model, which isBzTestUser reads, and
 * the listener gets the boolean as result data.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class BzTestUserCheck {
    private static final String API_CHECK_USER = "https://api.operate.example/openapiv2/pay-virtualRecharge.html";
    /**
     * Static, so it is shared by every instance for the life of the process; only positive uids
     * are added, so other users are asked again on every check.
     */
    protected static final Set<String> BzTestHistory = new HashSet<>();
    private BzUserModel model;

    void checkBzTestUser(final AlListener<Boolean> listener) {
        final OperateProvider provider = OperateProvider.get();
        final UserModel user = provider.user();
        boolean bzSw = ApiRecharge.singleton().config().bzTestSwitched;
        AlLog.v("%s, %s, %s", BzTestHistory, bzSw, user.uid);
        if (!bzSw) {
            // With the switch off the result is OK with false, so feedBeforePay still goes on to
            // open the recharge screen.
            listener.onFinished(new AlResult<>(AlResult.OK, false));
        } else if (BzTestHistory.contains(user.uid)) {
            listener.onFinished(new AlResult<>(AlResult.OK, true));
        } else {
            Request.post().api(API_CHECK_USER).body(provider.devBody().chain("state", user.state))
                    .execute(BzUserModel.class, new AlListener<BzUserModel>() {

                        @Override
                        public void onFinished(AlResult<BzUserModel> res) {
                            if (res.success()) {
                                model = res.data();
                                if (model.isBzTestUser) {
                                    BzTestHistory.add(user.uid);
                                }
                                listener.onFinished(new AlResult<>(res, model.isBzTestUser));
                            } else {
                                // A failed request passes on the response's code and message with
                                // false; feedBeforePay then reports it as code 5.
                                listener.onFinished(new AlResult<>(res, false));
                            }
                        }
                    });
        }
    }

    boolean isBzTestUser() {
        return model != null && model.isBzTestUser;
    }

    private static class BzUserModel implements ResponseModel {

        boolean isBzTestUser;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // A reply counts as success only with code 200 and a result field present.
            return new JSONLint().same(200, "code").exist("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // is_white equal to 1 means a test user; a missing field or any other value means not.
            this.isBzTestUser = json.optInt("is_white", 0) == 1;
        }
    }
}
