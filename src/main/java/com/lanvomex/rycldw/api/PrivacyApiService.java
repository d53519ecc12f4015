/*
 * Declares one call, sent with no header or parameter, that fetches the latest privacy policy.
 */
package com.lanvomex.rycldw.api;

import com.lanvomex.rycldw.model.ApiResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface PrivacyApiService {
    // 获取最新隐私政策
    @GET("api/privacy/latest")
    Call<ApiResponse> getLatestPrivacy();
}
