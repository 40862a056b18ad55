/*
 * Static holder for one auth token in the private "auth" preferences file. init must run first:
 * before it, save and clear do nothing and getToken returns null.
 */
package com.example.dstapp.net;

import android.content.Context;
import android.content.SharedPreferences;

public final class TokenStore {
    private static final String PREF_NAME = "auth";
    private static final String KEY_TOKEN = "token";

    private static SharedPreferences sp;

    private TokenStore() {}

    // 初始化
    public static void init(Context context) {
        // Keeps the application context, so a short-lived Context passed in is not retained.
        sp = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void save(String token) {
        if (sp == null) return;
        // apply writes asynchronously, so the new token is readable at once but may not be on disk
        // yet.
        sp.edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getToken() {
        if (sp == null) return null;
        return sp.getString(KEY_TOKEN, null); // 没登录就是 null
    }

    public static void clear() {
        if (sp == null) return;
        sp.edit().remove(KEY_TOKEN).apply();
    }
}
