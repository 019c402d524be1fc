/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry): the timeouts of
 * a pre-login request, in milliseconds. The stand-in answers without a network, so it only keeps
 * them.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {
    public final int connTimeout;
    public final int readTimeout;
    public final int totalTimeout;

    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
