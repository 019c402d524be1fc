/*
 * Translates raw result codes into this package's codes: 103000 becomes 0 for success, 200020
 * becomes 80200, a raw 0 becomes the given default, and any other code passes through unchanged.
 */
package cn.m4399.operate.account.onekey.cm;

class CmIdProvider {
    static final int CODE_SUCCESS = 103000;
    static final int CODE_CANCEL = 200020;

    static int alignCode(int original, int defaultCode) {
        if (original == CODE_SUCCESS) {
            original = 0;
        } else if (original == CODE_CANCEL) {
            original = 80200;
        } else if (original == 0) {
            original = defaultCode;
        }
        return original;
    }
}
