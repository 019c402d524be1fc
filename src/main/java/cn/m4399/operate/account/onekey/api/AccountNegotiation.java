/*
 * A callback with one method that gets the masked phone number and the accounts to choose from.
 */
package cn.m4399.operate.account.onekey.api;

import java.util.List;

/**
 * Asked to choose when one phone number is bound to several accounts.
 */
public interface AccountNegotiation {
    void onMultiAccount(String desensitizedPhone, List<AccountCandidate> candidates);
}
