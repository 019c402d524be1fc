/*
 * Supplies empty account-switch and logout callbacks, so a subclass of this global init listener
 * has just the init-finished callback left to write.
 */
package cn.m4399.operate.flavor;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

/**
 * 简化的初始化回调接口类
 * <p>Simplified initialization callback interface</p>
 */
public abstract class SimpleInitListener implements OperateCenter.OnInitGlobalListener {
    @Override
    public void onSwitchUserAccountFinished(boolean login, User user) {
    }

    @Override
    public void onUserAccountLogout(boolean logout) {
    }
}
