/*
 * Posts a token-exchange request and turns the resulting LoginResult into a callback: a User on
 * code 100, a multi-account negotiation, or an error. Each call starts a timing Event that is
 * ended only on success. Each failure goes through LoginContext.onLoginError and is committed as
 * an Exp report tagged with the p3rd name, version, operator type and app id.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.account.onekey.api.AccountNegotiation;
import cn.m4399.operate.account.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.account.onekey.api.User;
import cn.m4399.operate.account.onekey.report.Event;
import cn.m4399.operate.account.onekey.report.Exp;
import cn.m4399.operate.account.onekey.report.ExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

import org.json.JSONObject;

public class LoginResultProvider {

    private static final String SUBJECT_LOGIN = "login";
    private static final String SUBJECT_MULTI_LOGIN = "multi_login";

    private final String p3rdName;
    private final String p3rdVersion;
    private final String mnType;

    /**
     * Stays null until withAppId is called. newEvent and the error report read it at the time they
     * run, so it must be set before provide to appear in them.
     */
    private String appId;

    public LoginResultProvider(String p3rdName, String p3rdVersion, String mnType) {
        this.p3rdName = p3rdName;
        this.p3rdVersion = p3rdVersion;
        this.mnType = mnType;
    }

    private Event newEvent() {
        return new Event().filter(p3rdName, mnType, appId).action("login").start();
    }

    /**
     * LoginContext.onLoginError notifies the listener, clears the stored listener and may reset
     * the client config; the report is committed after that.
     */
    private void onLoginError(OnLoginFinishedListener loginFinishedListener, AlResult<?> result, String subject) {
        LoginContext.onLoginError(loginFinishedListener, result.code(), result.message());
        JSONObject exp = new Exp().subject(subject).result(result).provider(p3rdName, p3rdVersion, mnType, appId).build();
        ExpReport.commit(exp);
    }

    /**
     * Used when a negotiation is available. A successful response with any code other than 100
     * goes to onMultiAccount with the masked phone and candidate list, unless the negotiation is a
     * NullNegotiation, in which case it is reported as a login error.
     */
    public void provide(String api, Map<String, String> body, final OnLoginFinishedListener loginFinishedListener, final AccountNegotiation negotiation) {
        final Event event = newEvent();
        Request.post()
                .api(api)
                .body(body)
                .execute(LoginResult.class, new AlListener<LoginResult>() {

                    @Override
                    public void onFinished(AlResult<LoginResult> result) {
                        AlLog.v("****** 4.0 Login-Exchange token: %s", result);
                        AlLog.d("====== 4.0 Login-Exchange token: %s", result.success());
                        if (result.success()) {
                            LoginResult loginResult = result.data();

                            // Code 100 means the login succeeded.
                            if (result.code() == 100) {
                                // The event is ended only here, so failed or negotiated attempts
                                // never end it.
                                event.end();
                                loginFinishedListener.onLoginFinished(0L, result.message(), User.fromResult(loginResult));
                                return;
                            } else if (!(negotiation instanceof NullNegotiation)) {
                                negotiation.onMultiAccount(loginResult.desensitizedPhone, loginResult.candidates);
                                return;
                            }
                        }

                        onLoginError(loginFinishedListener, result, SUBJECT_LOGIN);
                    }
                });
    }

    /**
     * Accepts only code 100; every other response, successful or not, is reported under the
     * multi_login subject.
     */
    public void provide(String api, Map<String, String> body, final OnLoginFinishedListener loginFinishedListener) {
        final Event event = newEvent();
        Request.post()
                .api(api)
                .body(body)
                .execute(LoginResult.class, new AlListener<LoginResult>() {

                    @Override
                    public void onFinished(AlResult<LoginResult> result) {
                        AlLog.v("****** 4.1 Login-Exchange token: %s", result);
                        AlLog.d("====== 4.1 Login-Exchange token: %s", result.success());
                        if (result.success() && result.code() == 100) {
                            event.end();
                            loginFinishedListener.onLoginFinished(0L, result.message(), User.fromResult(result.data()));
                        } else {
                            onLoginError(loginFinishedListener, result, SUBJECT_MULTI_LOGIN);
                        }
                    }
                });
    }

    public void withAppId(String appId) {
        this.appId = appId;
    }
}
