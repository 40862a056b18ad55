/*
 * Robolectric shadow over PayTask.payV2. With the static pays flag off, it runs the payV2 of the
 * PayTask class on the classpath unchanged. With the flag on, it takes out_trade_no from the order
 * string, posts a TRADE_SUCCESS notice for that order to the backend through AppTest.postForm
 * before returning, and answers with a success map.
 */
package com.example.dstapp;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.alipay.sdk.app.PayTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Test-only billing side: while {@link #pays} is set, Alipay takes the money, sends its notice to
 * the merchant (the stub server) and answers "9000"; otherwise the stand-in PayTask answers.
 */
@Implements(PayTask.class)
public class ShadowPayTask {
    static boolean pays;

    @RealObject
    private PayTask realTask;

    @Implementation
    protected Map<String, String> payV2(String orderInfo, boolean showLoading) throws Exception {
        // The @Direct reflector call runs PayTask's own payV2 body; calling realTask.payV2 here
        // would be routed back into this shadow.
        if (!pays) return reflector(PayTaskReflector.class, realTask).payV2(orderInfo, showLoading);
        String outTradeNo = null;
        for (String pair : orderInfo.split("&")) {
            // 13 is the length of "out_trade_no="; e.g. out_trade_no=DST1%2B2 decodes to DST1+2.
            if (pair.startsWith("out_trade_no=")) outTradeNo = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
        }
        AppTest.postForm("api/pay/alipay/notify", "out_trade_no=" + outTradeNo + "&trade_status=TRADE_SUCCESS");
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("memo", "");
        result.put("result", "{\"out_trade_no\":\"" + outTradeNo + "\"}");
        return result;
    }

    @ForType(PayTask.class)
    interface PayTaskReflector {
        @Direct
        Map<String, String> payV2(String orderInfo, boolean showLoading);
    }
}
