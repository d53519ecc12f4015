/*
 * Declares the device, server, group, JT808 status and GPS history endpoints as Retrofit calls
 * that all decode to ApiResponse. Every call except checkDeviceBound takes the Authorization value
 * as its first parameter and sends it unchanged. Path parameters fill the {deviceId} segments, and
 * Query parameters become URL query pairs. Bodies are maps serialised to JSON by ApiClient's Gson
 * converter: check-bound and force-logout use String values, while the rest use Object values, so
 * numbers and booleans keep their JSON types.
 */
package com.lanvomex.rycldw.api;

import com.lanvomex.rycldw.model.ApiResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * batchRenewal uses the usercenter prefix instead of api, so it resolves to a different path tree
 * under the same base URL. In getAppGpsHistory, from and to are strings and limit is an int;
 * Retrofit leaves out a query parameter whose value is null, so from or to can be omitted, but
 * limit is always sent.
 */
public interface DeviceApiService {
    /**
     * Takes only the token, with no filter or paging parameters.
     */
    @GET("api/server/list")
    Call<ApiResponse> getUserServers(@Header("Authorization") String token);
    
    /**
     * Same token-only form as getUserServers.
     */
    @GET("api/group/list")
    Call<ApiResponse> getUserGroups(@Header("Authorization") String token);

    // 获取设备列表
    @GET("api/device/list")
    Call<ApiResponse> getDevices(@Header("Authorization") String token);
    
    // 检查设备是否已被绑定
    @POST("api/device/check-bound")
    Call<ApiResponse> checkDeviceBound(@Body Map<String, String> body);
    
    // 查询设备
    @GET("api/device/lookup/{deviceId}")
    Call<ApiResponse> lookupDevice(@Header("Authorization") String token, @Path("deviceId") String deviceId);
    
    // 绑定设备
    @POST("api/device/bind")
    Call<ApiResponse> bindDevice(@Header("Authorization") String token, @Body Map<String, Object> body);
    
    // 强制登出
    @POST("api/device/force-logout")
    Call<ApiResponse> forceLogout(@Header("Authorization") String token, @Body Map<String, String> body);

    // 修改设备密码
    @POST("api/device/update-password")
    Call<ApiResponse> updateDevicePassword(@Header("Authorization") String token, @Body Map<String, Object> body);
    
    // 更新登录策略
    @POST("api/device/update-login-strategy")
    Call<ApiResponse> updateLoginStrategy(@Header("Authorization") String token, @Body Map<String, Object> body);
    
    // 更新定位间隔
    @POST("api/device/update-location-interval")
    Call<ApiResponse> updateLocationInterval(@Header("Authorization") String token, @Body Map<String, Object> body);
    
    // 批量续费设备
    @POST("usercenter/device/batchRenewal")
    Call<ApiResponse> batchRenewal(@Header("Authorization") String token, @Body Map<String, Object> body);

    // 更新设备车辆信息
    @POST("api/device/update-vehicle-info")
    Call<ApiResponse> updateVehicleInfo(@Header("Authorization") String token, @Body Map<String, Object> body);
    
    // 更新设备类型和群组
    @POST("api/device/update-type-group")
    Call<ApiResponse> updateDeviceTypeAndGroup(@Header("Authorization") String token, @Body Map<String, Object> body);
    
    // 解绑设备
    @DELETE("api/device/{deviceId}")
    Call<ApiResponse> unbindDevice(@Header("Authorization") String token, @Path("deviceId") String deviceId);
    
    // 获取设备详情
    @GET("api/device/detail/{deviceId}")
    Call<ApiResponse> getDeviceDetail(@Header("Authorization") String token, @Path("deviceId") String deviceId);

    // 获取设备登录策略
    @GET("api/device/login-strategy/{deviceId}")
    Call<ApiResponse> getLoginStrategy(@Header("Authorization") String token, @Path("deviceId") String deviceId);

    // 保存 JTT808 发送状态
    @POST("api/jtt808/send-status")
    Call<ApiResponse> saveJtt808SendStatus(@Header("Authorization") String token, @Body Map<String, Object> body);

    // 查询 JTT808 发送历史
    @GET("api/jtt808/history/{deviceId}")
    Call<ApiResponse> getJtt808History(@Header("Authorization") String token, @Path("deviceId") String deviceId);

    // 查询 APP 定位历史
    @GET("api/app/gps/history")
    Call<ApiResponse> getAppGpsHistory(@Header("Authorization") String token, @Query("deviceId") String deviceId, @Query("from") String from, @Query("to") String to, @Query("limit") int limit);

    // 更新设备服务器地址
    @POST("api/device/update-server-address")
    Call<ApiResponse> updateServerAddress(@Header("Authorization") String token, @Body Map<String, Object> body);
}
