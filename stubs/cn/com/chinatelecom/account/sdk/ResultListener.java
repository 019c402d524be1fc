/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry): gets the JSON
 * result of a pre-login or a login, on the main looper.
 */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String resultJson);
}
