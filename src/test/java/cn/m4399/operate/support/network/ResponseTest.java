/*
 * Checks how Response.interpret turns an HTTP status and a JSON body into an AlResult. Echo is the
 * model: it decides success and keeps whatever parse received. AlContext is set up before each
 * test. The second test sends requests through Request after GameServer.start(): one synchronous
 * into a JSONModel, and one asynchronous that ends in a listener.
 */
package cn.m4399.operate.support.network;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.support.AlContext;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import standin.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResponseTest {
    @Before
    public void context() {
        // Runs before each test so that each has an AlContext bound to the Robolectric
        // application.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
    }

    /** Success is the model's call; only "result" reaches parse when it is an object. */
    public static class Echo implements ResponseModel {
        JSONObject parsed;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success follows the body's "code" alone; the HTTP status passed in is ignored.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            parsed = json;
        }
    }

    @Test
    public void interpretsSuccessFailureAndBadBodies() throws Exception {
        AlResult<Echo> ok = Response.interpret(200,
                new JSONObject("{\"code\":200,\"result\":{\"uid\":\"7\"}}"), Echo.class);
        assertTrue(ok.success());
        assertEquals("success", ok.message());
        // An object "result" is what parse receives, and a success carries the message "success".
        assertEquals("7", ok.data().parsed.getString("uid"));

        AlResult<Echo> whole = Response.interpret(200, new JSONObject("{\"code\":200,\"result\":[1]}"), Echo.class);
        // An array "result" is not passed on, so parse gets the whole body, shown by its "code"
        // key.
        assertTrue(whole.data().parsed.has("code"));

        // A failure takes both its code and its message from the body.
        AlResult<Echo> refused = Response.interpret(200, new JSONObject("{\"code\":607,\"message\":\"no\"}"), Echo.class);
        assertFalse(refused.success());
        assertEquals(607, refused.code());
        assertEquals("no", refused.message());

        // A null code and a null body both come back as code 188 rather than throwing.
        assertEquals(188, Response.interpret(200, new JSONObject("{\"code\":null}"), Echo.class).code());
        assertEquals(188, Response.interpret(200, null, Echo.class).code());
    }

    @Test
    public void aRequestToTheCodesOwnUrlReachesTheStandInAndIsParsed() {
        GameServer.start();
        AlResult<JSONModel> sync = Request.post().api("https://api.example/openapiv2/conf-init.html")
                .body("data", "{\"GAME_KEY\":\"133562\",\"BID\":\"cn.example.game\"}")
                .execute(JSONModel.class);
        assertTrue(sync.message(), sync.success());

        // One-element array, so the anonymous listener can store the result.
        final AlResult<?>[] async = new AlResult<?>[1];
        Request.post().api("https://api.example/openapiv2/conf-init.html")
                .execute(Echo.class, new AlListener<Echo>() {
                    @Override
                    public void onFinished(AlResult<Echo> result) {
                        async[0] = result;
                    }
                });
        // The result arrives through the main looper, so it is idled and the loop sleeps 50 ms, up
        // to 100 times.
        for (int i = 0; i < 100 && async[0] == null; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // No game key sent: the stand-in refuses, and the refusal comes back through Volley.
        assertFalse(async[0].success());
        // The body sent no game key, and the refusal arrives as code 10002.
        assertEquals(10002, async[0].code());
    }
}
