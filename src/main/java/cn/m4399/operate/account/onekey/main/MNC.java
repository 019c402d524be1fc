/*
 * Maps the SIM operator code to one of three operators or to Other, and supplies each operator's
 * logo, display name and privacy text resource ids. current and mnType share the same three code
 * groups: one returns the enum constant, the other the major type string. loginImpl builds the
 * implementation class from the Cm, Ct or Cu prefix of a service type, and MajorTypes converts a
 * lowercased constant name into its major type.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.cm.CmLoginImpl;
import cn.m4399.operate.account.onekey.ct.CtLoginImpl;
import cn.m4399.operate.account.onekey.cu.CuLoginImpl;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

/**
 * LoginImplProvider lowercases these constant names for the MajorTypes and service type lookups,
 * for example Telecom to telecom, so renaming a constant breaks those lookups.
 */
public enum MNC {
    /**
     * China Mobile Communications
     */
    Mobile {
        @Override
        public int defaultAppLogo() {
            return R.drawable.mobile_account_default_app_logo;
        }

        @Override
        public int displayName() {
            return R.string.m4399_login_sp_mobile;
        }

        @Override
        public int privacyProtocol() {
            return R.string.m4399_login_privacy_protocol_mobile;
        }
    },
    /**
     * China Unicom
     */
    Unicom {
        @Override
        public int defaultAppLogo() {
            return R.drawable.unicom_account_default_app_logo;
        }

        @Override
        public int displayName() {
            return R.string.m4399_login_sp_unicom;
        }

        @Override
        public int privacyProtocol() {
            return R.string.m4399_login_privacy_protocol_unicom;
        }
    },
    /**
     * China Telecom
     */
    Telecom {
        @Override
        public int defaultAppLogo() {
            return R.drawable.ct_account_default_app_logo;
        }

        @Override
        public int displayName() {
            return R.string.m4399_login_sp_telecom;
        }

        @Override
        public int privacyProtocol() {
            return R.string.m4399_login_privacy_protocol_telecom;
        }
    },
    //
    // Other normal mobile network operator
    //
    Other {
        // Other returns 0 for every resource id and null from loginImpl, so no implementation is
        // ever built for it.
        @Override
        public int defaultAppLogo() {
            return 0;
        }

        @Override
        public int displayName() {
            return 0;
        }

        @Override
        public LoginImpl loginImpl(String serviceType, String majorTypeInServer) {
            return null;
        }

        @Override
        public int privacyProtocol() {
            return 0;
        }
    };

    /**
     * Maps each operator name to its major type.
     */
    public static final ChainedMap<String, String> MajorTypes = new ChainedMap<String, String>()
            .chain(LoginImpl.MOBILE, LoginImpl.CM)
            .chain(LoginImpl.UNICOM, LoginImpl.WO)
            .chain(LoginImpl.TELECOM, LoginImpl.CT);

    /**
     * Any code outside the three groups, including the empty string from value(), gives Other; for
     * example, 46011 gives Telecom. These groups must stay in step with mnType.
     */
    public static MNC current() {
        String mnType = value();
        if ("46000".equals(mnType)
                || "46002".equals(mnType)
                || "46004".equals(mnType)
                || "46007".equals(mnType)) {
            return MNC.Mobile;
        } else if ("46001".equals(mnType)
                || "46006".equals(mnType)
                || "46009".equals(mnType)) {
            return Unicom;
        } else if ("46003".equals(mnType)
                || "46005".equals(mnType)
                || "46011".equals(mnType)) {
            return Telecom;
        }

        return Other;
    }

    /**
     * Takes the code as an argument instead of reading the SIM, and returns "unknown" for a code
     * that matches no group, the same fallback LoginImplProvider uses for MajorTypes.
     */
    public static String mnType(String mnc) {
        if ("46000".equals(mnc)
                || "46002".equals(mnc)
                || "46004".equals(mnc)
                || "46007".equals(mnc)) {
            return LoginImpl.CM;
        } else if ("46001".equals(mnc)
                || "46006".equals(mnc)
                || "46009".equals(mnc)) {
            return LoginImpl.UC;
        } else if ("46003".equals(mnc)
                || "46005".equals(mnc)
                || "46011".equals(mnc)) {
            return LoginImpl.CT;
        }

        return "unknown";
    }

    /**
     * Log the current mobile network operator and the p3rd version.
     *
     * @param version String resource of the p3rd version.
     */
    public static void showP3rdAndMNC(int version) {
        // The operator name comes from current(), so it reflects the SIM at the time of the call.
        String mnName = Res.getString(current().displayName());
        String p3rdVersion = Res.getString(version);
        String info = Res.getString(R.string.m4399_login_3rd_info, mnName, p3rdVersion);
        AlLog.e(info);
    }

    /**
     * @return the SIM operator code, or an empty string if the telephony service is unavailable
     */
    public static String value() {
        // Needs the application context to be set; the empty-string fallback is used only when no
        // TelephonyManager is returned.
        TelephonyManager manager = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getSimOperator();
        }

        return "";
    }

    public abstract int defaultAppLogo();

    public abstract int displayName();

    /**
     * The prefix of the service type picks the class, and the full service type plus the major
     * type are passed to it. For example, CuTelecom builds a CuLoginImpl with service type
     * CuTelecom. Unknown types return null, which LoginImplProvider reports as code -10008.
     */
    public LoginImpl loginImpl(String serviceType, String majorTypeInServer) {
        switch (serviceType) {
            case LoginImpl.CmTelecom:
            case LoginImpl.CmMobile:
            case LoginImpl.CmUnicom:
                return new CmLoginImpl(serviceType, majorTypeInServer);
            case LoginImpl.CtTelecom:
            case LoginImpl.CtMobile:
            case LoginImpl.CtUnicom:
                return new CtLoginImpl(serviceType, majorTypeInServer);
            case LoginImpl.CuTelecom:
            case LoginImpl.CuMobile:
            case LoginImpl.CuUnicom:
                return new CuLoginImpl(serviceType, majorTypeInServer);
            default:
                return null;
        }
    }

    public abstract int privacyProtocol();
}
