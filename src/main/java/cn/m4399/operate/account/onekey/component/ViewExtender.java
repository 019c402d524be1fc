/*
 * Adds click listeners from ExtendViewHolder entries to views already inside a container, either
 * one passed in directly or the extend-view container found in an activity.
 */
package cn.m4399.operate.account.onekey.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.LoginUiModel;

/**
 * Extend your own view to login authorization activity.
 */
public class ViewExtender {

    public static void extend(Activity activity, final LoginUiModel.ExtendViewHolder[] holders) {
        ViewGroup container = activity.findViewById(R.id.ct_account_extend_view_container);
        extend(container, holders);
    }

    /**
     * Returns false only when the container or holders array is missing or the array is empty;
     * otherwise it returns true even if no holder's view is found or no listener is set, because
     * such holders are skipped.
     */
    public static boolean extend(ViewGroup container, final LoginUiModel.ExtendViewHolder[] holders) {
        if (container == null || holders == null || holders.length <= 0) {
            return false;
        }

        for (LoginUiModel.ExtendViewHolder holder : holders) {
            View v = container.findViewById(holder.view);
            if (v != null && holder.listener != null) {
                v.setFocusable(true);
                v.setClickable(true);
                v.setOnClickListener(holder.listener);
            }
        }
        return true;
    }
}
