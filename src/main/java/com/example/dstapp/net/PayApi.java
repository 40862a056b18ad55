/*
 * Form-encoded payment endpoints. createOrder returns a PayOrderResp holding an outTradeNo, and
 * confirmOrder sends that number back with a device id to get a ConfirmResp. The token travels as
 * a form field, not as a header.
 */
package com.example.dstapp.net;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PayApi {

    /**
     * 创建支付宝订单
     */
    @FormUrlEncoded
    @POST("api/pay/alipay/create")
    Call<PayOrderResp> createOrder(
            @Field("token") String token,
            @Field("subject") String subject,          // 商品名称
            @Field("amount") String amount,            // 金额
            @Field("plan") String plan,
            @Field("userId") long userId,
            @Field("deviceId") String deviceId
    );

    /**
     * 确认订单支付
     */
    @FormUrlEncoded
    @POST("api/pay/confirm")
    Call<ConfirmResp> confirmOrder(
            @Field("token") String token,
            @Field("outTradeNo") String outTradeNo,    // 订单号
            @Field("deviceId") String deviceId
    );
}
