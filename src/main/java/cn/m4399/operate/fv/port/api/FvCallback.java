/*
 * Receives the one outcome of createOrder or doVerify; agreementNo may be null.
 */
package cn.m4399.operate.fv.port.api;

public interface FvCallback {

    void onResult(int code, String message, String agreementNo);
}
