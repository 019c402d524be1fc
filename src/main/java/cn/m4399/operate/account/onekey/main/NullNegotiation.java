/*
 * Provides an AccountNegotiation whose multi-account callback does nothing, so the description and
 * candidates passed to it are ignored.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.account.onekey.api.AccountCandidate;
import cn.m4399.operate.account.onekey.api.AccountNegotiation;

import java.util.List;

/**
 * 空实现的 Negotiation。
 */
class NullNegotiation implements AccountNegotiation {
    @Override
    public void onMultiAccount(String description, List<AccountCandidate> candidates) {
    }
}
