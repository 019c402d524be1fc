/*
 * Stand-in for the China Mobile one-key login SDK (not served by any registry): the token
 * listener, under the obfuscated name the callers use. It gets the result of a pre-login or a
 * login as JSON, on the main looper.
 */
package q;

import org.json.JSONObject;

/**
 * The request number matches the one the helper counted for the g or h call that this result
 * answers.
 */
public interface e {
    void onGetTokenComplete(int requestCode, JSONObject result);
}
