/*
 * Keeps a comma-separated list of at most five recently used accounts in SDK properties, most
 * recent first.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.persist.SdkProperties;

class HistoryAccount {
    private static final String PROPERTY_HISTORY_ACCOUNTS = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final int MAX_NUM_KEPT_ACCOUNTS = 5;

    /**
     * Puts account first and copies up to four other stored entries after it, skipping any copy of
     * account. Example: "a,b,c,d,e" with "c" gives "c,a,b,d,e"; with "f" it gives "f,a,b,c,d".
     */
    static void append(String account) {
        SdkProperties history = SdkProperties.fromUnit(PROPERTY_HISTORY_ACCOUNTS);
        String content = history.get(KEY_ACCOUNTS, "");
        if (content == null || content.isEmpty()) {
            history.put(KEY_ACCOUNTS, account).apply();
            return;
        }

        String[] accounts = content.split(",");
        int capacity = MAX_NUM_KEPT_ACCOUNTS - 1;
        StringBuilder sb = new StringBuilder(account);
        for (String s : accounts) {
            if (!account.equals(s) && capacity-- > 0) {
                sb.append(",").append(s);
            }
        }
        history.put(KEY_ACCOUNTS, sb.toString()).apply();
    }

    static String provide() {
        return SdkProperties.fromUnit(PROPERTY_HISTORY_ACCOUNTS).get(KEY_ACCOUNTS, "");
    }
}
