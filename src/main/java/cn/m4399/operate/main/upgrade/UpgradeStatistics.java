/*
 * Reports which upgrade route the user clicked through a fire-and-forget post to the config's
 * click url. Each entry point fixes its own action and from values.
 */
package cn.m4399.operate.main.upgrade;

import android.text.TextUtils;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * Counts which way the user took to upgrade, on the click statistics url of the config. Nothing
 * is sent while that url is missing.
 */
class UpgradeStatistics {

    private static void commit(String action, String from) {
        ConfigModel config = OperateProvider.get().config();
        // With no config held yet, the click is dropped instead of failing on the null config.
        if (config == null || TextUtils.isEmpty(config.statistics.clickUrl)) {
            return;
        }

        Map<String, String> body = OperateProvider.get().devBody();
        body.put("action", action);
        body.put("from", from);
        Request.post().api(config.statistics.clickUrl).body(body).commit();
    }

    static void upgradeFromInsideDownLoad() {
        commit("upgrade_download", "sdk");
    }

    static void upgradeFromInsideInstall() {
        commit("upgrade_install", "sdk");
    }

    /**
     * @param entry 0 the game box dialog, 1 the game box button of the native dialog, 2 the mixed
     *              dialog without a wap url
     */
    static void upgradeFromYxh(int entry) {
        // The entry number is sent as the from value, e.g. entry 1 sends from=1.
        commit("upgrade_game_box", String.valueOf(entry));
    }

    static void upgradeFromWap() {
        commit("upgrade_wap", "wap");
    }
}
