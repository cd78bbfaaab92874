package com.weldeno.moduel.login;

/**
 * A saved account (one row of UserDBHelper).
 */
public class LoginUserInfo {
    public String userId;
    public String userName;
    public String alias;
    public String autoToken;
    public String accountType;
}
