/*
 * Keeps login data (token, user id and phone) in the private app_prefs preferences file, through
 * static methods that take a Context on each call. ApiClient reads the token from here for every
 * request.
 */
package com.example.dstapp.network;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenManager {
    private static final String SP = "app_prefs";
    private static final String KEY_TOKEN = "jwt_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone";


    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String token) {
        sp(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * Always writes the token, and a null token removes the key. User id and phone are written
     * only when non-null, so earlier values stay in place.
     */
    public static void saveLoginInfo(Context ctx, String token, String userId, String phone) {
        SharedPreferences.Editor ed = sp(ctx).edit();
        ed.putString(KEY_TOKEN, token);
        if (userId != null) ed.putString(KEY_USER_ID, userId);
        if (phone != null) ed.putString(KEY_PHONE, phone);
        ed.apply();
    }


    public static String getToken(Context context) {
        return sp(context).getString(KEY_TOKEN, null);
    }
    public static String getUserId(Context ctx) {
        return sp(ctx).getString(KEY_USER_ID, null);
    }
    public static String getPhone(Context ctx) {
        return sp(ctx).getString(KEY_PHONE, null);
    }
    /**
     * Login is judged only by a stored token, not by user id or phone.
     */
    public static boolean isLogin(Context ctx) {
        return getToken(ctx) != null;
    }
    public static void clear(Context ctx) {
        // Removes every key in app_prefs, not just the three written here.
        sp(ctx).edit().clear().apply();
    }

}
