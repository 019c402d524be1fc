/*
 * Calls the ranking web service: it lists the game's charts, lists the user's roles on one chart,
 * reads entries around a role or by position range, and submits a role's score. Each method builds
 * a JSON body with the signing-certificate hash, app version, login state and, except for the
 * chart list, the user's uid. It secures that body through
 * ServiceContext.singleton.newSecurityBody and posts it. The response is parsed into
 * RankListModel, ChartListModel, RoleListModel or JSONModel and mapped to a code: 0 on success, 3
 * when the request fails, 5 when the body cannot be built or secured. Failure paths hand back an
 * empty list or false, not null.
 */
package cn.m4399.operate.service.chart;

import cn.m4399.operate.R;
import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.service.ServiceContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartProvider {
    /**
     * Endpoints of the ranking service; each public method posts to exactly one of them.
     */
    private static final String API_CHART_LIST = "https://archive.api.example/ranking/list";
    private static final String API_CHART_ROLE_LIST = "https://archive.api.example/ranking/list-role";
    private static final String API_CHART_AROUND_RANK = "https://archive.api.example/ranking/around";
    private static final String API_CHART_RANGE = "https://archive.api.example/ranking/range";
    private static final String API_CHART_UPDATE_RANK = "https://archive.api.example/ranking/update";

    /**
     * Fetches chart entries around one role on a server; up is sent as the "ahead" count and down
     * as "aback". The listener gets 0, 3 or 5 as described for the class.
     */
    public void getChartAroundRole(String rankId, int serverId, String roleId, int up, int down,
                                   OpeDataListener<List<ChartItem>> listener) {
        try {
            JSONObject rankJSON = new JSONObject();
            rankJSON.put("ranking_id", rankId);
            // Reports event 147 once, keyed by ranking_id; it sits inside the try, so a
            // JSONException while building this object also ends in code 5 and no request is sent.
            EventReport.reportOnce(147, rankJSON.toString());

            // uid and state are read at call time from the current user held by OperateProvider.
            JSONObject model = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", OperateProvider.get().user().uid)
                    .put("state", OperateProvider.get().user().state)
                    .put("ranking_id", rankId)
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("ahead", up)
                    .put("aback", down);

            // A GeneralSecurityException raised while building or securing the body is caught
            // below together with JSON errors.
            Request.post().api(API_CHART_AROUND_RANK)
                    .body(ServiceContext.singleton.newSecurityBody(model.toString()))
                    .execute(RankListModel.class, new AlListener<RankListModel>() {
                        @Override
                        public void onFinished(AlResult<RankListModel> ret) {
                            if (ret.success()) {
                                // On success the parsed rankList is passed on with code 0 and the
                                // server message.
                                listener.onFinished(0,
                                        ret.message(), ret.data().rankList);
                            } else {
                                // Failure gives code 3, the server message and an empty list, so
                                // callers can iterate without a null check.
                                listener.onFinished(3,
                                        ret.message(), new ArrayList<ChartItem>());
                            }
                        }
                    });
        } catch (JSONException | GeneralSecurityException ignore) {
            // Code 5 with a localized decode-error string; the exception itself is dropped.
            listener.onFinished(5,
                    Res.getString(R.string.m4399_ope_game_service_error_decode),
                    new ArrayList<ChartItem>());
        }
    }

    /**
     * Fetches chart entries between the start and stop positions on one server, using the same
     * body fields, codes and flow as getChartAroundRole, with event 146 reported instead of 147.
     */
    public void getChartByRange(String rankingId, int serverId, int start, int stop,
                                OpeDataListener<List<ChartItem>> listener) {
        try {
            JSONObject rankJSON = new JSONObject();
            rankJSON.put("ranking_id", rankingId);
            EventReport.reportOnce(146, rankJSON.toString());

            JSONObject model = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", OperateProvider.get().user().uid)
                    .put("state", OperateProvider.get().user().state)
                    .put("ranking_id", rankingId)
                    .put("server_id", serverId)
                    .put("start", start)
                    .put("stop", stop);

            Request.post().api(API_CHART_RANGE)
                    .body(ServiceContext.singleton.newSecurityBody(model.toString()))
                    .execute(RankListModel.class, new AlListener<RankListModel>() {
                        @Override
                        public void onFinished(AlResult<RankListModel> ret) {
                            if (ret.success()) {
                                listener.onFinished(0,
                                        ret.message(), ret.data().rankList);
                            } else {
                                listener.onFinished(3,
                                        ret.message(), new ArrayList<ChartItem>());
                            }
                        }
                    });
        } catch (JSONException | GeneralSecurityException ignore) {
            listener.onFinished(5,
                    Res.getString(R.string.m4399_ope_game_service_error_decode),
                    new ArrayList<ChartItem>());
        }
    }

    /**
     * Lists the charts set up for this game. Only cert hash, version and state are sent, with no
     * uid and no event report, and failures give an empty ChartDescriptor list.
     */
    public void getGameChart(final OpeDataListener<List<ChartDescriptor>> listener) {
        try {
            JSONObject model = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("state", OperateProvider.get().user().state);

            Request.post().api(API_CHART_LIST)
                    .body(ServiceContext.singleton.newSecurityBody(model.toString()))
                    .execute(ChartListModel.class, new AlListener<ChartListModel>() {
                        @Override
                        public void onFinished(AlResult<ChartListModel> ret) {
                            if (ret.success()) {
                                listener.onFinished(0,
                                        ret.message(), ret.data().chartList);
                            } else {
                                listener.onFinished(3,
                                        ret.message(), new ArrayList<ChartDescriptor>());
                            }
                        }
                    });
        } catch (JSONException | GeneralSecurityException ignore) {
            listener.onFinished(5,
                    Res.getString(R.string.m4399_ope_game_service_error_decode),
                    new ArrayList<ChartDescriptor>());
        }
    }

    /**
     * Lists the current user's roles on one chart. Unlike the other methods it reports through
     * AlListener, passing whole AlResult objects instead of a separate code, message and data.
     */
    public void getRoleList(String rankingId, final AlListener<List<ChartRoleEntity>> listener) {
        try {
            JSONObject model = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", OperateProvider.get().user().uid)
                    .put("state", OperateProvider.get().user().state)
                    .put("ranking_id", rankingId);

            Request.post().api(API_CHART_ROLE_LIST)
                    .body(ServiceContext.singleton.newSecurityBody(model.toString()))
                    .execute(RoleListModel.class, new AlListener<RoleListModel>() {
                        @Override
                        public void onFinished(AlResult<RoleListModel> ret) {
                            if (ret.success()) {
                                // Success wraps the parsed role model in a result carrying
                                // AlResult.OK.
                                listener.onFinished(new AlResult<>(AlResult.OK, ret.data()));
                            } else {
                                // Failure gives code 3, a false success flag, the server message
                                // and an empty role list.
                                listener.onFinished(new AlResult<>(3,
                                        false, ret.message(), new ArrayList<ChartRoleEntity>()));
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure passes a string resource id as the message, while the security
            // failure below passes the exception text; both use code 5 and an empty list.
            listener.onFinished(new AlResult<>(5, false,
                    R.string.m4399_ope_game_service_error_decode, new ArrayList<ChartRoleEntity>()));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            listener.onFinished(new AlResult<>(5, false, e.toString(),
                    new ArrayList<ChartRoleEntity>()));
        }
    }

    /**
     * Submits a role's score to a chart on one server, together with the role name and avatar,
     * after reporting event 145. The listener gets a Boolean telling whether the update was
     * accepted.
     */
    public void updateByRole(String rank, int server, String roleId, String name,
                             String avatar, float value, final OpeDataListener<Boolean> listener) {
        try {
            JSONObject rankJSON = new JSONObject();
            rankJSON.put("ranking_id", rank);
            EventReport.reportOnce(145, rankJSON.toString());

            JSONObject model = new JSONObject()
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", OperateProvider.get().user().uid)
                    .put("state", OperateProvider.get().user().state)
                    .put("ranking_id", rank)
                    .put("server_id", server)
                    .put("role_id", roleId)
                    .put("role_name", name)
                    .put("role_avatar", avatar)
                    .put("score", value);

            Request.post().api(API_CHART_UPDATE_RANK)
                    .body(ServiceContext.singleton.newSecurityBody(model.toString()))
                    .execute(JSONModel.class, new AlListener<JSONModel>() {
                        @Override
                        public void onFinished(AlResult<JSONModel> ret) {
                            // Besides the success flag the response code must be exactly 200; a
                            // success with any other code is reported as code 3 with false.
                            if (ret.success() && ret.code() == 200) {
                                // ret.success() is already true here, so the data passed on is
                                // always true.
                                listener.onFinished(0, ret.message(),
                                        ret.success());
                            } else {
                                listener.onFinished(3,
                                        ret.message(), false);
                            }
                        }
                    });
        } catch (JSONException | GeneralSecurityException ignore) {
            // Building or securing the body failed, so the listener gets code 5, the decode-error
            // text and false.
            listener.onFinished(5,
                    Res.getString(R.string.m4399_ope_game_service_error_decode), false);
        }
    }
}
