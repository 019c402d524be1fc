/*
 * Stand-in for the China Unicom one-key login SDK (not served by any registry): gets the JSON
 * result of a token request, on the main looper.
 */
package com.unicom.online.account.shield;

public interface ResultListener {
    void onResult(String resultJson);
}
