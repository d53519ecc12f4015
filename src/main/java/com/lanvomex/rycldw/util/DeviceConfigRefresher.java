/*
 * Keeps locally stored device settings in step with the server each time the app comes to the
 * foreground. install registers a process-wide ON_START observer, and each event creates a
 * short-lived instance whose refreshIfLoggedIn checks login and device id, claims a static
 * in-flight flag, and enqueues an asynchronous device-detail request. The response callback
 * filters out HTTP and business failures, then applyAndBroadcast captures the stored values,
 * compares them with the server's, writes the new ones, and sends package-restricted broadcasts
 * for the groups that changed. The only state shared across instances is that flag, which both
 * callbacks release.
 */
package com.lanvomex.rycldw.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 设备端通用配置刷新器：进程回前台时拉取设备详情并同步本地配置。
 *
 * <h2>触发入口</h2>
 * <ul>
 *   <li><b>进程回前台</b>：{@link ProcessLifecycleOwner} 监听 {@code ON_START}，即任一 Activity 回到前台。</li>
 * </ul>
 *
 * <h2>行为</h2>
 * <ol>
 *   <li>已登录时用 {@link PreferenceUtil#getCurrentDeviceId(android.content.Context)} 取当前 deviceId，
 *       deviceId 为空直接跳过；</li>
 *   <li>不做本地 TTL 预判——每次进程回前台都调接口；</li>
 *   <li>拿到成功响应后把 {receiveAddress1,receivePort1,receiveAddress2,receivePort2,locationInterval,deviceType}
 *       等写回 {@link PreferenceUtil}；若地址/端口任一与旧值不同——发 {@code ACTION_RELOAD_CUSTOM_SERVERS}；</li>
 *   <li>若 interval 或 deviceType 有变——发 {@code ACTION_SETTINGS_CHANGED}；</li>
 *   <li>网络错误 / 失败响应只记日志——下次回前台再次请求。</li>
 * </ol>
 */
public final class DeviceConfigRefresher {

    private static final String TAG = "DeviceConfigRefresher";

    /** 应用上下文 */
    private final Context appContext;

    /**
     * 全局单 in-flight 守卫：同一时刻至多 1 个 DeviceDetail 网络请求；后续调用直接丢弃。
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);

    /**
     * Converting to the application context ties the instance to the process lifetime rather than
     * to whatever context was passed in.
     */
    private DeviceConfigRefresher(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * 在 Application 启动时挂一个进程可见生命周期监听：任一 Activity 回到前台就尝试刷新。
     * 必须在主线程调用。
     */
    public static void install(Application app) {
        // Each ON_START builds a fresh instance, so nothing carries over between refreshes except
        // the static IN_FLIGHT flag. Calling install more than once registers more observers, and
        // the flag then drops the duplicate requests.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(
                (LifecycleEventObserver) (owner, event) -> {
                    if (event == Lifecycle.Event.ON_START) {
                        new DeviceConfigRefresher(app).refreshIfLoggedIn();
                    }
                });
        LogUtil.i(TAG, "install: 监听 ProcessLifecycleOwner.ON_START");
    }

    /**
     * 已登录且 deviceId 非空时拉取设备详情，不靠本地 TTL 做前置去抖。
     */
    private void refreshIfLoggedIn() {
        // These early returns happen before the flag is claimed, so skipping a refresh never
        // leaves IN_FLIGHT set.
        if (!PreferenceUtil.isLoggedIn(appContext)) return;

        String deviceId = PreferenceUtil.getCurrentDeviceId(appContext);
        if (TextUtils.isEmpty(deviceId)) return;

        // compareAndSet claims the flag atomically. Once it is claimed, both callbacks must clear
        // it, or every later refresh would be skipped.
        if (!IN_FLIGHT.compareAndSet(false, true)) {
            LogUtil.i(TAG, "refreshIfLoggedIn: 已有 in-flight 请求，跳过");
            return;
        }

        String auth = PreferenceUtil.getAuthHeader(appContext);

        LogUtil.i(TAG, "refreshIfLoggedIn: deviceId=" + deviceId);

        ApiClient.getDeviceApiService()
                .getDeviceDetail(auth, deviceId)
                .enqueue(new Callback<ApiResponse>() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Cleared first, before any early return or exception below, so every
                        // response outcome frees the guard for the next foreground event.
                        IN_FLIGHT.set(false);
                        try {
                            // 401 不在此处处理
                            if (response.code() == 401) {
                                LogUtil.w(TAG, "onResponse: 401 token 失效（不在此处处理）");
                                return;
                            }

                            // 404 代表设备不存在
                            if (response.code() == 404) {
                                LogUtil.w(TAG, "onResponse: HTTP 404 设备不存在（不在此处处理）");
                                return;
                            }

                            // Covers other non-2xx codes and a 2xx with an empty body; nothing is
                            // saved.
                            if (!response.isSuccessful() || response.body() == null) {
                                LogUtil.w(TAG, "onResponse: 非成功响应 code=" + response.code());
                                return;
                            }

                            ApiResponse body = response.body();
                            // Business success is separate from the HTTP status. Here the body's
                            // code is compared as the string "404".
                            if (!body.isSuccess()) {
                                // 业务 code=404 是设备不存在，其他为业务失败
                                if ("404".equals(body.getCode())) {
                                    LogUtil.w(TAG, "onResponse: 业务 code=404 设备不存在（不在此处处理）");
                                } else {
                                    LogUtil.w(TAG, "onResponse: 业务失败 code=" + body.getCode()
                                            + " message=" + body.getMessage());
                                }
                                return;
                            }

                            applyAndBroadcast(deviceId, body);
                        } catch (Exception e) {
                            // An exception part-way through applyAndBroadcast is only logged.
                            // Values saved before it stay saved, and no broadcast is sent.
                            LogUtil.e(TAG, "onResponse: 处理异常", e);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // Network or conversion failure: the guard is released and the next
                        // ON_START retries.
                        IN_FLIGHT.set(false);
                        LogUtil.e(TAG, "onFailure: " + t.getMessage());
                    }
                });
    }

    /**
     * The old values must be read before any save below. If the order were reversed, every
     * comparison would see the new values and no broadcast would ever fire.
     */
    @SuppressWarnings("ConstantConditions")
    private void applyAndBroadcast(String deviceId, ApiResponse body) {
        // ---- 读旧值（写入之前抓，用于比对触发广播） ----
        // 两组地址/端口 + interval + deviceType
        String oldAddr1 = PreferenceUtil.getLocationServer1Host(appContext, deviceId);
        String oldPort1 = PreferenceUtil.getLocationServer1Port(appContext, deviceId);
        String oldAddr2 = PreferenceUtil.getLocationServer2Host(appContext, deviceId);
        String oldPort2 = PreferenceUtil.getLocationServer2Port(appContext, deviceId);
        int    oldInt   = PreferenceUtil.getAutoLocationInterval(appContext, deviceId);
        String oldType  = PreferenceUtil.getDeviceType(appContext, deviceId);

        // 服务端返回的新值
        String newAddr1  = body.getReceiveAddress1();
        Integer newPortI1 = body.getReceivePort1();
        String newAddr2  = body.getReceiveAddress2();
        Integer newPortI2 = body.getReceivePort2();
        Integer newInt   = body.getLocationInterval();
        String newType   = body.getDeviceType();

        // ---- 判定差异 ----
        boolean serverChanged = !safeEq(oldAddr1, newAddr1)
                || !safeEq(oldPort1, newPortI1 == null ? null : String.valueOf(newPortI1))
                || !safeEq(oldAddr2, newAddr2)
                || !safeEq(oldPort2, newPortI2 == null ? null : String.valueOf(newPortI2));
        // A missing or non-positive interval, which is not saved, never counts as a change.
        boolean intervalChanged = newInt != null && newInt > 0 && newInt.intValue() != oldInt;
        // A null type from the server against an empty stored type does not count as a change,
        // although the null is still saved below.
        boolean typeChanged = !safeEq(oldType, newType);

        // ---- 持久化（以服务端字段为准） ----
        PreferenceUtil.saveDevicePlate(appContext, deviceId, body.getPlateNumber());
        // 通道 1 和通道 2 的地址/端口
        PreferenceUtil.saveLocationServer1Host(appContext, deviceId, newAddr1);
        PreferenceUtil.saveLocationServer1Port(appContext, deviceId,
                newPortI1 == null ? null : String.valueOf(newPortI1));
        PreferenceUtil.saveLocationServer2Host(appContext, deviceId, newAddr2);
        PreferenceUtil.saveLocationServer2Port(appContext, deviceId,
                newPortI2 == null ? null : String.valueOf(newPortI2));
        if (newInt != null && newInt > 0) {
            PreferenceUtil.saveAutoLocationInterval(appContext, deviceId, newInt);
        }
        if (body.getAllowMultiLogin() != null) {
            PreferenceUtil.saveAllowMultiLogin(appContext, deviceId, body.getAllowMultiLogin());
        }

        // ---- 设备详细信息（类型 / 组别 / 过期 / 密码 / 协议） ----
        // 设备类型/组别
        PreferenceUtil.saveDeviceType(appContext, deviceId, body.getDeviceType());
        PreferenceUtil.saveDeviceGroupName(appContext, deviceId, body.getGroupName());
        PreferenceUtil.saveDeviceGroupId(appContext, deviceId, body.getGroupId());
        // 过期状态 / 过期时间
        if (body.isExpired() != null) {
            PreferenceUtil.saveDeviceExpired(appContext, deviceId, body.isExpired());
        }
        PreferenceUtil.saveDeviceExpirationTime(appContext, deviceId, body.getExpirationTime());
        // 设备密码 / 协议格式
        PreferenceUtil.saveDevicePassword(appContext, deviceId, body.getDevicePassword());
        PreferenceUtil.saveDeviceProtocol(appContext, deviceId, body.getProtocolFormat());

        LogUtil.i(TAG, "applyAndBroadcast: 设备详情已同步 serverChanged=" + serverChanged
                + ", intervalChanged=" + intervalChanged
                + ", deviceTypeChanged=" + typeChanged
                + ", addr1=" + newAddr1 + ":" + newPortI1
                + ", addr2=" + newAddr2 + ":" + newPortI2
                + ", interval=" + newInt + ", deviceType=" + newType
                + ", expired=" + body.isExpired());

        // ---- 地址/端口变更 → 重载服务器配置 ----
        if (serverChanged) {
            Intent reload = new Intent("com.lanvomex.rycldw.RELOAD_CUSTOM_SERVERS");
            reload.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(reload);
            LogUtil.i(TAG, "applyAndBroadcast: 发 ACTION_RELOAD_CUSTOM_SERVERS");
        }

        // ---- interval 或 deviceType 变更 → 设置变更广播 ----
        if (intervalChanged || typeChanged) {
            Intent changed = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
            changed.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(changed);
            LogUtil.i(TAG, "applyAndBroadcast: 发 ACTION_SETTINGS_CHANGED"
                    + " (intervalChanged=" + intervalChanged + ", deviceTypeChanged=" + typeChanged + ")");
        }
    }

    /** 空安全字符串等值判定（null 与空串视为相等）。 */
    private static boolean safeEq(String a, String b) {
        // Examples: ("", null) gives true; (null, "x") gives false; otherwise String.equals
        // decides. a.equals is reached only when a is non-empty, so a is never null there.
        boolean aE = a == null || a.isEmpty();
        boolean bE = b == null || b.isEmpty();
        if (aE && bE) return true;
        if (aE != bE) return false;
        return a.equals(b);
    }

}
