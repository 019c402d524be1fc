/*
 * Posts one verification outcome to the result endpoint. It adds the client identity, the user id
 * and agreement number from the args, and the FvResult fields to the body from
 * FvProvider.fvBody(). FvReportEcho judges the response before the listener receives it.
 */
package cn.m4399.operate.fv.port.main;

import cn.m4399.operate.fv.port.api.FvClient;
import cn.m4399.operate.fv.port.provider.FvArgs;
import cn.m4399.operate.fv.port.provider.FvProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

class FvReporter {
    private static final String API_REPORT = "/index-result.html";

    public static void report(
            FvResult result, FvClient client, FvArgs args, AlListener<FvReportEcho> listener
    ) {
        String api = "https://service.example/facedetector/index-result.html";
        ChainedMap<String, String> body = FvProvider.get().fvBody();
        // isSuccess is sent as "1" or "0", unlike FvResult.toMap, which writes "true" or "false".
        body.chain("platform", String.valueOf(client.platform))
                .chain("appid", client.id)
                .chain("group", client.group)
                .chain("uid", args.openApiUserId)
                .chain("orderNo", args.agreementNo)
                .chain("isSuccess", result.success() ? "1" : "0")
                .chain("liveRate", result.liveRate)
                .chain("similarity", result.similarity)
                .chain("error_domain", result.errorDomain)
                .chain("error_code", result.errorCode)
                .chain("error_desc", result.errorDesc)
                .chain("error_reason", result.errorReason);

        Request.post().api(api).body(body).execute(FvReportEcho.class, listener);
    }
}
