/*
 * Manages achievements per game role. init registers a role with the server and records its token,
 * async fetches the achievement list for that role, and update reports progress for one
 * achievement and patches the cached list in place. The token is server_id, role_id and uid joined
 * together. async and update refuse to run unless the token matches the one from the last
 * successful init, so init must come first. The fetch and init times let invalid() expire a list
 * fetched before the latest init.
 */
package cn.m4399.operate.service.achievement;

import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.report.EventReport;
import cn.m4399.operate.service.ServiceContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.data.TimedDataAsync;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalAchievementProvider extends TimedDataAsync<List<AchievementDetail>> {
    /**
     * Last fetched list; update patches entries of this model in place.
     */
    AchievementModel achievementModel;
    /**
     * Time of the last list response, compared with initTime in invalid().
     */
    long providerTime;
    /**
     * Time of the last successful init.
     */
    long initTime;
    /**
     * Token of the last role that initialised successfully; it is empty until then, so isInit
     * fails for any non-empty token.
     */
    String initRoleToken = "";

    public PersonalAchievementProvider() {
        super(30 * 1000L); // 30 seconds
    }

    @Override
    protected void async(final ChainedMap<String, Object> query,
                         final DataListener<List<AchievementDetail>> getter) {
        // Fails fast with code 3 when the query's role has not been initialised.
        if (!isInit(getMapToken(query))) {
            getter.onFinished(3,
                    Res.getString(R.string.m4399_ope_achievement_error_not_init), null);
            return;
        }
        try {
            // post request.
            Request.post()
                    .api("https://archive.service.example/achievement/list")
                    .body(ServiceContext.singleton.newSecurityBody(getRawData(query).toString()))
                    .execute(AchievementModel.class, new AlListener<AchievementModel>() {
                        @Override
                        public void onFinished(AlResult<AchievementModel> response) {
                            // Stamped on every response, failed or not, so invalid() treats this
                            // list as newer than any earlier init.
                            providerTime = System.currentTimeMillis();
                            achievementModel = response.data();
                            if (response.success()) {
                                // HTTP 200 maps to 0. Unlike AchievementProvider, failure codes
                                // are passed through rather than replaced by 3.
                                getter.onFinished(response.code() == 200 ? 0 : response.code(),
                                        response.message(), achievementModel.achievementList);
                                // Event 151 is reported once, after a successful fetch.
                                EventReport.reportOnce(151);
                            } else {
                                getter.onFinished(response.code(), response.message(), null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            getter.onFinished(3,
                    Res.getString(R.string.m4399_ope_game_service_error_decode), null);
        }
    }

    // server_id+role_id+uid
    public String getMapToken(ChainedMap<String, Object> query) {
        // For example, server_id "s1", role_id "r2" and uid "u3" give "s1r2u3", and a missing
        // field adds an empty string. Calling getRawData here also writes the account fields into
        // rawData.
        try {
            JSONObject rawData = getRawData(query);
            String serverId = rawData.optString("server_id");
            String roleId = rawData.optString("role_id");
            String uid = rawData.optString("uid");
            return serverId + roleId + uid;
        } catch (JSONException e) {
            // An empty token makes isInit fall back to the account-based token.
            return "";
        }
    }

    /**
     * Writes the game key, certificate hash, app version, uid and state into the query's rawData,
     * and repeated calls overwrite the same keys. The query must contain rawData.
     */
    public JSONObject getRawData(ChainedMap<String, Object> query) throws JSONException {
        return query.optJSONObject("rawData")
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                .put("state", OperateCenter.getInstance().getCurrentAccount().getState());
    }

    public void init(final ChainedMap<String, Object> query, final DataListener<Void> getter) {
        // A role that is already initialised succeeds at once with code 0 and sends no request.
        if (isInit(getMapToken(query))) {
            getter.onFinished(0,
                    Res.getString(R.string.m4399_ope_achievement_success_init),
                    null);
            return;
        }
        final JSONObject json = query.optJSONObject("rawData");
        try {
            Request.post()
                    .api(query.optString("post_url", ""))
                    .body(ServiceContext.singleton.newSecurityBody(getRawData(query).toString()))
                    .execute(new AlListener<Response>() {
                        @Override
                        public void onFinished(AlResult<Response> response) {
                            int code = response.code();
                            if (response.success()) {
                                // Token and time are recorded only on success. This enables async
                                // and update for the role and, through initTime, expires an older
                                // cached list.
                                initRoleToken = getMapToken(query);
                                initTime = System.currentTimeMillis();
                                // Event 148 is reported once unless the body's code is 126; the
                                // code sent to the listener does not depend on this.
                                int subCode = response.data().json().optInt("code");
                                if (subCode != 126) {
                                    EventReport.reportOnce(
                                            148,
                                            json.toString());
                                }
                                code = 200 == code ? 0 : code;
                            }
                            // Failures pass the response code through unchanged.
                            getter.onFinished(code, response.message(), null);
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            getter.onFinished(3,
                    Res.getString(R.string.m4399_ope_game_service_error_decode), null);
        }
    }

    @Override
    protected boolean invalid() {
        // If provider time less than init time, it is definitely expired.
        if (providerTime < initTime) {
            return true;
        }

        return super.invalid();
    }

    public boolean isInit(String role) {
        // role is empty only when getMapToken caught a JSONException.
        if (TextUtils.isEmpty(role)) {
            // Without a token, fall back to the default token of the current account.
            role = "00" + OperateCenter.getInstance().getCurrentAccount().getUid();
        }
        return initRoleToken.equals(role);
    }

    public void update(final ChainedMap<String, Object> query, final DataListener<Void> getter) {
        // The same init check as async: code 3 and no request for a role that is not initialised.
        if (!isInit(getMapToken(query))) {
            getter.onFinished(3,
                    Res.getString(R.string.m4399_ope_achievement_error_not_init), null);
            return;
        }
        try {
            final JSONObject json = query.optJSONObject("rawData");
            // optString gives an empty string when achievement_id is missing, and an empty id
            // matches no list entry.
            final String id = json.optString("achievement_id");

            // Unlike init and async, post_url is read with get and a cast, so it must be a String
            // when present.
            Request.post().api((String) query.get("post_url"))
                    .body(ServiceContext.singleton.newSecurityBody(getRawData(query).toString()))
                    .execute(PersonalAchievementModel.class, new AlListener<PersonalAchievementModel>
                            () {
                        @Override
                        public void onFinished(AlResult<PersonalAchievementModel> response) {
                            if (response.success()) {
                                PersonalAchievementModel model = response.data();

                                // Update the data. Traverse the data to find which will be updated.
                                if (null != achievementModel
                                        && null != achievementModel.achievementList
                                        && null != model
                                        && null != model.personalAchieve
                                        && null != model.rarityStatistics) {
                                    // Event 149 marks any applied update, and event 150 follows
                                    // when the returned time shows completion, meaning it is
                                    // neither empty nor "0".
                                    EventReport.reportOnce(149,
                                            json.toString());
                                    if (!TextUtils.isEmpty(
                                            model.personalAchieve.achieveTime) &&
                                            !"0".equals(model.personalAchieve.achieveTime)) {
                                        // 达成
                                        EventReport.reportOnce(150,
                                                json.toString());
                                    }
                                    // Linear search by id; only the first matching entry is
                                    // patched.
                                    for (int i = 0; i < achievementModel.achievementList.size();
                                         i++) {
                                        AchievementDetail detail = achievementModel
                                                .achievementList.get(i);
                                        if (detail.id.equals(id)) {
                                            detail.personalAchieve = model.personalAchieve;
                                            detail.rarityStatistics = model.rarityStatistics;
                                            break;
                                        }
                                    }
                                }
                                // Success is reported with 0 for HTTP 200 whether or not a cached
                                // entry was patched.
                                getter.onFinished(response.code() == 200 ? 0 : response.code(),
                                        response.message(), null);
                            } else {
                                getter.onFinished(response.code(), response.message(), null);
                            }
                        }
                    });

        } catch (GeneralSecurityException | JSONException e) {
            getter.onFinished(3,
                    Res.getString(R.string.m4399_ope_game_service_error_decode), null);
        }
    }
}
