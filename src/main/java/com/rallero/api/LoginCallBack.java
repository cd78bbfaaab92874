/*
 * Login callback: success delivers name, id, token, captcha flag and extra; failed, exit and
 * accountLogout are also available.
 */
package com.rallero.api;

public interface LoginCallBack {
    void failed(String msg);

    void success(String name, String id, String token, boolean freeCaptcha, String extra);

    void exit();

    void accountLogout();
}
