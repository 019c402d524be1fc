package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.OnResultListener;
import cn.m4399.operate.account.onekey.report.Exp;
import cn.m4399.operate.account.onekey.report.ExpReport;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * p3rd login service provider.
 */
class LoginImplProvider {

    private static final String SUBJECT_SELECT_PROVIDER = "select_p3rd";

    private LoginImpl mLoginImpl;

    private boolean hasMobileNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobileInfo != null && mobileInfo.isConnected();
    }

    private void onNoImpl(AlResult<?> result) {
        JSONObject exp = new Exp().subject(SUBJECT_SELECT_PROVIDER).result(result).build();
        ExpReport.commit(exp);
    }

    /**
     * Null before any selection, after the operator resolved to MNC.Other and after a failed init.
     */
    LoginImpl provide() {
        return mLoginImpl;
    }

    /**
     * Select the {@link LoginImpl p3rd service} and store the reference.
     * <p> If switch service to other operator, then enter {@link LoginImpl#init(ClientConfig, OnResultListener)} to
     * init it.
     *
     * @param pref The client config used to choose the {@link LoginImpl p3rd service}.
     */
    void provide(ClientConfig pref, final Suppler suppler) {
        // supply is called exactly once per call, either synchronously or after the impl's init.
        MNC mn = MNC.current();
        Object serviceType = mLoginImpl == null ? MNC.Other : mLoginImpl.serviceType();
        AlLog.v("****** x.0 Init LoginImpl, %s ----> %s", serviceType, mn.name());

        AlResult<?> result;
        if (mn == MNC.Other) {
            mLoginImpl = null;
            String message = Res.getString(R.string.m4399_login_error_over_limit);
            suppler.supply(-10008L, message, null);

            // The selection failure is reported only with a connected mobile network and a
            // non-empty SIM operator code. Without a SIM or mobile data, nothing is reported.
            if (hasMobileNetwork() && !TextUtils.isEmpty(MNC.value())) {
                result = new AlResult<>(-10008, false, message);
            } else {
                return;
            }
        } else {
            // getPreLoginStatus reads the current impl, so newPhoneNo comes from the previous impl
            // or from the placeholder status.
            boolean newPhoneNo = LoginContext.get().getPreLoginStatus().newPhoneNo();
            String mnName = mn.name().toLowerCase();
            String serviceType1 = pref.getServiceType(newPhoneNo, mnName);
            AlLog.v(
                    "****** use service serviceType: newPhoneNo-%s, mnName-%s, serviceType-%s",
                    newPhoneNo,
                    mn.name(),
                    serviceType1);

            final LoginImpl impl = mn.loginImpl(
                    serviceType1,
                    MNC.MajorTypes.opt(mnName, "unknown"));
            if (impl != null) {
                // An impl with the same service type is reused, so its init is not repeated.
                if (mLoginImpl != null
                        && mLoginImpl.serviceType().equals(impl.serviceType())) {
                    AlLog.v("****** x.1 Use current LoginImpl ");
                    suppler.supply(0, "OK", mLoginImpl);
                    return;
                }

                // Set before init completes, so provide() already returns it during init. If init
                // fails, the supplier gets null and the field is cleared, so init runs again next time.
                mLoginImpl = impl;
                impl.init(pref, new OnResultListener() {

                    @Override
                    public void onResult(long code, String message) {
                        AlLog.v("****** x.1 Init LoginImpl: %s, %s", code, message);
                        AlLog.d("====== x.1 Init LoginImpl: %s, %s", code, message);
                        if (code != 0 && mLoginImpl == impl) {
                            mLoginImpl = null;
                        }
                        suppler.supply(code, message, code == 0 ? mLoginImpl : null);
                    }
                });

                return;
            } else {
                String message = Res.getString(R.string.m4399_login_error_over_limit);
                suppler.supply(-10008L, message, null);
                result = new AlResult<>(-10008, false, message);
            }
        }

        onNoImpl(result);
    }

    interface Suppler {

        void supply(long code, String message, LoginImpl loginImpl);
    }
}
