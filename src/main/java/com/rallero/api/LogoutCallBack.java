/*
 * Single-method callback the caller implements, invoked as LogoutSuccess() with no arguments.
 */
package com.rallero.api;

public interface LogoutCallBack {
    void LogoutSuccess();
}
