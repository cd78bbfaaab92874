/*
 * Share outcome callback with three endings: onSuccess, onCancel, or onError with a message.
 */
package com.weldeno.listener;

public interface OnFacebookShareListener {
    void onSuccess();

    void onCancel();

    void onError(String msg);
}
