/*
 * Reads, in one synchronous pass, whether fine location, foreground service, battery optimization
 * exemption and background location are in place. It packs the four answers into an immutable
 * Result whose allGranted needs all four. Nothing is requested or changed.
 */
package com.lanvomex.rycldw.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 4 项权限实时检测汇总器。本类只做"检测", 不做"请求"。
 *
 * <p>4 项来源说明:
 * <ul>
 *   <li>location       → FINE_LOCATION (粗位置不够算)</li>
 *   <li>foregroundSvc  → FOREGROUND_SERVICE</li>
 *   <li>battery        → isIgnoreBatteryOptimizations</li>
 *   <li>background     → ACCESS_BACKGROUND_LOCATION (Android 10+, 低版本视为 OK)</li>
 * </ul>
 */
public final class PermissionStatusChecker {

    public static final class Result {
        public final boolean locationGranted;
        public final boolean foregroundGranted;
        public final boolean batteryGranted;
        public final boolean backgroundGranted;

        public Result(boolean locationGranted, boolean foregroundGranted,
                      boolean batteryGranted, boolean backgroundGranted) {
            this.locationGranted = locationGranted;
            this.foregroundGranted = foregroundGranted;
            this.batteryGranted = batteryGranted;
            this.backgroundGranted = backgroundGranted;
        }

        /** 4 项是否全部就绪。 */
        public boolean allGranted() {
            // Any single false field makes the overall check fail.
            return locationGranted && foregroundGranted && batteryGranted && backgroundGranted;
        }
    }

    private PermissionStatusChecker() {}

    /** 同步检测 4 项权限 (纯只读); context 为 null 时全部视为未授予。 */
    public static Result check(Context context) {
        if (context == null) return new Result(false, false, false, false);

        // Only fine location counts, so a user who granted approximate location alone gets false
        // here.
        boolean loc = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        boolean foreground = ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE)
                == PackageManager.PERMISSION_GRANTED;

        // Delegates to PermissionUtil, which reports false when the power service is unavailable.
        boolean battery = PermissionUtil.isIgnoreBatteryOptimization(context);

        boolean bg = true;  // Android 10 以下不存在此权限
        // Example: on Android 9, bg stays true, so allGranted depends only on the other three
        // items.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bg = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return new Result(loc, foreground, battery, bg);
    }
}
