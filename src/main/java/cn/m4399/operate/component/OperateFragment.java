/*
 * An abstract full-screen fragment base that gives subclasses final shortcuts to the shared
 * OperateProvider and the user it holds; each call fetches the provider again rather than caching
 * it.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;

public abstract class OperateFragment extends AbsFullScreenFragment {

    protected final OperateProvider providers() {
        return OperateProvider.get();
    }

    /**
     * User logged from sdk.
     *
     * @return user object
     */
    protected final UserModel user() {
        return providers().user();
    }
}
