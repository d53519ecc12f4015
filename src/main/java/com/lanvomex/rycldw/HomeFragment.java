/*
 * Runs the home screen of a location-reporting app. It shows the device id, satellite quality,
 * permission progress, server connection chips and online state, and it owns the shift switch that
 * starts or stops WorkcardForegroundService. State comes from three places: SharedPreferences read
 * through PreferenceUtil, static fields and getters on WorkcardForegroundService, and app-internal
 * broadcasts handled by locationReceiver, which is registered in onResume and removed in onPause.
 * onViewCreated binds views in initViews before any updater runs; onResume then re-reads
 * everything and schedules a 60-second online refresh plus a one-shot 3-second reconcile. Expired
 * or missing device authorization clears login data, flags device_changed and opens a login or
 * device-manager screen.
 */
package com.lanvomex.rycldw;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.DeviceInfo;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.DateUtils;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PermissionStatusChecker;
import com.lanvomex.rycldw.util.PermissionUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 首页Fragment
 */
public class HomeFragment extends Fragment {

    private TextView tvPermissionStatus;
    private TextView tvDeviceId;
    private TextView tvGpsStatus;
    private FrameLayout chipLocationServer1;
    private FrameLayout chipLocationServer2;
    private FrameLayout chipManagementServer;
    private ImageView ivLocationServer1;
    private ImageView ivLocationServer2;
    private ImageView ivManagementServer;
    private TextView badgeLocationServer1;
    private TextView badgeLocationServer2;
    private ProgressBar progressBar;
    private TextView tvProgressHint;
    private MaterialButton btnViewLastLocation;
    private MaterialButton btnUploadLocation;
    private View layoutDeviceOverlay;
    private MaterialButton btnPhoneLogin;
    private MaterialButton btnDeviceLogin;
    private LinearLayout layoutLoginButtons;
    private MaterialButton btnDeviceManage;
    private LinearLayout layoutCommunicationStatus;
    private TextView tvOverlayTitle;
    private TextView tvLocationInterval;
    private TextView tvLocationStatus;
    private TextView tvOnlineStatus;
    private LinearLayout ivSettings;
    private View viewOnlineStatus;
    private LinearLayout layoutDeviceId;
    private LinearLayout layoutDeviceInfo;
    /**
     * Kept so onDestroyView can dismiss the dialog if it is still showing when the view goes away;
     * each new dialog replaces the reference.
     */
    private AlertDialog communicationStatusDialog;
    private AlertDialog permissionStatusDialog;

    // 上班开关 UI（@id/layoutShiftSwitch / tvShiftSwitchText / viewShiftKnob）。
    // 与底部上传定位按钮联动：未上班时禁用上传按钮。
    private View layoutShiftSwitch;
    private TextView tvShiftSwitchText;
    private View viewShiftKnob;

    // 轨道颜色动画：Off 灰 <-> On 绿。
    private GradientDrawable shiftTrackDrawable;
    private int shiftTrackColorOn;
    private int shiftTrackColorOff;
    private ValueAnimator shiftColorAnim;

    // 状态文字位移动画
    private ObjectAnimator shiftTextAnim;
    // knob 位移动画（translationX）
    private ObjectAnimator shiftKnobAnim;

    // Handler for periodic online status refresh
    private final Handler onlineStatusHandler = new Handler(Looper.getMainLooper());
    /**
     * A self-rescheduling tick: each run refreshes the online state and posts itself again, so the
     * chain only stops when onPause or onDestroyView removes it from onlineStatusHandler.
     */
    private final Runnable onlineStatusRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Refresh online status
            updateOnlineStatus();

