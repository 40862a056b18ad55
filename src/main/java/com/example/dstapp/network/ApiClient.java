/*
 * Builds one shared Retrofit instance for BASE_URL with a Gson converter. Its OkHttp client stamps
 * each request with a JSON content type and with a Bearer token read from TokenManager.
 */
package com.example.dstapp.network;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Taken from the dstapp.server system property, falling back to the default; Retrofit requires
     * it to end with a slash.
     */
    private static final String BASE_URL = System.getProperty("dstapp.server", "https://app-server.example/");
    private static Retrofit retrofit;

    /**
     * The first caller's application context is captured; later contexts are ignored once built.
     */
    public static synchronized Retrofit get(Context context) {
        // synchronized lets concurrent first callers build the instance only once.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(createClient(context))
                    .build();
        }
        return retrofit;
    }

    private static OkHttpClient createClient(Context context) {
        // Only the application context is kept, since the client lives as long as the process.
        Context appContext = context.getApplicationContext();
        Interceptor authInterceptor = chain -> {
            Request request = chain.request();
            // Read on every request, so a token saved or cleared later takes effect without
            // rebuilding the client.
            String token = TokenManager.getToken(appContext);

            Request.Builder builder = request.newBuilder()
                    .header("Content-Type", "application/json");

            if (token != null && !token.isEmpty()) {
                // header replaces any Authorization the caller set, so the explicit header passed
                // to UserApi is overwritten whenever a token is stored.
                builder.header("Authorization", "Bearer " + token);
            }

            return chain.proceed(builder.build());
        };

        return new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .build();
    }
}
