/*
 * OkHttp interceptor that adds a Bearer Authorization header to each outgoing request, using the
 * token from TokenStore, unless the request already carries one.
 */
package com.example.dstapp.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class AuthInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Null when TokenStore was never initialized or no token is saved.
        String token = TokenStore.getToken();

        // Logs only whether a token exists, never its value.
        Log.d("AUTH", "intercept: hasToken=" + (token != null) + " url=" + chain.request().url());

        Request origin = chain.request();
        Request.Builder builder = origin.newBuilder();

        // 如果本地有 token，且请求未带 Authorization，就加 Authorization: Bearer xxx
        if (token != null && !token.isEmpty()) {
            // An Authorization header the caller set explicitly is kept unchanged.
            if (origin.header("Authorization") == null) {
                builder.header("Authorization", "Bearer " + token);
            }
        }

        return chain.proceed(builder.build());
    }
}
