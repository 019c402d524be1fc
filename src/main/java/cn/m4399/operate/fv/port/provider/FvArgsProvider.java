/*
 * Requests the face verify session arguments for a work order by posting the shared client fields
 * plus the order fields, and hands the parsed FvArgs to the listener.
 */
package cn.m4399.operate.fv.port.provider;

import cn.m4399.operate.fv.port.api.FvClient;
import cn.m4399.operate.fv.port.api.FvWorkOrder;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

public class FvArgsProvider {
    private static final String API_CLIENT_ARGS = "/index.html";

    public void provider(final FvClient client, FvWorkOrder order, final AlListener<FvArgs> listener) {
        // fvBody returns a fresh copy, so the keys chained below do not leak into later requests;
        // FvProvider.initialize must have run first or this fails.
        final ChainedMap<String, String> body = FvProvider.get().fvBody();
        // The time field is in milliseconds, and unlike the order check no sign is added to this
        // body.
        body.chain("platform", String.valueOf(client.platform)).
                chain("appid", client.id).
                chain("group", client.group).
                chain("uid", order.uid).
                chain("orderNo", order.orderNo).
                // 仅为透传，不做任何其他操作
                chain("passthrogh", order.passthrough()).
                chain("time", String.valueOf(System.currentTimeMillis()));

        Request.post().
                api(ServerApi.FV_DOMAIN + API_CLIENT_ARGS).
                body(body).
                execute(FvArgs.class, listener);
    }
}
