/*
 * Stores whether the user accepted the agreement as one boolean in a private preferences file;
 * setAgreed writes it in the background and hasAgreed reads it back.
 */
package com.example.dstapp.util;

import android.content.Context;

/**
 * 用户协议同意状态存储
 */
public class AgreementPrefs {

    private static final String NAME = "user_agreement";
    private static final String KEY_AGREED = "agreed";

    public static void setAgreed(Context context, boolean agreed) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_AGREED, agreed)
                .apply();
    }

    public static boolean hasAgreed(Context context) {
        // Returns false until setAgreed has stored a value, so a fresh install counts as not
        // agreed.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_AGREED, false);
    }
}
