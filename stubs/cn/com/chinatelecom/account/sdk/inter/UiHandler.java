/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry): the auth page as
 * seen from an OnViewClickListener.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface UiHandler {
    View findViewById(int id);

    /** Goes on with the login that the tap on the login button paused. */
    void continueExecution();
}
