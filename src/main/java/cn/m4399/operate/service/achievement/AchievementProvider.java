/*
 * Fetches the achievement list through the shared encrypted request path. The caller's rawData is
 * extended with game, app and account fields, encrypted by ServiceContext, and posted to the
 * post_url from the query. AchievementModel parses the response, and the result goes to the
 * DataListener with HTTP 200 mapped to 0 and failures mapped to code 3.
 */
package cn.m4399.operate.service.achievement;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.service.ServiceContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.data.TimedDataAsync;
import cn.m4399.operate.support.network.Request;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;

public class AchievementProvider extends TimedDataAsync<List<AchievementDetail>> {
    /**
     * Last parsed response; it is assigned whether or not the request succeeded.
     */
    AchievementModel achievementModel;

    public AchievementProvider() {
        // Passes 30,000 ms to TimedDataAsync.
        super(30 * 1000L); // 30 seconds
    }

    /**
     * Adds fields directly to the rawData object held in the query and then serialises it. The
     * query must contain rawData, and ServiceContext must be initialised before async runs.
     */
    private String buildRawData(ChainedMap<String, Object> query) throws JSONException {
        return query.optJSONObject("rawData")
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                .put("state", OperateCenter.getInstance().getCurrentAccount().getState())
                .toString();
    }

    @Override
    protected void async(final ChainedMap<String, Object> query,
                         final DataListener<List<AchievementDetail>> getter) {
        try {
            // post request.
            Request.post().api(query.optString("post_url", ""))
                    .body(ServiceContext.singleton.newSecurityBody(buildRawData(query)))
                    .execute(AchievementModel.class, new AlListener<AchievementModel>() {
                        @Override
                        public void onFinished(AlResult<AchievementModel> response) {
                            achievementModel = response.data();
                            if (response.success()) {
                                // Success codes other than 200 are passed through unchanged,
                                // together with the list.
                                getter.onFinished(response.code() == 200 ? 0 : response.code(),
                                        response.message(), achievementModel.achievementList);
                            } else {
                                getter.onFinished(3, response.message(),
                                        null);
                            }
                        }
                    });
        } catch (GeneralSecurityException | JSONException e) {
            // Encryption or JSON-building failures are reported through the listener with code 3
            // and a localized message rather than thrown.
            getter.onFinished(3,
                    Res.getString(R.string.m4399_ope_game_service_error_decode), null);
        }
    }
}
