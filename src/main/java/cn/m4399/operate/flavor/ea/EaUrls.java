/*
 * Holds the endpoint addresses for the exclusive-agent flavor: statistics collection, activity and
 * gift code checks, and activation checks. Four of the six public ones are built by appending a
 * page name to the shared v2 base.
 */
package cn.m4399.operate.flavor.ea;

public class EaUrls {
    public static final String URL_NEW_STATISTICS = "https://stats.example/playtime/collect_dujia.html";
    public static final String URL_STATISTICS = "https://stats.example/c.jpg";

    private static final String URL_OPENAPI_V2 = "https://api.example/openapiv2/";
    public static final String URL_ACTIVITY_CODE_CHECK = URL_OPENAPI_V2 + "dujiaActivityCode-check.html";
    public static final String URL_GIFT_CODE_CHECK = URL_OPENAPI_V2 + "dujiaGiftCode-check.html";
    /**
     * Uses the older openapi path rather than the v2 base.
     */
    public static final String URL_ACTIVATE_CODE = "https://api.example/openapi/cdkey-check.html";
    public static final String URL_ACTIVATION_LARGE_SCALE = URL_OPENAPI_V2 + "dujia-check.html";
    public static final String URL_ACTIVATION_LARGE_SCALE_ACTIVATED = URL_OPENAPI_V2 + "dujia-activated.html";
}
