/*
 * Order endpoints whose results come wrapped in ApiResult: getOrderStatus looks a status up by
 * orderId, and bindProfile posts a BindProfileRequest as a JSON body.
 */
package com.example.dstapp.network;

import com.example.dstapp.model.ApiResult;
import com.example.dstapp.model.BindProfileRequest;
import com.example.dstapp.model.OrderStatusVO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OrderApi {

    // 查询订单状态
    @GET("api/order/status")
    Call<ApiResult<OrderStatusVO>> getOrderStatus(
            @Query("orderId") String orderId
    );

    // 绑定资料
    @POST("api/user/bindProfile")
    Call<ApiResult<String>> bindProfile(@Body BindProfileRequest request);
}
