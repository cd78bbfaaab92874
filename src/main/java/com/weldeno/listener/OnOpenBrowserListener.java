/*
 * Callback with onSuccess(), and onFailed carrying an integer code and a message.
 */
package com.weldeno.listener;

public interface OnOpenBrowserListener {
    void onSuccess();

    void onFailed(int code, String msg);
}
