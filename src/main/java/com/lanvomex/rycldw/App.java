/*
 * Sets up process-wide state when the app starts: it keeps a static handle to itself, registers
 * two notification channels, installs a crash handler, runs the stored-credential migrations and
 * then installs DeviceConfigRefresher. The static instance is filled in onCreate, so getInstance
 * and getContext return null for any caller that runs before that. On an uncaught exception the
 * handler logs it, schedules the launcher activity to reopen about 100 ms later through
 * AlarmManager, and then ends the process.
 */
package com.lanvomex.rycldw;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanvomex.rycldw.util.DeviceConfigRefresher;
import com.lanvomex.rycldw.util.EncryptedPrefsUtil;
import com.lanvomex.rycldw.util.LogUtil;

/**
 * 应用入口
 * 统一处理全局异常捕获
 */
public class App extends Application {

    private static App instance;
    
    // 通知频道ID
    public static final String CHANNEL_ID_LOCATION = "location_service_channel";
    public static final String CHANNEL_ID_ALARM = "alarm_channel";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the other setup steps so that code reached from them can already use
        // getInstance and getContext.
        instance = this;
        
        // 记录应用启动
        LogUtil.i("App", "应用启动");
        
        // 创建通知频道（Android 8.0+）
        createNotificationChannels();
        
        // 设置全局未捕获异常处理器
        setupExceptionHandler();

        // 按需迁移设备密码到加密存储
        EncryptedPrefsUtil.migrateDevicePasswordsIfNeeded(this);

        // 按需迁移登录凭证与手机号
        EncryptedPrefsUtil.migrateAuthTokenAndPhoneIfNeeded(this);

        DeviceConfigRefresher.install(this);
    }

    /**
     * 获取应用实例
     */
    public static App getInstance() {
        return instance;
    }
    
    /**
     * 获取应用Context
     */
    public static Context getContext() {
        // Hands out the application context rather than the App object itself.
        return instance != null ? instance.getApplicationContext() : null;
    }

    /**
     * 创建通知频道
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        
        // 定位服务频道（低优先级，避免干扰用户）
        NotificationChannel locationChannel = new NotificationChannel(
            CHANNEL_ID_LOCATION,
            "定位服务",
            NotificationManager.IMPORTANCE_LOW // 低优先级，减少打扰
        );
        locationChannel.setDescription("用于保持定位服务持续运行");
        locationChannel.setShowBadge(false);
        // Creating a channel whose ID already exists does not reset its importance, so running
        // this on each launch keeps settings the user has changed.
        notificationManager.createNotificationChannel(locationChannel);
        
        // 定时器频道（默认优先级）
        NotificationChannel alarmChannel = new NotificationChannel(
            CHANNEL_ID_ALARM,
            "定时任务",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        alarmChannel.setDescription("用于定时上报定位");
        alarmChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(alarmChannel);
    }
    
    /**
     * 设置全局异常处理器
     */
    private void setupExceptionHandler() {
        // The lambda may run on any thread that threw, and it uses the App's own context for the
        // package manager and the alarm service.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // 记录未捕获异常
            LogUtil.e("App", "未捕获的异常", throwable);
            
            // 尝试重启应用而不是崩溃
            try {
                // 使用AlarmManager延迟重启
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ONE_SHOT lets the pending intent fire once, and FLAG_IMMUTABLE is the
                    // mutability flag that newer Android versions require on every PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    if (alarmManager != null) {
                        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device;
                        // the alarm fires outside this process, so the relaunch can still happen
                        // after the process is killed below.
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME, 
                                SystemClock.elapsedRealtime() + 100, pendingIntent);
                    }
                }
                
                // 退出当前进程
                android.os.Process.killProcess(android.os.Process.myPid());
                // Backs up killProcess with a non-zero exit status in case the process is still
                // running.
                System.exit(1);
            } catch (Exception e) {
                // If building or scheduling the relaunch throws, the failure is only logged and
                // the process is not ended here.
                LogUtil.e("App", "应用重启失败", e);
            }
        });
    }
}
