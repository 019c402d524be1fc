/*
 * Builds a PtUser for the current session. When the user is valid it copies uid and nick and swaps
 * the configured avatar domain in the avatar URL; otherwise it returns an empty PtUser.
 */
package cn.m4399.operate.service;

import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;

public class PtUserProvider {

    public static PtUser provide() {
        if (OperateProvider.get().isUserValid()) {
            ConfigModel.Login cfg = OperateProvider.get().config().login;
            UserModel user = OperateProvider.get().user();
            String avatar = user.avatar.replace(cfg.avatarOriginalDomain, cfg.avatarReplacedDomain);
            return new PtUser(user.uid, user.nick, avatar);
        }
        return new PtUser();
    }
}
