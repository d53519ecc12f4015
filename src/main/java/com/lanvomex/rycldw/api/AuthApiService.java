/*
 * Declares the authentication endpoints as Retrofit calls. Each one posts a string map as the JSON
 * body and returns a Call that does nothing until the caller executes or enqueues it. Login,
 * register, code sending and user checks send no Authorization header. Changing the phone or
 * password, switching device and logging out take the header value as a parameter and send it
 * unchanged.
 */
package com.lanvomex.rycldw.api;

import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.AuthResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Paths have no leading slash, so they resolve under the base URL set in ApiClient.
 */
public interface AuthApiService {
    
    // 密码登录
    @POST("api/auth/login-password")
    Call<AuthResponse> loginPassword(@Body Map<String, String> body);
    
    // 验证码登录
    @POST("api/auth/login-code")
    Call<AuthResponse> loginCode(@Body Map<String, String> body);

    // 设备 + 密码登录
    @POST("api/auth/login-device")
    Call<AuthResponse> loginDevice(@Body Map<String, String> body);

    // 用户注册
    @POST("api/auth/register")
    Call<AuthResponse> register(@Body Map<String, String> body);
    
    // 发送验证码
    @POST("api/auth/send-code")
    Call<ApiResponse> sendCode(@Body Map<String, String> body);
    
    // 检查用户是否存在
    @POST("api/auth/check-user")
    Call<ApiResponse> checkUser(@Body Map<String, String> body);

    // 修改手机号（需要 Authorization header）
    @POST("api/auth/change-phone")
    Call<AuthResponse> changePhone(@Header("Authorization") String authorization, @Body Map<String, String> body);

    // 修改密码(用户已登录状态下修改自己的密码)
    @POST("api/auth/modify-password")
    Call<AuthResponse> modifyPassword(@Header("Authorization") String authorization, @Body Map<String, String> body);

    // 切换设备
    @POST("api/auth/switch-device")
    Call<AuthResponse> switchDevice(@Header("Authorization") String authorization, @Body Map<String, String> body);

    // 登出
    @POST("api/auth/logout")
    Call<ApiResponse> logout(@Header("Authorization") String authorization, @Body Map<String, String> body);
}
