/*
 * Translation callback: success gets the source text and the result; failed gets a code and a
 * message.
 */
package com.weldeno.listener;

public interface OnGoogleTranslateListener {
    void success(String srcText, String transResult);

    void failed(int code, String msg);
}
