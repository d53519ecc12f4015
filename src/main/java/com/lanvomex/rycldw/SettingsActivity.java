/*
 * Settings screen that shows the app's permission status, stores two feature switches, and offers
 * the permission guide, keep-alive guide, cache clearing, log export, update check and logout.
 * onCreate inflates the layout, then initViews looks up views and restores stored state before
 * setupClickListeners wires the action rows. setupClickListeners relies on views that initViews
 * has already looked up, so the two must run in that order. The "device_prefs" preferences file is
 * the shared store for the switches, the developer-mode flag and its tap count. Switch changes and
 * logout each send a SETTINGS_CHANGED broadcast limited to this package, and onResume redraws the
 * permission labels on every return to the screen.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.BrandStartupHelper;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PermissionStatusChecker;
import com.lanvomex.rycldw.util.PreferenceUtil;
import com.lanvomex.rycldw.util.UpdateManager;
import com.lanvomex.rycldw.widget.UpdateDialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 设置页 Activity
 *
 * 提供应用设置功能，包括权限设置、后台保活、清除缓存等
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "SettingsActivity";

    // 权限状态显示控件
    private TextView tvPermissionStatusTitle;
    /**
     * Tapping this card opens the same location guide as the system-settings row; it is looked up
     * in initViews and may be null, which setupClickListeners checks.
     */
    private CardView cardPermissionStatus;
    /**
     * The four labels are redrawn on each onResume by updatePermissionStatus, which shows a
     * granted or not-granted text and colour.
     */
    private TextView tvLocationPermission;
    private TextView tvForegroundPermission;
    private TextView tvBatteryPermission;
    private TextView tvBackgroundPermission;

    // 开发者模式相关
    private CardView cardDeveloperMode;
    /**
     * Label and card stay at their layout visibility until the unlock flag is true, either
     * restored at start or set by the fifth tap.
     */
    private TextView tvDeveloperModeUnlocked;
    /**
     * In-memory tap counter; each tap replaces it with the stored count plus one, so taps from
     * earlier visits to this screen count toward the unlock.
     */
    private int developerModeTapCount = 0;
    /**
     * Mirrors the stored "developer_mode_unlocked" flag; once true, further taps on the title are
     * ignored.
     */
    private boolean isDeveloperModeUnlocked = false;

    /**
     * 创建 Activity
     *
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, because every findViewById in this class reads
        // from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Any exception during wiring is logged and swallowed, so the screen stays open with
        // whatever views and listeners were set before the failure.
        try {
            initViews();
            setupClickListeners();
        } catch (Exception e) {
            LogUtil.e(TAG, "onCreate异常", e);
            // 使用默认界面，允许用户继续使用
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        // Running here rather than in onCreate also covers the user coming back from the system
        // app-details page after changing a permission.
        super.onResume();
        // 刷新权限状态
        refreshPermissionStatus();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 返回按钮
        ImageButton btnBack = findViewById(R.id.btnBack);
        // Null checks like this one let layouts without a given view load without a crash.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // 权限状态显示
        tvPermissionStatusTitle = findViewById(R.id.tvPermissionStatusTitle);
        cardPermissionStatus = findViewById(R.id.cardPermissionStatus);
        tvLocationPermission = findViewById(R.id.tvLocationPermission);
        tvForegroundPermission = findViewById(R.id.tvForegroundPermission);
        tvBatteryPermission = findViewById(R.id.tvBatteryPermission);
        tvBackgroundPermission = findViewById(R.id.tvBackgroundPermission);

        // 开发者模式
        cardDeveloperMode = findViewById(R.id.cardDeveloperMode);
        tvDeveloperModeUnlocked = findViewById(R.id.tvDeveloperModeUnlocked);

        // 检查开发者模式是否已解锁
        SharedPreferences prefs = getSharedPreferences("device_prefs", MODE_PRIVATE);
        // The flag is persisted, so an unlock survives app restarts and is read back here each
        // time the screen is built.
        isDeveloperModeUnlocked = prefs.getBoolean("developer_mode_unlocked", false);
        
        if (isDeveloperModeUnlocked) {
            // Both developer-mode views are shown together, here and again when the fifth tap
            // unlocks.
            cardDeveloperMode.setVisibility(View.VISIBLE);
            tvDeveloperModeUnlocked.setVisibility(View.VISIBLE);
        }

        // 室内定位开关初始化
        MaterialSwitch switchIndoorPositioning = findViewById(R.id.switchIndoorPositioning);
        if (switchIndoorPositioning != null) {
            SharedPreferences settingsPrefs = getSharedPreferences("device_prefs", MODE_PRIVATE);
            // The stored value defaults to false, so the switch starts off until the user turns it
            // on.
            boolean indoorEnabled = settingsPrefs.getBoolean("indoor_positioning_enabled", false);
            // The stored state is applied before the listener is attached, so restoring it does
            // not save a value, show a toast or send a broadcast.
            switchIndoorPositioning.setChecked(indoorEnabled);
            switchIndoorPositioning.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so readers of "device_prefs" in this process see the new value
                // immediately.
                getSharedPreferences("device_prefs", MODE_PRIVATE).edit()
                    .putBoolean("indoor_positioning_enabled", isChecked).apply();
                LogUtil.i(TAG, "室内定位已" + (isChecked ? "开启" : "关闭"));
                Toast.makeText(this, "室内定位已" + (!isChecked ? "关闭" : "开启"), Toast.LENGTH_SHORT).show();
                // 广播配置已变更
                Intent intent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
                // Setting the package restricts delivery to receivers inside this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            });
        }

        // 卡尔曼滤波开关初始化
        MaterialSwitch switchKalmanFilter = findViewById(R.id.switchKalmanFilter);
        if (switchKalmanFilter != null) {
            SharedPreferences settingsPrefs = getSharedPreferences("device_prefs", MODE_PRIVATE);
            // Same restore-then-listen pattern as the indoor switch, under the
            // "kalman_filter_enabled" key.
            boolean kalmanEnabled = settingsPrefs.getBoolean("kalman_filter_enabled", false);
            switchKalmanFilter.setChecked(kalmanEnabled);
            switchKalmanFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The new value is saved before the broadcast goes out, so a receiver reading
                // "device_prefs" sees it.
                getSharedPreferences("device_prefs", MODE_PRIVATE).edit()
                    .putBoolean("kalman_filter_enabled", isChecked).apply();
                LogUtil.i(TAG, "卡尔曼滤波已" + (isChecked ? "开启" : "关闭"));
                Toast.makeText(this, "卡尔曼滤波已" + (!isChecked ? "关闭" : "开启"), Toast.LENGTH_SHORT).show();
                // 广播配置已变更
                Intent intent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            });
        }

        // 退出登录：仅登录后显示
        if (!PreferenceUtil.isLoggedIn(this)) {
            // Hidden only when not logged in; the click listener is still attached later, but a
            // GONE view cannot be tapped.
            View layoutLogout = findViewById(R.id.btnLogout);
            if (layoutLogout != null) layoutLogout.setVisibility(View.GONE);
        }

        // 设置权限状态标题的点击事件（用于解锁开发者模式）
        setupDeveloperModeUnlock();
    }

    /**
     * 设置开发者模式解锁
     */
    private void setupDeveloperModeUnlock() {
        // The title is not a button in the layout, so it is made clickable here to receive the
        // unlock taps.
        tvPermissionStatusTitle.setClickable(true);
        tvPermissionStatusTitle.setFocusable(false);

        tvPermissionStatusTitle.setOnClickListener(v -> {
            // After unlocking, taps do nothing and the stored count is no longer changed.
            if (isDeveloperModeUnlocked) {
                return;
            }

            developerModeTapCount++;
            SharedPreferences prefs = getSharedPreferences("device_prefs", MODE_PRIVATE);
            // 点击次数以已保存的累计次数为准
            developerModeTapCount = prefs.getInt("developer_mode_tap_count", 0) + 1;

            // 累计点击达到5次解锁
            if (developerModeTapCount >= 5) {
                isDeveloperModeUnlocked = true;
                // The flag and the final count are written in one editor, so both change together.
                prefs.edit()
                    .putBoolean("developer_mode_unlocked", true)
                    .putInt("developer_mode_tap_count", developerModeTapCount)
                    .apply();

                // The views change at once, without waiting for the background write to finish.
                cardDeveloperMode.setVisibility(View.VISIBLE);
                tvDeveloperModeUnlocked.setVisibility(View.VISIBLE);
                Toast.makeText(this, "开发者模式已解锁", Toast.LENGTH_SHORT).show();
            } else {
                // Below the threshold only the count is saved, so leaving the screen keeps the
                // progress.
                prefs.edit().putInt("developer_mode_tap_count", developerModeTapCount).apply();
            }
        });
    }

    /**
     * 设置点击监听器
     */
    private void setupClickListeners() {
        // 权限设置
        View layoutSystemSettings = findViewById(R.id.layoutSystemSettings);
        // This row and the permission card both open the same location guide dialog.
        if (layoutSystemSettings != null) {
            layoutSystemSettings.setOnClickListener(v -> {
                showBackgroundLocationGuideDialog();
            });
        }

        // 权限状态卡片点击
        if (cardPermissionStatus != null) {
            cardPermissionStatus.setOnClickListener(v -> {
                showBackgroundLocationGuideDialog();
            });
        }

        // 后台保活设置
        View layoutKeepAliveGuide = findViewById(R.id.layoutKeepAliveGuide);
        // Opens a guide whose text and buttons depend on the phone brand reported by
        // BrandStartupHelper.
        if (layoutKeepAliveGuide != null) {
            layoutKeepAliveGuide.setOnClickListener(v -> {
                showBackgroundActivityGuideDialog();
            });
        }

        // 清除缓存
        View layoutClearCache = findViewById(R.id.layoutClearCache);
        if (layoutClearCache != null) {
            // Clearing runs on the main thread straight from the click, so a large cache keeps the
            // screen busy until it finishes.
            layoutClearCache.setOnClickListener(v -> {
                clearCache();
            });
        }

        // 导出日志
        View layoutExportLog = findViewById(R.id.layoutExportLog);
        if (layoutExportLog != null) {
            // Export also runs on the main thread and includes reading logcat output and copying
            // log files.
            layoutExportLog.setOnClickListener(v -> {
                exportLogs();
            });
        }

        // 检查更新
        View layoutCheckUpdate = findViewById(R.id.layoutCheckUpdate);
        if (layoutCheckUpdate != null) {
            // The result comes back through UpdateManager's listener, not as a return value.
            layoutCheckUpdate.setOnClickListener(v -> {
                checkForUpdate();
            });
        }

        // 退出登录
        View btnLogout = findViewById(R.id.btnLogout);
        if (btnLogout != null) {
            // Logout first asks for confirmation; all of its work happens in the dialog's positive
            // button.
            btnLogout.setOnClickListener(v -> logout());
        }

    }

    /**
     * 显示后台保活设置指导弹窗（品牌定制）
     */
    private void showBackgroundActivityGuideDialog() {
        // Both the title and the message come from BrandStartupHelper, so the text differs per
        // brand.
        String brandName = BrandStartupHelper.getBrandName();
        String guide = BrandStartupHelper.getBackgroundActivityGuide();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                .setTitle("后台保活设置指引（" + brandName + "）")
                .setMessage(guide);

        // When the brand needs a jump to a settings page, a "go" and a "cancel" button are shown;
        // otherwise there is a single acknowledge button that just closes the dialog.
        if (BrandStartupHelper.needGotoSettings()) {
            // The null listener only makes the button appear; its real handler is set once the
            // dialog is shown.
            builder.setPositiveButton("去设置", null);
            builder.setNegativeButton("取消", null);
        } else {
            builder.setPositiveButton("我知道了", null);
        }

        // The dialog is created rather than shown directly, so a show listener can be attached
        // before it appears.
        AlertDialog dialog = builder.create();

        if (BrandStartupHelper.needGotoSettings()) {
            dialog.setOnShowListener(d -> {
                // Buttons exist only after the dialog is shown, which is why they are fetched
                // inside the show listener.
                Button btnGo = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's own click handler stops the dialog from closing on tap,
                // so the guide is still open when the user comes back from settings.
                btnGo.setOnClickListener(v -> {
                    boolean success = BrandStartupHelper.gotoStartupSetting(this);
                    // gotoStartupSetting reports through its return value whether the jump worked;
                    // on false the user is told to look for the page by hand.
                    if (!success) {
                        Toast.makeText(this, "无法跳转到设置，请手动在手机设置中查找", Toast.LENGTH_LONG).show();
                    }
                });
            });
        }

        dialog.show();
    }

    /**
     * 退出登录
     */
    private void logout() {
        // Nothing changes unless the user confirms; "cancel" only closes the dialog.
        new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton("确定", (dialog, which) -> {
                // These are read before clearAuth runs further down, because clearing login data
                // would make them unavailable.
                String loginMethod = PreferenceUtil.getLoginMethod(this);
                String deviceId = PreferenceUtil.getLoggedInDeviceId(this);
                String token = PreferenceUtil.getToken(this);

                // 诊断日志：记录logout调用条件
                LogUtil.i(TAG, "点击退出登录, loginMethod=" + loginMethod + ", deviceId="
                    + (deviceId != null ? LogUtil.mask(deviceId, 4, 4) : null));

                // 设备码登录或存在设备ID时调用后端退出
                boolean shouldCallLogout = "device".equals(loginMethod) || (deviceId != null);
                if (shouldCallLogout) {
                    // The request needs both the device ID for the body and the token for the
                    // Bearer header; if either is null only a log line is written.
                    if (deviceId != null && token != null) {
                        LogUtil.i(TAG, "需要清理设备登录状态, deviceId=" + LogUtil.mask(deviceId, 4, 4)
                            + ", token=" + (token != null ? "存在" : "null"));

                        Map<String, String> body = new HashMap<>();
                        body.put("deviceId", deviceId);

                        LogUtil.i(TAG, "发送logout请求, deviceId=" + LogUtil.mask(deviceId, 4, 4));

                        // The call is queued in the background and not waited for, so local logout
                        // goes ahead whatever the server answers.
                        ApiClient.getAuthApiService().logout("Bearer " + token, body).enqueue(new Callback<ApiResponse>() {
                            @Override
                            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                                // Any HTTP status lands here and is only logged; an error response
                                // does not stop or undo the local logout.
                                LogUtil.i(TAG, "设备退出登录后端调用完成, code=" + response.code());
                            }

                            @Override
                            public void onFailure(Call<ApiResponse> call, Throwable t) {
                                // Network failure is also only logged; local data has already been
                                // cleared by then.
                                LogUtil.e(TAG, "设备退出登录后端调用失败", t);
                            }
                        });
                    } else {
                        LogUtil.i(TAG, "deviceId或token为null，跳过后端调用");
                    }
                }

                // 清除本地登录信息
                PreferenceUtil.clearAuth(this);

                // 取消前台服务闹钟
                WorkcardForegroundService.cancelAlarm(this);

                // loginMethod was captured before clearAuth, so it can still be logged here.
                LogUtil.i(TAG, "用户退出登录，登录方式：" + loginMethod);

                // 广播配置已变更
                Intent settingsIntent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
                // Receivers in this app are told that settings changed, the same signal the
                // switches send.
                settingsIntent.setPackage(getPackageName());
                sendBroadcast(settingsIntent);
                
                // 关闭当前页面
                finish();
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * 刷新权限状态
     */
    private void refreshPermissionStatus() {
        // PermissionStatusChecker.check returns a Result holding four booleans plus an
        // allGranted() summary, read below.
        PermissionStatusChecker.Result status = PermissionStatusChecker.check(this);

        // Each label is matched to one field of the result; they share one colouring rule.
        updatePermissionStatus(tvLocationPermission, status.locationGranted);
        updatePermissionStatus(tvForegroundPermission, status.foregroundGranted);
        updatePermissionStatus(tvBatteryPermission, status.batteryGranted);
        updatePermissionStatus(tvBackgroundPermission, status.backgroundGranted);

        // The title shows green only when allGranted() is true, and red otherwise.
        if (status.allGranted()) {
            tvPermissionStatusTitle.setText("权限状态（全部已授权）");
            tvPermissionStatusTitle.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
        } else {
            tvPermissionStatusTitle.setText("权限状态（有权限未授权）");
            tvPermissionStatusTitle.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
        }
    }

    /**
     * 更新单个权限状态显示
     */
    private void updatePermissionStatus(TextView textView, boolean granted) {
        // Granted shows green "authorised" text, anything else red "not authorised".
        if (granted) {
            textView.setText("已授权");
            textView.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
        } else {
            textView.setText("未授权");
            textView.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
        }
    }

    /**
     * 显示权限引导弹窗
     */
    private void showBackgroundLocationGuideDialog() {
        // The message asks only for location to be set to "always allow"; other permissions are
        // left to the prompts shown when the app starts.
        String message = "为确保后台定位功能稳定运行，请按以下步骤操作：\n\n" +
                "1. 点击「位置信息」，选择「始终允许」\n\n" +
                "电池优化等其他权限会在进入应用时自动申请，请按提示选择「关闭」或「无限制」；如未弹出，请通过首页的「退出」按键退出，然后重新进入本应用。";

        // Created rather than shown at once, so the positive button can be given its own handler
        // before it appears.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                .setTitle("权限设置指引")
                .setMessage(message)
                .setPositiveButton("去设置", null)
                .setNegativeButton("取消", null)
                .create();

        // As in the keep-alive guide, the positive button's own handler keeps the dialog open
        // after the jump.
        dialog.setOnShowListener(d -> {
            Button btnGo = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnGo.setOnClickListener(v -> {
                goToSystemSettings();
            });
        });

        dialog.show();
    }

    /**
     * 跳转到系统设置
     */
    private void goToSystemSettings() {
        try {
            // Opens the system's app-details page, where the user can change this app's
            // permissions.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI tells the details page which app to show.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            LogUtil.i(TAG, "跳转到系统应用设置");
        } catch (Exception e) {
            LogUtil.e(TAG, "跳转到系统设置失败", e);
            Toast.makeText(this, "无法打开系统设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // Both the internal and external cache directories are cleared; the toast reports success
        // without checking whether every file was removed.
        try {
            // 清除应用缓存目录
            File cacheDir = getCacheDir();
            // Each deletion gets the directory itself, so it is removed along with its contents
            // when deleteDir succeeds.
            if (cacheDir != null) {
                deleteDir(cacheDir);
            }

            // The external cache directory can be null, for example when shared storage is
            // unavailable, in which case it is skipped.
            File externalCacheDir = getExternalCacheDir();
            if (externalCacheDir != null) {
                deleteDir(externalCacheDir);
            }

            Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
            LogUtil.i(TAG, "缓存已清除");

        } catch (Exception e) {
            LogUtil.e(TAG, "清除缓存失败", e);
            Toast.makeText(this, "清除缓存失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 删除目录（循环避免栈溢出）
     */
    private boolean deleteDir(File dir) {
        // Walks the tree with an explicit stack instead of recursion. Files are deleted as they
        // are met; the directories are deleted afterwards, deepest first, once they are empty.
        if (dir == null) {
            // A null directory deletes nothing and returns false.
            return false;
        }
        // Plain files skip the walk and go straight to the single delete at the end.
        if (dir.isDirectory()) {
            // 使用显式栈避免递归导致的栈溢出
            ArrayDeque<File> stack = new ArrayDeque<>();
            // Every directory is pushed as it is visited, so popping gives deepest first: for A
            // containing B containing C, the pop order is C, B, A.
            ArrayDeque<File> dirs = new ArrayDeque<>();
            stack.push(dir);
            while (!stack.isEmpty()) {
                File current = stack.pop();
                dirs.push(current);
                // listFiles returns null on an I/O error; such a directory's contents are skipped
                // and only its own delete is attempted.
                File[] children = current.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isDirectory()) {
                            stack.push(child);
                        } else {
                            // Delete results are ignored; a file that stays makes its parent
                            // non-empty, so that parent's delete also fails quietly.
                            child.delete();
                        }
                    }
                }
            }
            while (!dirs.isEmpty()) {
                // Children are already gone by now, so each directory is empty when its own delete
                // runs.
                dirs.pop().delete();
            }
            // Returns true once the walk ends, whether or not every delete succeeded.
            return true;
        }
        // For a plain file the result is exactly whether that delete succeeded.
        return dir.delete();
    }

    /**
     * 导出日志（包含logcat和应用内日志）
     */
    private void exportLogs() {
        // Any failure in the steps below, including the package lookup for the version name, ends
        // in the single catch at the bottom.
        try {
            // 创建导出目录
            File logDir = new File(getExternalFilesDir(null), "logs");
            // mkdirs creates any missing parents as well.
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            // 创建导出文件名（带时间戳）
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timestamp = sdf.format(new Date());
            // The "yyyyMMdd_HHmmss" pattern makes the names sort by creation time.
            String fileName = "app_logs_" + timestamp + ".zip";
            File zipFile = new File(logDir, fileName);

            // 创建临时文本文件
            File textFile = new File(logDir, "debug_log_" + timestamp + ".txt");
            
            // 写入调试日志
            try (FileOutputStream fos = new FileOutputStream(textFile)) {
                // 写入设备信息
                String deviceInfo = "========== Debug Log Export ==========\n" +
                    "App Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n" +
                    "Android Version: " + Build.VERSION.RELEASE + "\n" +
                    "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                    "Export Time: " + sdf.format(new Date()) + "\n" +
                    "\n========== Logcat Logs (Last 5000 lines) ==========\n\n";
                // getBytes without a charset uses the platform default, which is UTF-8 on Android,
                // so the Chinese text is written as UTF-8.
                fos.write(deviceInfo.getBytes());

                // 收集logcat日志
                try {
                    // The logcat options ask for the last 5000 lines, dump them and exit, at every
                    // tag and verbose level.
                    Process logcatProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-t", "5000", "-d", "*:V"});
                    try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(logcatProcess.getInputStream()))) {
                        String line;
                        // A line is kept if it contains any one of the listed substrings; all
                        // others are dropped.
                        while ((line = reader.readLine()) != null) {
                            // 只保留与应用相关的日志
                            if (line.contains("LocationService") || 
                                line.contains("SettingsActivity") || 
                                line.contains("TcpService") ||
                                line.contains("com.lanvomex.rycldw") ||
                                line.contains("GPS") || 
                                line.contains("定位") || 
                                line.contains("卫星")) {
                                // Kept lines are written straight into the text file as they are
                                // read.
                                fos.write((line + "\n").getBytes());
                            }
                        }
                    }
                    // The process is destroyed once its output has been fully read.
                    logcatProcess.destroy();
                } catch (Exception e) {
                    // A logcat failure is written into the file itself, so the export carries on
                    // with the app log files.
                    fos.write(("获取Logcat失败: " + e.getMessage() + "\n").getBytes());
                    LogUtil.e(TAG, "获取Logcat失败", e);
                }

                // 收集应用内日志文件
                File logsBaseDir = new File(getFilesDir(), "logs");
                if (!logsBaseDir.exists()) {
                    // Creating the folder means listFiles below returns an array, possibly empty,
                    // rather than null for a missing folder.
                    logsBaseDir.mkdirs();
                }
                // Only regular files named "location_app*.log" are taken.
                File[] appLogFiles = logsBaseDir.listFiles(f ->
                        f.isFile() && f.getName().startsWith("location_app") && f.getName().endsWith(".log"));
                if (appLogFiles != null && appLogFiles.length > 0) {
                    // 按时间排序（正序，最新在后）
                    Arrays.sort(appLogFiles, Comparator.comparingLong(File::lastModified));
                    long totalSize = 0;
                    for (File f : appLogFiles) totalSize += f.length();
                    // Example: files of 1572864 and 524288 bytes total 2097152 bytes, shown as 2.0
                    // MB; a default locale may use a comma as decimal mark.
                    String header = String.format(Locale.getDefault(), 
                        "\n\n========== Application Logs (%d files, total %.1f MB) ==========\n\n",
                        appLogFiles.length, totalSize / (1024.0 * 1024.0));
                    fos.write(header.getBytes());
                    SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    for (File logFile : appLogFiles) {
                        // The KB figure is integer division, so a 1500-byte file shows as 1 KB.
                        String fileHeader = "\n----- " + logFile.getName() +
                            " (" + (logFile.length() / 1024) + " KB, modified " + dateFmt.format(new Date(logFile.lastModified())) + ") -----\n";
                        fos.write(fileHeader.getBytes());
                        // Each log file is copied byte for byte, with no filtering or re-encoding.
                        try (FileInputStream fis = new FileInputStream(logFile)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            // The loop stops when read returns -1 at end of file.
                            while ((bytesRead = fis.read(buffer)) > 0) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        }
                    }
                } else {
                    // With no matching files a fixed note is written, so the section is never
                    // missing from the export.
                    fos.write("\n\n========== Application Logs ==========\n\n应用日志文件不存在\n".getBytes());
                }
            }

            // 将文本文件压缩为ZIP
            zipFile(textFile, zipFile);
            
            // 删除临时文本文件
            textFile.delete();

            // 提示导出路径
            Toast.makeText(this, "日志已导出到: " + zipFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            // The toast and this log line show the full path of the zip.
            LogUtil.i(TAG, "日志已导出: " + zipFile.getAbsolutePath());

        } catch (Exception e) {
            // If this is reached after the text file was created, the delete above is skipped and
            // the text file stays in the logs folder.
            LogUtil.e(TAG, "导出日志失败", e);
            Toast.makeText(this, "导出日志失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将单个文件压缩为ZIP
     */
    private void zipFile(File sourceFile, File zipFile) throws IOException {
        // Resources close in reverse order, so the zip stream is finished and closed before the
        // file input stream.
        try (FileInputStream fis = new FileInputStream(sourceFile);
             FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            
            // The entry is named after the source file only, so the archive holds that one file
            // with no folders.
            ZipEntry zipEntry = new ZipEntry(sourceFile.getName());
            zos.putNextEntry(zipEntry);
            
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Data is copied in 1024-byte chunks until read returns -1.
            while ((bytesRead = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, bytesRead);
            }
            // closeEntry finishes the single entry before the zip stream is closed.
            zos.closeEntry();
        }
    }

    /**
     * 检查更新
     */
    private void checkForUpdate() {
        // UpdateManager decides the outcome and calls exactly one of the three listener methods
        // below.
        UpdateManager.checkUpdateAuto(this, new UpdateManager.OnAutoUpdateListener() {
            @Override
            public void onUpdateAvailable(String latestVersion, String channel, String downloadUrl, String changelog, boolean isForce, String expiredAt, long expireTime) {
                // Every callback moves its UI work onto the main thread with runOnUiThread, so it
                // works whichever thread UpdateManager calls from.
                LogUtil.i(TAG, "发现新版本: " + latestVersion + ", 弹出更新对话框");
                runOnUiThread(() -> {
                    // All the update details from the callback are handed to the dialog fragment
                    // unchanged.
                    UpdateDialogFragment dialog = UpdateDialogFragment.newInstance(downloadUrl, latestVersion, channel, changelog, isForce, expiredAt, expireTime);
                    // The answer may come after the user left and this screen's state was saved.
                    getSupportFragmentManager().beginTransaction().add(dialog, "update_dialog").commitAllowingStateLoss();
                });
            }

            @Override
            public void onNoUpdate() {
                LogUtil.i(TAG, "当前已是最新版本");
                // SettingsActivity.this is needed because inside the anonymous listener, this
                // refers to the listener, not the activity.
                runOnUiThread(() -> Toast.makeText(SettingsActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onError(String error) {
                LogUtil.e(TAG, "检查更新失败: " + error);
                // The error text from UpdateManager is shown to the user as it is.
                runOnUiThread(() -> Toast.makeText(SettingsActivity.this, "检查更新失败: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }

}
