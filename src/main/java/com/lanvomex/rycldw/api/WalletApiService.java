/*
 * Declares the wallet calls: reading the balance and this month's spending, creating a recharge
 * order, and paying a device fee from the balance. Each call takes the Authorization value as a
 * parameter, and the two POST calls send an Object map as the JSON body.
 */
package com.lanvomex.rycldw.api;

import com.lanvomex.rycldw.model.ApiResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface WalletApiService {
    // 查询余额
    @GET("api/registration/wallet/balance")
    Call<ApiResponse> getBalance(@Header("Authorization") String token);

    // 查询本月花费
    @GET("api/registration/wallet/monthlySpending")
    Call<ApiResponse> getMonthlySpending(@Header("Authorization") String token);

    // 创建充值订单
    @POST("api/registration/wallet/recharge/createApp")
    Call<ApiResponse> createRechargeOrder(@Header("Authorization") String token, @Body Map<String, Object> body);

    // 余额支付设备费用
    @POST("api/registration/wallet/payDeviceFee")
    Call<ApiResponse> payDeviceFee(@Header("Authorization") String token, @Body Map<String, Object> body);
}
