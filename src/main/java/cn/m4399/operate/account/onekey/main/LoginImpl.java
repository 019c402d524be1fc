/*
 * Contract that each operator-specific one-key login implementation fulfils, plus the type strings
 * used to pick one. The Cm, Ct and Cu prefixed names are the service types that MNC.loginImpl
 * switches on. MOBILE, UNICOM and TELECOM equal the lowercased MNC names used as MajorTypes keys.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.account.onekey.api.AccountNegotiation;
import cn.m4399.operate.account.onekey.api.LoginUiModel;
import cn.m4399.operate.account.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.api.PreLoginStatus;

public interface LoginImpl {

    String MOBILE = "mobile";
    String UNICOM = "unicom";

    String TELECOM = "telecom";

    String CtMobile = "CtMobile";
    String CtTelecom = "CtTelecom";
    String CtUnicom = "CtUnicom";

    String CuMobile = "CuMobile";
    String CuTelecom = "CuTelecom";
    String CuUnicom = "CuUnicom";

    String CmMobile = "CmMobile";
    String CmTelecom = "CmTelecom";
    String CmUnicom = "CmUnicom";

    /**
     * CM, WO and CT are the MajorTypes values, and UC holds the same string as UNICOM.
     */
    String CT = "tianyi";

    String CM = "cmcc";

    String UC = "unicom";

    String WO = "wo";

    void canSupport(OnResultListener listener);

    String serviceType();

    PreLoginStatus getPreLoginStatus();

    boolean hadInit();

    void init(ClientConfig config, OnResultListener listener);

    void login(Activity activity, ClientConfig config, LoginUiModel model, OnLoginFinishedListener loginFinishedListener, AccountNegotiation negotiation);

    void onNegotiateFinished(String username);
}
