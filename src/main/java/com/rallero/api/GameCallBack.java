/*
 * Result callback: failed(msg) carries a message, while success() carries nothing.
 */
package com.rallero.api;

public interface GameCallBack {
    void failed(String msg);

    void success();
}
