package com.example.dstapp;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Runs Alipay's PayTask off the main thread and hands its result back on the main thread.
 */
public class AlipayHelper {

    public interface PayCallback {
        void onResult(String resultStatus, String memo, String result);
    }

    public static void pay(Activity activity, String orderStr, PayCallback callback) {
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderStr, true);
            activity.runOnUiThread(() -> callback.onResult(
                    result.get("resultStatus"), result.get("memo"), result.get("result")));
        }).start();
    }
}
