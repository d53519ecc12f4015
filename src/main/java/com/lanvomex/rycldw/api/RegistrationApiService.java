/*
 * Declares registration, order and payment endpoints as Retrofit calls that return ApiResponse.
 * Create, check, Alipay order and expiration calls send no Authorization header, while listing
 * orders, updating payment status and checking bindability take it as a parameter. getOrders sends
 * month, from and to as query parameters; Retrofit omits any that are null, so callers can filter
 * by month, by range or by neither.
 */
package com.lanvomex.rycldw.api;

import com.lanvomex.rycldw.model.ApiResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RegistrationApiService {
    // 注册账号
    @POST("api/registration/create")
    Call<ApiResponse> createRegistration(@Body Map<String, Object> body);

    // 检查账号是否存在
    @POST("api/registration/check")
    Call<ApiResponse> checkRegistration(@Body Map<String, String> body);

    // 创建支付宝订单
    @POST("api/registration/alipay/order")
    Call<ApiResponse> createAlipayOrder(@Body Map<String, Object> body);

    // 检查是否到期
    @POST("api/registration/check-expiration")
    Call<ApiResponse> checkExpiration(@Body Map<String, String> body);

    // 查询订单
    @GET("api/registration/orders")
    Call<ApiResponse> getOrders(@Header("Authorization") String token, @Query("month") String month, @Query("from") String from, @Query("to") String to);

    // 更新订单支付状态
    @POST("api/registration/pay")
    Call<ApiResponse> updatePaymentStatus(@Header("Authorization") String token, @Body Map<String, Object> body);

    // 检查设备是否可绑定
    @POST("api/registration/check-bindable")
    Call<ApiResponse> checkDeviceBindable(@Header("Authorization") String token, @Body Map<String, String> body);
}
