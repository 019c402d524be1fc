/*
 * A singleton that answers questions about the dujia gifts in the current config and acts on them,
 * reading the config again on every call. openDetail() finds the listed gift by id and starts a
 * game box action: a route to its url, or a gift detail opened by the numeric id alone with the
 * url kept as wapUrl. useCode() posts a gift code with the user's state and relays the server's
 * reply.
 */
package cn.m4399.operate.flavor.ea.gift;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.R;
import cn.m4399.operate.action.GameBoxAction;
import cn.m4399.operate.flavor.ea.EaUrls;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * The exclusive gifts listed in the config's dujia section. Pages open in the game box, or as web
 * pages when it is missing.
 */
public class GiftApi {
    /**
     * Created eagerly; the class holds no state of its own.
     */
    private static final GiftApi sInstance = new GiftApi();

    public static GiftApi getInstance() {
        return sInstance;
    }

    private ConfigModel.DuJia dujia() {
        return OperateProvider.get().config().dujia;
    }

    public boolean isEnabled() {
        // Whether gifts are switched on; this is independent of isHas(), so callers may need both.
        return dujia().giftSwitched;
    }

    public boolean isHas() {
        return !dujia().giftList.isEmpty();
    }

    /**
     * An id missing from the config opens nothing.
     */
    public void openDetail(Activity activity, String id) {
        for (ConfigModel.DuJiaGift item : dujia().giftList) {
            // The first match wins, so a duplicate id later in the list is never opened.
            if (item.id.equals(id)) {
                GameBoxAction action = new GameBoxAction().fromPath(R.string.m4399_ope_game_box_from_out);
                if (item.type == ConfigModel.DuJiaGift.TYPE_ROUTE_HOME) {
                    // A home route sends only the url along.
                    action.extraUrl(item.url);
                } else {
                    // Unlike the activity detail, only the id is given here; it must be numeric,
                    // e.g. "17" becomes 17.
                    action.giftDetail(Integer.parseInt(item.id));
                }
                // Both branches set the same url as wapUrl.
                action.wapUrl(item.url).start(activity);
                return;
            }
        }
    }

    /**
     * The listener gets the server's code and message as they are.
     */
    public void useCode(String id, String code, final OpeResultListener listener) {
        Map<String, String> body = OperateProvider.get().devBody();
        body.put("state", OperateProvider.get().user().state);
        // The gift id goes under "gift_id", beside the state and the code.
        body.put("gift_id", id);
        body.put("code", code);
        Request.post().api(EaUrls.URL_GIFT_CODE_CHECK)
                .body(body)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Passes the code and message straight through, whether the request
                        // succeeded or not.
                        listener.onResult(result.code(), result.message());
                    }
                });
    }
}
