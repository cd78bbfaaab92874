package com.weldeno.moduel.google;

/**
 * Result of a Google Play purchase flow.
 */
public interface PayListener {

    void payFail(int code, String msg);

    void paySuccess(String orderNo);
}
