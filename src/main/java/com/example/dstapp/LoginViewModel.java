/*
 * Sends a username and password to the login endpoint asynchronously and reports the outcome
 * through two LiveData values. One is a message set for every outcome; the other is a success flag
 * set only when the body carries code 200. On success the returned token is stored with a Bearer
 * prefix in app_prefs under jwt_token.
 */
package com.example.dstapp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginViewModel extends ViewModel {
    private final MutableLiveData<String> message = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loginSuccess = new MutableLiveData<>();

    public LiveData<String> getMessage() { return message; }
    public LiveData<Boolean> getLoginSuccess() { return loginSuccess; }

    public void performLogin(String username, String password) {
        Map<String, String> loginData = new HashMap<>();
        loginData.put("username", username);
        loginData.put("password", password);

        RetrofitClient.getInstance().getApiService().login(loginData).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse res = response.body();
                    // The body's code field is checked apart from the HTTP status, so a 2xx
                    // response with another code shows the server's msg and leaves loginSuccess
                    // unchanged.
                    if (res.getCode() == 200) {
                        // For a token abc the stored value is Bearer abc.
                        String fullToken = "Bearer " + res.getToken();
                        saveToken(fullToken);
                        message.setValue("登录成功");
                        loginSuccess.setValue(true);
                    } else {
                        message.setValue(res.getMsg());
                    }
                } else {
                    message.setValue("服务器响应异常: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                message.setValue("网络请求失败: " + t.getMessage());
            }
        });
    }

    private void saveToken(String token) {
        Context context = MyApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // apply writes asynchronously, so the token may not be on disk yet when loginSuccess
        // fires, though readers of the same SharedPreferences instance see it at once.
        prefs.edit().putString("jwt_token", token).apply();
    }
}
