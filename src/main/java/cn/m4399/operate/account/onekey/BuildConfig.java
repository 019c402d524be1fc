package cn.m4399.operate.account.onekey;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.9.0";
    public static final int VERSION_CODE = 100;

    public static final String CM_VERSION = "5.9.6";
    public static final String CT_VERSION = "4.5.9";
    public static final String CU_VERSION = "6.1.1";
}
