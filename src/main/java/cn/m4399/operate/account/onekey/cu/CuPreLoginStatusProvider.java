/*
 * Keeps one cached pre-login status and refreshes it through the SDK's cuGetToken. init stores the
 * app id, mobile type and newer-check flag, then runs preLogin; provide reuses the cached status
 * while it is still valid and otherwise runs preLogin again. preLogin replaces the cached status
 * with the parsed reply and, on success with the check enabled, chains checkNewPhoneNo, which
 * posts the access code to a server to set newPhoneNo. Failures at either step go to ExpReport,
 * and get, accessCode and mobile return defaults while nothing is cached.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;
import cn.m4399.operate.account.onekey.main.Api;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginContext;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.report.Event;
import cn.m4399.operate.account.onekey.report.Exp;
import cn.m4399.operate.account.onekey.report.ExpReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.Request;

import com.unicom.online.account.shield.ResultListener;
import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;

import org.json.JSONObject;

class CuPreLoginStatusProvider {
    /**
     * Null until the first SDK reply; afterwards replaced by each reply, by a failed check result,
     * or by reset.
     */
    private CuPreLoginStatus preLoginStatus;
    /**
     * Set by init and read by every later preLogin and check request.
     */
    private boolean enableNewerCheck;
    private String appId, mnType;

    /**
     * 查询用户是否新号码
     */
    private void checkNewPhoneNo(final String mnc, final ResultListener listener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "check");
        // The token sent for checking is the access code of the pre-login that just succeeded.
        final String accessToken = preLoginStatus.resAccessCode;
        map.put("accessToken", accessToken);
        final String clientId = LoginContext.get().clientId();
        map.put("clientId", clientId);
        final String packageName = App.packageName();
        map.put("packageName", packageName);
        map.put("service", mnType);
        map.put("username", "");
        // The sign covers the same five values, in this order, that go into the body, so changing
        // a body value means changing these arguments too.
        String sign = Api.sign(accessToken, clientId, packageName, mnType, "");
        map.put("sign", sign);

        // The event is ended only on success; a failure is reported as an Exp instead.
        final Event e = new Event()
                .filter("unicom", mnType, appId)
                .action("check_phone")
                .start();
        Request.post()
                .api(ClientConfig.cuApi())
                .body(map)
                .execute(CuNewerStatus.class, new AlListener<CuNewerStatus>() {

                    @Override
                    public void onFinished(AlResult<CuNewerStatus> result) {
                        if (result.success()) {
                            e.end();
                            CuNewerStatus data = result.data();
                            // Only the newPhoneNo flag changes here; the rest of the pre-login
                            // status is kept.
                            preLoginStatus.newPhoneNo = data.newer;
                        } else {
                            JSONObject exp = new Exp().subject("check_phone").result(result).provider("unicom",
                                    "6.1.1", mnc, appId).build();
                            ExpReport.commit(exp);
                            // The replacement has resExp 0, so hadPreLogin is false afterwards and
                            // the next provide call runs preLogin again.
                            preLoginStatus = new CuPreLoginStatus(result);
                        }
                        // Both branches answer the listener exactly once with the toString form.
                        listener.onResult(preLoginStatus.toString());
                    }
                });
    }

    private boolean hadPreLogin() {
        return preLoginStatus != null && preLoginStatus.hadPreLogin();
    }

    /**
     * 1.2 预取号
     */
    private void preLogin(final ResultListener listener) {
        final Event e = new Event()
                .filter("unicom", mnType, appId)
                .action("pre_login")
                .start();
        final String mnc = MNC.value();

        final UniAccountHelper accountHelper = UniAccountHelper.getInstance();
        accountHelper.clearCache();
        // Requests a token with a limit of 1000 * 10 = 10000 ms.
        accountHelper.cuGetToken(1000 * 10, new ResultListener() {
            @Override
            public void onResult(String result) {
                preLoginStatus = CuPreLoginStatus.fromResult(result);
                if (preLoginStatus.hadPreLogin()) {
                    e.end();
                    // With the check enabled, checkNewPhoneNo answers the listener instead, and
                    // the return keeps it from being called a second time.
                    if (enableNewerCheck) {
                        checkNewPhoneNo(mnc, listener);
                        return;
                    }
                } else {
                    // The failure report carries the whole parsed status as its p3rdErr payload.
                    JSONObject exp = new Exp().subject("pre_login")
                            .putObject("p3rdErr", preLoginStatus.toJSON())
                            .provider("unicom", "6.1.1", mnc, appId)
                            .build();
                    ExpReport.commit(exp);
                }
                listener.onResult(preLoginStatus.toString());
            }
        });
    }

    String accessCode() {
        return preLoginStatus != null ? preLoginStatus.resAccessCode : "";
    }

    PreLoginStatus get() {
        // With nothing cached, reports code 80104 and carrier index 3, the same code
        // CuPreLoginStatus starts with.
        return preLoginStatus != null ? preLoginStatus.toStatus() :
                new PreLoginStatus(80104L, 3, 3, "");
    }

    void init(String appId, String mobileType, boolean newerCheck, final OnResultListener listener) {
        this.appId = appId;
        this.mnType = mobileType;
        this.enableNewerCheck = newerCheck;
        preLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                // preLoginStatus is always set here, because preLogin assigns it before any
                // listener call.
                AlLog.d("====== 1.2 Pre-Login CU SDK: %s", hadPreLogin());
                AlLog.v("****** 1.2 Pre-Login CU SDK: %s", result);
                // Passes on the code and message even when the status has already expired.
                listener.onResult(preLoginStatus.resultCode, preLoginStatus.resultMsg);
            }
        });
    }

    String mobile() {
        return preLoginStatus != null ? preLoginStatus.resFakeMobile : "";
    }

    void provide(final AlListener<CuPreLoginStatus> listener) {
        if (hadPreLogin()) {
            AlLog.d("====== 2.1.0 CU SDK use current preLogin state");
            // The OK result carries no status data; callers read it through get, accessCode or
            // mobile.
            listener.onFinished(new AlResult<>(AlResult.OK));
        } else {
            // auto-pre login again.
            preLogin(new ResultListener() {
                @Override
                public void onResult(String result) {
                    AlLog.d("====== 2.1.1 CU SDK preLogin: %s", hadPreLogin());
                    AlLog.v("****** 2.1.1 CU SDK preLogin: %s", result);
                    // The success flag is hadPreLogin, so a reply with code 0 but an exp already
                    // passed is reported as a failure.
                    listener.onFinished(new AlResult<>(preLoginStatus.resultCode, preLoginStatus.hadPreLogin(),
                            preLoginStatus.resultMsg));
                }
            });
        }
    }

    void reset() {
        // Uses a fresh default instance (code 80104) rather than null, so get builds its status
        // from that instance and not from its null fallback.
        preLoginStatus = new CuPreLoginStatus();
    }
}
