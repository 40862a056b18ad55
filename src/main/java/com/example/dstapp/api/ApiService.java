/*
 * Retrofit endpoints for logging in with a string-keyed map body and for fetching the current
 * user, where the caller passes the Authorization header value itself.
 */
package com.example.dstapp.api;

import com.example.dstapp.LoginResponse;
import com.example.dstapp.model.User;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {
    @POST("api/user/login")
    Call<LoginResponse> login(@Body Map<String, String> body);

    @GET("api/user/info")
    Call<User> getUserInfo(@Header("Authorization") String token);
}
