package com.rallero.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * IP location web service (city and rectangle of the caller's address).
 */
public interface MuuApi {
    @GET("v3/ip")
    Call<ResponseBody> getCityInfo(@Query("key") String key);
}
