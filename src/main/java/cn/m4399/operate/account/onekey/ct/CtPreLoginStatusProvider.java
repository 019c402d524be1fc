/*
 * Owns the current CtPreLoginStatus and the SDK pre-login requests that refresh it. init stores
 * the app id and network type and runs a first pre-login. provide reuses a still-valid status or
 * requests a new one, while reset discards the status and requests a new one in the background.
 * Each request replaces status in the SDK callback, ends a timing event on success or reports the
 * raw reply on failure, and then calls the caller's listener. Before init, events and reports
 * carry null for both the app id and the type.
 */
package cn.m4399.operate.account.onekey.ct;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.report.Event;
import cn.m4399.operate.account.onekey.report.Exp;
import cn.m4399.operate.account.onekey.report.ExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

class CtPreLoginStatusProvider {
    private CtPreLoginStatus status;
    private String appId;
    private String mnType;
    private final CtSetting setting;

    CtPreLoginStatusProvider() {
        this.status = new CtPreLoginStatus();
        // Every pre-login request made by this provider uses this same settings object.
        this.setting = new CtSetting(5000, 5000, 10000);
    }

    private boolean hadPreLogin() {
        return status.hadPreLogin();
    }

    void init(final String appId, final String mnType,
               final OnResultListener onLogListener) {
        this.appId = appId;
        this.mnType = mnType;

        // Pre-login once when the SDK is initialized.
        preLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                AlLog.d("====== 1.2 Pre-Login Ct SDK: %s", hadPreLogin());
                AlLog.v("****** 1.2 Pre-Login Ct SDK: %s", result);
                onLogListener.onResult(status.code, status.message());
            }
        });
    }

    public PreLoginStatus get() {
        // Builds a new PreLoginStatus from the current code and operator type on each call, so a
        // later refresh does not change an object that was already returned.
        return status != null ? new PreLoginStatus(status.code, status.operatorType, 2, "") :
                new PreLoginStatus(80104L, 3, 3, "");
    }

    void preLogin(final ResultListener listener) {
        // The event starts, and the network value is read, before the request is sent, so a
        // failure report carries the network at request time.
        final Event event = new Event()
                .filter("tianyi", mnType, appId).action("pre_login")
                .start();
        final String network = MNC.value();

        CtAuth.getInstance().requestPreLogin(setting, new ResultListener() {
            @Override
            public void onResult(String result) {
                // status is assigned before the caller's listener runs, so that listener sees the
                // new result through hadPreLogin and status.
                status = CtPreLoginStatus.fromResult(result);
                if (status.hadPreLogin()) {
                    event.end();
                } else {
                    ExpReport.commit(new Exp()
                            .subject("pre_login")
                            .putObject("p3rdErr", result)
                            .provider("tianyi", "4.5.9", network, appId)
                            .build());
                }

                listener.onResult(result);
            }
        });
    }

    void provide(final AlListener<CtPreLoginStatus> listener) {
        // A valid cached status answers at once with AlResult.OK and sends no request; otherwise
        // the listener gets the new status's code, its validity as the success flag and its
        // message.
        if (hadPreLogin()) {
            AlLog.d("====== 2.1.0 Ct SDK use current preLogin state");
            listener.onFinished(new AlResult<CtPreLoginStatus>(AlResult.OK));
            return;
        }

        preLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                AlLog.d("====== 2.1.1 Ct SDK preLogin: %s", hadPreLogin());
                AlLog.v("****** 2.1.1 Ct SDK preLogin: %s", result);

                listener.onFinished(new AlResult<>(status.code, hadPreLogin(), status.message()));
            }
        });
    }

    void reset() {
        // Replacing status first makes hadPreLogin false right away, so a provide call made before
        // the new reply arrives starts its own request.
        status = new CtPreLoginStatus();
        preLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                AlLog.d("====== 3.4: reset Ct SDK pre-login status: %s", hadPreLogin());
                AlLog.v("====== 3.4: reset Ct SDK pre-login status: %s", status);
            }
        });
    }

}
