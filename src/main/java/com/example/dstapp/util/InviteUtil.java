/*
 * Keeps the invite code and user ID in one private preferences file and builds a share link from
 * the stored code. Saves use apply(), so the disk write happens in the background. Reads fall back
 * to an empty string or 0 when nothing was saved, and getInviteLink then returns an empty string.
 */
package com.example.dstapp.util;

import android.content.Context;

/**
 * 邀请码本地保存工具
 */
public class InviteUtil {
    private static final String PREF_NAME = "user_info";
    private static final String KEY_INVITE_CODE = "invite_code";
    private static final String KEY_USER_ID = "user_id";

    private InviteUtil() {}

    /** 保存邀请码到 SharedPreferences */
    public static void saveInviteCode(Context context, String inviteCode) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_INVITE_CODE, inviteCode)
                .apply();
    }

    /** 获取本地缓存的邀请码 */
    public static String getInviteCode(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_INVITE_CODE, "");
    }

    /** 保存用户 ID */
    public static void saveUserId(Context context, long userId) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_USER_ID, userId)
                .apply();
    }

    /** 获取用户 ID */
    public static long getUserId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_USER_ID, 0);
    }

    /** 生成可分享的邀请链接 */
    public static String getInviteLink(Context context) {
        String code = getInviteCode(context);
        // With no saved code, this returns an empty link rather than a URL whose code parameter is
        // blank.
        if (code == null || code.isEmpty()) return "";
        return "https://app.example/invite?code=" + code;
    }
}
