/*
 * Fetches the current user wrapped in ApiResult; the caller supplies the whole Authorization
 * header value.
 */
package com.example.dstapp.network;

import com.example.dstapp.model.ApiResult;
import com.example.dstapp.model.User;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface UserApi {

    @GET("api/user/info")
    Call<ApiResult<User>> getUserInfo(
            @Header("Authorization") String bearerToken
    );
}
