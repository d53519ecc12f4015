/*
 * Handles an expired login across the app: it clears stored auth, shows a toast, and opens
 * HomeContainerActivity with the matching login screen on top. handleSessionExpired is throttled
 * through the shared static lastTriggerAtMs. sPendingReturnToMine is a one-shot flag that is set
 * here for non-device logins and read and cleared by consumePendingReturnToMine.
 */
package com.lanvomex.rycldw;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

public class SessionExpiredHandler {
    private static final String TAG = "SessionExpiredHandler";
    private static volatile boolean sPendingReturnToMine = false;
    private static volatile long lastTriggerAtMs = 0L;
    private static final long COOLDOWN_MS = 3000L;

    public static void setPendingReturnToMine(boolean value) {
        sPendingReturnToMine = value;
    }

    public static boolean consumePendingReturnToMine() {
        // Returns the stored flag and resets it, so later calls return false until it is set
        // again.
        boolean v = sPendingReturnToMine;
        sPendingReturnToMine = false;
        return v;
    }

    public static synchronized void handleSessionExpired() {
        Context context = App.getContext();
        // Without an application context nothing happens and the cooldown is not started.
        if (context == null) {
            return;
        }
        // 节流，避免并发多次触发导致多次跳转
        long now = System.currentTimeMillis();
        // Calls within 3000 ms of the last accepted one are ignored. The method is synchronized, so
        // the check and the update are atomic.
        if (now - lastTriggerAtMs < COOLDOWN_MS) {
            return;
        }
        // The cooldown starts before auth is cleared, so repeated expiry reports in the same burst
        // cause a single navigation.
        lastTriggerAtMs = now;

        // 记录登录方式（清除前）
        final String loginMethod = PreferenceUtil.getLoginMethod(context);
        // 清除认证信息
        PreferenceUtil.clearAuth(context);

        // 在主线程弹出提示并跳转到登录界面
        new Handler(Looper.getMainLooper()).post(() -> {
            // Exceptions from the toast or the navigation are caught and logged so they do not
            // propagate on the main thread.
            try {
                // 显示Toast提示用户
                Toast.makeText(context, "登录已失效, 请重新登录", Toast.LENGTH_SHORT).show();

                // 设置：当进入首页时自动切换到"我的"页（设备登录方式下不设置）
                if (!"device".equals(loginMethod)) {
                    setPendingReturnToMine(true);
                }

                // 在登录页之下放一个 HomeContainerActivity
                Intent home = new Intent(context, HomeContainerActivity.class);
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // removes activities above an existing HomeContainerActivity.
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(home);

                // 根据登录方式跳转到对应的登录页
                Intent loginIntent;
                // The login method was read before clearAuth; "device" selects device login, and
                // any other value, including null, goes to phone login.
                if ("device".equals(loginMethod)) {
                    loginIntent = new Intent(context, LoginDeviceActivity.class);
                } else {
                    // 其他情况跳转到手机号登录页
                    loginIntent = new Intent(context, LoginNewPhoneActivity.class);
                }
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Started after the home screen so the login screen sits on top, with home
                // underneath.
                context.startActivity(loginIntent);
            } catch (Throwable t) {
                LogUtil.e(TAG, "跳转登录页失败: " + t.getMessage());
            }
        });
    }
}
