/*
 * Delivers continuous GPS fixes from the platform LocationManager to UnifiedLocationCallback
 * objects, keeping one LocationListener per callback. requestUpdates wraps the callback in a new
 * listener, swaps it into listenerCache, unregisters the listener it replaced, then registers the
 * new one and records interval and time for deduplication. removeUpdates clears all three maps for
 * the callback and unregisters its listener. getLastLocation always returns null, so positions
 * arrive only through the callback.
 */
package com.lanvomex.rycldw.util.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lanvomex.rycldw.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于 Android 原生 LocationManager 的定位实现
 *
 * 仅注册 {@link LocationManager#GPS_PROVIDER}，不依赖 Google Play Services / HMS，
 * 回调返回原生 `android.location.Location` 对象。
 */
public class SystemLocationProvider implements LocationProvider {

    private static final String TAG = "SystemLocationProvider";

    /**
     * dedup 窗口（毫秒）
     *
     * 同 callback、同 interval 在此窗口内的重复调用视作冗余订阅，跳过。
     */
    private static final long DEDUP_MS = 500L;

    private final LocationManager lm;
    /**
     * Holds the listener currently registered for each callback; it is the only way removeUpdates
     * can reach the anonymous listener it must unregister.
     */
    private final ConcurrentHashMap<UnifiedLocationCallback, LocationListener> listenerCache =
            new ConcurrentHashMap<>();

    /**
     * dedup 状态缓存
     * key=callback, value=上次注册的 interval / elapsedRealtime
     */
    private final ConcurrentHashMap<UnifiedLocationCallback, Integer> lastRequestInterval =
            new ConcurrentHashMap<>();
    /**
     * Both dedup maps are written only after registration succeeds, so a call that failed on
     * permission or provider leaves no dedup state and the next call retries at once.
     */
    private final ConcurrentHashMap<UnifiedLocationCallback, Long> lastRequestElapsed =
            new ConcurrentHashMap<>();

    public SystemLocationProvider(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 注册持续定位订阅 — dedup + GPS_PROVIDER only
     *
     * 同 callback + 同 interval + DEDUP_MS 内重复调用，
     * 视作冗余订阅，不再向 LocationManager 重复注册。
     */
    @SuppressLint("MissingPermission")
    @Override
    public void requestUpdates(int intervalMs, UnifiedLocationCallback cb, Looper looper) {
        // dedup：同 callback 500ms 内重复调用视作冗余订阅，跳过
        Integer lastInterval = lastRequestInterval.get(cb);
        Long lastElapsed = lastRequestElapsed.get(cb);
        long nowElapsed = SystemClock.elapsedRealtime();
        // Example: a request at elapsed 10000 ms with interval 1000, then another at 10300 with
        // 1000 gives 300 < 500 and is skipped; one at 10600, or one at 10300 with interval 2000,
        // registers again. elapsedRealtime is monotonic, so wall-clock changes do not affect the
        // window.
        if (lastInterval != null && lastElapsed != null
                && lastInterval == intervalMs
                && (nowElapsed - lastElapsed) < DEDUP_MS) {
            Log.i(TAG, "SystemLM requestUpdates dedup (interval=" + intervalMs
                    + "ms, callbackID=" + System.identityHashCode(cb)
                    + ", sinceLast=" + (nowElapsed - lastElapsed) + "ms < " + DEDUP_MS + "ms, skip)");
            return;
        }

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Null fixes are dropped, so onLocation is never called with null.
                if (location != null) {
                    cb.onLocation(location);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                LogUtil.i(TAG, "onProviderEnabled provider=" + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                LogUtil.w(TAG, "onProviderDisabled provider=" + provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                LogUtil.i(TAG, "onStatusChanged provider=" + provider + " status=" + status);
            }
        };
        // The new listener replaces the old one in the map before the old one is unregistered; a
        // failure to unregister is ignored and the new registration still proceeds.
        LocationListener previous = listenerCache.put(cb, listener);
        // 同一 callback 的旧订阅先注销，避免其无法再被 removeUpdates 取消
        if (previous != null) {
            try {
                lm.removeUpdates(previous);
            } catch (Exception e) {
                // 静默
            }
        }

        // 仅 GPS_PROVIDER 单开
        try {
            // A minimum distance of 0 makes updates driven by the interval alone; callbacks run on
            // the given looper's thread.
            lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    intervalMs,
                    /* minDistanceM= */ 0,
                    listener,
                    looper
            );
            lastRequestInterval.put(cb, intervalMs);
            // The stored time is the one read before registration, so the dedup window starts at
            // the call, not at its completion.
            lastRequestElapsed.put(cb, nowElapsed);
            Log.i(TAG, "GPS_PROVIDER 持续订阅已注册 (interval=" + intervalMs
                    + "ms, callbackID=" + System.identityHashCode(cb)
                    + ", listenerID=" + System.identityHashCode(listener) + ")");
        } catch (SecurityException e) {
            Log.e(TAG, "GPS_PROVIDER 注册失败 (权限)", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "GPS_PROVIDER 注册失败 (provider 不可用)", e);
        }
    }

    /**
     * 取消持续定位订阅 —— 同步清理 dedup 状态
     */
    @Override
    public void removeUpdates(UnifiedLocationCallback cb) {
        // Clearing the dedup entries means a request made right after removal is never skipped.
        LocationListener listener = listenerCache.remove(cb);
        lastRequestInterval.remove(cb);
        lastRequestElapsed.remove(cb);
        if (listener != null) {
            try {
                lm.removeUpdates(listener);
            } catch (Exception e) {
                // 静默
            }
        }
        Log.i(TAG, "GPS_PROVIDER removeUpdates (callbackID="
                + System.identityHashCode(cb) + ")");
    }

    @Override
    public String getName() {
        return "system-gps";
    }

    /**
     * 不提供缓存位置，始终返回 null
     */
    @Override
    public Location getLastLocation() {
        return null;
    }

}
