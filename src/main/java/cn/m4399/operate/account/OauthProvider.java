/*
 * Requests OAuth data from the server and checks that login page URLs are reachable. checkHijacked
 * sends a HEAD request and turns any failure into BAD after reporting it; checkLoginUrl chains it,
 * main then backup, and returns the first URL that passes. The two provide overloads post to
 * API_OAUTH and deliver an OauthModel, one with the saved login source and cloud data, the other
 * with history usernames and, optionally, the current state.
 */
package cn.m4399.operate.account;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.report.OpeExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Map;

class OauthProvider {
    // The version 2 of oauth server.
    private static final String API_OAUTH = "https://m.oauth-api.example/openapiv2/oauth.html";

    void checkHijacked(final String reportAction, final String url,
                       final AlListener<Void> listener) {
        // On newer versions any non-success response, network errors included, is reported and
        // mapped to BAD; in both branches the listener is called once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Request.head()
                   .api(url)
                   .execute(JSONModel.class, new AlListener<JSONModel>() {
                       @Override
                       public void onFinished(AlResult<JSONModel> response) {
                           if (response.success()) {
                               listener.onFinished(AlResult.OK);
                               return;
                           }
                           new OpeExpReport().action(reportAction)
                                             .url(url)
                                             .statusCode(response.code())
                                             .errorResponse(response.message())
                                             .report();
                           listener.onFinished(AlResult.BAD);
                       }
                   });
        } else {
            // Skip the validation on android 4.4 and below.
            listener.onFinished(AlResult.OK);
        }
    }

    /**
     * Example: main fails and backup passes, so the listener gets OK with the backup string; if
     * both fail it gets error code 23 and the URL-error message.
     */
    void checkLoginUrl(final String main, final String backup,
                       final AlListener<String> listener) {
        // Request the main url to determine whether it has been hijacked.
        checkHijacked("login.web.validate_main", main,
                      new AlListener<Void>() {
                          @Override
                          public void onFinished(AlResult<Void> response) {
                              if (response.success()) {
                                  // Use main url anyway
                                  listener.onFinished(new AlResult<>(AlResult.OK, main));
                              } else {
                                  // Request backup url.
                                  checkHijacked("login.web.validate_backup",
                                                backup, new AlListener<Void>() {
                                      @Override
                                      public void onFinished(AlResult<Void> response) {
                                          if (response.success()) {
                                              // Use backup url anyway
                                              listener.onFinished(
                                                      new AlResult<>(AlResult.OK, backup));
                                          } else {
                                              // Both main and backup url have been hijacked.
                                              listener.onFinished(
                                                      new AlResult<String>
                                                              (23, false,
                                                               R.string.m4399_ope_account_url_error));
                                          }
                                      }
                                  });
                              }
                          }
                      }
        );
    }

    /**
     * Provide the infos from local user.
     *
     * @param user The local sdk user. It may has a state param. Fetch the
     *             other infos from provider.
     * @param listener Callback for the result.
     */
    void provide(UserModel user, AlListener<OauthModel> listener) {
        Map<String, String> body = OperateProvider.get()
                                                  .devBody();
        body.put("state", user.state);
        // The source is the account type saved by LoginWebFragment.onLoginFinished, or "4399" if
        // none was saved.
        body.put("source", SdkPreference.get("key_login_type", "4399"));
        String cloudExt = SdkPreference.get("key_cloud_ext", "");
        // cloud_ext is sent only when non-empty; Logout resets it to "".
        if (!TextUtils.isEmpty(cloudExt)) {
            body.put("cloud_ext", cloudExt);
        }
        Request.post()
               .api(API_OAUTH)
               .body(body)
               .execute(OauthModel.class, listener);
    }

    /**
     * carryState adds the current provider user's state; the body always carries history usernames
     * and top_bar.
     */
    void provide(final boolean carryState, final AlListener<OauthModel> listener) {
        final OperateProvider provider = OperateProvider.get();
        // Prepare the post body.
        final Map<String, String> body = provider.devBody();
        body.put("usernames", HistoryAccount.provide());
        if (carryState) {
            body.put("state", provider.user()
                                      .state);
        }
        body.put("top_bar", "1");

        // Request oauth.
        Request.post()
               .api(API_OAUTH)
               .body(body)
               .execute(OauthModel.class, new AlListener<OauthModel>() {
                   @Override
                   public void onFinished(AlResult<OauthModel> response) {
                       // Only server-side failures are reported, not network errors; every result
                       // still reaches the listener below.
                       if (!response.success() && !response.isNetworkError()) {
                           new OpeExpReport().action("login.web.request_url")
                                             .statusCode(response.code())
                                             .errorResponse(response.message())
                                             .params(body)
                                             .report();
                       }
                       try {
                           // Catching here keeps a listener exception from propagating back into
                           // the network callback.
                           listener.onFinished(response);
                       } catch (Throwable e) {
                           // Errors thrown by the listener are ignored.
                       }
                   }
               });
    }

}
