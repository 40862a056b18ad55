/*
 * Opens the payment screen from any Context, adding FLAG_ACTIVITY_NEW_TASK when the context is not
 * an Activity as Android requires, and shows a short toast if starting it fails.
 */
package com.example.dstapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * VIP 导航
 */
public class VipNav {
    public static void openPay(Context ctx) {
        if (ctx == null) return;
        try {
            Intent intent = new Intent(ctx, PayActivity.class);
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e("VipNav", "打开 PayActivity 失败: " + e.getMessage(), e);
            Toast.makeText(ctx, "支付页打开失败", Toast.LENGTH_SHORT).show();
        }
    }
}
