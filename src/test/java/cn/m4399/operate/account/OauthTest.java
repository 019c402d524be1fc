/*
 * Checks how OperateProvider.refreshUser and OauthModel read the server's answer to a refresh
 * token. One test sends a real token and then an empty one, waiting on a result list that grows by
 * one per callback. The other feeds OauthModel a table of response codes and checks which of
 * userValid, needVerify and needSync each code sets.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.GameHost;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OauthTest {

    @Test
    public void aRefreshTokenGivesBackItsUserAndNoTokenWhereToLogIn() {
        GameHost game = new GameHost().init("oauth-" + System.nanoTime());
        List<AlResult<OauthModel>> results = new ArrayList<>();
        // results collects each callback's AlResult in order, so its size tells which of the two
        // calls has answered.
        OperateProvider.get().refreshUser("token-1", "300000003", "", results::add);
        game.until(() -> results.size() == 1, 5000);
        OauthModel user = results.get(0).data();
        assertTrue(user.userValid());
        assertEquals("300000003", user.userModel.uid);
        assertFalse(user.userModel.state.isEmpty());

        // With no token the call still returns a model: code 607, no valid user, and an https
        // webMainUrl for logging in on the web.
        OperateProvider.get().refreshUser("", "300000003", "", results::add);
        game.until(() -> results.size() == 2, 5000);
        OauthModel login = results.get(1).data();
        assertEquals(607, results.get(1).code());
        assertFalse(login.userValid());
        assertTrue(login.webMainUrl.startsWith("https://"));
    }

    @Test
    public void theCodeTellsAUserFromAVerifyOrASync() throws Exception {
        new GameHost().init("oauth-" + System.nanoTime());
        String user = "{\"uid\":\"1\",\"state\":\"s\"}";
        // Each row is {code, userValid, needVerify, needSync} as 1 or 0; for example {101, 0, 1,
        // 0} means code 101 asks for verification without a valid user.
        int[][] expected = {{200, 1, 0, 0}, {100, 1, 0, 0}, {101, 0, 1, 0}, {103, 0, 1, 0}, {104, 0, 1, 0},
                {102, 0, 0, 1}, {10219, 0, 0, 1}, {607, 0, 0, 0}};
        for (int[] e : expected) {
            JSONObject body = new JSONObject("{\"code\":" + e[0] + ",\"message\":\"m\",\"user\":" + user + "}");
            OauthModel model = new OauthModel();
            assertTrue(model.isSuccess(200, body));
            // For codes 100 and 200 the model is given the user object itself; every other code
            // gets the whole body with its code and message.
            model.parse(e[0] == 100 || e[0] == 200 ? new JSONObject(user) : body);
            assertEquals("code " + e[0], e[1] == 1, model.userValid());
            assertEquals("code " + e[0], e[2] == 1, model.needVerify());
            assertEquals("code " + e[0], e[3] == 1, model.needSync());
            // The parsed userModel is valid for the user codes, for 101 and for the sync codes,
            // but not for 103, 104 or 607, so one verify code still carries a usable user.
            assertEquals("code " + e[0], e[1] == 1 || e[0] == 101 || e[3] == 1, model.userModel.isValid());
        }
        // isSuccess at HTTP 200 accepts every code in the table but rejects 606.
        assertFalse(new OauthModel().isSuccess(200, new JSONObject("{\"code\":606}")));
    }
}
