package com.lanvomex.rycldw.api;

import androidx.annotation.NonNull;

import com.lanvomex.rycldw.SessionExpiredHandler;
import com.lanvomex.rycldw.util.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 会话失效拦截器
 * 不依赖业务码, 通过特征匹配检测其他设备登录/token 失效
 *
 * 判定规则(命中任一即触发):
 *   1. HTTP 状态码 == 401
 *   2. 成功响应 body 包含 "KICKED_OUT" 字符串 (其他设备踢出)
 *   3. 成功响应 body 包含 "TOKEN_INVALIDATED" 字符串
 *
 * 嗅探上限: 只读取 body 前 64KB 做字符串嗅探, 避免超长响应占用内存.
 */
public class SessionExpiredInterceptor implements Interceptor {

    private static final String TAG = "SessionExpiredInterceptor";

    /** 嗅探上限, 最多读取的 body 字节数 */
    private static final long PEEK_MAX_BYTES = 64 * 1024L;

    /** 匿名白名单: 这些接口不做会话失效判定, 不应触发全局登出. */
    private static final String[] ANONYMOUS_PATHS = {
            "/api/auth/login-password",
            "/api/auth/login-code",
            "/api/auth/login-device",
            "/api/auth/register",
            "/api/auth/send-code",
            "/api/auth/check-user",
            "/api/help/",
    };

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        // The request is always sent first. The whitelist only decides whether the response is
        // inspected, never whether the call happens.
        Response response = chain.proceed(request);

        // 匿名白名单: 直接放行, 避免误判
        String url = request.url().toString();
        // This is a substring test on the full URL, so "/api/help/" covers every help path, and
        // query strings can match too.
        for (String p : ANONYMOUS_PATHS) {
            if (url.contains(p)) return response;
        }

        // 第一层: HTTP 401 直接触发
        if (response.code() == 401) {
            LogUtil.w(TAG, "会话失效, 触发登出. url=" + url + " http=401");
            // The 401 response is still returned unchanged, so the caller also sees the error.
            SessionExpiredHandler.handleSessionExpired();
            return response;
        }

        // 第二层: 只对成功响应(2xx)嗅探 body, 避免错误响应被误判
        if (!response.isSuccessful()) {
            return response;
        }

        // peekBody 非破坏性读取 body, 下游仍可正常读取
        try {
            // peekBody buffers at most this many bytes in memory. Markers past the first 64 KB are
            // not seen.
            String bodyText = response.peekBody(PEEK_MAX_BYTES).string();
            // Only the quoted forms match, i.e. the words as JSON strings or keys, not inside
            // longer words.
            if (bodyText.contains("\"KICKED_OUT\"") || bodyText.contains("\"TOKEN_INVALIDATED\"")) {
                LogUtil.w(TAG, "会话失效, 触发登出. url=" + url + " http=" + response.code());
                SessionExpiredHandler.handleSessionExpired();
            }
        } catch (Throwable t) {
            // 嗅探失败不影响主流程
            LogUtil.w(TAG, "peek body 失败: " + t.getMessage());
        }

        return response;
    }
}
