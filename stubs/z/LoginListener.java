/*
 * Stand-in for the China Mobile one-key login SDK (not served by any registry): told when the
 * login button of the auth page is tapped and when its request is answered.
 */
package z;

import android.content.Context;

import org.json.JSONObject;

public interface LoginListener {
    void onLoginClickStart(Context context, JSONObject response);

    void onLoginClickComplete(Context context, JSONObject response);
}
