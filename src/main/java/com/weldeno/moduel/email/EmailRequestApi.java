package com.weldeno.moduel.email;

import com.weldeno.http.HttpClient;
import com.weldeno.http.IRequestListener;
import com.weldeno.http.Params;

import org.json.JSONObject;

public class EmailRequestApi {

    /** Asks the server to send a verification code by SMS to countryCode + phone. */
    public static void sendMobileCode(String phone, String countryCode, IRequestListener<JSONObject> listener) {
        Params params = new Params();
        params.setPassportUrl("user/sendMobileCode");
        params.setTokenID();
        params.setKV("phone", phone);
        params.setKV("cc", countryCode);
        HttpClient.postGetJson(params, listener);
    }
}
