/*
 * Checks how UserModel.parse reads the server's user JSON into its fields, and when a user counts
 * as valid.
 */
package cn.m4399.operate.provider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserModelTest {

    @Test
    public void parseTakesTheServersUserAndResetsTheServer() throws Exception {
        UserModel user = new UserModel();
        // Both fields are set before parsing: state is kept when the JSON has none, and server is
        // reset to "0".
        user.state = "kept";
        user.setServer("12");
        // A null nick falls back to the username, bindedphone fills phone, and phoneBound stays -1
        // without phone_bound. vip_info is kept as text and its level read from it.
        user.parse(new JSONObject("{\"uid\":\"1001\",\"username\":\"u1001\",\"nick\":null,"
                + "\"bindedphone\":\"139****5678\",\"idcard_state\":2,\"id_checked_real\":true,"
                + "\"vip_info\":{\"level\":\"3\"}}"));

        assertEquals("kept", user.state);
        assertEquals("u1001", user.nick);
        assertEquals("139****5678", user.phone);
        assertEquals(-1, user.phoneBound);
        assertEquals("3", user.level);
        assertEquals("{\"level\":\"3\"}", user.vipInfo);
        assertEquals("0", user.server);
        assertTrue(user.idCheckedReal);
        assertEquals(2, user.idCardState);

        // Parsing into the same object: a given state replaces the kept one, and level goes back
        // to "" because vip_info is absent.
        user.parse(new JSONObject("{\"state\":\"s2\",\"uid\":\"1002\",\"nick\":\"Neo\",\"phone_bound\":0}"));
        assertEquals("s2", user.state);
        assertEquals("Neo", user.nick);
        assertEquals(0, user.phoneBound);
        assertEquals("", user.level);
    }

    @Test
    public void aUserIsValidOnlyWithUidAndState() {
        // A user is valid only when both uid and state are non-empty; an empty uid fails the same
        // as a missing one.
        UserModel user = new UserModel();
        assertFalse(user.isValid());
        user.uid = "1001";
        assertFalse(user.isValid());
        user.state = "s1";
        assertTrue(user.isValid());
        user.uid = "";
        assertFalse(user.isValid());
    }
}
