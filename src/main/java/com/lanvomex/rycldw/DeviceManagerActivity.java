/*
 * Lists the signed-in user's devices and lets the user make one the active device, sign out of it,
 * or renew devices singly or in batches. Each resume fetches the devices into fullDeviceList.
 * updateTabCounts derives the four tab counters from that list, and applyDeviceFilter rebuilds
 * deviceList, the list handed to the adapter, from the selected tab, the search text and the
 * expiry window. Tab changes, typing, window changes and renewal results all end in that same
 * recount and refilter. Logging into a device writes local preferences first, then asks the server
 * to switch and fetches the device's configuration. Each step sends a settings-changed broadcast
 * limited to this app.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.lanvomex.rycldw.adapter.DeviceManagerAdapter;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.AuthResponse;
import com.lanvomex.rycldw.model.DeviceInfo;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.DateUtils;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceManagerActivity extends BaseActivity {

    /**
     * Minutes of inactivity within which a device still counts as online, used only when the
     * server sends no online flag.
     */
    private static final int ONLINE_THRESHOLD_MINUTES = 5;

    private ImageButton btnBack;
    private LinearLayout layoutAddDevice;
    private EditText etSearchDevice;
    private TabLayout tabDeviceFilter;
    // 时间窗口筛选（仅"临近过期"Tab可见，默认7天）
    private LinearLayout layoutTimeWindowFilter;
    private TextView tvWindowTwoMonths;
    private TextView tvWindowOneMonth;
    private TextView tvWindowSevenDays;
    private RecyclerView recyclerDevices;

    // 批量续费控件
    private MaterialButton btnBatchSelect;
    private LinearLayout layoutBatchActionBar;
    private CheckBox cbSelectAll;
    private TextView tvSelectedCount;
    private MaterialButton btnBatchRenewal;

    private DeviceManagerAdapter adapter;
    /**
     * Every device from the last successful fetch, unfiltered; tab counts and filtering both read
     * it, and local renewal results patch its entries in place.
     */
    private final List<DeviceInfo> fullDeviceList = new ArrayList<>();
    /**
     * Visible subset rebuilt by applyDeviceFilter; it is final and is the list given to the
     * adapter, so it is cleared and refilled rather than replaced.
     */
    private final List<DeviceInfo> deviceList = new ArrayList<>();
    /**
     * Id this phone is logged into, read from preferences in setupRecyclerView and changed by
     * login and logout; while it is non-null, logging into any device, even the same one, asks for
     * confirmation first.
     */
    private String currentLoggedInDeviceId;

    // 时间窗口：仅 Tab 3（临近过期）可见，默认 7 天
    private int expiringWindowDays = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);

        // initViews must run first because setupRecyclerView and setupSecondaryMenu use the views
        // it looks up, and the batch button listeners below call the adapter that
        // setupRecyclerView creates.
        initViews();
        setupRecyclerView();
        setupSecondaryMenu();
        // 绑定批量续费按钮
        btnBatchSelect.setOnClickListener(v -> toggleBatchMode(!adapter.isBatchMode()));
        btnBatchRenewal.setOnClickListener(v -> launchBatchRenewal());
        // 检查是否需要显示认证过期提示
        if (getIntent().getBooleanExtra("show_auth_expired_dialog", false)) {
            showAuthExpiredDialog();
        }
        // 检查是否需要显示设备被移除提示
        if (getIntent().getBooleanExtra("show_device_missing_dialog", false)) {
            showDeviceMissingDialog();
        }
    }

    /**
     * 显示认证过期Dialog
     */
    private void showAuthExpiredDialog() {
        // Not cancelable, so only the button closes it; closing does nothing else and the list
        // stays as loaded.
        new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                .setTitle("设备已过期")
                .setMessage("该设备不在有效期内，请购买后继续使用")
                .setPositiveButton("确定", (dialog, which) -> {
                    // 用户点击确定，不需要额外操作
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 显示设备不可用Dialog
     */
    private void showDeviceMissingDialog() {
        // Same shape as the expired dialog: informational only, closed by its single button.
        new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                .setTitle("设备已不可用")
                .setMessage("该设备已被删除或不可用，如需继续使用请联系管理员")
                .setPositiveButton("确定", (dialog, which) -> {
                    // 用户点击确定，不需要额外操作
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 处理新Intent
        setIntent(intent);

        // 检查是否需要显示认证过期提示
        if (intent.getBooleanExtra("show_auth_expired_dialog", false)) {
            showAuthExpiredDialog();
        }
        // 检查是否需要显示设备被移除提示
        if (intent.getBooleanExtra("show_device_missing_dialog", false)) {
            showDeviceMissingDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen always leaves batch mode and clears the selection, for example
        // after coming back from the batch renewal confirmation.
        if (adapter != null && adapter.isBatchMode()) {
            toggleBatchMode(false);
        }
        // When renewal extras were applied locally the network fetch is skipped; in every other
        // case the list is reloaded from the server.
        if (applyRenewedDevicesFromIntent()) {
            return;
        }
        loadDevices();
    }

    /**
     * 乐观更新续费设备的本地缓存（不依赖网络）。
     * 从 Intent 读取 renewed_device_ids + renewed_payment_cycle，本地推算新 expirationTime
     * 并更新对应设备项。
     *
     * @return 是否已处理了续费（调用方可据此跳过 loadDevices）
     */
    private boolean applyRenewedDevicesFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;
        String[] renewedIds = intent.getStringArrayExtra("renewed_device_ids");
        if (renewedIds == null || renewedIds.length == 0) return false;
        String cycle = intent.getStringExtra("renewed_payment_cycle");
        // Any value other than "yearly", including a missing one, adds one month.
        if (cycle == null || cycle.isEmpty()) cycle = "monthly";
        // New expiry strings are written in Shanghai time with no zone suffix, in the form the
        // list parses back through DateUtils.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        Set<String> idSet = new HashSet<>();
        // Null ids are dropped and duplicate ids collapse, so each device is extended at most once
        // per call.
        for (String id : renewedIds) if (id != null) idSet.add(id);
        String newExp = null;
        boolean anyUpdated = false;
        for (DeviceInfo d : fullDeviceList) {
            if (d.getDeviceId() == null || !idSet.contains(d.getDeviceId())) continue;
            Date current = DateUtils.parseServerDateTime(d.getExpirationTime());
            Calendar cal = Calendar.getInstance();
            Date now = new Date();
            // Extends from the later of the current expiry and now: a device expiring in 10 days
            // renewed monthly ends 10 days plus one month from now, while an expired or
            // unparseable expiry gives one month from now.
            if (current != null && current.after(now)) {
                cal.setTime(current);
            } else {
                cal.setTime(now);
            }
            if ("yearly".equals(cycle)) cal.add(Calendar.YEAR, 1);
            else cal.add(Calendar.MONTH, 1);
            newExp = sdf.format(cal.getTime());
            d.setExpirationTime(newExp);
            // Marking the device paid keeps isExpiredOrExpiringSoon from still counting it through
            // the unpaid rule.
            if (d.getIsPaid() == null || d.getIsPaid() != 1L) d.setIsPaid(Long.valueOf(1L));
            anyUpdated = true;
        }
        // 清理已消费的 extras，避免下次 onResume 重复应用
        intent.removeExtra("renewed_device_ids");
        intent.removeExtra("renewed_payment_cycle");
        // If no entry matched, for instance when fullDeviceList is still empty on the first
        // resume, this returns false so the caller fetches from the server; the extras are already
        // removed at that point.
        if (anyUpdated) {
            updateTabCounts();
            applyDeviceFilter();
            // newExp holds only the value of the last device updated, and the count logged is the
            // number of ids received.
            LogUtil.i("DeviceManagerActivity", "本地更新续费设备 " + renewedIds.length
                    + " 台, lastExpirationTime=" + newExp);
            return true;
        }
        return false;
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        layoutAddDevice = findViewById(R.id.layoutAddDevice);
        etSearchDevice = findViewById(R.id.etSearchDevice);
        tabDeviceFilter = findViewById(R.id.tabDeviceFilter);
        recyclerDevices = findViewById(R.id.recyclerDevices);
        layoutTimeWindowFilter = findViewById(R.id.layoutTimeWindowFilter);
        tvWindowTwoMonths = findViewById(R.id.tvWindowTwoMonths);
        tvWindowOneMonth = findViewById(R.id.tvWindowOneMonth);
        tvWindowSevenDays = findViewById(R.id.tvWindowSevenDays);
        // 批量续费控件
        btnBatchSelect = findViewById(R.id.btnBatchSelect);
        layoutBatchActionBar = findViewById(R.id.layoutBatchActionBar);
        cbSelectAll = findViewById(R.id.cbSelectAll);
        tvSelectedCount = findViewById(R.id.tvSelectedCount);
        btnBatchRenewal = findViewById(R.id.btnBatchRenewal);

        btnBack.setOnClickListener(v -> finish());

        // Adding a device needs a logged-in user; otherwise only a toast is shown.
        layoutAddDevice.setOnClickListener(v -> {
            if (!PreferenceUtil.isLoggedIn(this)) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, EnterDeviceInfoActivity.class);
            startActivity(intent);
        });

        // Tab positions are fixed as 0 all, 1 online, 2 offline, 3 expiring, and updateTabCounts
        // and applyDeviceFilter both depend on this order.
        tabDeviceFilter.addTab(tabDeviceFilter.newTab().setText("全部(0)"));
        tabDeviceFilter.addTab(tabDeviceFilter.newTab().setText("在线(0)"));
        tabDeviceFilter.addTab(tabDeviceFilter.newTab().setText("离线(0)"));
        tabDeviceFilter.addTab(tabDeviceFilter.newTab().setText("临近过期(0)"));
        // Registered after the tabs are added, so creating them does not trigger it; every later
        // selection refilters from fullDeviceList.
        tabDeviceFilter.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // 仅在"临近过期"Tab可见时显示窗口筛选（默认7天）
                boolean isExpiringTab = (tab.getPosition() == 3);
                if (layoutTimeWindowFilter != null) {
                    layoutTimeWindowFilter.setVisibility(isExpiringTab ? View.VISIBLE : View.GONE);
                }
                applyDeviceFilter();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        etSearchDevice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters the already loaded list locally; no request is made.
                applyDeviceFilter();
            }
        });
    }

    /**
     * 设置时间窗口筛选菜单。
     *
     * 仅在"临近过期"Tab可见时显示，默认7天。
     * 用户可选择60/30/7天窗口。
     */
    private void setupSecondaryMenu() {
        // 初始化状态
        updateWindowSelectedUI();

        // 60天
        tvWindowTwoMonths.setOnClickListener(v -> {
            // Changing the window recounts the tabs, so the expiring tab's count follows it.
            expiringWindowDays = 60;
            // Order per choice: highlight the chosen window, recount so the expiring tab label
            // follows the new window, then rebuild the visible list, which changes only while tab
            // 3 is selected.
            updateWindowSelectedUI();
            updateTabCounts();
            applyDeviceFilter();
        });

        // 30天
        tvWindowOneMonth.setOnClickListener(v -> {
            // Same three steps as the 60-day choice, with a 30-day window.
            expiringWindowDays = 30;
            updateWindowSelectedUI();
            updateTabCounts();
            applyDeviceFilter();
        });

        // 7天（默认）
        tvWindowSevenDays.setOnClickListener(v -> {
            // Same three steps, restoring the default 7-day window.
            expiringWindowDays = 7;
            updateWindowSelectedUI();
            updateTabCounts();
            applyDeviceFilter();
        });
    }

    /**
     * 更新时间窗口选中状态UI。
     *
     * 选中：选中背景 + 白色文字
     * 未选中：未选中背景 + 次要文字颜色
     */
    private void updateWindowSelectedUI() {
        // 60天
        if (expiringWindowDays == 60) {
            // Each of the three options is styled independently, so exactly one is highlighted
            // while expiringWindowDays is 60, 30 or 7, and none for any other value.
            tvWindowTwoMonths.setBackgroundResource(R.drawable.bg_window_selected);
            tvWindowTwoMonths.setTextColor(getColor(R.color.white));
        } else {
            tvWindowTwoMonths.setBackgroundResource(R.drawable.bg_window_unselected);
            tvWindowTwoMonths.setTextColor(getColor(R.color.text_secondary));
        }

        // 30天
        if (expiringWindowDays == 30) {
            tvWindowOneMonth.setBackgroundResource(R.drawable.bg_window_selected);
            tvWindowOneMonth.setTextColor(getColor(R.color.white));
        } else {
            tvWindowOneMonth.setBackgroundResource(R.drawable.bg_window_unselected);
            tvWindowOneMonth.setTextColor(getColor(R.color.text_secondary));
        }

        // 7天
        if (expiringWindowDays == 7) {
            tvWindowSevenDays.setBackgroundResource(R.drawable.bg_window_selected);
            tvWindowSevenDays.setTextColor(getColor(R.color.white));
        } else {
            tvWindowSevenDays.setBackgroundResource(R.drawable.bg_window_unselected);
            tvWindowSevenDays.setTextColor(getColor(R.color.text_secondary));
        }
    }

    /**
     * 切换批量选择模式。
     *
     * 开启时：显示批量操作栏，主按钮文字改为"取消批量"，
     * 列表项进入勾选渲染（由 adapter.setBatchMode(true) 触发）。
     * 关闭时：隐藏操作栏，恢复主按钮文字，清空勾选。
     *
     * @param on true=进入批量模式，false=退出
     */
    private void toggleBatchMode(boolean on) {
        if (on) {
            layoutBatchActionBar.setVisibility(View.VISIBLE);
            // The adapter switches its rows to checkbox rendering; selections made there come back
            // through the listener set in setupRecyclerView.
            adapter.setBatchMode(true);
            // 进入批量模式时全选复位为未选
            cbSelectAll.setChecked(false);
            btnBatchSelect.setText("取消批量");
            // Fills in the count label, the renew button state and the select-all checkbox for the
            // new mode.
            updateBatchActionUI();
        } else {
            layoutBatchActionBar.setVisibility(View.GONE);
            adapter.setBatchMode(false);
            // Leaving batch mode does not refresh the action bar because it is hidden; the next
            // entry refreshes it.
            btnBatchSelect.setText("批量续费");
            // 退出批量模式时清空勾选
            adapter.setSelectedDeviceIds(new HashSet<>());
        }
    }

    /**
     * 根据当前 adapter 选中状态刷新底部操作栏 UI。
     *
     * - tvSelectedCount 文案 =「已选 N 台」
     * - btnBatchRenewal 启用 = N ≥ 1
     * - cbSelectAll 勾选 = 当前 deviceList 中被选中的设备数等于列表大小（列表为空时禁用）
     */
    private void updateBatchActionUI() {
        Set<String> selected = adapter.getSelectedDeviceIds();
        // n counts every selected id, including devices hidden by the current tab or search, so
        // the label and renew button reflect the whole selection.
        int n = selected.size();
        tvSelectedCount.setText("已选 " + n + " 台");
        btnBatchRenewal.setEnabled(n >= 1);
        // 统计当前 deviceList 中已被选中的设备数
        int selectedVisible = 0;
        // Only visible selected devices decide select-all: with 3 devices shown, 2 of them
        // selected and 1 hidden device selected, n is 3, selectedVisible is 2 and the box stays
        // unchecked.
        for (DeviceInfo d : deviceList) {
            if (d.getDeviceId() != null && selected.contains(d.getDeviceId())) {
                selectedVisible++;
            }
        }
        int m = deviceList.size();
        // 避免回调循环触发
        cbSelectAll.setOnCheckedChangeListener(null);
        // An empty visible list disables select-all, so checking it cannot add nothing and leave a
        // misleading checked state.
        if (m == 0) {
            cbSelectAll.setEnabled(false);
            cbSelectAll.setChecked(false);
        } else {
            cbSelectAll.setEnabled(true);
            cbSelectAll.setChecked(selectedVisible == m);
        }
        // Checking adds every visible id to a copy of the current selection, and unchecking
        // removes only visible ids, keeping hidden selections; with the example above, checking
        // makes n 4. The recursive refresh detaches this listener again before changing the box.
        cbSelectAll.setOnCheckedChangeListener((b, checked) -> {
            // 全选：勾选当前 deviceList 所有 ID；取消全选：移除当前 deviceList 的 ID
            Set<String> newSet = new HashSet<>(adapter.getSelectedDeviceIds());
            for (DeviceInfo d : deviceList) {
                if (d.getDeviceId() == null) continue;
                if (checked) newSet.add(d.getDeviceId());
                else newSet.remove(d.getDeviceId());
            }
            adapter.setSelectedDeviceIds(newSet);
            updateBatchActionUI();
        });
    }

    /**
     * 在批量模式下点击"批量续费"，跳转到 BatchRenewalConfirmActivity。
     */
    private void launchBatchRenewal() {
        Set<String> selected = adapter.getSelectedDeviceIds();
        // The renew button is enabled only when something is selected, so this check guards any
        // other path into the method.
        if (selected.isEmpty()) {
            Toast.makeText(this, "请先选择设备", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, BatchRenewalConfirmActivity.class);
        // Ids travel as a String array in "batch_device_ids", in the iteration order of the
        // selected set, which includes devices hidden by the current filter.
        intent.putExtra("batch_device_ids", selected.toArray(new String[0]));
        startActivity(intent);
    }

    private void setupRecyclerView() {
        // Read once here; afterwards login and logout keep the field and the adapter in step
        // without rereading preferences.
        currentLoggedInDeviceId = PreferenceUtil.getLoggedInDeviceId(this);
        adapter = new DeviceManagerAdapter(deviceList, currentLoggedInDeviceId,
                new DeviceManagerAdapter.OnDeviceClickListener() {
                    @Override
                    public void onDeviceClick(DeviceInfo device) {
                        Intent intent = new Intent(DeviceManagerActivity.this, DeviceDetailActivity.class);
                        intent.putExtra("device_id", device.getDeviceId());
                        startActivity(intent);
                    }
                },
                new DeviceManagerAdapter.OnLoginClickListener() {
                    @Override
                    public void onLoginClick(DeviceInfo device) {
                        handleDeviceLogin(device);
                    }

                    @Override
                    public void onLogoutClick(DeviceInfo device) {
                        handleDeviceLogout(device);
                    }

                    @Override
                    public void onRenewClick(DeviceInfo device) {
                        // 跳转续费页面，预填充设备信息
                        Intent intent = new Intent(DeviceManagerActivity.this, RegisterPayActivity.class);
                        intent.putExtra("device_id", device.getDeviceId());
                        intent.putExtra("plate_number", device.getPlateNumber());
                        intent.putExtra("from_renew_device", true);
                        // 传递当前设备的到期时间
                        if (device.getExpirationTime() != null && !device.getExpirationTime().isEmpty()) {
                            intent.putExtra("current_expiration_time", device.getExpirationTime());
                        }
                        startActivity(intent);
                    }
                });
        // Row checkbox changes call back here so the count, renew button and select-all state stay
        // current.
        adapter.setOnBatchSelectionChangedListener(count -> updateBatchActionUI());
        recyclerDevices.setLayoutManager(new LinearLayoutManager(this));
        recyclerDevices.setAdapter(adapter);
    }

    private void handleDeviceLogin(DeviceInfo device) {
        // Confirmation is only asked when a device is already recorded; otherwise login proceeds
        // at once.
        if (currentLoggedInDeviceId != null) {
            new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                    .setTitle("提示")
                    .setMessage("当前已有设备登录，是否切换到新设备？")
                    .setPositiveButton("确定", (dialog, which) -> performDeviceLogin(device))
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            performDeviceLogin(device);
        }
    }

    private void performDeviceLogin(DeviceInfo device) {
        // 1. 保存设备ID到本地
        PreferenceUtil.saveLoggedInDeviceId(this, device.getDeviceId());
        currentLoggedInDeviceId = device.getDeviceId();

        // 保存当前设备ID
        SharedPreferences authPrefs = getSharedPreferences("auth_prefs", MODE_PRIVATE);
        // commit writes synchronously, so the id is stored before the server request below is
        // sent.
        authPrefs.edit().putString("current_device_id", device.getDeviceId()).commit();

        // 2. 调用服务器切换设备接口
        String authHeader = PreferenceUtil.getAuthHeader(this);
        Map<String, String> switchParams = new HashMap<>();
        switchParams.put("deviceId", device.getDeviceId());
        // The phone identifier sent to the server is the Android ID from getPhoneFeatureCode.
        switchParams.put("phoneFeatureCode", getPhoneFeatureCode());

        ApiClient.getAuthApiService().switchDevice(authHeader, switchParams).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // Responses arriving after the screen is closing are ignored, so neither the new
                // token nor the device configuration is saved then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (response.isSuccessful() && response.body() != null) {
                    AuthResponse authResponse = response.body();
                    if (authResponse.isSuccess()) {
                        LogUtil.i("DeviceManagerActivity", "服务器设备状态更新成功");

                        // 更新 Token
                        String newToken = authResponse.getToken();
                        // With a new token the auth header is rebuilt from preferences so the
                        // detail request uses it; without one the original header is reused.
                        if (newToken != null) {
                            PreferenceUtil.saveToken(DeviceManagerActivity.this, newToken);

                            // 登录成功后主动获取设备详情并保存设备配置
                            fetchDeviceDetailsAndSaveLocationServers(device.getDeviceId(), PreferenceUtil.getAuthHeader(DeviceManagerActivity.this));
                        } else {
                            // 即使没有新token，也要获取设备详情
                            fetchDeviceDetailsAndSaveLocationServers(device.getDeviceId(), authHeader);
                        }
                    } else {
                        LogUtil.w("DeviceManagerActivity", "服务器设备状态更新失败: " + authResponse.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                LogUtil.e("DeviceManagerActivity", "服务器设备状态更新请求失败: " + t.getMessage());
                // 网络失败不影响本地登录状态
            }
        });

        // These local updates run right after the request is queued and do not wait for the
        // server, and a server failure does not undo them.
        adapter.setLoggedInDeviceId(currentLoggedInDeviceId);

        // 标记需要重新连接服务器
        PreferenceUtil.setNeedConnectServer(this, true);
        LogUtil.i("DeviceManagerActivity", "设置needConnect=true, loginMethod=" + PreferenceUtil.getLoginMethod(this));

        // 班次开启时启动前台服务
        WorkcardForegroundService.startForegroundServiceIfShiftOn(this);

        // 发送设置变更广播
        Intent intent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
        // Restricting the broadcast to this package means only this app's receivers get the
        // settings-changed signal.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        Toast.makeText(this, "已登录设备: " + device.getDeviceId(), Toast.LENGTH_SHORT).show();
        LogUtil.i("DeviceManagerActivity", "用户登录设备: " + device.getDeviceId());
    }

    /**
     * 获取手机特征码（使用 Android ID）
     */
    private String getPhoneFeatureCode() {
        // Returns the Android ID from the system secure settings.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取设备详情并保存位置服务器配置
     *
     * @param deviceId 设备ID
     * @param authHeader Authorization头
     */
    private void fetchDeviceDetailsAndSaveLocationServers(String deviceId, String authHeader) {
        ApiClient.getDeviceApiService().getDeviceDetail(authHeader, deviceId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Configuration is saved only when the HTTP call succeeds, a body exists and the
                // body reports success; every other case saves nothing and is not logged.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    ApiResponse apiResponse = response.body();
                    // 保存完整的设备配置
                    PreferenceUtil.saveAllDeviceConfig(
                        DeviceManagerActivity.this,
                        deviceId,
                        apiResponse.getPlateNumber(),
                        apiResponse.getReceiveAddress1(),
                        apiResponse.getReceivePort1() != null ? String.valueOf(apiResponse.getReceivePort1()) : null,
                        apiResponse.getReceiveAddress2(),
                        apiResponse.getReceivePort2() != null ? String.valueOf(apiResponse.getReceivePort2()) : null,
                        apiResponse.getLocationInterval(),
                        apiResponse.getDeviceType()
                    );
                    LogUtil.i("DeviceManagerActivity", "设备完整配置已保存: locationInterval=" +
                        apiResponse.getLocationInterval() + ", deviceType=" + apiResponse.getDeviceType());
                    // A second settings-changed broadcast follows the one from performDeviceLogin,
                    // so receivers can reload once the device's servers and interval are stored.
                    Intent intent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                LogUtil.e("DeviceManagerActivity", "获取设备详情失败: " + t.getMessage());
            }
        });
    }

    private void handleDeviceLogout(DeviceInfo device) {
        new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                .setTitle("退出设备")
                .setMessage("确定要退出设备 " + device.getDeviceId() + " 吗？")
                .setPositiveButton("确定", (dialog, which) -> performDeviceLogout(device))
                .setNegativeButton("取消", null)
                .show();
    }

    private void performDeviceLogout(DeviceInfo device) {
        // 1. 清除本地设备ID记录
        PreferenceUtil.clearLoggedInDeviceId(this);
        // Passing null clears the current device id kept alongside the logged-in id.
        PreferenceUtil.saveCurrentDeviceId(this, null);
        currentLoggedInDeviceId = null;

        // 取消闹钟并清除连接标志
        WorkcardForegroundService.cancelAlarm(this);
        // With the connect flag off, the service is not told to reconnect after the broadcast
        // below.
        PreferenceUtil.setNeedConnectServer(this, false);

        // 标记设备已切换
        getSharedPreferences("device_prefs", MODE_PRIVATE)
            .edit()
            .putBoolean("device_changed", true)
            .apply();

        // The adapter is updated at once, so the list shows no logged-in device before the server
        // answers.
        adapter.setLoggedInDeviceId(null);

        // 发送设置变更广播
        Intent intent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        Toast.makeText(this, "已退出设备: " + device.getDeviceId(), Toast.LENGTH_SHORT).show();
        LogUtil.i("DeviceManagerActivity", "用户退出设备: " + device.getDeviceId());

        // 2. 调用服务器退出设备接口
        String authHeader = PreferenceUtil.getAuthHeader(this);
        Map<String, String> logoutParams = new HashMap<>();
        logoutParams.put("deviceId", device.getDeviceId());
        // The "device" scope is sent with the device id; local state is already cleared, so the
        // server result is only logged.
        logoutParams.put("scope", "device");

        ApiClient.getAuthApiService().logout(authHeader, logoutParams).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (response.isSuccessful() && response.body() != null) {
                    LogUtil.i("DeviceManagerActivity", "服务器设备退出成功");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                LogUtil.e("DeviceManagerActivity", "服务器设备退出失败: " + t.getMessage());
            }
        });
    }

    private void loadDevices() {
        // Without a login the screen closes, since there is nothing to list.
        if (!PreferenceUtil.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String token = PreferenceUtil.getToken(this);
        // A stored login with no token also closes the screen, with an expiry message.
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The header is built directly from the stored token with the Bearer prefix.
        String authHeader = "Bearer " + token;
        LogUtil.i("DeviceManagerActivity", "开始获取设备列表...");

        ApiClient.getDeviceApiService().getDevices(authHeader)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        try {
                            if (response.isSuccessful() && response.body() != null) {
                                ApiResponse apiResponse = response.body();
                                LogUtil.i("DeviceManagerActivity", "收到响应, success: " + apiResponse.isSuccess());

                                if (apiResponse.isSuccess() && apiResponse.getDevices() != null) {
                                    List<DeviceInfo> devices = apiResponse.getDevices();
                                    LogUtil.i("DeviceManagerActivity", "设备数量: " + devices.size());

                                    // The old list is cleared only once a successful response with
                                    // a device list arrives; HTTP errors, failed bodies and
                                    // network failures leave the previous list shown.
                                    fullDeviceList.clear();
                                    for (DeviceInfo device : devices) {
                                        // 以服务端返回的 online 字段（1=在线）为准；
                                        // 缺失时回退到本地按最后活跃时间判定
                                        Integer onlineFlag = device.getOnline();
                                        // A server flag wins even when activity is recent, so 0
                                        // means offline and 1 online; only a missing flag falls
                                        // back to the last-activity check against the 5-minute
                                        // threshold.
                                        boolean online = onlineFlag != null
                                                ? onlineFlag == 1
                                                : isDeviceOnline(device.getLastActivityTime());
                                        device.setOnline(online);
                                    }
                                    fullDeviceList.addAll(devices);
                                    // Counts are computed before filtering, and both read the
                                    // refreshed fullDeviceList.
                                    updateTabCounts();
                                    applyDeviceFilter();
                                } else {
                                    String message = apiResponse.getMessage();
                                    Toast.makeText(DeviceManagerActivity.this,
                                            message != null ? message : "获取设备列表失败",
                                            Toast.LENGTH_SHORT).show();
                                    LogUtil.e("DeviceManagerActivity", "获取设备列表失败: " + message);
                                }
                            } else {
                                Toast.makeText(DeviceManagerActivity.this,
                                        "获取设备列表失败: " + response.code(),
                                        Toast.LENGTH_SHORT).show();
                                LogUtil.e("DeviceManagerActivity", "获取设备列表失败: HTTP " + response.code());
                            }
                        } catch (Exception e) {
                            LogUtil.e("DeviceManagerActivity", "处理响应异常", e);
                            Toast.makeText(DeviceManagerActivity.this,
                                    "获取设备列表异常",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // After a network failure the screen keeps whatever list it last had.
                        if (isFinishing() || isDestroyed()) return;
                        LogUtil.e("DeviceManagerActivity", "[DIAG] 获取设备列表网络失败: class=" + t.getClass().getName()
                                + ", message=" + t.getMessage(), t);
                        Toast.makeText(DeviceManagerActivity.this,
                                "网络异常: " + t.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 更新Tab中的数量。
     *
     * Tab 3"临近过期"的数量由 expiringWindowDays 决定：
     * - 包含（N天内到期）或（已过期）的设备
     */
    private void updateTabCounts() {
        int total = fullDeviceList.size();
        int online = 0;
        int offline = 0;
        int expiringSoon = 0;

        for (DeviceInfo device : fullDeviceList) {
            // Each device is either online or offline, so those two counts always add up to the
            // total.
            if (device.isOnline()) {
                online++;
            } else {
                offline++;
            }

            // 统计临近过期设备（已过期 + N天内到期），使用当前窗口天数
            if (isExpiredOrExpiringSoon(device, expiringWindowDays)) {
                expiringSoon++;
            }
        }

        // Only writes labels once all four tabs exist; the counts are recomputed on every call
        // either way.
        if (tabDeviceFilter.getTabCount() >= 4) {
            tabDeviceFilter.getTabAt(0).setText("全部(" + total + ")");
            tabDeviceFilter.getTabAt(1).setText("在线(" + online + ")");
            tabDeviceFilter.getTabAt(2).setText("离线(" + offline + ")");
            tabDeviceFilter.getTabAt(3).setText("临近过期(" + expiringSoon + ")");
        }
    }

    /**
     * 应用设备筛选。
     *
     * Tab 3"临近过期"使用 expiringWindowDays 时间窗口筛选：
     * - 60天：已过期 + 60天内到期
     * - 30天：已过期 + 30天内到期
     * - 7天：已过期 + 7天内到期（默认）
     */
    private void applyDeviceFilter() {
        deviceList.clear();

        int filterIndex = tabDeviceFilter.getSelectedTabPosition();
        // The query is trimmed and lower-cased; an empty query matches every device that passes
        // the tab filter.
        String searchText = etSearchDevice.getText().toString().trim().toLowerCase(Locale.getDefault());

        for (DeviceInfo device : fullDeviceList) {
            // Tab 1:在线 / Tab 2:离线——根据 isOnline() 筛选
            if (filterIndex == 1 && !device.isOnline()) {
                continue; // 在线：只显示在线设备
            }
            if (filterIndex == 2 && device.isOnline()) {
                continue; // 离线：只显示离线设备
            }
            // The expiring tab uses the same rule and window as its counter, so the label and the
            // list agree.
            if (filterIndex == 3 && !isExpiredOrExpiringSoon(device, expiringWindowDays)) {
                continue; // 临近过期：使用当前窗口天数筛选
            }

            // 搜索文本筛选
            if (!searchText.isEmpty()) {
                // The query matches part of the device id or the plate number, ignoring case; a
                // null field matches nothing.
                String description = device.getDeviceId() != null ? device.getDeviceId().toLowerCase(Locale.getDefault()) : "";
                String plateNumber = device.getPlateNumber() != null ? device.getPlateNumber().toLowerCase(Locale.getDefault()) : "";
                if (!description.contains(searchText) && !plateNumber.contains(searchText)) {
                    continue;
                }
            }

            deviceList.add(device);
        }

        if (adapter != null) {
            // The whole list is refreshed because deviceList is rebuilt from scratch on every
            // call.
            adapter.notifyDataSetChanged();
            // 过滤切换后刷新全选状态
            if (adapter.isBatchMode()) {
                // In batch mode the select-all box depends on which devices are visible, so it is
                // recomputed after each filter change.
                updateBatchActionUI();
            }
        }
    }

    /**
     * 判断设备是否已过期或N天内即将到期。
     *
     * - 过期时间为空 → 按过期处理
     * - 未支付 → 按过期处理
     * - 日期解析失败 → 按过期处理
     * - 已过期 → 展示
     * - N天内到期 → 展示
     *
     * @param device 设备信息
     * @param windowDays 时间窗口天数（60/30/7）
     * @return true表示已过期或N天内即将到期
     */
    private boolean isExpiredOrExpiringSoon(DeviceInfo device, int windowDays) {
        // Checks run in order and the first match wins: missing expiry, unpaid, unparseable date
        // and past expiry all return true for any window, and only a paid future expiry is tested
        // against the window.
        String expirationTime = device.getExpirationTime();

        // 过期时间为空 → 展示
        if (expirationTime == null || expirationTime.isEmpty()) {
            return true;
        }

        // 未支付 → 展示
        if (device.getIsPaid() == null || device.getIsPaid() != 1) {
            return true;
        }

        // 已过期 → 直接展示
        Date expireDate = DateUtils.parseServerDateTime(expirationTime);
        if (expireDate == null) {
            return true;
        } // 日期解析失败也归入展示

        Date now = new Date();
        // Comparing with the current time means an expiry earlier than now is shown whatever
        // window is chosen.
        if (expireDate.before(now)) {
            return true;
        }

        // N天内到期 → 展示
        return DateUtils.isExpiringSoon(expirationTime, windowDays);
    }

    /**
     * 判断设备是否在线（兜底方案：服务端未返回 online 字段时使用）。
     *
     * 阈值 ONLINE_THRESHOLD_MINUTES（5分钟）。
     *
     * @param lastActivityTimeStr 最后活跃时间字符串
     * @return true表示在线，false表示离线
     */
    private boolean isDeviceOnline(String lastActivityTimeStr) {
        // A missing or empty last-activity time means offline.
        if (lastActivityTimeStr == null || lastActivityTimeStr.isEmpty()) {
            return false;
        }

        try {
            // Any parse error from DateUtils is logged and treated as offline rather than passed
            // on to the list loading code.
            return DateUtils.isOnline(lastActivityTimeStr, ONLINE_THRESHOLD_MINUTES);
        } catch (Exception e) {
            LogUtil.e("DeviceManagerActivity", "解析最后活跃时间异常: " + lastActivityTimeStr, e);
            return false;
        }
    }
}
