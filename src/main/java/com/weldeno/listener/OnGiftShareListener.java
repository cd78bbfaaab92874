/*
 * Outcome callback: onSuccess(), or onError with an integer code and a message.
 */
package com.weldeno.listener;

public interface OnGiftShareListener {
    void onSuccess();

    void onError(int code, String msg);
}