            // Schedule next refresh in 60 seconds
            onlineStatusHandler.postDelayed(this, ONLINE_REFRESH_INTERVAL_MS);
        }
    };
    // 60秒刷新一次设备在线/离线状态
    private static final long ONLINE_REFRESH_INTERVAL_MS = 60 * 1000L;
    // 在线判定：最后活动时间必须在5分钟内
    private static final int ONLINE_THRESHOLD_MINUTES = 5;
    // 进入页面后延迟3秒再做一次在线状态对账
    private static final long ONLINE_RECONCILE_DELAY_MS = 3 * 1000L;
    /**
     * A one-shot refresh posted 3 seconds after each onResume; unlike the periodic runnable it
     * does not post itself again.
     */
    private final Runnable onlineStatusReconcileRunnable = new Runnable() {
        @Override
        public void run() {
            updateOnlineStatus();
        }
    };

    // 服务器 chip 三态：连接状态未变化时跳过 UI 刷新，由三个通道缓存判断
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_GRAY = 1;
    private static final int STATE_GREEN = 2;
    /**
     * -1 matches none of the three chip states, so the first updateConnectionStatus call always
     * finds a change and paints every chip.
     */
    private int lastLocationServer1Rendered = -1;
    private int lastLocationServer2Rendered = -1;
    private int lastManagementServerRendered = -1;

    // 上班开关两态：开关是否已完成首次布局，以及当前 UI 显示的状态
    private boolean shiftSwitchReady = false;
    /**
     * shiftUiCurrentOn records what the switch currently shows, not the stored preference;
     * animateShiftTo compares against it to skip redundant animations, and applyShiftUiDirect
     * overwrites it.
     */
    private boolean shiftUiCurrentOn = false;

    // 上班开关 3 秒节流：on→off 后 3 秒内屏蔽再次 on→off
    private long lastShiftOnClickTimeMs = 0L;
    /**
     * A main-looper handler that only ever carries cooldownEndRunnable. The timestamp above holds
     * SystemClock.elapsedRealtime of the last on-to-off switch, and 0 means no cooldown has
     * started; onPause and SETTINGS_CHANGED remove the runnable, and each on-to-off switch or
     * blocked attempt reposts it.
     */
    private final Handler cooldownHandler = new Handler(Looper.getMainLooper());
    private final Runnable cooldownEndRunnable = () -> {
        // 冷却结束，恢复开关透明度
        if (layoutShiftSwitch != null) {
            layoutShiftSwitch.setAlpha(1.0f);
        }
    };
    /**
     * Compared against elapsedRealtime differences, which do not follow wall-clock changes, so
     * adjusting the phone's clock does not shorten or extend the cooldown.
     */
    private static final long SHIFT_ON_COOLDOWN_MS = 3000L;

    // 广播接收器是否已注册
    private boolean receiverRegistered = false;

    /** 下班时把服务相关 UI 重置为灰色/离线态 */
    private void resetServiceDependentUi() {
        // Called from applyShiftUi on every redraw that finds shift off; it returns when detached
        // because the color lookup below needs a context.
        if (getContext() == null) {
            return;
        }
        // text_hint is the gray used for every off or disconnected state on this screen, the same
        // color applyServerChipState and applyServerStatusText use.
        int gray = ContextCompat.getColor(requireContext(), R.color.text_hint);
        if (tvGpsStatus != null) {
            tvGpsStatus.setText("卫星 (--/--)");
            tvGpsStatus.setTextColor(gray);
        }
        if (tvOnlineStatus != null) {
            tvOnlineStatus.setText("离线");
            tvOnlineStatus.setTextColor(gray);
            if (viewOnlineStatus != null) {
                viewOnlineStatus.setBackgroundResource(R.drawable.circle_offline);
            }
        }
        if (tvLocationStatus != null) {
            tvLocationStatus.setText("已关闭");
            tvLocationStatus.setTextColor(gray);
        }
        // The management chip has no badge, so null is passed; location chips are repainted only
        // while visible, so hidden (unconfigured) chips are left alone.
        if (ivManagementServer != null) {
            applyServerChipState(ivManagementServer, null, false);
        }
        if (ivLocationServer1 != null && chipLocationServer1 != null
                && chipLocationServer1.getVisibility() == View.VISIBLE) {
            applyServerChipState(ivLocationServer1, badgeLocationServer1, false);
        }
        if (ivLocationServer2 != null && chipLocationServer2 != null
                && chipLocationServer2.getVisibility() == View.VISIBLE) {
            applyServerChipState(ivLocationServer2, badgeLocationServer2, false);
        }
        // Setting all three caches to STATE_GRAY keeps them in step with what was just painted, so
        // a later updateConnectionStatus that finds a connected server sees a change and turns it
        // green. Location caches are set even for hidden chips; an unconfigured server then
        // computes STATE_HIDDEN, differs from GRAY, and is hidden again.
        lastManagementServerRendered = STATE_GRAY;
        lastLocationServer1Rendered = STATE_GRAY;
        lastLocationServer2Rendered = STATE_GRAY;
    }

    /**
     * Receives only the six actions added in registerReceiver, on the main thread, so each branch
     * updates views directly; an exception in any branch is logged instead of propagating.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Actions are matched by string equality; each action registered in
                // registerReceiver has a branch here.
                if ("com.lanvomex.rycldw.LOCATION_UPDATE".equals(intent.getAction())) {
                    // 位置更新广播：更新GPS状态
                    int satelliteCount = intent.getIntExtra("used_satellite_count", 0);
                    // Missing extras default to 0, which updateGpsStatus shows as a shortage, e.g.
                    // 卫星不足(0/0).
                    int totalCount = intent.getIntExtra("total_satellite_count", 0);
                    double latitude = intent.getDoubleExtra("latitude", 0);
                    double longitude = intent.getDoubleExtra("longitude", 0);

                    updateGpsStatus(satelliteCount, totalCount, latitude, longitude);
                } else if ("com.lanvomex.rycldw.CONNECTION_STATUS".equals(intent.getAction())) {
                    // 连接状态广播：刷新服务器 chip、定位状态和在线状态
                    updateConnectionStatus();
                    // Location and online state both depend on the connection flags the service
                    // just changed, so they are redrawn together with the chips.
                    updateLocationStatus();
                    updateOnlineStatus();
                } else if ("com.lanvomex.rycldw.LOCATION_RECORD_UPDATED".equals(intent.getAction())) {
                    // 位置记录更新广播：隐藏进度条
                    hideProgressBar();
                    // 上传定位成功后立即刷新在线状态
                    updateOnlineStatus();
                } else if ("com.lanvomex.rycldw.AUTH_EXPIRED".equals(intent.getAction())) {
                    // 认证失效：自动退出登录
                    handleDeviceExpired();
                    // 刷新上班开关
                    applyShiftUi();
                    updateUploadButtonState();
                } else if ("com.lanvomex.rycldw.DEVICE_MISSING".equals(intent.getAction())) {
                    // 设备不存在：清除登录态
                    handleDeviceMissing();
                    // handleDeviceMissing here, like handleDeviceExpired in the branch above, runs
                    // first so the switch and upload button are redrawn from the preferences it
                    // has just changed.
                    applyShiftUi();
                    updateUploadButtonState();
                } else if ("com.lanvomex.rycldw.SETTINGS_CHANGED".equals(intent.getAction())) {
                    // 设置变化：读取最新设置并刷新相关UI
                    updateLocationIntervalText();
                    // 清空冷却状态
                    cooldownHandler.removeCallbacks(cooldownEndRunnable);
                    // Zeroing the timestamp ends any cooldown at once, so applyShiftUi below draws
                    // the switch at full opacity when logged in, and the next on-to-off tap is not
                    // blocked.
                    lastShiftOnClickTimeMs = 0L;
                    applyShiftUi();
                    updateUploadButtonState();
                }
            } catch (Exception e) {
                LogUtil.e("HomeFragment", "接收广播异常", e);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 使用新版本布局
        return inflater.inflate(R.layout.fragment_home_new, container, false);
    }

    /**
     * 显示退出确认弹窗
     */
    private void showExitConfirmDialog() {
        // exitApp is reached only when the host is HomeContainerActivity; in any other host the
        // positive button just closes the dialog.
        new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_App_AlertDialog)
                .setTitle("退出应用")
                .setMessage("确定要退出应用并关闭全部定位功能吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // 通知 HomeContainerActivity 退出应用
                    if (getActivity() instanceof HomeContainerActivity) {
                        ((HomeContainerActivity) getActivity()).exitApp();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示通信状态弹窗
     *
     * 根据 hasLocationServer1 / hasLocationServer2 控制定位服务器行的可见性
     */
    private void showCommunicationStatusDialog() {
        // Builds a fresh view on each call and fills it from per-device settings and the static
        // connection flags on WorkcardForegroundService; the result is a snapshot, and the rows do
        // not update while the dialog stays open.
        if (getContext() == null) return;

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_communication_status, null);

        View layoutServerRow1 = dialogView.findViewById(R.id.layoutServerRow1);
        View divider1 = dialogView.findViewById(R.id.divider1);
        View layoutServerRow2 = dialogView.findViewById(R.id.layoutServerRow2);
        View divider2 = dialogView.findViewById(R.id.divider2);
        TextView tvAddress1 = dialogView.findViewById(R.id.tvAddress1);
        TextView tvStatus1 = dialogView.findViewById(R.id.tvStatus1);
        TextView tvAddress2 = dialogView.findViewById(R.id.tvAddress2);
        TextView tvStatus2 = dialogView.findViewById(R.id.tvStatus2);
        TextView tvStatusMgmt = dialogView.findViewById(R.id.tvStatusMgmt);

        // 解析设备ID，用于查 per-device 配置（优先 currentDeviceId，兜底 12345678901 demo）
        String deviceIdForConfig = PreferenceUtil.getCurrentDeviceId(getContext());
        // With no current device the lookup uses the fallback id 12345678901, the same fallback
        // updateConnectionStatus and updateLocationIntervalText use.
        if (TextUtils.isEmpty(deviceIdForConfig)) {
            deviceIdForConfig = "12345678901";
        }

        // Server 1：仅 hasLocationServer1 时显示
        if (PreferenceUtil.hasLocationServer1(getContext(), deviceIdForConfig)) {
            String host1 = PreferenceUtil.getLocationServer1Host(getContext(), deviceIdForConfig);
            String port1 = PreferenceUtil.getLocationServer1Port(getContext(), deviceIdForConfig);
            tvAddress1.setText(host1 + ":" + port1);
            // Statuses come from the service's static flags at the moment the dialog opens.
            applyServerStatusText(tvStatus1, WorkcardForegroundService.isLocationServer1Connected);
            layoutServerRow1.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
        } else {
            layoutServerRow1.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
        }

        // Server 2：仅 hasLocationServer2 时显示
        if (PreferenceUtil.hasLocationServer2(getContext(), deviceIdForConfig)) {
            String host2 = PreferenceUtil.getLocationServer2Host(getContext(), deviceIdForConfig);
            String port2 = PreferenceUtil.getLocationServer2Port(getContext(), deviceIdForConfig);
            tvAddress2.setText(host2 + ":" + port2);
            applyServerStatusText(tvStatus2, WorkcardForegroundService.isLocationServer2Connected);
            layoutServerRow2.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
        } else {
            layoutServerRow2.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }

        // 管理服务器：固定显示
        applyServerStatusText(tvStatusMgmt, WorkcardForegroundService.isManagementServerConnected);

        // Stored so onDestroyView can dismiss it; another tap builds and stores a new dialog in
        // its place.
        communicationStatusDialog = new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_App_AlertDialog)
                .setTitle(R.string.connection_status_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.connection_status_close, null)
                .show();
    }

    /**
     * 显示首页权限状态弹窗
     *
     * 从首页权限卡片点击触发。4 项权限逐项显示：
     * - 定位权限
     * - 后台活动
     * - 电池优化豁免
     * - 后台定位
     *
     * "去设置"按钮跳转 SettingsActivity
     */
    private void showHomePermissionStatusDialog() {
        // The four rows and the title come from PermissionStatusChecker, which is separate from
        // the checks updatePermissionStatus makes for the home card.
        if (getContext() == null) return;

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_home_permission_status, null);

        TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
        TextView tvLocationPermission = dialogView.findViewById(R.id.tvLocationPermission);
        TextView tvForegroundPermission = dialogView.findViewById(R.id.tvForegroundPermission);
        TextView tvBatteryPermission = dialogView.findViewById(R.id.tvBatteryPermission);
        TextView tvBackgroundPermission = dialogView.findViewById(R.id.tvBackgroundPermission);

        // 查询当前权限状态
        PermissionStatusChecker.Result permState = PermissionStatusChecker.check(getContext());

        applyDialogStatus(tvLocationPermission, permState.locationGranted);
        applyDialogStatus(tvForegroundPermission, permState.foregroundGranted);
        applyDialogStatus(tvBatteryPermission, permState.batteryGranted);
        applyDialogStatus(tvBackgroundPermission, permState.backgroundGranted);

        // 更新弹窗标题
        if (permState.allGranted()) {
            tvDialogTitle.setText("权限状态（全部已授权）");
            tvDialogTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_green_dark));
        } else {
            tvDialogTitle.setText("权限状态（有权限未授权）");
            tvDialogTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        }

        // create() then show() keeps the instance in permissionStatusDialog for onDestroyView; the
        // positive button opens SettingsActivity, and the negative button only closes the dialog.
        permissionStatusDialog = new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_App_AlertDialog)
                .setView(dialogView)
                .setPositiveButton("去设置", (dialog, which) -> goToAppSettingsFromFragment())
                .setNegativeButton("取消", null)
                .create();
        permissionStatusDialog.show();
    }

    /**
     * 应用状态到弹窗权限项 TextView
     */
    private void applyDialogStatus(TextView tvStatus, boolean granted) {
        // Reads colors through getContext() and relies on the caller's earlier null check for an
        // attached fragment.
        if (granted) {
            tvStatus.setText("已授权");
            tvStatus.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_green_dark));
        } else {
            tvStatus.setText("未授权");
            tvStatus.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        }
    }

    /**
     * 从 Fragment 跳转 SettingsActivity，失败时提示
     */
    private void goToAppSettingsFromFragment() {
        if (getContext() == null) return;
        // A failed launch is logged and reported with a short toast instead of crashing the
        // fragment.
        try {
            startActivity(new Intent(requireContext(), SettingsActivity.class));
        } catch (Exception e) {
            LogUtil.e("HomeFragment", "跳转到设置页失败", e);
            Toast.makeText(getContext(), "无法打开设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by the three dialog rows: connected gives the connected string in success green,
     * otherwise the disconnected string in hint gray. Needs an attached context for the color
     * lookup.
     */
    private void applyServerStatusText(TextView label, boolean connected) {
        label.setText(connected ? R.string.connection_status_connected : R.string.connection_status_disconnected);
        label.setTextColor(ContextCompat.getColor(getContext(), connected ? R.color.success_green : R.color.text_hint));
    }

    @Override
    public void onDestroyView() {
        // Only the online-status callbacks are removed here; the cooldown runnable and the
        // receiver are handled in onPause, which runs earlier in teardown.
        super.onDestroyView();
        // 关闭对话框，防止 Activity 上下文泄露
        if (communicationStatusDialog != null && communicationStatusDialog.isShowing()) {
            communicationStatusDialog.dismiss();
        }
        communicationStatusDialog = null;
        if (permissionStatusDialog != null && permissionStatusDialog.isShowing()) {
            permissionStatusDialog.dismiss();
        }
        permissionStatusDialog = null;
        // Removes both online tasks so neither fires against the old views once the layout is
        // gone.
        onlineStatusHandler.removeCallbacks(onlineStatusRefreshRunnable);
        onlineStatusHandler.removeCallbacks(onlineStatusReconcileRunnable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 退出按钮
        LinearLayout btnExit = view.findViewById(R.id.btnExit);
        // btnExit is looked up directly and may be absent, in which case no listener is set.
        if (btnExit != null) {
            btnExit.setOnClickListener(v -> showExitConfirmDialog());
        }

        // initViews must run before the three refresh calls, because they read the view fields it
        // assigns and return early while those fields are null.
        initViews(view);
        refreshLocationStatus(); // 初始化时读取一次 WorkcardForegroundService 中最近一次 GPS 状态
        updateConnectionStatus();
        updatePermissionStatus();
    }

    /**
     * Binds every view field and click listener, then aligns the overlay, online state, shift
     * switch and upload button. btnPhoneLogin, btnDeviceLogin, btnDeviceManage, layoutDeviceId,
     * btnViewLastLocation and btnUploadLocation are used without null checks, so the layout has to
     * provide them.
     */
    private void initViews(View view) {
        tvDeviceId = view.findViewById(R.id.tvDeviceId);
        tvGpsStatus = view.findViewById(R.id.tvGpsStatus);
        chipLocationServer1 = view.findViewById(R.id.chipLocationServer1);
        chipLocationServer2 = view.findViewById(R.id.chipLocationServer2);
        chipManagementServer = view.findViewById(R.id.chipManagementServer);
        ivLocationServer1 = view.findViewById(R.id.ivLocationServer1);
        ivLocationServer2 = view.findViewById(R.id.ivLocationServer2);
        ivManagementServer = view.findViewById(R.id.ivManagementServer);
        badgeLocationServer1 = view.findViewById(R.id.badgeLocationServer1);
        badgeLocationServer2 = view.findViewById(R.id.badgeLocationServer2);
        tvPermissionStatus = view.findViewById(R.id.tvPermissionStatus);
        tvProgressHint = view.findViewById(R.id.tvProgressHint);
        progressBar = view.findViewById(R.id.progressBar);
        btnViewLastLocation = view.findViewById(R.id.btnViewLastLocation);
        btnUploadLocation = view.findViewById(R.id.btnUploadLocation);
        layoutDeviceOverlay = view.findViewById(R.id.layoutDeviceOverlay);
        btnPhoneLogin = view.findViewById(R.id.btnPhoneLogin);
        btnDeviceLogin = view.findViewById(R.id.btnDeviceLogin);
        btnDeviceManage = view.findViewById(R.id.btnDeviceManage);
        layoutLoginButtons = view.findViewById(R.id.layoutLoginButtons);
        layoutCommunicationStatus = view.findViewById(R.id.layoutCommunicationStatus);
        // The communication and permission cards are optional; each opens its dialog only when the
        // layout contains it.
        if (layoutCommunicationStatus != null) {
            layoutCommunicationStatus.setOnClickListener(v -> showCommunicationStatusDialog());
        }
        // 权限卡片点击 → 权限状态弹窗
        View layoutPermission = view.findViewById(R.id.layoutPermission);
        if (layoutPermission != null) {
            layoutPermission.setOnClickListener(v -> showHomePermissionStatusDialog());
        }
        tvOverlayTitle = view.findViewById(R.id.tvOverlayTitle);
        tvLocationInterval = view.findViewById(R.id.tvLocationInterval);
        tvLocationStatus = view.findViewById(R.id.tvLocationStatus);
        tvOnlineStatus = view.findViewById(R.id.tvOnlineStatus);
        ivSettings = view.findViewById(R.id.ivSettings);
        viewOnlineStatus = view.findViewById(R.id.viewOnlineStatus);
        layoutDeviceId = view.findViewById(R.id.layoutDeviceId);
        layoutDeviceInfo = view.findViewById(R.id.layoutDeviceInfo);

        // 设置图标点击事件
        if (ivSettings != null) {
            // Visibility is controlled by updateSettingsVisibility, so the icon is only reachable
            // for device login.
            ivSettings.setOnClickListener(v -> {
                startActivity(new Intent(requireContext(), SettingsActivity.class));
            });
        }

        // 初始化设置图标显示状态
        updateSettingsVisibility();

        // 设置登录按钮点击事件
        btnPhoneLogin.setOnClickListener(v -> {
            // 手机号一键登录
            startActivity(new Intent(requireContext(), LoginNewPhoneActivity.class));
        });

        // Device login and device management both open DeviceManagerActivity without extras.
        btnDeviceLogin.setOnClickListener(v -> {
            // 设备登录：跳转到DeviceManagerActivity
            Intent intent = new Intent(requireContext(), DeviceManagerActivity.class);
            startActivity(intent);
        });

        btnDeviceManage.setOnClickListener(v -> {
            // 管理设备：跳转到DeviceManagerActivity
            Intent intent = new Intent(requireContext(), DeviceManagerActivity.class);
            startActivity(intent);
        });

        // 设备编号点击事件：检查设备认证信息，跳转到切换设备列表
        layoutDeviceId.setOnClickListener(v -> {
            // Logged-out taps are sent to the Mine tab instead of starting the network lookup in
            // checkDeviceAuthThenJump.
            if (!PreferenceUtil.isLoggedIn(requireContext())) {
                Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
                if (getActivity() instanceof HomeContainerActivity) {
                    ((HomeContainerActivity) getActivity()).navigateToMine();
                }
                return;
            }
            // 检查设备认证信息，过期/设备不存在则自动退出
            checkDeviceAuthThenJump();
        });

        // 查看最后位置按钮点击事件
        btnViewLastLocation.setOnClickListener(v -> {
            viewLastLocation();
        });

        // 上传定位按钮点击事件
        btnUploadLocation.setOnClickListener(v -> {
            manualUploadLocation();
        });

        // 上班/下班 滑块开关
        layoutShiftSwitch = view.findViewById(R.id.layoutShiftSwitch);
        tvShiftSwitchText = view.findViewById(R.id.tvShiftSwitchText);
        viewShiftKnob = view.findViewById(R.id.viewShiftKnob);
        if (layoutShiftSwitch != null) {
            // The background has to be a GradientDrawable or this cast throws; mutate() gives this
            // view its own copy, so setColor does not affect other users of the same resource.
            layoutShiftSwitch.setOnClickListener(v -> onShiftSwitchClicked());

            // 颜色动画初始化：缓存背景 drawable 用于运行时改色
            shiftTrackDrawable = (GradientDrawable) layoutShiftSwitch.getBackground().mutate();
            // The On color comes from resources, while Off is a fixed ARGB value shared by
            // applyShiftUiDirect and the color animation.
            shiftTrackColorOn = ContextCompat.getColor(requireContext(), R.color.success_green);
            shiftTrackColorOff = 0xFFD1D5DB;
        }

        // 根据登录状态显示/隐藏设备状态覆盖层
        updateDeviceOverlay();

        // 根据登录状态更新在线状态
        updateOnlineStatus();

        // 初始应用用户的 shiftOn 偏好
        applyShiftUi();
        // 等待 view 完成测量后再定位开关，并切到动画模式
        view.post(() -> {
            // Posting defers this until after layout, when getWidth is non-zero, so the knob and
            // label reach their real positions. Only then is shiftSwitchReady set, so earlier
            // applyShiftUi calls position the views directly and later ones animate.
            applyShiftUiDirect(PreferenceUtil.isShiftOn(requireContext()));
            shiftSwitchReady = true;
        });

        // 初始化上传按钮状态
        updateUploadButtonState();
    }

    /** 按当前 isLoggedIn + shiftOn 把上班开关 UI 对齐。
     * 若控件尚未 layout（getWidth==0 等场景），只设置状态文字/锁定，位置留给后续 applyShiftUiDirect 兜底。
     */
    private void applyShiftUi() {
        // Rereads the login and shift preferences, redraws the switch, applies the login lock and
        // cooldown opacity, resets service-dependent views when off, and asks the service helper
        // to start if shift is on, on every call in either state. The text is set before animating
        // because computeShiftTargets measures the label's current text, so the On target uses the
        // On label's width.
        if (layoutShiftSwitch == null || tvShiftSwitchText == null
                || viewShiftKnob == null || getContext() == null) {
            return;
        }
        boolean isLoggedIn = PreferenceUtil.isLoggedIn(getContext());
        boolean isShiftOn = PreferenceUtil.isShiftOn(getContext());

        tvShiftSwitchText.setText(isShiftOn ? R.string.home_shift_online : R.string.home_shift_offline);

        // Before the posted alignment in initViews, the direct path sets only the track color,
        // because the widths are still 0.
        if (shiftSwitchReady) {
            animateShiftTo(isShiftOn);
        } else {
            applyShiftUiDirect(isShiftOn);
        }

        // 登录锁：未登录禁用+半透明
        if (!isLoggedIn) {
            // Logged out: disabled and unclickable at 0.5 opacity, so onShiftSwitchClicked cannot
            // run, yet the stored shift value is still shown.
            layoutShiftSwitch.setEnabled(false);
            layoutShiftSwitch.setClickable(false);
            layoutShiftSwitch.setAlpha(0.5f);
        } else {
            layoutShiftSwitch.setEnabled(true);
            layoutShiftSwitch.setClickable(true);
            // 上班→下班后3秒冷却期内保持半透明，其他时刻不变
            if (lastShiftOnClickTimeMs > 0
                    && SystemClock.elapsedRealtime() - lastShiftOnClickTimeMs < SHIFT_ON_COOLDOWN_MS) {
                // Logged in and within 3 seconds of the last on-to-off switch gives 0.4; e.g.
                // switched off at 10.0 s and redrawn at 11.5 s is 1.5 s, under 3 s, so 0.4. Once
                // cooldownEndRunnable fires or this check finds 3 s have passed, the opacity is
                // 1.0.
                layoutShiftSwitch.setAlpha(0.4f);
            } else {
                layoutShiftSwitch.setAlpha(1.0f);
            }
        }

        // 下班时把所有服务端依赖 UI 切回未初始化态
        if (!isShiftOn) {
            // Runs on every redraw in the off state, so the satellite, location and online views
            // and the chips go gray each time, whatever was painted before.
            resetServiceDependentUi();
        }

        // 上班时确保服务已启动
        WorkcardForegroundService.startForegroundServiceIfShiftOn(getContext());
    }

    /** 跳过 animate，直接设置颜色/位置到对应稳态。 */
    private void applyShiftUiDirect(boolean isShiftOn) {
        // The color is set even when widths are 0, but the positions wait for a later call made
        // after layout.
        shiftUiCurrentOn = isShiftOn;
        if (shiftTrackDrawable != null) {
            shiftTrackDrawable.setColor(isShiftOn ? shiftTrackColorOn : shiftTrackColorOff);
        }
        int trackW = layoutShiftSwitch.getWidth();
        int knobW = viewShiftKnob.getWidth();
        if (trackW == 0 || knobW == 0) return;
        float[] targets = computeShiftTargets(trackW, knobW, isShiftOn);
        viewShiftKnob.setTranslationX(targets[0]);
        tvShiftSwitchText.setTranslationX(targets[1]);
    }

    /** Off → 0 / 0f（knob 贴左，text 按布局自然排列）。On → knob 移到右端 / text 平移到左侧。 */
    private float[] computeShiftTargets(int trackW, int knobW, boolean isShiftOn) {
        // Returns {knob translationX, label translationX}. Off is the layout's resting position.
        // For On, at density 2 with trackW 200 px, knobW 60 px and a label 80 px wide: the margin
        // dp(3) is 6, so the knob goes to 200-60-12 = 128; the label goes to 80+24+24-200 = -72,
        // sliding 72 px left.
        if (!isShiftOn) {
            return new float[]{ 0f, 0f };
        }
        int knobLeftMargin = dp(3);
        int textPadStart = dp(12);
        int textPadEnd = dp(12);
        float knobOnX = trackW - knobW - knobLeftMargin * 2;
        float textOnX = measureShiftTextW() + textPadStart + textPadEnd - trackW;
        return new float[]{ knobOnX, textOnX };
    }

    /** 测量当前 tvShiftSwitchText 文本宽度。 */
    private float measureShiftTextW() {
        // Returns the width in pixels of the label's current text, measured with its own paint, or
        // 0 for a missing view or empty text.
        if (tvShiftSwitchText == null) return 0;
        CharSequence text = tvShiftSwitchText.getText();
        if (text == null || text.length() == 0) return 0;
        return tvShiftSwitchText.getPaint().measureText(text.toString());
    }

    /**
     * 切到目标态动画：
     *  - 轨道颜色 220ms；
     *  - knob 位置：overshoot 回弹（260ms，依赖真实 width 算目标）
     *  - text 平移到目标位置（220ms），位移过半时切换文本
     */
    private void animateShiftTo(boolean isShiftOn) {
        // Returns early when the switch already shows the target, so repeated applyShiftUi calls
        // from resume and broadcasts do not restart animations. Running animators are canceled
        // first; the knob and label then start from their current translationX.
        if (shiftTrackDrawable == null || shiftUiCurrentOn == isShiftOn) return;
        shiftUiCurrentOn = isShiftOn;
        if (shiftKnobAnim != null) shiftKnobAnim.cancel();
        if (shiftTextAnim != null) shiftTextAnim.cancel();
        if (shiftColorAnim != null) shiftColorAnim.cancel();

        // 1) 轨道颜色
        int from = isShiftOn ? shiftTrackColorOff : shiftTrackColorOn;
        int to = isShiftOn ? shiftTrackColorOn : shiftTrackColorOff;
        // The color always runs from the opposite state's fixed color, not from the drawable's
        // current value, so canceling mid-fade jumps to that end color before the new fade.
        shiftColorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        shiftColorAnim.setDuration(220);
        shiftColorAnim.addUpdateListener(a -> shiftTrackDrawable.setColor((int) a.getAnimatedValue()));
        shiftColorAnim.start();

        // 2) knob + text 位置（依赖真实 laid out）
        int trackW = layoutShiftSwitch.getWidth();
        int knobW = viewShiftKnob.getWidth();
        // The color animation is already running and shiftUiCurrentOn is already updated; only the
        // movement is skipped, and applyShiftUiDirect places the views once they have widths.
        if (trackW == 0 || knobW == 0) {
            // 控件未 layout，跳过位移动画，留给 applyShiftUiDirect 兜底
            return;
        }
        float[] targets = computeShiftTargets(trackW, knobW, isShiftOn);
        float knobTargetX = targets[0];
        float textTargetX = targets[1];

        // knob：溢出回弹 260ms
        shiftKnobAnim = ObjectAnimator.ofFloat(viewShiftKnob, "translationX",
                viewShiftKnob.getTranslationX(), knobTargetX);
        // OvershootInterpolator with tension 1.5 lets the knob pass its target slightly and settle
        // back within 260 ms.
        shiftKnobAnim.setInterpolator(new OvershootInterpolator(1.5f));
        shiftKnobAnim.setDuration(260);
        shiftKnobAnim.start();

        // text：平移到目标位置，过半时改字（220ms）
        shiftTextAnim = ObjectAnimator.ofFloat(tvShiftSwitchText, "translationX",
                tvShiftSwitchText.getTranslationX(), textTargetX);
        // At 220 ms the label finishes 40 ms before the 260 ms knob animation.
        shiftTextAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        shiftTextAnim.setDuration(220);
        shiftTextAnim.addUpdateListener(animation -> {
            float current = (float) animation.getAnimatedValue();
            // The threshold is half the distance to the target: for a target of -72 the text is
            // set once the offset reaches 36 in absolute value. For Off the target is 0, so the
            // threshold is 0 and the text is set on the first frame.
            float threshold = Math.abs(textTargetX) * 0.5f;
            if (Math.abs(current) >= threshold) {
                tvShiftSwitchText.setText(isShiftOn
                        ? R.string.home_shift_online : R.string.home_shift_offline);
            }
        });
        shiftTextAnim.start();
    }

    /** 上下班开关点击：on↔off 切换 + 写 prefs + 启停服务；on→off 后进入 3 秒冷却。 */
    private void onShiftSwitchClicked() {
        // Reads the stored state, flips it, and blocks only the on-to-off direction: off-to-on is
        // always allowed, so switching off, on and off again within 3 s shows the cooldown toast
        // on the second off.
        if (getContext() == null) return;
        boolean current = PreferenceUtil.isShiftOn(requireContext());
        boolean newState = !current;
        if (newState == current) return;
        // 3 秒内再点 on→off：弹 toast 提示，不动开关
        if (current && lastShiftOnClickTimeMs > 0) {
            long elapsed = SystemClock.elapsedRealtime() - lastShiftOnClickTimeMs;
            if (elapsed < SHIFT_ON_COOLDOWN_MS) {
                // Rounds the remaining time up to whole seconds: an elapsed 1200 ms gives
                // (3000-1200+999)/1000 = 2, and 2999 ms gives 1.
                long remain = (SHIFT_ON_COOLDOWN_MS - elapsed + 999) / 1000;
                Toast.makeText(requireContext(), getString(R.string.home_shift_cooldown_hint, (int) remain), Toast.LENGTH_SHORT).show();
                // 刷新 UI 半透明效果
                layoutShiftSwitch.setAlpha(0.4f);
                // 重置 handler 开始冷却计时
                cooldownHandler.removeCallbacks(cooldownEndRunnable);
                // Reposting restarts the dim timer from this tap, while the block itself is still
                // measured from lastShiftOnClickTimeMs, which this path leaves unchanged.
                cooldownHandler.postDelayed(cooldownEndRunnable, SHIFT_ON_COOLDOWN_MS);
                return;
            }
        }
        // The preference is written first because applyShiftUi and updateUploadButtonState read it
        // back instead of taking the new value as a parameter.
        PreferenceUtil.setShiftOn(requireContext(), newState);
        applyShiftUi();
        updateUploadButtonState();
        // On starts the service explicitly; off records the cooldown start, schedules the opacity
        // restore, and stops both the service and its alarm.
        if (newState) {
            // 上班：启动前台服务
            WorkcardForegroundService.startForegroundService(requireContext());
        } else {
            // 下班：开始 3 秒冷却并停止服务和定时任务
            lastShiftOnClickTimeMs = SystemClock.elapsedRealtime();
            cooldownHandler.removeCallbacks(cooldownEndRunnable);
            cooldownHandler.postDelayed(cooldownEndRunnable, SHIFT_ON_COOLDOWN_MS);
            WorkcardForegroundService.stopForegroundService(requireContext());
            WorkcardForegroundService.cancelAlarm(requireContext());
        }
    }

    /** dp → px 转换 helper（仅供上班开关测量用）。 */
    private int dp(int v) {
        // Rounds to the nearest pixel: dp(12) at density 2.75 is 12*2.75+0.5 = 33.5, truncated to
        // 33. When detached, it returns the dp value unchanged.
        if (getContext() == null) return v;
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 更新上传按钮状态：上班时才能手动上传
     */
    private void updateUploadButtonState() {
        // Enabled only while shift is on; login is checked later in manualUploadLocation, not
        // here. hideProgressBar also uses this to restore the button after an upload.
        if (btnUploadLocation == null) return;
        boolean shiftOn = PreferenceUtil.isShiftOn(getContext());
        btnUploadLocation.setEnabled(shiftOn);
    }

    /**
     * 根据登录状态更新设备状态覆盖层
     */
    private void updateDeviceOverlay() {
        // Shows the overlay only for phone login with no usable device, meaning a null, empty or
        // 12345678901 id; device login and the logged-out state hide it.
        if (layoutDeviceOverlay == null || getContext() == null) return;

        boolean isLoggedIn = PreferenceUtil.isLoggedIn(requireContext());
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        String currentDeviceId = PreferenceUtil.getCurrentDeviceId(requireContext());

        // 防止手机号登录未选设备时显示默认设备
        boolean hasValidDevice = isLoggedIn
                && "phone".equals(loginMethod)
                && (currentDeviceId != null && !currentDeviceId.isEmpty())
                && !"12345678901".equals(currentDeviceId);

        // In the shown case the login buttons are hidden and the manage button is shown, so the
        // only action offered is DeviceManagerActivity.
        if (isLoggedIn && "phone".equals(loginMethod) && !hasValidDevice) {
            // 手机号登录但未选择设备：显示引导覆盖层
            layoutDeviceOverlay.setVisibility(View.VISIBLE);
            if (tvOverlayTitle != null) {
                tvOverlayTitle.setText("请先登录/录入设备");
            }
            if (layoutLoginButtons != null) {
                layoutLoginButtons.setVisibility(View.GONE);
            }
            if (btnDeviceManage != null) {
                btnDeviceManage.setVisibility(View.VISIBLE);
            }
        } else {
            layoutDeviceOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Re-registers the receiver and re-reads every piece of state, because broadcasts sent
        // while paused never reached the unregistered receiver.
        super.onResume();
        // 重新注册广播接收器（防止意外注销）
        registerReceiver();
        // 进入首页先从 WorkcardForegroundService 缓存读最新 GPS 状态
        refreshLocationStatus();
        // 兜底刷新连接状态，防止错过 CONNECTION_STATUS 广播导致 UI 停在错误状态
        updateConnectionStatus();
        // Permissions can change while the fragment is paused, so they are checked again on each
        // resume.
        updatePermissionStatus();

        Context context = getContext();
        if (context != null) {
            // 刷新设备状态信息
            boolean isLoggedIn = PreferenceUtil.isLoggedIn(context);
            String currentDeviceId;
            // Logged out forces the fallback id, so a leftover stored id is not shown.
            if (!isLoggedIn) {
                // 未登录时强制使用默认设备编号，不读取PreferenceUtil
                currentDeviceId = "12345678901";
            } else {
                currentDeviceId = PreferenceUtil.getCurrentDeviceId(context);
            }
            String loginMethod = PreferenceUtil.getLoginMethod(context);

            // 手机号登录但未选择设备
            boolean noDeviceSelected = isLoggedIn
                    && "phone".equals(loginMethod)
                    && (currentDeviceId == null || currentDeviceId.isEmpty()
                    || "12345678901".equals(currentDeviceId));

            // 更新覆盖层显示
            updateDeviceOverlay();

            // 更新设备编号
            if (tvDeviceId != null) {
                // noDeviceSelected is true only for phone login whose id is null, empty or
                // 12345678901, and it selects the -- placeholder below.
                if (!isLoggedIn) {
                    // 未登录时一律显示默认设备编号
                    tvDeviceId.setText("设备编号：12345678901");
                } else if (noDeviceSelected) {
                    // 已登录但未选择设备（手机号登录）：显示占位符
                    tvDeviceId.setText("设备编号：--");
                } else {
                    // 已登录且有设备：显示设备编号
                    tvDeviceId.setText("设备编号：" + currentDeviceId);
                }
            }

            // 更新定位间隔文本
            updateLocationIntervalText();

            // 更新定位状态、在线状态、设置图标显示状态
            updateLocationStatus();
            // applyShiftUi runs after the status updates; with shift off it replaces the satellite
            // text painted by refreshLocationStatus with 卫星 (--/--).
            updateOnlineStatus();
            // 从 Settings 等返回时把开关 UI 对齐到 SharedPreferences 当前态
            applyShiftUi();
            updateUploadButtonState();
            updateSettingsVisibility();

            // 检查设备是否已更换
            SharedPreferences prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE);
            // handleDeviceExpired and handleDeviceMissing set device_changed; clearing it as soon
            // as it is read means the extra interval refresh and service start run once per flag.
            boolean deviceChanged = prefs.getBoolean("device_changed", false);
            if (deviceChanged) {
                // 清除标记
                prefs.edit().putBoolean("device_changed", false).apply();
                updateLocationIntervalText();
                // Only starts the service; stopping is done by the handlers that set the flag.
                WorkcardForegroundService.startForegroundServiceIfShiftOn(requireContext());
            }
        }

        // Start periodic online status refresh (60 seconds)
        onlineStatusHandler.removeCallbacks(onlineStatusRefreshRunnable);
        // Removing before posting keeps at most one pending refresh and one reconcile, however
        // many times onResume runs.
        onlineStatusHandler.postDelayed(onlineStatusRefreshRunnable, ONLINE_REFRESH_INTERVAL_MS);
        // 延迟对账一次在线状态
        onlineStatusHandler.removeCallbacks(onlineStatusReconcileRunnable);
        onlineStatusHandler.postDelayed(onlineStatusReconcileRunnable, ONLINE_RECONCILE_DELAY_MS);
    }

    @Override
    public void onPause() {
        // Undoes everything onResume starts, so no timer callbacks or broadcasts reach the
        // fragment while it is not resumed.
        super.onPause();
        // 停止周期性在线状态刷新
        onlineStatusHandler.removeCallbacks(onlineStatusRefreshRunnable);
        // 取消可能未执行的对账任务
        onlineStatusHandler.removeCallbacks(onlineStatusReconcileRunnable);
        // 清理上班开关冷却定时器，避免页面不可见时触发无用回调
        cooldownHandler.removeCallbacks(cooldownEndRunnable);
        // 注销广播接收器（防止意外保留）
        unregisterReceiver();
    }

    /**
     * 注册广播接收器（确保已注销后再注册）
     */
    private void registerReceiver() {
        // Unregistering first keeps the receiver from being registered twice; if registration
        // throws, the flag stays false and unregisterReceiver does nothing.
        if (receiverRegistered) {
            // 如果已经注册，先注销
            unregisterReceiver();
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lanvomex.rycldw.LOCATION_UPDATE");
            filter.addAction("com.lanvomex.rycldw.CONNECTION_STATUS");
            filter.addAction("com.lanvomex.rycldw.LOCATION_RECORD_UPDATED");
            filter.addAction("com.lanvomex.rycldw.AUTH_EXPIRED");
            filter.addAction("com.lanvomex.rycldw.DEVICE_MISSING");
            // 设置变化联动
            filter.addAction("com.lanvomex.rycldw.SETTINGS_CHANGED");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which fits this
            // fragment's own broadcasts being sent with setPackage.
            requireContext().registerReceiver(locationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        } catch (Exception e) {
            LogUtil.e("HomeFragment", "注册广播接收器失败", e);
            receiverRegistered = false;
        }
    }

    /**
     * 注销广播接收器
     */
    private void unregisterReceiver() {
        // finally clears the flag even when the platform call throws, so the next registerReceiver
        // does not try to unregister again.
        if (!receiverRegistered) {
            return; // 未注册，无需注销
        }

        try {
            requireContext().unregisterReceiver(locationReceiver);
        } catch (Exception e) {
            LogUtil.e("HomeFragment", "注销广播接收器失败", e);
        } finally {
            receiverRegistered = false;
        }
    }

    /**
     * Checks four conditions itself and shows either 已完成 or the first missing item with its
     * position out of 4, in the fixed order location, FOREGROUND_SERVICE, battery exemption,
     * background location. E.g. location granted but battery exemption missing gives 电池优化 3/4,
     * even if background location is missing too.
     */
    private void updatePermissionStatus() {
        if (tvPermissionStatus == null || getContext() == null) {
            return;
        }

        // 4 项前置权限：精确定位 / 后台活动 / 电池豁免 / 后台定位
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasBackgroundPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.FOREGROUND_SERVICE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasBatteryOptimizationPermission = PermissionUtil.isIgnoreBatteryOptimization(requireContext());
        // Android 10+ 需要后台定位权限
        boolean hasBackgroundLocationPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED : true;

        // Below Android 10 (API 29) the background location check is skipped and counts as
        // granted, so only three checks can fail there.
        boolean allPermissionsGranted = hasLocationPermission && hasBackgroundPermission
                && hasBatteryOptimizationPermission && hasBackgroundLocationPermission;

        if (allPermissionsGranted) {
            // 所有权限已授予
            tvPermissionStatus.setText("已完成");
            tvPermissionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.success_green));
        } else {
            // 部分权限未授予，按优先级显示第一项缺失权限及其序号
            String missingPermission;
            int missingPermissionType;
            int totalPermissions = 4;

            if (!hasLocationPermission) {
                missingPermissionType = 1;
                missingPermission = "定位权限";
            } else if (!hasBackgroundPermission) {
                missingPermissionType = 2;
                missingPermission = "后台活动";
            } else if (!hasBatteryOptimizationPermission) {
                missingPermissionType = 3;
                missingPermission = "电池优化";
            } else if (!hasBackgroundLocationPermission) {
                missingPermissionType = 4;
                missingPermission = "后台定位";
            } else {
                missingPermissionType = 0;
                missingPermission = "";
            }

            tvPermissionStatus.setText(missingPermission + " " + missingPermissionType + "/" + totalPermissions);
            tvPermissionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning_orange));
        }
    }

    /**
     * 从 WorkcardForegroundService 的缓存读最新的卫星数和最后一次位置，并调用 updateGpsStatus 写 UI。
     */
    private void refreshLocationStatus() {
        // Lets the screen show satellites without waiting for the next LOCATION_UPDATE broadcast;
        // with no last fix, latitude and longitude stay 0.
        int used = WorkcardForegroundService.getFreshSatelliteCountForUi();
        int total = WorkcardForegroundService.totalSatelliteCount;
        Location lastLoc = WorkcardForegroundService.getLastLocation();
        double latitude = 0;
        double longitude = 0;
        if (lastLoc != null) {
            latitude = lastLoc.getLatitude();
            longitude = lastLoc.getLongitude();
        }
        updateGpsStatus(used, total, latitude, longitude);
    }

    /**
     * Four or more used satellites counts as good in success green, otherwise insufficient in
     * orange; e.g. 3 used of 10 gives 卫星不足(3/10).
     */
    private void updateGpsStatus(int satelliteCount, int totalCount, double latitude, double longitude) {
        if (tvGpsStatus == null) {
            return;
        }

        // 判断卫星质量：usedCount >= 4 为"卫星良好"，否则为"卫星不足"
        if (satelliteCount >= 4) {
            tvGpsStatus.setText(String.format(Locale.getDefault(), "卫星良好(%d/%d)", satelliteCount, totalCount));
            tvGpsStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.success_green));
        } else {
            tvGpsStatus.setText(String.format(Locale.getDefault(), "卫星不足(%d/%d)", satelliteCount, totalCount));
            tvGpsStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning_orange));
        }
    }

    /** 把 chip 的 ImageView tint 颜色 + BadgeView 背景切换到对应 variant */
    private void applyServerChipState(ImageView iconView, TextView badgeView, boolean connected) {
        // Tints the icon green or hint gray and swaps the badge dot; badge may be null, as for the
        // management chip, which has none.
        if (iconView == null || getContext() == null) return;
        iconView.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(),
                        connected ? R.color.success_green : R.color.text_hint)));
        if (badgeView != null) {
            badgeView.setBackgroundResource(connected
                    ? R.drawable.circle_online : R.drawable.circle_offline);
        }
    }

    /**
     * 更新三个服务器 chip 的连接状态，仅在状态变化时刷新 UI。
     * 未登录：隐藏定位服务器 chip，只显示管理服务器状态。
     * 已登录：定位服务器 chip 按当前设备的服务器配置显示或隐藏，并按连接状态着色。
     */
    private void updateConnectionStatus() {
        // Computes a state for each chip and repaints only chips whose state differs from the
        // last-rendered cache, so repeated CONNECTION_STATUS broadcasts with no change do no UI
        // work. Needs an attached fragment, since requireContext throws otherwise.
        if (ivManagementServer == null) {
            return;
        }

        boolean isLoggedIn = PreferenceUtil.isLoggedIn(requireContext());

        // Logged out, the location chips are hidden and their caches set to STATE_HIDDEN, so after
        // login any configured server, gray or green, differs from the cache and its chip is
        // shown.
        if (!isLoggedIn) {
            // 未登录只关心管理服务器
            boolean managementConnected = WorkcardForegroundService.isManagementServerConnected;
            int mgmtState = managementConnected ? STATE_GREEN : STATE_GRAY;
            // 未登录时隐藏定位 chip
            if (chipLocationServer1 != null) chipLocationServer1.setVisibility(View.GONE);
            if (chipLocationServer2 != null) chipLocationServer2.setVisibility(View.GONE);
            // 状态变化（或首次进入未登录态）才刷管理服务器
            if (mgmtState != lastManagementServerRendered) {
                applyServerChipState(ivManagementServer, null, managementConnected);
                lastManagementServerRendered = mgmtState;
            }
            // 定位服务器缓存置为隐藏态，登录后重新渲染
            lastLocationServer1Rendered = STATE_HIDDEN;
            lastLocationServer2Rendered = STATE_HIDDEN;
            return;
        }

        // 已登录：按 per-device 配置判定两路 chip 显示状态（STATE_HIDDEN=未配置 / STATE_GRAY=未连 / STATE_GREEN=已连）
        String deviceId = PreferenceUtil.getCurrentDeviceId(requireContext());
        // The same fallback id is used here, so per-device server settings are looked up under
        // 12345678901 when no device is selected.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = "12345678901";
        }

        // A server counts as configured only if both host and port are non-empty; e.g. a host with
        // an empty port gives STATE_HIDDEN, and the chip is gone.
        boolean server1Configured = !TextUtils.isEmpty(PreferenceUtil.getLocationServer1Host(requireContext(), deviceId))
                && !TextUtils.isEmpty(PreferenceUtil.getLocationServer1Port(requireContext(), deviceId));
        boolean server2Configured = !TextUtils.isEmpty(PreferenceUtil.getLocationServer2Host(requireContext(), deviceId))
                && !TextUtils.isEmpty(PreferenceUtil.getLocationServer2Port(requireContext(), deviceId));

        int locationServer1State = server1Configured
                ? (WorkcardForegroundService.isLocationServer1Connected ? STATE_GREEN : STATE_GRAY)
                : STATE_HIDDEN;
        int locationServer2State = server2Configured
                ? (WorkcardForegroundService.isLocationServer2Connected ? STATE_GREEN : STATE_GRAY)
                : STATE_HIDDEN;
        int managementServerState = WorkcardForegroundService.isManagementServerConnected
                ? STATE_GREEN : STATE_GRAY;

        // 三通道对比：仅变化才刷
        boolean anyChange = locationServer1State != lastLocationServer1Rendered
                || locationServer2State != lastLocationServer2Rendered
                || managementServerState != lastManagementServerRendered;
        // Example: cached GRAY/HIDDEN/GREEN and now GREEN/HIDDEN/GREEN; only chip 1 differs, so it
        // is shown and tinted green while the others are untouched.
        if (!anyChange) {
            return;
        }

        if (locationServer1State != lastLocationServer1Rendered) {
            chipLocationServer1.setVisibility(locationServer1State == STATE_HIDDEN ? View.GONE : View.VISIBLE);
            // Hiding leaves the old tint in place; the chip is repainted when it reappears, since
            // HIDDEN to GRAY or GREEN counts as a change.
            if (locationServer1State != STATE_HIDDEN) {
                applyServerChipState(ivLocationServer1, badgeLocationServer1,
                        WorkcardForegroundService.isLocationServer1Connected);
            }
        }
        if (locationServer2State != lastLocationServer2Rendered) {
            chipLocationServer2.setVisibility(locationServer2State == STATE_HIDDEN ? View.GONE : View.VISIBLE);
            if (locationServer2State != STATE_HIDDEN) {
                applyServerChipState(ivLocationServer2, badgeLocationServer2,
                        WorkcardForegroundService.isLocationServer2Connected);
            }
        }
        if (managementServerState != lastManagementServerRendered) {
            applyServerChipState(ivManagementServer, null,
                    WorkcardForegroundService.isManagementServerConnected);
        }

        // The caches are updated after painting, including HIDDEN, so the next comparison starts
        // from what is on screen.
        lastLocationServer1Rendered = locationServer1State;
        lastLocationServer2Rendered = locationServer2State;
        lastManagementServerRendered = managementServerState;
    }

    /**
     * 更新定位间隔文本
     */
    private void updateLocationIntervalText() {
        // The interval is read in seconds for the current device, or for the fallback id, and
        // worded in minutes from 60 up: 45 gives 45秒, 120 gives 2分钟, 90 gives 1分30秒.
        if (tvLocationInterval == null || getContext() == null) return;

        String deviceId = PreferenceUtil.getCurrentDeviceId(getContext());
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = "12345678901"; // 兼容测试设备
        }

        int interval = PreferenceUtil.getAutoLocationInterval(getContext(), deviceId);

        // 格式化时间显示
        String timeText;
        if (interval >= 60) {
            int minutes = interval / 60;
            int seconds = interval % 60;
            if (seconds == 0) {
                timeText = "自动上传定位，间隔" + minutes + "分钟一次";
            } else {
                timeText = "自动上传定位，间隔" + minutes + "分" + seconds + "秒一次";
            }
        } else {
            timeText = "自动上传定位，间隔" + interval + "秒一次";
        }

        tvLocationInterval.setText(timeText);
    }

    /**
     * 更新定位状态
     * <p>
     * 条件：已登录，且至少一个定位服务器 Socket 已连接，且上班开关为 on。
     */
    private void updateLocationStatus() {
        // 已开启 needs all three: logged in, WorkcardForegroundService.isAnyServerSocketConnected
        // true, and shift on; any one false gives 已关闭.
        if (tvLocationStatus == null || getContext() == null) return;

        boolean isLoggedIn = PreferenceUtil.isLoggedIn(getContext());
        boolean isAnyServerConnected = WorkcardForegroundService.isAnyServerSocketConnected();
        boolean isShiftOn = PreferenceUtil.isShiftOn(getContext());

        if (isLoggedIn && isAnyServerConnected && isShiftOn) {
            tvLocationStatus.setText("已开启");
            tvLocationStatus.setTextColor(getResources().getColor(R.color.success_green, null));
        } else {
            tvLocationStatus.setText("已关闭");
            tvLocationStatus.setTextColor(getResources().getColor(R.color.text_hint, null));
        }
    }

    /**
     * 更新在线状态
     * <p>
     * 上班开关 off 时显示"离线"；已登录且有有效设备时先按本地管理服务器连接判断，再调用接口确认；
     * 否则只看管理服务器是否已连接。
     */
    private void updateOnlineStatus() {
        // Works in three tiers: with shift off it shows offline; logged out or without a real
        // device id it follows the management-connected flag; otherwise it paints a provisional
        // result and asks the server through fetchDeviceOnlineStatus, whose reply overwrites it.
        if (tvOnlineStatus == null || getContext() == null) return;

        // 上班开关 off：直接显示"离线"
        if (!PreferenceUtil.isShiftOn(getContext())) {
            setOfflineStatus();
            return;
        }

        // 检查手机号或设备号是否已登录
        boolean isLoggedIn = PreferenceUtil.isLoggedIn(getContext());
        String deviceId = PreferenceUtil.getCurrentDeviceId(getContext());
        // 12345678901 is treated as no device here, as in updateDeviceOverlay.
        boolean hasValidDeviceId = deviceId != null && !deviceId.isEmpty() && !deviceId.equals("12345678901");
        if (!isLoggedIn || !hasValidDeviceId) {
            // 只看管理服务器是否已连接
            if (WorkcardForegroundService.isManagementServerConnected) {
                tvOnlineStatus.setText("在线");
                tvOnlineStatus.setTextColor(getResources().getColor(R.color.success_green, null));
                viewOnlineStatus.setBackgroundResource(R.drawable.circle_online);
            } else {
                tvOnlineStatus.setText("离线");
                tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_hint, null));
                viewOnlineStatus.setBackgroundResource(R.drawable.circle_offline);
            }
            return;
        }

        // The provisional online needs both a management socket value below 40 000 and the
        // service's last connected device matching the current id; e.g. 25 000 with a matching id
        // shows online, while 50 000 shows offline until the API answers.
        long lastConnectedAge = WorkcardForegroundService.getLastMgmtSocketConnectedElapsedMs();
        boolean socketRecent = lastConnectedAge < 40_000L;
        boolean mgmtConnected = WorkcardForegroundService.isManagementServerConnected
                && deviceId.equals(WorkcardForegroundService.getLastConnectedDeviceId());

        // socket 近期已连接且设备匹配时先显示在线，再由接口结果确认
        if (socketRecent && mgmtConnected) {
            tvOnlineStatus.setText("在线");
            tvOnlineStatus.setTextColor(getResources().getColor(R.color.success_green, null));
            viewOnlineStatus.setBackgroundResource(R.drawable.circle_online);
        } else {
            tvOnlineStatus.setText("离线");
            tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_hint, null));
            viewOnlineStatus.setBackgroundResource(R.drawable.circle_offline);
        }

        // Called after the provisional paint, so the network reply, when it arrives, has the last
        // word unless the fragment has detached.
        fetchDeviceOnlineStatus();
    }

    /**
     * 调用设备列表接口获取在线状态
     * <p>
     * 优先使用接口返回的 online（1 为在线）；缺失时按 lastActivityTime 是否在5分钟内判断。
     * 管理服务器 socket 近期已连接且设备匹配时也视为在线。
     */
    private void fetchDeviceOnlineStatus() {
        // Without a token no request can be authenticated, so it shows offline and sends nothing.
        String token = PreferenceUtil.getToken(requireContext());
        if (token == null || token.isEmpty()) {
            LogUtil.w("HomeFragment", "fetchDeviceOnlineStatus: token为空");
            setOfflineStatus();
            return;
        }

        PreferenceUtil.getCurrentDeviceId(requireContext());

        // 上班开关 off：直接离线
        if (!PreferenceUtil.isShiftOn(requireContext())) {
            setOfflineStatus();
            return;
        }

        String auth = "Bearer " + token;

        // enqueue runs the request off the main thread and Retrofit on Android delivers these
        // callbacks on the main thread, which is why the views are updated directly.
        ApiClient.getDeviceApiService().getDevices(auth).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The fragment may have been detached while the request was in flight; this guard
                // keeps resource lookups from failing.
                if (!isAdded() || getContext() == null) return;

                // 请求返回前已下班：不覆盖离线状态
                if (!PreferenceUtil.isShiftOn(getContext())) {
                    // Checked again because the switch may have been turned off while waiting; the
                    // reply must not paint online over the off state.
                    setOfflineStatus();
                    return;
                }

                // A non-2xx status, a null body or isSuccess false all end as offline with a
                // warning log.
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess() && apiResponse.getDevices() != null) {
                        // 找到当前登录的设备
                        String currentId = PreferenceUtil.getCurrentDeviceId(getContext());

                        boolean found = false;
                        for (DeviceInfo device : apiResponse.getDevices()) {
                            // Matches by string equality with the stored current id; the first
                            // match decides and the loop stops.
                            if (device.getDeviceId() != null && device.getDeviceId().equals(currentId)) {
                                Integer online = device.getOnline();

                                // 管理服务器已连接 + deviceId 匹配
                                boolean mgmtConnected = WorkcardForegroundService.isManagementServerConnected
                                        && currentId.equals(WorkcardForegroundService.getLastConnectedDeviceId());
                                boolean socketRecent = WorkcardForegroundService.getLastMgmtSocketConnectedElapsedMs() < 40_000L;
                                boolean isOnline;
                                // With a recent socket, the result is online if the API says 1
                                // (or, when online is absent, lastActivityTime is within 5
                                // minutes) or the local socket matches; e.g. online=0 with
                                // mgmtConnected true still shows online. Without a recent socket
                                // only the API counts, and online=0 shows offline whatever the
                                // local flag says.
                                if (socketRecent) {
                                    // socket 近期已连接：接口判在线或本地连接匹配均视为在线
                                    if (online != null) {
                                        isOnline = online == 1 || mgmtConnected;
                                    } else {
                                        isOnline = isDeviceOnlineByLastActivity(device.getLastActivityTime())
                                                || mgmtConnected;
                                    }
                                } else {
                                    // 否则只相信接口
                                    if (online != null) {
                                        isOnline = (online == 1);
                                    } else {
                                        isOnline = isDeviceOnlineByLastActivity(device.getLastActivityTime());
                                    }
                                }

                                if (isOnline) {
                                    tvOnlineStatus.setText("在线");
                                    tvOnlineStatus.setTextColor(getResources().getColor(R.color.success_green, null));
                                    viewOnlineStatus.setBackgroundResource(R.drawable.circle_online);
                                } else {
                                    tvOnlineStatus.setText("离线");
                                    tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_hint, null));
                                    viewOnlineStatus.setBackgroundResource(R.drawable.circle_offline);
                                }
                                found = true;
                                break;
                            }
                        }
                        // A device list that lacks the current id is treated as offline.
                        if (!found) {
                            LogUtil.w("HomeFragment", "未找到当前设备: " + currentId);
                            setOfflineStatus();
                        }
                    } else {
                        LogUtil.w("HomeFragment", "API返回失败: " + apiResponse.getMessage());
                        setOfflineStatus();
                    }
                } else {
                    LogUtil.w("HomeFragment", "HTTP失败: " + response.code());
                    setOfflineStatus();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // A network failure shows offline rather than keeping the provisional socket-based
                // state.
                if (!isAdded() || getContext() == null) return;
                LogUtil.e("HomeFragment", "获取设备在线状态失败", t);
                // 网络失败时默认为离线
                setOfflineStatus();
            }
        });
    }

    /**
     * 设置离线状态
     */
    private void setOfflineStatus() {
        // Guards on isAdded and context, so async callbacks can call it after detach without
        // touching resources.
        if (tvOnlineStatus == null || !isAdded() || getContext() == null) return;
        tvOnlineStatus.setText("离线");
        tvOnlineStatus.setTextColor(getResources().getColor(R.color.text_hint, null));
        if (viewOnlineStatus != null) {
            viewOnlineStatus.setBackgroundResource(R.drawable.circle_offline);
        }
    }

    /**
     * 通过 lastActivityTime 判断设备是否在线：最后活动时间在指定分钟内 → 在线
     */
    private boolean isDeviceOnlineByLastActivity(String lastActivityTime) {
        // Null, empty or unparsable times count as offline; otherwise DateUtils.isOnline decides
        // with the 5-minute ONLINE_THRESHOLD_MINUTES.
        if (lastActivityTime == null || lastActivityTime.isEmpty()) {
            return false;
        }
        try {
            return DateUtils.isOnline(lastActivityTime, ONLINE_THRESHOLD_MINUTES);
        } catch (Exception e) {
            LogUtil.e("HomeFragment", "解析最后活跃时间异常: " + lastActivityTime, e);
            return false;
        }
    }

    /**
     * Only the login method device shows the icon; phone login or an empty or null method hides
     * it.
     */
    private void updateSettingsVisibility() {
        if (ivSettings == null || getContext() == null) {
            return;
        }

        // 只有设备登录（不是手机号登录）才显示设置按钮
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        boolean isDeviceLogin = "device".equals(loginMethod);

        ivSettings.setVisibility(isDeviceLogin ? View.VISIBLE : View.GONE);
    }

    /**
     * 显示进度条（上传定位时）
     */
    private void showProgressBar() {
        // The button is disabled here and re-enabled by hideProgressBar, which the
        // LOCATION_RECORD_UPDATED broadcast triggers; the bar and hint are hidden only there.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (tvProgressHint != null) {
            tvProgressHint.setVisibility(View.VISIBLE);
            tvProgressHint.setText("正在定位...");
        }
        if (btnUploadLocation != null) {
            btnUploadLocation.setEnabled(false);
        }
    }

    /**
     * 隐藏进度条
     */
    private void hideProgressBar() {
        // Restores the button through updateUploadButtonState instead of simply enabling it, so if
        // shift was turned off during the upload it stays disabled.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (tvProgressHint != null) {
            tvProgressHint.setVisibility(View.GONE);
        }
        updateUploadButtonState();
    }

    /**
     * 查看最后位置：跳转到定位历史页面
     */
    private void viewLastLocation() {
        // Started for a result so onActivityResult can switch the container back to the home tab
        // on return.
        Intent intent = new Intent(requireContext(), LocationHistoryActivity.class);
        startActivityForResult(intent, HomeContainerActivity.REQUEST_VIEW_LAST_LOCATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts on the request code alone; resultCode and data are not consulted, so any return,
        // including back, triggers the tab switch.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HomeContainerActivity.REQUEST_VIEW_LAST_LOCATION && getActivity() instanceof HomeContainerActivity) {
            // 从定位历史返回后切回首页 tab
            ((HomeContainerActivity) getActivity()).navigateToHomeTab();
        }
    }

    /**
     * 手动上传定位：通知服务立即获取位置并发送，显示进度条
     */
    private void manualUploadLocation() {
        // 未上班禁止手动上传（双保险，按钮已禁用）
        if (!PreferenceUtil.isShiftOn(requireContext())) {
            // The shift check comes first, so a logged-out user with shift off sees the shift
            // message rather than the login one.
            Toast.makeText(requireContext(), R.string.home_shift_off_upload_blocked, Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress bar is shown only after both checks pass, so a refused tap leaves the
        // button state unchanged.
        if (!PreferenceUtil.isLoggedIn(requireContext())) {
            Toast.makeText(requireContext(), R.string.home_shift_login_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // 显示进度条
        showProgressBar();

        // 通过广播通知前台服务立即上传
        Intent intent = new Intent("com.lanvomex.rycldw.MANUAL_UPLOAD");
        // setPackage keeps MANUAL_UPLOAD inside this app; the bar shown above clears when
        // LOCATION_RECORD_UPDATED arrives.
        intent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(intent);
    }

    /**
     * 检查设备认证信息，过期/设备不存在则自动退出，有效才跳转
     */
    private void checkDeviceAuthThenJump() {
        // With no current id there is nothing to verify, so it jumps at once; otherwise the jump
        // waits for the lookup reply.
        String deviceId = PreferenceUtil.getCurrentDeviceId(requireContext());
        if (TextUtils.isEmpty(deviceId)) {
            performDeviceIdJump();
            return;
        }

        // 获取认证头
        String authBase64 = PreferenceUtil.getAuthHeader(requireContext());
        // Authenticates with the header from PreferenceUtil.getAuthHeader, not the Bearer token
        // that fetchDeviceOnlineStatus builds.
        ApiClient.getDeviceApiService().lookupDevice(authBase64, deviceId)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (getActivity() == null || isDetached()) return;

                        // Retrofit leaves the body null for non-2xx replies, so the code and
                        // message checks apply only to successful bodies, and an HTTP 404 is
                        // caught through response.code().
                        ApiResponse resp = response.body();
                        // 判断是否设备不存在（404）
                        boolean isDeviceNotFound = response.code() == 404
                                || (resp != null && ("404".equals(resp.getCode())
                                || "NOT_FOUND".equals(resp.getCode())
                                || "DEVICE_NOT_FOUND".equals(resp.getCode())))
                                || (resp != null && resp.getMessage() != null
                                && (resp.getMessage().contains("设备不存在")
                                || resp.getMessage().contains("未找到")
                                || resp.getMessage().contains("已删除")
                                || resp.getMessage().contains("不属于当前用户")));

                        // 判断是否过期
                        boolean isExpired = resp != null && resp.isSuccess()
                                && Boolean.TRUE.equals(resp.isExpired());
                        boolean isExpiredByCode = resp != null && "EXPIRED".equals(resp.getCode());
                        boolean isExpiredByMsg = resp != null && resp.getMessage() != null
                                && (resp.getMessage().contains("过期") || resp.getMessage().contains("到期"));

                        // Not-found is tested first, so a reply matching both, e.g. code 404 with
                        // a message containing 过期, is handled as missing. Expired means any of: a
                        // successful body with isExpired TRUE (a null flag counts as false), code
                        // EXPIRED, or a message containing 过期 or 到期.
                        if (isDeviceNotFound) {
                            // 设备不存在：清除登录信息
                            handleDeviceMissing();
                        } else if (isExpired || isExpiredByCode || isExpiredByMsg) {
                            handleDeviceExpired();
                        } else {
                            // 正常，跳转设备列表
                            performDeviceIdJump();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        if (getActivity() == null || isDetached()) return;
                        // Network errors do not block navigation; the device is treated as valid
                        // and the jump proceeds.
                        LogUtil.e("HomeFragment", "checkDeviceAuthThenJump onFailure: " + t.getMessage());
                        // 网络失败时也允许跳转（不阻塞用户操作）
                        performDeviceIdJump();
                    }
                });
    }

    private void performDeviceIdJump() {
        // Login method device opens SwitchDeviceActivity; any other value, including phone or
        // empty, opens DeviceManagerActivity.
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        if ("device".equals(loginMethod)) {
            Intent intent = new Intent(requireContext(), SwitchDeviceActivity.class);
            startActivity(intent);
        } else{
            // 手机号登录：跳转到DeviceManagerActivity
            Intent intent = new Intent(requireContext(), DeviceManagerActivity.class);
            startActivity(intent);
        }
    }

    /** 刷新首页 UI。 */
    public void refresh() {
        // Redraws the text-based parts of the home screen without re-registering the receiver,
        // touching the shift switch or repainting server chips; it does nothing when no view
        // exists.
        if (getView() == null) return;
        // 刷新设备编号
        boolean isLoggedIn = PreferenceUtil.isLoggedIn(requireContext());
        String currentDeviceId = isLoggedIn
                ? PreferenceUtil.getCurrentDeviceId(requireContext())
                : "12345678901";
        // As in onResume: logged out shows the default id; when logged in, the default id, null
        // and empty show "--".
        if (!isLoggedIn || (currentDeviceId != null && !currentDeviceId.isEmpty() && !currentDeviceId.equals("12345678901"))) {
            tvDeviceId.setText("设备编号：" + currentDeviceId);
        } else {
            tvDeviceId.setText("设备编号：--");
        }
        updatePermissionStatus();
        updateDeviceOverlay();
        updateLocationIntervalText();
        updateLocationStatus();
        updateOnlineStatus();
        updateSettingsVisibility();
    }

    /**
     * 处理设备认证已过期：清除登录态并跳转对应页面，由目标页展示过期弹窗
     */
    private void handleDeviceExpired() {
        // Stops the service and alarm, flags device_changed for the next onResume, and broadcasts
        // SETTINGS_CHANGED, which this fragment's receiver also gets while registered, so the
        // cooldown is cleared and the switch redrawn. Either way it opens a screen with
        // show_auth_expired_dialog and moves the host to the Mine tab.
        if (getActivity() == null) return;
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        boolean isDeviceLogin = "device".equals(loginMethod);

        // 停止前台服务和定时任务
        WorkcardForegroundService.stopForegroundService(requireContext());
        WorkcardForegroundService.cancelAlarm(requireContext());

        SharedPreferences devicePrefs = requireContext().getSharedPreferences("device_prefs", Context.MODE_PRIVATE);
        devicePrefs.edit().putBoolean("device_changed", true).apply();
        Intent settingsIntent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
        settingsIntent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(settingsIntent);

        // Device login also clears the token and login method, so the user has to sign in again;
        // phone login keeps them and loses only the selected device and the connect flag.
        if (isDeviceLogin) {
            // 设备登录：清除并跳转 LoginDeviceActivity
            PreferenceUtil.clearLoggedInDeviceId(requireContext());
            PreferenceUtil.saveCurrentDeviceId(requireContext(), null);
            PreferenceUtil.saveLoginMethod(requireContext(), "");
            PreferenceUtil.saveToken(requireContext(), null);
            PreferenceUtil.setNeedConnectServer(requireContext(), false);
            Intent loginIntent = new Intent(requireContext(), LoginDeviceActivity.class);
            loginIntent.putExtra("show_auth_expired_dialog", true);
            startActivity(loginIntent);
            // The login screen is started first and the container is switched to the Mine tab
            // behind it, so going back lands there.
            if (getActivity() instanceof HomeContainerActivity) {
                ((HomeContainerActivity) getActivity()).navigateToMine();
            }
        } else {
            // 手机号登录：清除并跳转 DeviceManagerActivity
            PreferenceUtil.clearLoggedInDeviceId(requireContext());
            PreferenceUtil.saveCurrentDeviceId(requireContext(), null);
            PreferenceUtil.setNeedConnectServer(requireContext(), false);
            Intent managerIntent = new Intent(requireContext(), DeviceManagerActivity.class);
            managerIntent.putExtra("show_auth_expired_dialog", true);
            startActivity(managerIntent);
            if (getActivity() instanceof HomeContainerActivity) {
                ((HomeContainerActivity) getActivity()).navigateToMine();
            }
        }
    }

    /**
     * 设备不存在（如已被删除）时清除登录态。
     * 停止定位服务，标记 device_changed，区分设备登录/手机号登录跳转对应页面。
     */
    private void handleDeviceMissing() {
        // Follows the same sequence as handleDeviceExpired, except that it stops the service
        // through Context.stopService instead of WorkcardForegroundService.stopForegroundService
        // and passes show_device_missing_dialog to the next screen.
        if (getActivity() == null) return;
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        boolean isDeviceLogin = "device".equals(loginMethod);

        // 停止定位服务和定时任务
        requireContext().stopService(new Intent(requireContext(), WorkcardForegroundService.class));
        WorkcardForegroundService.cancelAlarm(requireContext());

        SharedPreferences devicePrefs = requireContext().getSharedPreferences("device_prefs", Context.MODE_PRIVATE);
        devicePrefs.edit().putBoolean("device_changed", true).apply();
        Intent settingsIntent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
        settingsIntent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(settingsIntent);

        if (isDeviceLogin) {
            // 设备登录：清除并跳转 LoginDeviceActivity（切换到"我的" tab）
            PreferenceUtil.clearLoggedInDeviceId(requireContext());
            PreferenceUtil.saveCurrentDeviceId(requireContext(), null);
            PreferenceUtil.saveLoginMethod(requireContext(), "");
            PreferenceUtil.saveToken(requireContext(), null);
            PreferenceUtil.setNeedConnectServer(requireContext(), false);
            Intent loginIntent = new Intent(requireContext(), LoginDeviceActivity.class);
            loginIntent.putExtra("show_device_missing_dialog", true);
            startActivity(loginIntent);
            if (getActivity() instanceof HomeContainerActivity) {
                ((HomeContainerActivity) getActivity()).navigateToMine();
            }
        } else {
            // 手机号登录：清除并跳转 DeviceManagerActivity（切换到"我的" tab）
            PreferenceUtil.clearLoggedInDeviceId(requireContext());
            PreferenceUtil.saveCurrentDeviceId(requireContext(), null);
            PreferenceUtil.setNeedConnectServer(requireContext(), false);
            Intent managerIntent = new Intent(requireContext(), DeviceManagerActivity.class);
            managerIntent.putExtra("show_device_missing_dialog", true);
            startActivity(managerIntent);
            if (getActivity() instanceof HomeContainerActivity) {
                ((HomeContainerActivity) getActivity()).navigateToMine();
            }
        }
    }
}
