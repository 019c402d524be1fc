/*
 * Stand-in for the China Telecom one-key login SDK (not served by any registry): told of a tap on
 * a view registered with AuthViewConfig.Builder.setViewClickListener. For the login button the
 * login goes on only when the handler's continueExecution is called.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
