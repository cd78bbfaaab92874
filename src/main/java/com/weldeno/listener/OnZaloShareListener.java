/*
 * Share callback: onSuccess(), or onError with a message and no code.
 */
package com.weldeno.listener;

public interface OnZaloShareListener {
    void onSuccess();

    void onError(String msg);
}
