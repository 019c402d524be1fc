/*
 * Stand-in for the China Mobile one-key login SDK (not served by any registry): the listener told
 * when the auth page is shown, under the obfuscated name the callers use.
 */
package z;

import org.json.JSONObject;

public interface c_2 {
    void onLoginPageInComplete(String resultCode, JSONObject data);
}
