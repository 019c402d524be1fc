/*
 * Ends the current user's session by telling the logout API, stopping the delay helper's time
 * observer and clearing stored account state. The no-argument form runs the shared cleanup,
 * clearing the stored account, then reports a non-user logout to the global listener. The
 * two-argument form is that shared cleanup and makes no listener callback. The boolean form also
 * marks the SDK uninitialised, destroys the anti-addiction controller and shows the account
 * intercept dialog. Logout requests are committed without a listener, so their outcome never
 * affects the local cleanup.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

class Logout {
    private static final String API_LOGOUT = "https://m.oauth-api.example/openapiv2/oauth-out.html";


    static void logout() {
        // Passes true so the stored account is cleared, then reports false to the listener, which
        // is not null-checked on this path.
        logout(OperateProvider.get()
                              .user(), true);
        OperateCenter.getInstance()
                     .getOnInitGlobalListener()
                     .onUserAccountLogout(false);
    }

    static void logout(UserModel user, boolean clearUserEntryCache) {
        // The server is told only for a valid user, but the local cleanup below runs regardless.
        if (user.isValid()) {
            requestLogout(user);
        }
        if (OperateProvider.get()
                           .getDelayHelper() != null) {
            OperateProvider.get()
                           .getDelayHelper()
                           .removeTimeObserver();
        }
        if (clearUserEntryCache) {
            ApiAccount.clearCurrentAccount();
        }
        // Resetting this to "" stops OauthProvider.provide from sending cloud_ext.
        SdkPreference.set("key_cloud_ext", "");
    }

    static void logout(boolean isLogoutByUser) {
        UserModel user = OperateProvider.get()
                                        .user();
        if (user.isValid()) {
            if (OperateProvider.get()
                               .getDelayHelper() != null) {
                OperateProvider.get()
                               .getDelayHelper()
                               .removeTimeObserver();
            }

            // Unlike requestLogout, the body comes from devBody rather than devBodyUseUid; both
            // add the user's state.
            Map<String, String> body = OperateProvider.get()
                                                      .devBody();
            body.put("state", user.state);
            Request.post()
                   .api(API_LOGOUT)
                   .body(body)
                   .commit();
        }

        ApiAccount.clearCurrentAccount();
        // After the account is cleared the SDK is marked uninitialised with an empty User.
        ApiInitialize.initialized(false, new User());

        OperateProvider.get().getAntiController().destroy();
        // User account logout
        OperateCenter.OnInitGlobalListener onInitGlobalListener =
                OperateCenter.getInstance()
                             .getOnInitGlobalListener();
        if (null != onInitGlobalListener) {
            // The caller's flag is passed straight through, so the listener can tell a
            // user-initiated logout from others.
            onInitGlobalListener.onUserAccountLogout(isLogoutByUser);
        }
        AccountIntercept.showAccountInterceptDialog(OperateProvider.get()
                                                                   .gameActivity());
    }

    private static void requestLogout(UserModel user) {
        Map<String, String> body = OperateProvider.get()
                                                  .devBodyUseUid(user.uid);
        body.put("state", user.state);
        Request.post()
               .api(API_LOGOUT)
               .body(body)
               .commit();
    }
}
