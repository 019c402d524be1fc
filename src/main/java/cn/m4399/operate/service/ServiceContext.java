/*
 * Holds the process-wide CryptoProvider and builds encrypted request bodies from it.
 */
package cn.m4399.operate.service;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ChainedMap;

import java.security.GeneralSecurityException;

public class ServiceContext {
    public static final ServiceContext singleton = new ServiceContext();

    private CryptoProvider mCryptoProvider;

    public CryptoProvider crypto() {
        return mCryptoProvider;
    }

    public void initIfNeed(String key) {
        try {
            // Replaces any existing provider on every call; if construction throws, the previous
            // provider, or null, stays in place.
            mCryptoProvider = new CryptoProvider(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isInit() {
        return null != mCryptoProvider;
    }

    /**
     * Requires isInit to be true, because mCryptoProvider is used directly. The body pairs the
     * encrypted key and IV with the encrypted data and the game key.
     */
    public ChainedMap<String, String> newSecurityBody(String data) throws GeneralSecurityException {
        ChainedMap<String, String> body = new ChainedMap<>();
        body.put("es", mCryptoProvider.mEs);
        body.put("eiv", mCryptoProvider.mEiv);
        body.put("data", mCryptoProvider.encryptData(data));
        body.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        return body;
    }
}
