/*
 * Builds one lazily created Retrofit client with Gson conversion and an authorizing OkHttp
 * interceptor, and serves both API interfaces from it. The base URL comes from a system property,
 * with a fixed default.
 */
package com.example.dstapp;

import com.example.dstapp.api.ApiService;
import com.example.dstapp.net.AuthInterceptor;
import com.example.dstapp.net.PayApi;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit with Gson for ApiService and PayApi. The system property "dstapp.server" replaces
 * the base URL, so a run can point the app at another server.
 */
public class RetrofitClient {
    /**
     * Read once, when the class loads, so the property has to be set before RetrofitClient is
     * first touched.
     */
    private static final String BASE_URL = System.getProperty("dstapp.server", "https://app-server.example/");
    private static RetrofitClient instance;

    private final ApiService apiService;
    private final PayApi payApi;

    private RetrofitClient() {
        // Every request made through either API goes through AuthInterceptor.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        apiService = retrofit.create(ApiService.class);
        payApi = retrofit.create(PayApi.class);
    }

    /**
     * Synchronized so that callers on several threads still share one instance and one client.
     */
    public static synchronized RetrofitClient getInstance() {
        if (instance == null) instance = new RetrofitClient();
        return instance;
    }

    public ApiService getApiService() { return apiService; }

    /**
     * Static shortcut that creates the shared instance on first use.
     */
    public static PayApi getPayApi() { return getInstance().payApi; }
}
