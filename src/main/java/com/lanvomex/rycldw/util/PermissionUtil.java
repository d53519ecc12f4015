/*
 * Checks and requests the permissions the app needs for location tracking and notifications, and
 * asks for battery optimization exemption. openAppSettings serves as a fallback page. The request
 * methods for fine location, background location, notifications and battery exemption each set a
 * static flag when they actually prompt, so each prompts at most once per process. The hasAsked
 * methods expose these flags. Background location is also held back by a denial stored in
 * SharedPreferences, and each request reports back under its own request code.
 */
package com.lanvomex.rycldw.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * Callers tell results apart by these codes in onRequestPermissionsResult, or in
     * onActivityResult for the battery exemption screen.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 100;
    public static final int REQUEST_CODE_BACKGROUND_LOCATION = 101;
    public static final int REQUEST_CODE_IGNORE_BATTERY = 102;
    public static final int REQUEST_CODE_NOTIFICATION = 103;
    public static final int REQUEST_CODE_LOCATION = 104;
    public static final int REQUEST_CODE_FOREGROUND_SERVICE = 105;

    /**
     * INTERNET and ACCESS_NETWORK_STATE are install-time permissions, so in practice only the two
     * location entries can make hasAllPermissions fail.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    private static final String[] NOTIFICATION_PERMISSION = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    // 本进程内记录是否已询问过前台定位权限 (进程级, 杀进程丢失)
    // 与 SharedPreferences 的 bg_location_denied 不同: 本字段只防"同次启动内重问", 不持久化拒绝状态
    private static boolean sLocationAskedThisProcess = false;
    // 本进程内是否已请求过后台定位 (Android 10+)
    private static boolean sBackgroundLocationAskedThisProcess = false;
    // 本进程内是否已请求过通知权限 (Android 13+)
    private static boolean sNotificationAskedThisProcess = false;
    // 本进程内是否已请求过电池豁免
    private static boolean sBatteryAskedThisProcess = false;

    /**
     * 检查是否所有需要的权限都已获得。
     * 后台定位 (ACCESS_BACKGROUND_LOCATION Android 10+) 也在需求之内。
     */
    public static boolean hasAllPermissions(Context context) {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Background location is checked only from Android 10; below that, the four entries decide
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 请求所有需要的权限
     */
    public static void requestAllPermissions(Activity activity) {
        // Requests the four entries together, with no once-per-process guard. Background location
        // is not among them, so on Android 10+ hasAllPermissions stays false until
        // requestBackgroundLocation is also granted.
        ActivityCompat.requestPermissions(
                activity,
                REQUIRED_PERMISSIONS,
                REQUEST_CODE_PERMISSIONS
        );
    }

    /**
     * 请求前台定位权限 (ACCESS_FINE_LOCATION)。
     *
     * <p>幂等守护: 进程级 sLocationAskedThisProcess flag 保证同一进程内本方法只真正调用
     *    requestPermissions 一次, 即便调用方多次重试, 本入口仍幂等。
     *    进程杀死后 flag 复位。
     */
    public static void requestLocationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (sLocationAskedThisProcess) {
            // 同一进程内只询问一次; 用户拒绝则下次启动会再问
            return;
        }
        // The flag is set before the dialog opens and is never cleared in this class, so a retry
        // after a denial in the same process is ignored. An already granted permission returned
        // above without setting it.
        sLocationAskedThisProcess = true;
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_CODE_LOCATION
        );
    }

    /**
     * 本进程内是否已询问过前台定位权限
     */
    public static boolean hasAskedLocationPermission() {
        return sLocationAskedThisProcess;
    }

    /**
     * 请求后台定位权限 (Android 10+, 在前台定位已授予后才能弹对话框)。
     *
     * <p>幂等守护: 在同一进程内只询问一次; 已记录持久拒绝 (bg_location_denied) 时不再弹。
     */
    public static void requestBackgroundLocation(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 用户已拒绝过 (持久记录) 则不再弹
        SharedPreferences sp =
                activity.getSharedPreferences("permission_prefs", Context.MODE_PRIVATE);
        if (sp.getBoolean("bg_location_denied", false)) {
            return;
        }
        // Checks run in order: granted, then stored denial, then the process flag. The flag is
        // therefore set only when the dialog is really requested.
        if (sBackgroundLocationAskedThisProcess) {
            return;
        }
        sBackgroundLocationAskedThisProcess = true;
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                REQUEST_CODE_BACKGROUND_LOCATION
        );
    }

    /**
     * 本进程内是否已询问过后台定位权限
     */
    public static boolean hasAskedBackgroundLocationPermission() {
        return sBackgroundLocationAskedThisProcess;
    }

    /**
     * 请求前台服务权限
     */
    public static void requestForegroundServicePermission(Activity activity) {
        // Unlike the other requests, this one has no per-process flag and asks each time the
        // permission is missing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.FOREGROUND_SERVICE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.FOREGROUND_SERVICE},
                    REQUEST_CODE_FOREGROUND_SERVICE
            );
        }
    }

    /**
     * 请求通知权限 (Android 13+)。
     *
     * <p>幂等守护: 同一进程内只询问一次。
     *    与 requestLocationPermission / requestBackgroundLocation 同模式。
     */
    public static void requestNotificationPermission(Activity activity) {
        // 33 is Android 13, the first release with POST_NOTIFICATIONS. On earlier versions nothing
        // is asked and the flag stays false.
        if (Build.VERSION.SDK_INT < 33) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (sNotificationAskedThisProcess) return;
        sNotificationAskedThisProcess = true;
        ActivityCompat.requestPermissions(activity, NOTIFICATION_PERMISSION, REQUEST_CODE_NOTIFICATION);
    }

    /**
     * 本进程内是否已询问过通知权限 (Android 13+)。
     */
    public static boolean hasAskedNotificationPermission() {
        return sNotificationAskedThisProcess;
    }

    /**
     * 检查是否已加入电池优化白名单 (忽略电池优化)。
     * @return 已豁免返回 true, 需询问返回 false
     */
    public static boolean isIgnoreBatteryOptimization(Context context) {
        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        // A missing power service is reported as not exempt, so callers would go on to ask.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * 请求加入电池优化白名单 (系统跳转对话框, 用户确认后生效)。
     * 进程内只询问一次。
     */
    public static void requestIgnoreBatteryOptimization(Activity activity) {
        // The current exemption is not checked here, so callers test isIgnoreBatteryOptimization
        // first. The flag is set only after startActivityForResult returns, so if launching the
        // settings screen throws, a later call tries again.
        if (sBatteryAskedThisProcess) return;
        Intent intent = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE_IGNORE_BATTERY);
        sBatteryAskedThisProcess = true;
    }

    /**
     * 本进程内是否已请求过电池豁免。
     */
    public static boolean hasAskedBatteryThisProcess() {
        return sBatteryAskedThisProcess;
    }

    /**
     * 打开系统设置页（对所有受限权限的统一兜底入口）
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets this start from a non-Activity context, such as a service or the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 检查通知权限是否可用
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // 33 以下通知默认可用
        return true;
    }
}
