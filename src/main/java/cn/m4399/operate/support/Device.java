/*
 * Describes the device. Static fields copy Build values when the class loads, and isMiui reads a
 * vendor system property through reflection. networkType sorts the active connection into a label,
 * and the networkTypeIs* and noAvailableNetwork helpers compare against that label. Every network
 * check asks ConnectivityManager, obtained through AlContext, again.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class Device {
    /**
     * Returned when there is no manager or no available active network, or when neither Wi-Fi nor
     * mobile is connected or connecting.
     */
    private static final String NETWORK_NONE = "NO NETWORK";

    public static final String Platform = "Android";
    public static final String Model = Build.MODEL;
    public static final String SystemVersion = Build.VERSION.RELEASE;
    /**
     * Integer value, given by variables in {@link Build.VERSION_CODES}.
     */
    @SuppressLint("AnnotateVersionCheck")
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    /**
     * String form of SDK_INT, e.g. 30 becomes "30".
     */
    public static final String SDK = String.valueOf(SDK_INT);

    /**
     * Check if the MIUI system was used.
     *
     * @return Yes if the MIUI system was used otherwise No.
     */
    public static boolean isMiui() {
        try {
            @SuppressLint("PrivateApi")
            Class clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("get", String.class, String.class);
            // Calls the hidden SystemProperties.get(key, default) with an empty default, so an
            // unset property gives "" and false; any reflection failure is logged and also gives
            // false.
            String miuiVersionName = (String) method.invoke(null, "ro.miui.ui.version.name", "");
            return AlText.nonEmpty(miuiVersionName);
        } catch (Exception e) {
            AlLog.e(e);
            return false;
        }
    }

    public static String networkType() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext()
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NETWORK_NONE;
        }
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isAvailable()) {
            return NETWORK_NONE;
        } else {
            // Wi-Fi is checked before mobile, so a device with both connected reports WIFI.
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null) {
                NetworkInfo.State state = wifi.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING)) {
                    return "WIFI";
                }
            }

            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.getState() != null) {
                NetworkInfo.State state = mobile.getState();
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    // Maps the mobile subtype to a generation label, e.g. NETWORK_TYPE_LTE gives
                    // "4G".
                    switch (mobile.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "4G";
                        case TelephonyManager.NETWORK_TYPE_NR:
                            return "5G";
                        default:
                            // Unknown subtypes fall back to the subtype name: the three listed
                            // names give "3G", and anything else gives "MOBILE".
                            String subtypeName = mobile.getSubtypeName();
                            if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                    || subtypeName.equalsIgnoreCase("WCDMA")
                                    || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                return "3G";
                            } else {
                                return "MOBILE";
                            }
                    }
                }
            }
        }

        // Reached when a network is active but neither Wi-Fi nor mobile is connected or
        // connecting.
        return NETWORK_NONE;
    }

    public static boolean networkTypeIsMobile() {
        return networkTypeIsMobile(networkType());
    }

    public static boolean networkTypeIsMobile(String networkType) {
        // Every mobile label networkType can return counts, including the generic MOBILE.
        return "2G".equals(networkType) || "3G".equals(networkType) || "4G".equals(networkType)
                || "5G".equals(networkType) || "MOBILE".equals(networkType);
    }

    public static boolean networkTypeIsWifi() {
        return networkTypeIsWifi(networkType());
    }

    public static boolean networkTypeIsWifi(String networkType) {
        return "WIFI".equals(networkType);
    }

    public static boolean noAvailableNetwork() {
        return NETWORK_NONE.equals(networkType());
    }

    /**
     * An instance method over static values; networkType is evaluated live each time the object is
     * printed.
     */
    @Override
    public String toString() {
        return "Device{" +
                "Platform='" + Platform + '\'' +
                ", Model='" + Model + '\'' +
                ", SystemVersion='" + SystemVersion + '\'' +
                ", SDK_INT=" + SDK_INT +
                ", SDK='" + SDK + '\'' +
                ", networkType='" + networkType() + '\'' +
                '}';
    }
}
