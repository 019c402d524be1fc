/*
 * Bridges the provider's user Observable to a typed callback: each notification whose argument is
 * a UserModel is forwarded to the listener.
 */
package cn.m4399.operate.flavor.ea.utils;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells a listener about every change of the user: login, switch and logout.
 */
public class UserMonitor {

    /**
     * The listener stays registered for the rest of the process.
     */
    public static void monitoring(final Listener listener) {
        // A new anonymous observer is made on each call and no reference is kept, so it can never
        // be passed to deleteUserObserver.
        OperateProvider.get().addUserObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Notifications whose argument is null or not a UserModel are skipped silently.
                if (arg instanceof UserModel) {
                    listener.onUser((UserModel) arg);
                }
            }
        });
    }

    public interface Listener {
        void onUser(UserModel user);
    }
}
