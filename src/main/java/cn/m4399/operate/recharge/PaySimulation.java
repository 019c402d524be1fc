/*
 * Builds a simulated pay request for an order and posts it to the pay index API, with the server
 * response parsed into a JSONModel for the listener. The body starts from the provider's device
 * fields and adds user, order and game values. It also carries a signature computed from several
 * of those same values, so both must use the same inputs.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Order;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.security.Encode;
import cn.m4399.operate.support.security.Sign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

class PaySimulation {
    private static final String API_PAY_INDEX = "https://m.pay-api.example/openapiv2/pay-index.html";

    /**
     * The signature input joins, in this order: gameUnion, "77", money, mark, uid, the URL-encoded
     * user name and accessToken. If encoding fails, the raw name is used.
     */
    private String sign(UserModel user, Order order, String gameUnion) {
        String name = user.name;
        try {
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder raw = new StringBuilder(64);
        raw.append(gameUnion);
        raw.append("77");
        raw.append(order.money());
        raw.append(order.mark());
        raw.append(user.uid);
        raw.append(name);
        raw.append(user.accessToken);

        // base64
        String signString = Encode.base64(raw);
        // md5
        String sign = Sign.md5(signString);
        // Keeps characters 8 to 23, so the digest string must be at least 24 characters long.
        return sign.substring(8, 24);
    }

    private Map<String, String> buildBody(Order order) {
        OperateProvider op = OperateProvider.get();
        UserModel user = op.user();
        ConfigModel config = op.config();

        // The map returned by devBody is filled in further, so the request carries the device
        // fields plus the keys below.
        Map<String, String> body = op.devBody();
        body.put("state", user.state);
        body.put("mark", order.mark());
        // This value and the money and mark values must match what sign() hashed above, or the
        // signature will not match the body.
        body.put("pay_type", "77");
        body.put("token", user.accessToken);
        if (order.hasCommodity()) {
            body.put("subject", order.commodity());
        }
        body.put("pay_money", String.valueOf(order.money()));
        // Excess support is sent as "1" or "0", while the subject is sent only when the order has
        // a commodity.
        body.put("jelock", order.supportExcess() ? "1" : "0");
        body.put("sdk_sign", sign(user, order, ApiRecharge.singleton().config().gameUnion));
        body.put("rtnType", "info");
        body.put("server", user.server);
        body.put("body", config.basic.gameName);

        return body;
    }

    /**
     * 执行模拟支付，模拟生成充值所需的下单参数和签名。
     *
     * @param order    订单
     * @param listener 执行结果监听器
     */
    void simulate(Order order, AlListener<JSONModel> listener) {
        Request.post()
                .api(API_PAY_INDEX)
                .body(buildBody(order))
                .execute(JSONModel.class, listener);
    }
}
