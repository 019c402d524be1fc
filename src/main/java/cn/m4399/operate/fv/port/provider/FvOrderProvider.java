/*
 * Posts a signed order check for a user and validity value, and delivers the parsed FvOrder to the
 * listener.
 */
package cn.m4399.operate.fv.port.provider;

import cn.m4399.operate.fv.port.api.FvClient;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

class FvOrderProvider {
    private static final String API_CHECK_ORDER = "/api-check.html";

    /**
     * Unlike the args request, this body does not start from FvProvider's shared base fields.
     */
    public void provider(final FvClient client, String uid, int validity, final AlListener<FvOrder> listener) {
        ChainedMap<String, String> body = new ChainedMap<String, String>().
                chain("platform", String.valueOf(client.platform)).
                chain("group", client.group).
                chain("appid", client.id).
                chain("validity", String.valueOf(validity)).
                chain("uid", uid);
        // Sign
        String time = String.valueOf(System.currentTimeMillis());
        // The sign covers only the five fields above, with time passed in separately; sign and
        // time are chained afterwards so they never enter the signed key list.
        String sign = ServerApi.genSign(API_CHECK_ORDER, body, client.secret, time);
        body.chain("sign", sign).chain("time", time);

        Request.post().
                api(ServerApi.FV_DOMAIN + API_CHECK_ORDER).
                body(body).
                execute(FvOrder.class, listener);
    }
}
