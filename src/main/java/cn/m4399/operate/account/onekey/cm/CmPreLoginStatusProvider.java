/*
 * Keeps the latest pre-login status and runs a new pre-login whenever that status is missing,
 * failed or expired. init must run first because preLogin reads config and mnType; init stores
 * them and answers its listener with the first result. provide reuses a valid status or fetches a
 * new one, and reset clears the status and starts a refresh whose result is only logged. A
 * successful pre-login ends a timed event, while a failed one is reported together with the raw
 * response.
 */
package cn.m4399.operate.account.onekey.cm;

import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.report.Event;
import cn.m4399.operate.account.onekey.report.Exp;
import cn.m4399.operate.account.onekey.report.ExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

import q.e;

class CmPreLoginStatusProvider {
    private final static int CODE_REQUEST_TOKEN = 111;
    ClientConfig config;
    CmPreLoginStatus status;
    String mnType;

    private boolean hadPreLogin() {
        return status != null && status.hadPreLogin();
    }

    private void preLogin(final e listener) {
        // The event starts before the request and is ended only when the new status is valid; on
        // failure a report is committed instead.
        final Event event = new Event().filter("cmcc", mnType, config.cmId())
                .action("pre_login").start();
        // Record run-time ISP before the action starts.
        final String mnValue = MNC.value();
        // The status field is replaced inside this callback before the caller's listener runs, so
        // the listeners read the new status through the field.
        CmLoginImpl.authHelper().g(config.cmId(), config.cmKey(), new e() {
            @Override
            public void onGetTokenComplete(int code, JSONObject result) {
                status = CmPreLoginStatus.fromResult(result);
                if (status.hadPreLogin()) {
                    event.end();
                } else {
                    JSONObject exp = new Exp().subject("pre_login").putObject("p3rdErr", result)
                            .provider("cmcc", "5.9.6", mnValue, config.cmId())
                            .build();
                    ExpReport.commit(exp);
                }

                listener.onGetTokenComplete(code, result);
            }
        });
    }

    PreLoginStatus get() {
        // With no status yet, fixed defaults 80104, 3 and 3 are returned; otherwise only the code
        // comes from the status, along with the current MNC ordinal.
        if (status != null) {
            return new PreLoginStatus(status.resultCode,
                    MNC.current().ordinal(), 0, "");
        }
        return new PreLoginStatus(80104L, 3, 3, "");
    }

    void init(String mnType, ClientConfig config, final OnResultListener listener) {
        this.mnType = mnType;
        this.config = config;
        preLogin(new e() {
            @Override
            public void onGetTokenComplete(int code, JSONObject result) {
                AlLog.d("====== 1.2 Pre-Login CmUnion SDK: %s", hadPreLogin());
                AlLog.v("****** 1.2 Pre-Login CmUnion SDK: %s", result);

                // Passes the aligned code, so a successful pre-login reaches init's listener as 0.
                listener.onResult(status.resultCode, status.resultDesc);
            }
        });
    }

    void provide(final AlListener<CmPreLoginStatus> listener) {
        // A valid status returns OK at once with no new request.
        if (hadPreLogin()) {
            AlLog.d("====== 2.1.0 CmUnion use current preLogin state");
            listener.onFinished(new AlResult<CmPreLoginStatus>(AlResult.OK));
            return;
        }
        preLogin(new e() {
            @Override
            public void onGetTokenComplete(int code, JSONObject result) {
                AlLog.d("====== 2.1.1 CmUnion preLogin now: %s", hadPreLogin());
                AlLog.v("****** 2.1.1 CmUnion preLogin now: %s", result);

                // Success is judged by hadPreLogin, so a code of 0 whose deadline has already
                // passed still counts as a failure.
                listener.onFinished(new AlResult<>(status.resultCode, hadPreLogin(),
                        status.resultDesc));
            }
        });
    }

    void reset() {
        // Invalidating first makes provide start its own pre-login until this refresh completes
        // and stores a valid status.
        status = new CmPreLoginStatus();
        preLogin(new e() {
            @Override
            public void onGetTokenComplete(int code, JSONObject result) {
                AlLog.d("====== 5.0 CmUnion reset token: %s", hadPreLogin());
                AlLog.v("****** 5.0 CmUnion reset token: %s", result);
            }
        });
    }
}
