/*
 * Declares one call, sent without an Authorization header, that fetches the help document list.
 */
package com.lanvomex.rycldw.api;

import com.lanvomex.rycldw.model.ApiResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface HelpApiService {
    // 获取帮助文档列表
    @GET("api/help/list")
    Call<ApiResponse> getHelpList();
}
