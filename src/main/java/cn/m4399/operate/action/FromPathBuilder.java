/*
 * Builds a trace string that starts with "sdk" plus a formatted game key and name, then adds each
 * stage after a dash, optionally with bracketed key=value extras. For example, calling append("a")
 * and then append("b", "k", "v") adds "-a-b[k=v]" to the prefix.
 */
package cn.m4399.operate.action;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.Res;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class FromPathBuilder {
    /**
     * The prefix is built when the object is created, so the OperateCenter and OperateProvider
     * configs must already be set up by then.
     */
    StringBuilder fromPath = new StringBuilder("sdk").append(
            Res.getString(R.string.m4399_ope_action_game_key_name,
                    OperateCenter.getInstance().getConfig().getGameKey(),
                    OperateProvider.get().config().basic.gameName)
    );

    public FromPathBuilder append(String stage) {
        fromPath.append("-").append(stage);
        return this;
    }

    public FromPathBuilder append(String stage, String key, String value) {
        fromPath.append("-").append(stage).append("[").append(key).append("=").append(value).append("]");
        return this;
    }

    /**
     * Entries are joined with "&" in the map's iteration order; an empty map gives "-stage[]".
     * Keys and values are added without any escaping.
     */
    public FromPathBuilder append(String stage, Map<String, String> extras) {
        fromPath.append("-").append(stage).append("[");
        boolean first = true;
        Iterator<Entry<String, String>> iterator = extras.entrySet().iterator();
        while (iterator.hasNext()) {
            if (first) {
                first = false;
            } else {
                fromPath.append("&");
            }
            Map.Entry entry = iterator.next();
            fromPath.append(entry.getKey()).append("=").append(entry.getValue());
        }
        fromPath.append("]");
        return this;
    }

    public String build() {
        return fromPath.toString();
    }
}
