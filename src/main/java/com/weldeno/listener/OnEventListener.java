/*
 * Callback that reports success, or failure with an error code and message.
 */
package com.weldeno.listener;

public interface OnEventListener {

    void onSuccess();

    void onFailed(int error_code, String error_message);
}
