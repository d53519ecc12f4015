/*
 * Hosts two tab screens in one container and offers navigation, update-check and exit entry points
 * to them. The screens are switched by hiding and showing fragments rather than replacing them,
 * and the bottom navigation listener drives most switches. On a fresh start the flow waits for
 * consent, then asks for location, notification, battery and background-location permissions one
 * at a time, re-entering the check after each answer. Each resume refreshes the visible tab at
 * most once per five seconds, re-checks permissions and may show a settings guide at most once per
 * process. currentFragment records the shown fragment and must change with every committed
 * show/hide; the static fields are shared by all instances of this activity in the process.
 */
package com.lanvomex.rycldw;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PermissionUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;
import com.lanvomex.rycldw.util.PrivacyPolicyManager;
import com.lanvomex.rycldw.util.UpdateManager;
import com.lanvomex.rycldw.widget.UpdateDialogFragment;

/**
 * 主容器 Activity，管理底部导航和 Fragment 切换
 */
public class HomeContainerActivity extends BaseActivity {
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    private static final int REQUEST_FOREGROUND_SERVICE_PERMISSION = 1002;
    /**
     * Matched both as a permission request code in onRequestPermissionsResult and as an activity
     * result code in onActivityResult, so both return paths for background location end up
     * broadcasting a settings change.
     */
    private static final int REQUEST_BACKGROUND_LOCATION_PERMISSION = 101;
    private static final String TAG_HOME = "home_fragment";
    private static final String TAG_MINE = "mine_fragment";

    public static final int REQUEST_VIEW_LAST_LOCATION = 2001;

