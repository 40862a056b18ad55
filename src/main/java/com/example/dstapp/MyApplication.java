package com.example.dstapp;

import android.app.Application;
import android.content.Context;

import com.example.dstapp.net.TokenStore;

/**
 * Keeps the application context for code that has no activity at hand.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        TokenStore.init(this);
    }

    public static Context getContext() { return context; }
}
