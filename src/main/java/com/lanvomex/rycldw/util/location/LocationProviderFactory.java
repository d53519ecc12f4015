package com.lanvomex.rycldw.util.location;

import android.content.Context;
import android.util.Log;

/**
 * LocationProvider 工厂
 *
 * 统一返回 SystemLocationProvider：通过 Android 原生 LocationManager.GPS_PROVIDER 直连定位，
 * 不依赖 GMS / HMS 等第三方定位 SDK。
 */
public final class LocationProviderFactory {

    /**
     * Each call to create builds a new provider with its own listener cache, so removeUpdates must
     * go to the same instance that registered the callback.
     */
    private static final String TAG = "LocationProviderFactory";

    private LocationProviderFactory() {
    }

    /**
     * 工厂入口
     *
     * @param context 上下文（用于 LocationManager）
     * @return LocationProvider 实例
     */
    public static LocationProvider create(Context context) {
        Log.i(TAG, "使用 SystemLocationProvider (GPS_PROVIDER 直连, 不依赖 GMS/HMS, 无 SDK 弹通知)");
        return new SystemLocationProvider(context);
    }
}