    private FragmentManager fragmentManager;
    /**
     * The fragment last shown by a committed transaction; switchFragment hides it before showing
     * the target, so a stale value would hide the wrong fragment.
     */
    private Fragment currentFragment;
    private BottomNavigationView bottomNavigation;


    
    // 标记是否是首次 onResume
    private boolean isFirstResume = true;
    // refreshFragments 的 5 秒防抖
    private static final long REFRESH_DEBOUNCE_MS = 5_000L;
    /**
     * Compared against SystemClock.uptimeMillis(); starting at 0, the first debounced refresh
     * passes unless the device booted less than five seconds earlier.
     */
    private long lastRefreshFragmentsTimeMs = 0;
    // broadcastSettingsChanged 防抖
    private static final long SETTINGS_CHANGED_BROADCAST_THROTTLE_MS = 2000L;
    /**
     * Static, so the throttle window is shared by every instance of this activity in the process
     * and survives recreation; compared against elapsedRealtime.
     */
    private static long lastSettingsChangedBroadcastMs = 0L;
    // 本进程内是否已弹出过定位权限设置引导
    private static boolean sPermanentDenialDialogShownThisProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_container);
        
        fragmentManager = getSupportFragmentManager();
        bottomNavigation = findViewById(R.id.bottom_navigation);
        
        // 始终显示文字标签
        bottomNavigation.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);

        // Fragments are set up before the listener is installed and before the tab is selected
        // below, because selecting a tab fires the listener, which looks fragments up by tag.
        initFragments();
        setupBottomNavigation();
        
        // 判断是否需要切换到「我的」Tab
        boolean selectMine = getIntent().getBooleanExtra("select_mine", false);
        // A true "select_mine" extra opens on the mine tab; the same extra is read again on the
        // first resume so that refreshFragments does not force the home tab back.
        if (selectMine) {
            bottomNavigation.setSelectedItemId(R.id.nav_mine);
        } else {
            // 默认选中首页
            bottomNavigation.setSelectedItemId(R.id.nav_home);
        }

        // A null bundle means a fresh start, so consent is asked first and the permission chain
        // waits for it; on recreation consent was already handled and the chain runs at once.
        if (savedInstanceState == null) {
            // 首次创建：先请求用户协议/隐私协议同意，同意后再走后续流程
            PrivacyPolicyManager.showIfNeeded(this, this::proceedAfterConsent);
        } else {
            proceedAfterConsent();
        }
    }

    /**
     * 协议同意后或已同意（含从后台恢复）执行的流程：权限检测、更新检查等
     */
    private void proceedAfterConsent() {
        // 检查权限（定位、通知、电池优化、后台定位）
        // checkPermissions() 内部会在关键权限通过后启动前台服务
        checkPermissions();

        // 检查应用更新
        checkAppUpdate();

        // 延迟更新「我的」Tab 显示
        bottomNavigation.post(this::updateMineNavVisibility);
    }

    /**
     * 检查应用更新
     */
    private void checkAppUpdate() {
        // The listener may be called off the main thread, so the dialog is created and added
        // inside runOnUiThread; onNoUpdate does nothing and onError only logs.
        UpdateManager.checkUpdateAuto(this, new UpdateManager.OnAutoUpdateListener() {
            @Override
            public void onUpdateAvailable(String versionName, String releaseNotes, String downloadUrl, String md5, boolean forceUpdate, String fileName, long fileSize) {
                runOnUiThread(() -> {
                    UpdateDialogFragment dialog = UpdateDialogFragment.newInstance(
                        downloadUrl,
                        versionName,
                        releaseNotes,
                        md5,
                        forceUpdate,
                        fileName,
                        fileSize
                    );
                    // The answer may come after the app went to the background and its state was
                    // saved; the dialog is then added without that state.
                    getSupportFragmentManager().beginTransaction().add(dialog, "update_dialog_auto").commitAllowingStateLoss();
                });
            }

            @Override
            public void onNoUpdate() {
                // 无更新
            }

            @Override
            public void onError(String message) {
                // Logs under the TAG_HOME string used as the log tag; a failed check shows nothing
                // to the user.
                LogUtil.e(TAG_HOME, "检测更新失败: " + message);
            }
        });
    }




    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only rebuilds fragments if the home fragment is gone; the new intent's extras, such as
        // "select_mine", are not read, and getIntent() keeps returning the earlier intent.
        if (fragmentManager.findFragmentByTag(TAG_HOME) == null) {
            // 如果 Fragment 还没初始化，则初始化
            initFragments();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the battery settings screen re-enters checkPermissions so the chain moves
        // on to the next missing permission instead of stopping.
        super.onActivityResult(requestCode, resultCode, data);
        // 处理电池优化设置页面的返回
        if (requestCode == PermissionUtil.REQUEST_CODE_IGNORE_BATTERY) {
            // 重新检查权限
            checkPermissions();
        } else if (requestCode == REQUEST_BACKGROUND_LOCATION_PERMISSION) {
            // 从后台定位权限设置页返回
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Granted in settings needs only a toast; a refusal removes the
                // "bg_location_prompted" key so the prompt can appear again on a later visit, and
                // either way the broadcast below follows.
                Toast.makeText(this, "后台定位权限已授予", Toast.LENGTH_SHORT).show();
            } else {
                // 清除「已弹出过」标记，以便下次进入时再次弹窗提示
                getSharedPreferences("permission_prefs", MODE_PRIVATE).edit()
                        .remove("bg_location_prompted")
                        .apply();
            }
            broadcastSettingsChangedThrottled();
        }
    }

    /**
     * 有「上班」状态才启动前台服务。
     */
    private void startServicesIfNeeded() {
        // Delegates entirely to WorkcardForegroundService, which decides from the shift state
        // whether to start.
        WorkcardForegroundService.startForegroundServiceIfShiftOn(this);
    }
    
    /**
     * 检查是否有定位权限
     */
    private boolean hasLocationPermission() {
        // Either fine or coarse access counts here, unlike checkPermissions and
        // checkPermissionStatus, which only accept fine location.
        boolean hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED;
        return hasFine || hasCoarse;
    }
    
    /**
     * 检查是否有后台定位权限
     */
    private boolean hasBackgroundLocationPermission() {
        // Below Android 10 background location is not a separate permission, so it is reported as
        // granted there and can never be seen as blocked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) 
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 启动前台服务（用户在线/上班时）。
     */
    private void startLocationServiceIfPermitted() {
        WorkcardForegroundService.startForegroundServiceIfShiftOn(this);
    }

    /**
     * 统一发送 SETTINGS_CHANGED，带防抖。
     */
    private void broadcastSettingsChangedThrottled() {
        long now = SystemClock.elapsedRealtime();
        // Drops calls closer than two seconds to the last sent one; e.g. sends at 10000 ms, drops
        // a call at 11500 ms, sends again at 12000 ms.
        if (now - lastSettingsChangedBroadcastMs < SETTINGS_CHANGED_BROADCAST_THROTTLE_MS) {
            return;
        }
        lastSettingsChangedBroadcastMs = now;
        Intent intent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
        // Restricting the intent to this package keeps the broadcast inside the app's own
        // receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    
    /**
     * Runs as a chain: with all four permissions granted it starts the service and broadcasts;
     * otherwise it issues at most one request and returns, and the result callback calls this
     * method again to reach the next step. Steps already asked before are skipped, so a denied
     * permission never blocks the ones after it.
     */
    @SuppressLint("BatteryLife")
    private void checkPermissions() {
        // 检查定位权限
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED;
        
        // 检查通知权限（Android 13+）
        boolean hasNotificationPermission = true;
        // Notification permission exists only from Android 13, so earlier versions count as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                == PackageManager.PERMISSION_GRANTED;
        }
        
        // 检查电池优化
        boolean isIgnoringBatteryOptimizations = PermissionUtil.isIgnoreBatteryOptimization(this);
        
        // 检查后台定位权限（Android 10+）
        boolean hasBackgroundLocationPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        }

        // Only this all-granted branch starts the service here; when some permission is missing
        // and no request is made, nothing starts.
        if (hasLocationPermission && hasNotificationPermission && isIgnoringBatteryOptimizations && hasBackgroundLocationPermission) {
            // 所有权限已授予，启动前台服务
            startLocationServiceIfPermitted();
            broadcastSettingsChangedThrottled();
        } else {
            // 检查定位权限（最重要，必须第一个检查）
            if (!hasLocationPermission && !PermissionUtil.hasAskedLocationPermission()) {
                // 请求定位权限
                PermissionUtil.requestLocationPermission(this);
                // Location is asked at most once as recorded by PermissionUtil; once asked, a
                // denial falls through to the later checks.
                return;
            }

            // 检查通知权限（其次重要）
            if (!hasNotificationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Same once-only rule as location; an earlier refusal lets the chain continue to
                // battery optimisation.
                if (!PermissionUtil.hasAskedNotificationPermission()) {
                    // 请求通知权限
                    PermissionUtil.requestNotificationPermission(this);
                    return;
                }
            }

            // 检查电池优化：仅在本进程未问过一次时再申请
            if (!isIgnoringBatteryOptimizations && !PermissionUtil.hasAskedBatteryThisProcess()) {
                // The battery exemption is asked once per process, so a refusal is asked again
                // only after the app restarts; the answer comes back through onActivityResult.
                PermissionUtil.requestIgnoreBatteryOptimization(this);
                return;
            }
            
            // 检查后台定位权限（Android 10+，最后检查）
            if (!hasBackgroundLocationPermission && hasLocationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Requires foreground location first, because Android grants background location
                // only on top of it; no asked-before guard applies, so it is requested whenever
                // the chain reaches this step.
                PermissionUtil.requestBackgroundLocation(this);
                return;
            }
        }
    }

    
    /**
     * Each branch ends by re-entering the permission chain or broadcasting, so one answer leads
     * straight to the next request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionUtil.REQUEST_CODE_LOCATION:
                // 定位权限回调
                boolean hasFineLocation = false;
                // The location request may return several permissions; only the fine-location
                // entry decides the result, and an empty array (a cancelled dialog) leaves it
                // false.
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        hasFineLocation = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                
                if (!hasFineLocation) {
                    // 定位权限被拒绝，提示用户
                    Toast.makeText(this, "定位权限被拒绝，部分功能可能无法使用", Toast.LENGTH_LONG).show();
                    // After a denial, a false rationale flag means the system will not show the
                    // dialog again, so the user is sent to the settings guide instead.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        // 权限被永久拒绝，引导用户到设置页开启
                        showLocationPermissionRationale();
                    }
                }
                
                // The service still starts only if the shift state allows it, and checkPermissions
                // is re-entered after this so the later steps are asked regardless of the outcome.
                if (hasFineLocation) {
                    // 定位权限已通过，启动定位服务
                    startLocationServiceIfPermitted();
                }
                
                // 继续检查并申请其他权限（重要：不能因为定位权限被拒绝就阻止权限申请流程）
                checkPermissions();
                break;
            // An empty result array, as from an interrupted request, is treated as a denial here.
            case PermissionUtil.REQUEST_CODE_NOTIFICATION:
                // 通知权限回调
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "通知权限被拒绝，将无法在通知栏看到定位状态", Toast.LENGTH_LONG).show();
                }
                // 继续检查其他权限
                checkPermissions();
                break;
            case REQUEST_BACKGROUND_LOCATION_PERMISSION:
                // 后台定位权限回调
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Only a non-empty result that is a denial records "bg_location_denied"; an
                    // empty array skips straight to the broadcast.
                    getSharedPreferences("permission_prefs", MODE_PRIVATE).edit()
                            .putBoolean("bg_location_denied", true)
                            .apply();
                    // A false rationale flag after this denial is read as permanent and opens the
                    // settings guide; otherwise a toast explains the fallback.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // 永久拒绝：引导用户到设置页开启
                        showLocationPermissionRationale();
                    } else {
                        // 本次拒绝：提示使用默认定位模式
                        Toast.makeText(this, "后台定位权限被拒绝，将使用默认定位模式", Toast.LENGTH_LONG).show();
                    }
                }
                // 定位能力状态已变化，通知组件刷新
                broadcastSettingsChangedThrottled();
                break;
        }
    }
    
    /**
     * Sets the per-process flag itself, so the delayed check in onResume will not show the guide
     * again even when the guide came from a permission callback.
     */
    private void showLocationPermissionRationale() {
        sPermanentDenialDialogShownThisProcess = true;
        new AlertDialog.Builder(this)
            .setTitle("权限设置指引")
            .setMessage("为确保后台定位功能稳定运行，请按以下步骤操作：\n\n" +
                "1. 点击「位置信息」，选择「始终允许」\n\n" +
                "电池优化等其他权限会在进入应用时自动申请，请按提示选择「关闭」或「无限制」；如未弹出，请通过首页的「退出」按键退出，然后重新进入本应用。")
            .setPositiveButton("去设置", (dialog, which) -> {
                // Opens this app's system settings page; the user returns via onResume, which
                // re-checks permissions.
                PermissionUtil.openAppSettings(this);
                dialog.dismiss();
            })
            .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
            .setCancelable(true)
            .show();
    }
    

    
    /**
     * 确保「我的」页已加载并加入 FragmentManager（已隐藏），不改变当前选中的 Tab。
     */
    private Fragment ensureMineFragmentLoaded() {
        // Adds the fragment hidden with commitNow so it is attached at once and isAdded() is
        // already true for callers that refresh or switch to it right after; the current tab stays
        // visible.
        Fragment mineFragment = fragmentManager.findFragmentByTag(TAG_MINE);
        if (mineFragment == null) {
            mineFragment = new MineFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, mineFragment, TAG_MINE)
                    .hide(mineFragment)
                    .commitNow();
        }
        return mineFragment;
    }

    /**
     * On recreation the FragmentManager has restored the home fragment, so it is found by tag and
     * shown rather than added twice.
     */
    private void initFragments() {
        // 获取已存在的 Fragment（如果存在）
        Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);
        
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            transaction.add(R.id.fragment_container, homeFragment, TAG_HOME);
        } else {
            // 如果 Fragment 已存在，确保它是显示的
            transaction.show(homeFragment);
        }
        
        // commit() runs later, yet currentFragment is set now, so a switch made before the
        // transaction executes may find the fragment not added and be skipped by switchFragment.
        transaction.commit();
        
        // 只保存 Home Fragment
        currentFragment = homeFragment;
        
        // 注意：refresh() 不在这里调用，由 setupBottomNavigation 中的监听器或 onResume 统一处理
    }
    
    private void setupBottomNavigation() {
        // Returning true accepts the selection; returning false keeps the previous tab
        // highlighted.
        bottomNavigation.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            // Inside the listener getSelectedItemId() still holds the old tab, so equality means
            // the user tapped the tab already shown and only its data is refreshed.
            if (itemId == R.id.nav_home) {
                // 点击首页时，检查是否已经在首页
                if (item.getItemId() == bottomNavigation.getSelectedItemId()) {
                    // 已经在首页，只刷新数据
                    Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);
                    if (homeFragment != null && homeFragment.isAdded()) {
                        if (homeFragment instanceof HomeFragment) {
                            ((HomeFragment) homeFragment).refresh();
                        }
                    }
                    return true;
                }
                // 从其他 Tab 切换到首页
                Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);
                // If the home fragment is not attached yet, switchFragment logs and skips, and the
                // tab is still marked selected.
                switchFragment(homeFragment, TAG_HOME);
                return true;
            } else if (itemId == R.id.nav_mine) {
                // 设备方式登录时隐藏「我的」，不切到我的界面
                if ("device".equals(PreferenceUtil.getLoginMethod(this)) && PreferenceUtil.isLoggedIn(this)) {
                    // With login method "device" and logged in, the mine tab is refused: the view
                    // goes to home and false keeps mine from being highlighted.
                    navigateToHome();
                    return false;
                }
                // Loaded before anything else in this branch so the refresh and switch below
                // always have an attached fragment.
                Fragment mineFragment = ensureMineFragmentLoaded();
                // 判断是否已经在目标 Tab
                if (item.getItemId() == bottomNavigation.getSelectedItemId()) {
                    // 确保 MineFragment 已加入 FragmentManager，然后刷新数据
                    if (mineFragment != null && mineFragment.isAdded()) {
                        if (mineFragment instanceof MineFragment) {
                            ((MineFragment) mineFragment).refresh();
                        }
                    }
                    return true;
                }
                // 切换前先刷新一次数据，确保显示最新数据
                if (mineFragment != null && mineFragment.isAdded()) {
                    // Refreshed before it is shown; switchFragment refreshes the mine fragment
                    // again after showing it, so a switch from home triggers two refreshes.
                    if (mineFragment instanceof MineFragment) {
                        ((MineFragment) mineFragment).refresh();
                    }
                }
                // 切换到 MineFragment
                if (currentFragment != mineFragment) {
                    switchFragment(mineFragment, TAG_MINE);
                }
                return true;
            }
            // Any other menu id is rejected and does not change the selection.
            return false;
        });
        // Applies the device-login rule to the mine item as soon as the listener exists.
        updateMineNavVisibility();
    }
    
    /**
     * Hide/show keeps both fragments and their views alive, so switching tabs keeps each tab's
     * state instead of rebuilding it.
     */
    private void switchFragment(Fragment targetFragment, String tag) {
        if (currentFragment != targetFragment) {
            // A null, detached or pending fragment is skipped with a log line, leaving
            // currentFragment unchanged so the visible fragment stays consistent.
            if (targetFragment == null || !targetFragment.isAdded() || targetFragment.getFragmentManager() == null) {
                LogUtil.e("HomeContainerActivity", "switchFragment: targetFragment not attached, skipping (tag=" + tag + ")");
                return;
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.show(targetFragment);
            transaction.commit();
            // Updated only after the commit is queued, keeping this field in step with what the
            // transaction will show.
            currentFragment = targetFragment;
            
            // 如果切换到 MineFragment，刷新数据
            if (TAG_MINE.equals(tag) && targetFragment != null && targetFragment.isAdded()) {
                // Only the mine tab refreshes on switch; the home fragment is refreshed by its
                // callers instead.
                if (targetFragment instanceof MineFragment) {
                    ((MineFragment) targetFragment).refresh();
                }
            }
        }
    }
    
    // ========== 导航方法 ==========
    
    public boolean isLoggedIn() {
        return PreferenceUtil.isLoggedIn(this);
    }

    /**
     * Returns the stored device id only when logged in and the id is non-empty; otherwise it
     * returns the fixed fallback string.
     */
    public String getCurrentDeviceIdValue() {
        if (isLoggedIn()) {
            String deviceId = PreferenceUtil.getCurrentDeviceId(this);
            if (deviceId != null && !deviceId.isEmpty()) {
                return deviceId;
            }
        }
        return "12345678901"; // 未登录或无设备号时返回默认值
    }
    
    /**
     * setSelectedItemId fires the listener, which performs the switch; the refresh below then runs
     * for the home fragment whatever the listener did.
     */
    public void navigateToHome() {
        // 只切换 tab，不打开 HomeActivity
        bottomNavigation.setSelectedItemId(R.id.nav_home);
        
        // 通知 HomeFragment 刷新数据
        Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);
        if (homeFragment != null && homeFragment instanceof HomeFragment) {
            ((HomeFragment) homeFragment).refresh();
        }
    }
    
    /**
     * 切换到首页 Tab
     */
    public void navigateToHomeTab() {
            // 确保 Fragment 已初始化
            Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);
            // Does nothing when the home fragment is not attached; the switch comes first so the
            // listener fired by the selection finds home already current.
            if (homeFragment != null) {
                switchFragment(homeFragment, TAG_HOME);
                bottomNavigation.setSelectedItemId(R.id.nav_home);
        }
    }
    
    public void navigateToMine() {
        // Switching before selecting lets the listener fired by setSelectedItemId see
        // currentFragment already equal to mine, so it does not switch a second time.
        Fragment mineFragment = ensureMineFragmentLoaded();
        if (currentFragment != mineFragment) {
            switchFragment(mineFragment, TAG_MINE);
        }
        bottomNavigation.setSelectedItemId(R.id.nav_mine);
        // MineFragment 的 refresh() 会在 switchFragment 中自动调用（如果 currentFragment 改变了）
        // 或者在用户点击底部导航栏时由 setupBottomNavigation 中的监听器调用
    }
    
    /**
     * 显示 MineFragment（供外部调用）
     * 用于切换到「我的」栏，不弹出其他界面
     */
    public void showMineFragment() {
        // Never creates the mine fragment; if it has not been loaded yet, only the home refresh
        // below happens and the tab does not change.
        Fragment mineFragment = fragmentManager.findFragmentByTag(TAG_MINE);
        Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);
        
        if (mineFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Hides the old fragment only when it differs, so calling this while mine is already
            // shown just re-shows it.
            if (currentFragment != null && currentFragment != mineFragment) {
                transaction.hide(currentFragment);
            }
            transaction.show(mineFragment);
            transaction.commit();
            currentFragment = mineFragment;
            bottomNavigation.setSelectedItemId(R.id.nav_mine);
        }

        // 通知 HomeFragment 刷新数据
        if (homeFragment != null && homeFragment.isAdded() && homeFragment instanceof HomeFragment) {
            ((HomeFragment) homeFragment).refresh();
        }
    }
    
    public void navigateToSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }
    
    /**
     * 关闭所有服务和 Activity，退出应用
     */
    public void exitApp() {
        // 停止前台服务
        try {
            // The alarm is cancelled before the service stops so it cannot restart the service;
            // any exception is logged and exit still proceeds.
            WorkcardForegroundService.cancelAlarm(this);
            WorkcardForegroundService.stopForegroundService(this);
        } catch (Exception e) {
            LogUtil.e("HomeContainerActivity", "停止服务失败", e);
        }
        // 关闭所有 Activity
        finishAffinity();
        // 结束本进程
        android.os.Process.killProcess(android.os.Process.myPid());
        // finishAffinity closes this task's activities and killProcess ends the process, so the
        // static flags and throttle times are reset on the next launch.
        System.exit(0);
    }
    
    @Override
    protected void onResume() {
        // Order matters: fragments are refreshed first, then permissions are re-checked and the
        // mine item updated, and a pending session-expiry return moves to the mine tab last; the
        // permanent-denial check is posted with a 500 ms delay.
        super.onResume();
        refreshFragments();
        // 回前台时重新检测权限状态
        checkPermissionStatus();
        // 重新根据登录来源更新「我的」Tab 显示状态
        updateMineNavVisibility();

        // 若接口判定 session 过期，回到「我的」界面
        if (SessionExpiredHandler.consumePendingReturnToMine()) {
            // The flag is consumed by this call, so the jump to the mine tab happens once per
            // expiry.
            navigateToMine();
        }

        // 延迟检查定位权限是否被永久拒绝，必要时弹出设置引导
        new Handler(Looper.getMainLooper()).postDelayed(this::maybeShowPermanentDenialDialog, 500);
    }
    
    /**
     * 检查权限状态：定位、电池优化、后台定位都通过时启动前台服务并广播设置变化
     */
    private void checkPermissionStatus() {
        // 检查定位权限（最重要）
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        
        // 检查电池优化
        boolean isIgnoringBatteryOptimizations = PermissionUtil.isIgnoreBatteryOptimization(this);
        
        // 检查后台定位权限（Android 10+）
        boolean hasBackgroundLocationPermission = true;
        // Like checkPermissions but it never requests anything and ignores notification
        // permission, so returning to the app can start the service without prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        }
        
        // A missing permission here only means no service start; prompts are left to the consent
        // flow and the delayed settings guide.
        if (hasLocationPermission && isIgnoringBatteryOptimizations && hasBackgroundLocationPermission) {
            // 所有权限都通过，启动前台服务
            startLocationServiceIfPermitted();
            broadcastSettingsChangedThrottled();
        }
    }
    
    /**
     * 进程内仅提示一次：定位或后台定位权限被永久拒绝时，弹出引导去应用设置中开启。
     */
    private void maybeShowPermanentDenialDialog() {
        // Runs 500 ms after onResume, so these guards stop it when the guide was already shown or
        // the activity has since paused or is finishing.
        if (sPermanentDenialDialogShownThisProcess) return;
        if (isFinishing() || isDestroyed()) return;
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        boolean hasAskedLoc = PermissionUtil.hasAskedLocationPermission();
        boolean hasAskedBg = PermissionUtil.hasAskedBackgroundLocationPermission();
        // The rationale flag is also false before the first request, so "asked before" is
        // required; e.g. never asked means false, denied with "don't ask again" means true.
        boolean locationPermanentlyBlocked = !hasLocationPermission() && hasAskedLoc
                && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        // hasBackgroundLocationPermission() is true below Android 10, so this is always false
        // there.
        boolean bgPermanentlyBlocked = !hasBackgroundLocationPermission() && hasAskedBg
                && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (locationPermanentlyBlocked || bgPermanentlyBlocked) {
            sPermanentDenialDialogShownThisProcess = true;
            showLocationPermissionRationale();
        }
    }
    
    /**
     * 刷新 Fragment
     * 优化：避免在 onResume 和 setupBottomNavigation 中重复刷新
     */
    private void refreshFragments() {
        // 如果是首次启动，只确保首页显示，不刷新（因为 onCreate 中已经处理过了）
        if (isFirstResume) {
            // 首次 onResume 时，确保显示首页（onCreate 按 select_mine 选中了「我的」时保持「我的」）
            Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);
            // Honours the same "select_mine" extra as onCreate, so a start on the mine tab is not
            // pulled back to home on the first resume.
            if (!getIntent().getBooleanExtra("select_mine", false)) {
                if (currentFragment != homeFragment) {
                    switchFragment(homeFragment, TAG_HOME);
                }
                bottomNavigation.setSelectedItemId(R.id.nav_home);
            }
            // Instance field, so a recreated activity treats its first resume as first again; the
            // first resume does not set the debounce timestamp.
            isFirstResume = false;
            updateMineNavVisibility();
            return;
        }

        // 后续 onResume：5 秒内只执行一次
        long now = SystemClock.uptimeMillis();
        // Resumes within five seconds of the last refresh are skipped; e.g. refresh at 100000 ms,
        // skip at 103000 ms, refresh at 106000 ms.
        if (now - lastRefreshFragmentsTimeMs < REFRESH_DEBOUNCE_MS) {
            return;
        }
        lastRefreshFragmentsTimeMs = now;

        // 后续 onResume，根据当前选中的 tab 刷新对应的 Fragment
        Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);
        Fragment mineFragment = fragmentManager.findFragmentByTag(TAG_MINE);

        // Only the selected tab is refreshed, and currentFragment is brought in line with it if
        // they differ.
        int selectedItemId = bottomNavigation.getSelectedItemId();
        if (selectedItemId == R.id.nav_home) {
            if (homeFragment != null && homeFragment instanceof HomeFragment) {
                ((HomeFragment) homeFragment).refresh();
            }
            if (currentFragment != homeFragment) {
                switchFragment(homeFragment, TAG_HOME);
            }
        } else if (selectedItemId == R.id.nav_mine) {
            // If the login method changed to "device" while on the mine tab, the view moves to
            // home instead of refreshing mine.
            if ("device".equals(PreferenceUtil.getLoginMethod(this)) && PreferenceUtil.isLoggedIn(this)) {
                navigateToHome();
                return;
            }
            if (mineFragment != null && mineFragment instanceof MineFragment) {
                ((MineFragment) mineFragment).refresh();
            }
            if (currentFragment != mineFragment) {
                switchFragment(mineFragment, TAG_MINE);
            }
        }
        updateMineNavVisibility();
    }
    
    /**
     * 根据登录来源控制底部「我的」Tab 是否可见：设备方式登录时隐藏「我的」。
     */
    private void updateMineNavVisibility() {
        String method = PreferenceUtil.getLoginMethod(this);
        boolean isLoggedIn = PreferenceUtil.isLoggedIn(this);

        // Mine is hidden only when both the method is "device" and the user is logged in; any
        // other method, or logged out, shows it.
        boolean hideMine = ("device".equals(method) && isLoggedIn);

        MenuItem mineItem = bottomNavigation.getMenu().findItem(R.id.nav_mine);
        if (mineItem != null) {
            boolean wasVisible = mineItem.isVisible();
            boolean shouldBeVisible = !hideMine;
            
            // 只有在可见性发生变化时才更新
            if (wasVisible != shouldBeVisible) {
                // Changed only when visibility differs; enabled state follows visibility so a
                // hidden item cannot be selected.
                mineItem.setVisible(!hideMine);
                mineItem.setEnabled(!hideMine);
            }
        }
        
        // 延迟刷新 BottomNavigationView 的布局
        if (bottomNavigation.getParent() != null) {
            // Relayout is deferred to the next animation frame, and skipped when the view has no
            // parent.
            bottomNavigation.postOnAnimation(() -> {
                bottomNavigation.requestLayout();
            });
        }
    }
    
    /**
     * HomeContainerActivity 有底部导航栏，不应用底部插值
     */
    @Override
    protected boolean shouldApplyBottomInset() {
        // Returns a constant false to BaseActivity for this hook, whatever the window insets are.
        return false;
    }
}
