/*
 * Maps the phone's manufacturer to a display name, a step-by-step text guide, and an optional
 * vendor screen for autostart settings. All three answers come from brand(), matched by substring
 * against the same four groups in the same order. A group added to one method therefore has to be
 * added to the others, to keep the name, the guide and the screen consistent. gotoStartupSetting
 * tries the vendor screen first and falls back to the system app-details page for this package.
 */
package com.lanvomex.rycldw.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * 各手机品牌的自启动 / 后台运行设置指引与跳转
 */
public final class BrandStartupHelper {

    private static final String TAG = "BrandStartupHelper";

    private BrandStartupHelper() {
    }

    private static String brand() {
        // MANUFACTURER is used first and BRAND is the fallback. Locale.ROOT makes the lowercasing
        // independent of the user's locale. Returning "" when both are null makes every contains()
        // check fail, so callers reach their generic branch.
        String brand = Build.MANUFACTURER != null ? Build.MANUFACTURER : Build.BRAND;
        return brand == null ? "" : brand.toLowerCase(Locale.ROOT);
    }

    public static String getBrandName() {
        String brand = brand();
        if (brand.contains("huawei") || brand.contains("honor")) return "华为/荣耀";
        if (brand.contains("xiaomi") || brand.contains("redmi")) return "小米";
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) return "OPPO";
        if (brand.contains("vivo") || brand.contains("iqoo")) return "vivo";
        if (brand.contains("samsung")) return "三星";
        // Unknown makers are shown by MANUFACTURER in its original case, and as 其他 when it is null
        // or empty.
        return Build.MANUFACTURER != null && !Build.MANUFACTURER.isEmpty() ? Build.MANUFACTURER : "其他";
    }

    public static String getBackgroundActivityGuide() {
        String brand = brand();
        if (brand.contains("huawei") || brand.contains("honor")) {
            return "1. 打开「设置」→「应用」→「应用启动管理」\n2. 找到本应用，关闭「自动管理」\n3. 允许「自启动」「关联启动」「后台活动」";
        }
        if (brand.contains("xiaomi") || brand.contains("redmi")) {
            return "1. 打开「设置」→「应用设置」→「应用管理」→ 本应用\n2. 开启「自启动」\n3. 「省电策略」选择「无限制」";
        }
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            return "1. 打开「设置」→「应用管理」→ 本应用\n2. 开启「允许自动启动」\n3. 「耗电保护」中允许后台运行";
        }
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            return "1. 打开「i管家」→「应用管理」→「权限管理」→「自启动」\n2. 允许本应用自启动\n3. 「后台耗电管理」中允许后台高耗电";
        }
        // Generic system steps, for every maker outside the four groups.
        return "1. 打开系统「设置」→「应用」→ 本应用\n2. 允许后台运行 / 自启动\n3. 电池优化选择「不优化」或「无限制」";
    }

    /** 本品牌有自启动管理页时为 true */
    public static boolean needGotoSettings() {
        return startupComponent() != null;
    }

    /**
     * Returns null for makers outside the four groups. needGotoSettings and gotoStartupSetting
     * both rely on that null.
     */
    private static ComponentName startupComponent() {
        String brand = brand();
        if (brand.contains("huawei") || brand.contains("honor")) {
            return new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        }
        if (brand.contains("xiaomi") || brand.contains("redmi")) {
            return new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
        }
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            return new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        }
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            return new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        }
        return null;
    }

    /**
     * 打开品牌的自启动管理页, 不可用时打开本应用的详情页
     * @return 是否打开了某个设置页
     */
    public static boolean gotoStartupSetting(Context context) {
        ComponentName component = startupComponent();
        // The vendor screen is tried only when a component exists. A start that fails falls
        // through to the app-details page, so false comes back only when both attempts fail.
        if (component != null && start(context, new Intent().setComponent(component))) {
            return true;
        }
        return start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())));
    }

    private static boolean start(Context context, Intent intent) {
        try {
            if (!(context instanceof Activity)) {
                // startActivity from a non-Activity context, such as the application, needs
                // FLAG_ACTIVITY_NEW_TASK or it throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtil.w(TAG, "无法打开设置页: " + e.getMessage());
            return false;
        }
    }
}
