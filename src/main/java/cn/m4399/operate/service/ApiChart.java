/*
 * Gates the leaderboard calls and the deprecated PT-user lookup behind shared readiness checks,
 * then hands chart work to one ChartProvider held by an eagerly created singleton. ready reports
 * each failed check through the listener with status 3 and a caller-supplied default result.
 * Failed callers therefore receive an empty list, an empty PtUser or false rather than null.
 * getPtUser is answered locally from the provider's user and login config, while the chart calls
 * pass their arguments through unchanged.
 */
package cn.m4399.operate.service;

import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.R;
import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.initilize.ApiInitialize;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.service.chart.ChartProvider;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜服务接口
 */
public class ApiChart {
    private static final ApiChart singleton = new ApiChart();
    private final ChartProvider mChartProvider;

    private ApiChart() {
        mChartProvider = new ChartProvider();
    }

    public static ApiChart singleton() {
        return singleton;
    }

    /**
     * Uses the same order as the achievement checks: a null listener is only logged, then SDK
     * initialisation, empty string arguments, service initialisation and user validity. No public
     * caller here passes string arguments, so chart and role IDs reach the provider without an
     * emptiness check.
     */
    private <T> boolean ready(OpeDataListener<T> listener, T result, String... args) {
        if (listener == null) {
            Log.e(OperateProvider.SDK_NAME, "OpeDataListener listener cannot be null");
            return false;
        }

        if (!ApiInitialize.finished()) {
            listener.onFinished(3,
                    OperateProvider.SDK_NAME + " not initialized", result);
            return false;
        }

        if (args != null && args.length > 0) {
            for (String p : args) {
                if (TextUtils.isEmpty(p)) {
                    listener.onFinished(
                            3,
                            Res.getString(R.string.m4399_ope_main_empty_no_inited), result);
                    return false;
                }
            }
        }

        if (!ServiceContext.singleton.isInit()) {
            listener.onFinished(3,
                    Res.getString(R.string.m4399_ope_game_service_not_init),
                    result);
            return false;
        }

        if (!OperateProvider.get().isUserValid()) {
            listener.onFinished(3,
                    Res.getString(R.string.m4399_ope_user_invalid),
                    result);
            return false;
        }

        return true;
    }

    /**
     * 获取当前应用运营平台的对应用户信息
     * 查询 PT 用户，具体调用参看参数说明.
     *
     * @param listener 查询结果的回调
     */
    @Deprecated
    public void getPtUser(OpeDataListener<PtUser> listener) {
        if (ready(listener, new PtUser())) {
            ConfigModel.Login loginConfig = OperateProvider.get().config().login;
            UserModel user = OperateProvider.get().user();
            // Rewrites the avatar URL by replacing every occurrence of the configured original
            // domain with the replacement domain. If the avatar does not contain that domain, the
            // URL is unchanged.
            String head = user.avatar.replace(loginConfig.avatarOriginalDomain, loginConfig.avatarReplacedDomain);
            String name = user.nick;
            // Status 0 marks success, in contrast to the 3 that ready uses for every failure.
            listener.onFinished(0, "success", new PtUser(user.uid, name, head));
        }
    }

    /**
     * 获取排行榜的基本信息
     * 查询排行榜的基本信息，具体调用参看参数说明。
     *
     * @param listener 查询结果的回调
     */
    public void getGameChart(OpeDataListener<List<ChartDescriptor>> listener) {
        // The empty list is what the listener receives if any readiness check fails.
        if (ready(listener, new ArrayList<ChartDescriptor>())) {
            mChartProvider.getGameChart(listener);
        }
    }

    /**
     * 通过排行榜范围获取到排行榜
     *
     * @param chartId  排行榜 ID
     * @param start    排行榜的起始名次
     * @param count    排行榜的数量
     * @param mode     查询方式
     * @param listener 查询结果的回调
     */
    public void getChartByRange(String chartId, int start, int count,
                                int mode, OpeDataListener<List<ChartItem>> listener) {
        if (ready(listener, new ArrayList<ChartItem>())) {
            mChartProvider.getChartByRange(chartId, start, count, mode, listener);
        }
    }

    /**
     * 获取 id 对应角色周围的排行榜
     *
     * @param chartId     排行榜 ID
     * @param count       排行榜的数量
     * @param roleId      角色 ID
     * @param prerequisit 请求标识
     * @param mode        查询方式
     * @param listener    查询结果的回调
     */
    public void getChartAroundRole(String chartId, int count,
                                   String roleId, int prerequisit, int mode,
                                   OpeDataListener<List<ChartItem>> listener) {
        if (ready(listener, new ArrayList<ChartItem>())) {
            mChartProvider.getChartAroundRole(chartId, count, roleId, prerequisit, mode, listener);
        }
    }

    /**
     * 提交分数到指定排行榜
     *
     * @param chartId    排行榜 ID
     * @param type       排行榜类型
     * @param roleId     角色 ID
     * @param roleName   角色名
     * @param roleAvatar 角色 头像
     * @param score      提交的数值
     * @param listener   查询结果的回调
     */
    public void updateByRole(String chartId, int type, String roleId, String roleName, String roleAvatar, float score,
                             OpeDataListener<Boolean> listener) {
        // false is the result delivered to the listener if any readiness check fails.
        if (ready(listener, false)) {
            mChartProvider.updateByRole(chartId, type, roleId, roleName, roleAvatar, score, listener);
        }
    }
}
