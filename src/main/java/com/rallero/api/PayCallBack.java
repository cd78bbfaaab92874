/*
 * Payment result callback: success carries the order id, failed a numeric code and message.
 */
package com.rallero.api;

public interface PayCallBack {
    void success(String orderId);

    void failed(int code, String msg);
}
