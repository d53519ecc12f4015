/*
 * Shows the "Mine" tab, with a logged-in or logged-out panel, the wallet balance, a device count
 * and rows that open other screens. updateLoginState reads the login state and, when logged in,
 * sends one balance request and one device-list request; their callbacks fill the text views.
 * onResume and refresh run checkDeviceStatus, which posts the device id to the expiry endpoint and
 * then either redraws the page or starts the expired or missing flow. That flow clears local
 * device state and then either opens the device login screen or shows a blocking dialog. The
 * static sIsHandlingExpired flag blocks further checks while a flow is open; the device-login
 * branch resets it after starting the activity, and the phone branch resets it when the dialog's
 * OK button is pressed.
 */
package com.lanvomex.rycldw;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的 Fragment
 * 作用：展示“我的”页面，包括顶部栏、登录状态区域、钱包余额、设备数量及各功能入口。
 * 职责：页面布局与事件绑定（如跳转设备管理、进入登录页）。
 */
public class MineFragment extends Fragment {
    private TextView tvTitle;
    private TextView tvBalance;
    private TextView tvDeviceCountSummary;
    private LinearLayout btnSettings;
    private View layoutNotLoggedIn;
    private View layoutLoggedIn;
    private LinearLayout btnPhoneLogin;
    private LinearLayout btnDeviceLogin;
    private View rowMineDeviceManage;
    private View rowMineOrder;
    private View rowMineHelp;
    private View rowMineAbout;
    private View layoutUseWeb;
    /**
     * Set only by showBalanceRetry and cleared by loadWalletInfo or a tap; the balance tap handler
     * reloads only while this is true, so tapping a normal balance does nothing.
     */
    private boolean isBalanceInRetryMode = false;
    /**
     * Last balance string from a successful wallet reply (it may itself be null or empty);
     * loadWalletInfo shows it at once while a new request is in flight, and it is dropped when the
     * login state changes, when the login is not by phone, and after a recharge.
     */
    private String cachedBalance = null;
    /**
     * Compared against the current state in updateLoginState to detect a login or logout; it
     * starts false, so the first logged-out render changes nothing.
     */
    private boolean isLoggedInLastTime = false;
    /**
     * Static, so it is shared by every instance of this fragment and outlives view recreation;
     * while true, checkDeviceStatus, handleExpiredDevice and handleDeviceMissing all return at
     * once.
     */
    private static boolean sIsHandlingExpired = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before updateLoginState, which writes to the views it looks up
        // without null checks.
        initViews(view);
        updateLoginState();
        // 直接监听钱包充值成功事件，设置监听器
        getParentFragmentManager().setFragmentResultListener("wallet_recharge_success", this, (requestKey, result) -> {
            // The listener is registered on the parent manager under the key
            // wallet_recharge_success with this fragment as lifecycle owner; the cache is cleared
            // first so loadWalletInfo does not redisplay the pre-recharge amount while the new
            // request runs.
            cachedBalance = null; // 清除缓存，确保重新加载
            loadWalletInfo();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fragment 恢复时检查设备状态
        if (isVisible()) {
            // isVisible is false while the fragment is hidden, so a hidden Mine tab sends no
            // expiry request on resume; refresh runs the same check when it is called.
            checkDeviceStatus();
        }
    }

    /**
     * 检查设备状态（是否存在、是否过期）
     * 优先使用当前设备ID，为空时使用已登录的设备ID；两者都为空则只更新 UI，不调用过期接口
     */
    private void checkDeviceStatus() {
        // Skips the whole check while an expired or missing flow is open, so a second logout or a
        // stacked dialog cannot start.
        if (sIsHandlingExpired) return;
        
        String currentDeviceId = PreferenceUtil.getCurrentDeviceId(requireContext());
        String loggedInDeviceId = PreferenceUtil.getLoggedInDeviceId(requireContext());
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        
        // The current device id wins; if it is empty, the logged-in id is used. For example,
        // current "" and logged-in "D1" checks D1; if both are empty, only the UI is redrawn and
        // no request is sent.
        if (currentDeviceId == null || currentDeviceId.isEmpty()) {
            if (loggedInDeviceId == null || loggedInDeviceId.isEmpty()) {
                // 没有设备，只更新 UI，不调用过期接口
                updateLoginState();
                return;
            }
            currentDeviceId = loggedInDeviceId;
        }
        
        // updateLoginState runs only through the callback, and only when the reply marks the
        // device as neither expired nor missing, or when the request fails.
        checkExpiration(currentDeviceId, () -> updateLoginState());
    }
    
    /**
     * 检查设备过期状态
     */
    private void checkExpiration(String deviceId, Runnable onNotExpired) {
        Map<String, String> body = new HashMap<>();
        body.put("deviceId", deviceId);
        
        ApiClient.getRegistrationApiService().checkExpiration(body).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The callback arrives on the main thread, possibly after the fragment has left
                // its activity; requireContext below would throw then, so the reply is dropped.
                if (getActivity() == null || isDetached()) return;
                // The device may have been logged out meanwhile (the service's expiry notice can come
                // first); the reply then no longer applies.
                if (!deviceId.equals(PreferenceUtil.getCurrentDeviceId(requireContext()))
                        && !deviceId.equals(PreferenceUtil.getLoggedInDeviceId(requireContext()))) return;
                
                boolean isExpired = false;
                boolean isDeviceMissing = false;
                // A success body reads the expired flag and treats null as false. Retrofit gives a
                // null body for HTTP error codes, so those cases only log here. A body with
                // success false is classified by its code first and then by the words in its
                // message.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Boolean expired = response.body().isExpired();
                    isExpired = expired != null && expired;
                } else if (response.body() == null) {
                    LogUtil.e("MineFragment", "checkExpiration response failed - body is null");
                } else {
                    String code = response.body().getCode();
                    String message = response.body().getMessage();
                    
                    // 检查是否是设备不存在的错误
                    isDeviceMissing = "404".equals(code) || "NOT_FOUND".equals(code) || "DEVICE_NOT_FOUND".equals(code)
                            || (message != null && (message.contains("设备不存在") || message.contains("未找到") || message.contains("已删除") || message.contains("不属于当前用户")));
                    
                    // The missing check comes first, so a reply with code "404" and a message that
                    // mentions expiry counts as missing, not expired.
                    if (isDeviceMissing) {
                        LogUtil.w("MineFragment", "checkExpiration 设备被删除 - code=" + code + " message=" + message);
                    } else if ("EXPIRED".equals(code) || (message != null && (message.contains("过期") || message.contains("到期")))) {
                        // Expired when the code is EXPIRED or the message contains either of the
                        // expiry words; any other failed body only logs and later counts as not
                        // expired.
                        isExpired = true;
                        LogUtil.w("MineFragment", "checkExpiration 设备已过期 - code=" + code + " message=" + message);
                    } else {
                        LogUtil.e("MineFragment", "checkExpiration response failed - isSuccessful=" + response.isSuccessful() 
                                + ", body.success=" + (response.body() != null ? response.body().isSuccess() : "null")
                                + ", code=" + code + ", message=" + message);
                    }
                }
                
                // The two flags come from separate branches, so at most one is true; every other
                // outcome, including log-only failures, calls onNotExpired so the page still
                // refreshes.
                if (isExpired) {
                    handleExpiredDevice();
                } else if (isDeviceMissing) {
                    handleDeviceMissing();
                } else {
                    onNotExpired.run();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // A network failure is treated like "not expired": the device stays bound and the
                // UI is refreshed from local state.
                if (getActivity() == null || isDetached()) return;
                LogUtil.e("MineFragment", "checkExpiration onFailure: " + t.getMessage());
                onNotExpired.run();
            }
        });
    }
    
    /**
     * 处理设备过期
     */
    private void handleExpiredDevice() {
        // The flag is set before any work, so a second reply arriving during logout returns here
        // instead of repeating the flow.
        if (sIsHandlingExpired) return;
        sIsHandlingExpired = true;
        
        // 判断登录方式
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        
        // Device-number login drops the whole auth session and goes back to the login screen; any
        // other login method keeps the token and only unbinds the device.
        if ("device".equals(loginMethod)) {
            // 设备号登录：退出当前连接的设备，返回登录页并显示过期提示
            logoutCurrentDevice();
            Intent loginIntent = new Intent(requireContext(), LoginDeviceActivity.class);
            // The boolean extra asks the device login screen to show the expiry notice when it
            // opens.
            loginIntent.putExtra("show_auth_expired_dialog", true);
            // CLEAR_TOP with SINGLE_TOP reuses a login activity already in the task and finishes
            // the activities above it, so a second login screen is not stacked.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginIntent);
            // No dialog owns the flag in this branch, so it is reset right after the activity
            // starts.
            sIsHandlingExpired = false;
        } else {
            // 手机号登录：只退出设备（保留 token），返回我的页面并显示过期 dialog
            logoutDeviceOnly();
            // 切换到"我的" tab
            if (getActivity() instanceof HomeContainerActivity) {
                ((HomeContainerActivity) getActivity()).showMineFragment();
            }
            // 显示过期 dialog
            if (getView() != null) {
                // Posting lets the tab switch finish before the dialog opens; the flag stays set
                // until the dialog's OK button resets it.
                getView().post(this::showExpiredDialog);
            }
        }
    }
    
    /**
     * 处理设备不存在
     */
    private void handleDeviceMissing() {
        // Same structure as handleExpiredDevice; only the intent extra and the dialog differ, and
        // both flows share the same static guard.
        if (sIsHandlingExpired) return;
        sIsHandlingExpired = true;
        
        // 判断登录方式
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        
        if ("device".equals(loginMethod)) {
            // 设备号登录：退出当前连接的设备，返回登录页并显示设备不存在提示
            logoutCurrentDevice();
            Intent loginIntent = new Intent(requireContext(), LoginDeviceActivity.class);
            // This extra asks the login screen for the device-missing notice instead of the expiry
            // one.
            loginIntent.putExtra("show_device_missing_dialog", true);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginIntent);
            sIsHandlingExpired = false;
        } else {
            // 手机号登录：只退出设备（保留 token），返回我的页面并显示设备不存在 dialog
            logoutDeviceOnly();
            // 切换到"我的" tab
            if (getActivity() instanceof HomeContainerActivity) {
                ((HomeContainerActivity) getActivity()).showMineFragment();
            }
            // 显示设备不存在 dialog
            if (getView() != null) {
                // As in the expired flow, the guard stays set until OK is pressed in this
                // non-cancelable dialog.
                getView().post(this::showDeviceMissingDialog);
            }
        }
    }
    
    /**
     * 仅退出设备（保留 token，仅手机号登录使用）
     */
    private void logoutDeviceOnly() {
        // The id is read before the preferences are cleared because the server logout body below
        // still needs it.
        String deviceId = PreferenceUtil.getLoggedInDeviceId(requireContext());
        
        // 清除设备ID（清除 loggedInDeviceId，确保完全退出挂载）
        requireContext().getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("logged_in_device_id")
                .commit();  // 使用 commit() 确保同步写入，免得后面刷新还读取到旧数据
        
        // 清除当前设备ID
        PreferenceUtil.saveCurrentDeviceId(requireContext(), null);
        // With both device ids cleared, a later checkDeviceStatus finds no device and only redraws
        // the UI, so the expiry endpoint is not called again for the removed device.
        PreferenceUtil.setNeedConnectServer(requireContext(), false);
        
        // 取消定时上报闹钟（设备退出时停止定时上报）
        WorkcardForegroundService.cancelAlarm(requireContext());
        
        // 标记设备已切换，需要重新获取配置信息
        requireContext().getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("device_changed", true)
                .apply();
        
        // 通知前台服务和设置页面：设备解绑（清空配置，关闭服务）
        Intent settingsChangeIntent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
        // setPackage limits delivery of the broadcast to receivers inside this app's own package.
        settingsChangeIntent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(settingsChangeIntent);
        
        // 调用服务器退出挂载接口（异步，不阻塞本地流程）
        String loginToken = PreferenceUtil.getAuthHeader(requireContext());
        Map<String, String> logoutBody = new HashMap<>();
        logoutBody.put("deviceId", deviceId);
        logoutBody.put("scope", "device");  // 只清除设备配置
        
        // The call runs in the background after local state is already cleared, so neither a
        // failure nor an error reply restores the device binding.
        ApiClient.getAuthApiService().logout(loginToken, logoutBody).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // 无论成功失败，本地已清除，不影响用户
            }
            
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Only the failure is logged; the response callback above ignores every reply.
                LogUtil.e("MineFragment", "服务器设备退出失败: " + t.getMessage());
                // 本地已清除，不影响用户
            }
        });
    }
    
    /**
     * 退出当前连接的设备（仅设备号登录使用）
     */
    private void logoutCurrentDevice() {
        // 清除登录信息（token、userId等）
        PreferenceUtil.clearAuth(requireContext());
        // Clears the token and the logged-in device id, then tells listeners through the same
        // in-app broadcast used by logoutDeviceOnly.
        PreferenceUtil.clearLoggedInDeviceId(requireContext());
        
        // 通知设置页面：清空所有配置
        Intent settingsChangeIntent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
        settingsChangeIntent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(settingsChangeIntent);
    }
    
    /**
     * 显示设备不存在提示对话框
     */
    private void showDeviceMissingDialog() {
        // Non-cancelable, so OK is the only way to close it, and OK is the only place the
        // phone-login branch resets sIsHandlingExpired.
        new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_App_AlertDialog)
                .setTitle("设备已不可用")
                .setMessage("该设备已被删除或不可用，如需继续使用请联系管理员")
                .setPositiveButton("确定", (dialog, which) -> {
                    sIsHandlingExpired = false;
                })
                .setCancelable(false)
                .show();
    }
    
    /**
     * 显示过期提示对话框
     */
    private void showExpiredDialog() {
        // Same pattern as the device-missing dialog; back or an outside tap cannot dismiss it and
        // leave the guard set.
        new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_App_AlertDialog)
                .setTitle("设备已过期")
                .setMessage("该设备不在有效期内，请购买后继续使用")
                .setPositiveButton("确定", (dialog, which) -> {
                    sIsHandlingExpired = false;
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Every view is looked up once here. Only tvBalance and the wallet card are null-checked; the
     * other lookups must exist in fragment_mine or the listener calls below throw.
     */
    private void initViews(View view) {
        tvTitle = view.findViewById(R.id.tvTitle);
        tvDeviceCountSummary = view.findViewById(R.id.tvDeviceCountSummary);
        tvBalance = view.findViewById(R.id.tvBalance);
        btnSettings = view.findViewById(R.id.btnSettings);
        layoutNotLoggedIn = view.findViewById(R.id.layoutNotLoggedIn);
        layoutLoggedIn = view.findViewById(R.id.layoutLoggedIn);
        btnPhoneLogin = view.findViewById(R.id.btnPhoneLogin);
        btnDeviceLogin = view.findViewById(R.id.btnDeviceLogin);
        rowMineDeviceManage = view.findViewById(R.id.rowMineDeviceManage);
        rowMineOrder = view.findViewById(R.id.rowMineOrder);
        rowMineHelp = view.findViewById(R.id.rowMineHelp);
        rowMineAbout = view.findViewById(R.id.rowMineAbout);
        layoutUseWeb = view.findViewById(R.id.layoutUseWeb);

        // 点击设置按钮跳转到设置 Activity
        btnSettings.setOnClickListener(v -> {
            // 跳转到设置 Activity
            Intent intent = new Intent(requireContext(), SettingsActivity.class);
            startActivity(intent);
        });

        // 点击标题跳转到用户中心
        tvTitle.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), UserCenterActivity.class);
            startActivity(intent);
        });

        // 点击设备数量跳转到设备管理
        tvDeviceCountSummary.setOnClickListener(v -> {
            // The device-count text and the device-management row below open the same screen.
            Intent intent = new Intent(requireContext(), DeviceManagerActivity.class);
            startActivity(intent);
        });

        // 点击手机号登录跳转到手机号登录页面
        btnPhoneLogin.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), LoginNewPhoneActivity.class);
            startActivity(intent);
        });
        
        // 点击设备号登录跳转到设备号登录页面
        btnDeviceLogin.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), LoginDeviceActivity.class);
            startActivity(intent);
        });
        
        // 设备管理入口
        rowMineDeviceManage.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), DeviceManagerActivity.class);
            startActivity(intent);
        });
        
        // 账单入口
        rowMineOrder.setOnClickListener(v -> {
            // The login check lives in openBillActivity, so a logged-out tap only shows a toast.
            openBillActivity();
        });
        
        // 点击钱包卡片
        View cardWallet = view.findViewById(R.id.cardWallet);
        // The wallet card is looked up locally and not kept as a field, because only its click
        // listener needs it.
        if (cardWallet != null) {
            cardWallet.setOnClickListener(v -> {
                openWalletActivity();
            });
        }
        
        // 点击余额文本（用于重试）
        if (tvBalance != null) {
            // Taps do something only in retry mode; the flag is cleared before loadWalletInfo,
            // which also restores the normal text size.
            tvBalance.setOnClickListener(v -> {
                // 如果是重试模式，点击后重新加载
                if (isBalanceInRetryMode) {
                    isBalanceInRetryMode = false;
                    loadWalletInfo();
                }
            });
        }
        
        // 使用帮助入口
        rowMineHelp.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), HelpActivity.class);
            startActivity(intent);
        });
        
        // 关于入口
        rowMineAbout.setOnClickListener(v -> {
            showAboutDialog();
        });
        
        // 使用web端入口
        layoutUseWeb.setOnClickListener(v -> {
            showUseWebDialog();
        });
    }
    
    /**
     * 打开钱包页面
     */
    private void openWalletActivity() {
        // Uses the preference login state, not the hosting activity's, so the gate is the same on
        // any host.
        if (!PreferenceUtil.isLoggedIn(requireContext())) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(requireContext(), WalletActivity.class);
        startActivity(intent);
    }
    
    /**
     * 打开账单页面
     */
    private void openBillActivity() {
        if (!PreferenceUtil.isLoggedIn(requireContext())) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(requireContext(), BillActivity.class);
        startActivity(intent);
    }
    
    /**
     * 显示使用web端提示对话框
     */
    private void showUseWebDialog() {
        // The same string is used in the message and on the clipboard, so what is shown and what
        // is copied always match.
        String webUrl = "https://admin.example/user";
        String message = "您可以使用电脑浏览器访问网页端，更方便地管理设备、查看数据等。\n\n"
                + "网页地址：\n"
                + webUrl + "\n\n"
                + "点击\"复制链接\"后将地址复制到剪贴板，方便粘贴到浏览器打开。";
        
        new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_App_AlertDialog)
                .setTitle("管理后台")
                .setMessage(message)
                .setPositiveButton("复制链接", (dialog, which) -> {
                    // 复制链接到剪贴板
                    ClipboardManager clipboard = 
                        (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // getSystemService can return null, in which case the user sees a failure
                    // toast instead of a copy.
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("网页地址", webUrl);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(requireContext(), "链接已复制到剪贴板", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(), "复制失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }
    
    /**
     * 显示关于对话框
     */
    private void showAboutDialog() {
        String appName = getString(R.string.app_name);
        String versionName;
        try {
            PackageInfo pi = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("MineFragment", "versionName", e);
            // If the package lookup fails the version becomes empty, which the message below shows
            // as "-".
            versionName = "";
        }
        
        new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_App_AlertDialog)
                .setTitle(R.string.mine_about_title)
                .setMessage(getString(R.string.mine_about_message, appName, versionName.isEmpty() ? "-" : versionName))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * 更新登录状态显示
     */
    private void updateLoginState() {
        boolean isLoggedIn;
        // In the home container the activity's own login state is used; under any other host the
        // stored preference decides.
        if (getActivity() instanceof HomeContainerActivity) {
            HomeContainerActivity activity = (HomeContainerActivity) getActivity();
            isLoggedIn = activity.isLoggedIn();
        } else {
            // 从 PreferenceUtil 直接读取登录状态
            isLoggedIn = PreferenceUtil.isLoggedIn(requireContext());
        }
        
        // 检测登录状态是否变化（登录/退出时清除缓存）
        if (isLoggedIn != isLoggedInLastTime) {
            // Example: after logged-in then logged-out, the cache is dropped, so a later login
            // under another account does not first show the old balance.
            cachedBalance = null; // 清除余额缓存
            isLoggedInLastTime = isLoggedIn;
        }
        
        if (isLoggedIn) {
            // 已登录：显示登录区域，隐藏未登录区域
            layoutNotLoggedIn.setVisibility(View.GONE);
            layoutLoggedIn.setVisibility(View.VISIBLE);
            
            // 显示手机号作为标题
            String phone = PreferenceUtil.getPhone(requireContext());
            if (phone != null && !phone.isEmpty()) {
                tvTitle.setText(phone);
            } else {
                tvTitle.setText("我的");
            }
            
            // 初始化显示"--"，等待接口返回后更新
            tvDeviceCountSummary.setText("设备数量：--");
            
            // 初始化显示"--"，等待接口返回后更新
            if (tvBalance != null) {
                // Reset to "--" before loading; loadWalletInfo then shows the cached balance at
                // once if there is one.
                tvBalance.setText("--");
            }
            
            // 加载钱包余额
            loadWalletInfo();
            
            // 加载设备数量
            loadDeviceStatsForTopBar();
        } else {
            // 未登录：隐藏登录区域，显示未登录区域
            layoutNotLoggedIn.setVisibility(View.VISIBLE);
            // The balance and count texts are not reset here; they sit inside the hidden panel and
            // are overwritten on the next logged-in render.
            layoutLoggedIn.setVisibility(View.GONE);
            tvTitle.setText("我的");
        }
    }

    /**
     * 加载钱包余额（一次性获取，不轮询）
     */
    private void loadWalletInfo() {
        // Null when initViews has not run or the layout lacks the view; the guard makes this a
        // no-op instead of a crash.
        if (tvBalance == null) return;
        
        // 有缓存值时先显示缓存值
        if (cachedBalance != null) {
            // The cached value shows first and is replaced when the reply arrives, or by the retry
            // text on failure.
            tvBalance.setText(cachedBalance);
        }
        
        // This undoes showBalanceRetry (retry flag set, 14sp text) before every return below, so
        // even the "--" states use the normal size.
        isBalanceInRetryMode = false;
        tvBalance.setTextSize(28); // 恢复正常字号
        
        // 检查登录状态
        if (!PreferenceUtil.isLoggedIn(requireContext())) {
            tvBalance.setText("--");
            cachedBalance = null;
            return;
        }
        
        // 检查是否是手机号登录（钱包只在手机号登录下有效）
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        // The wallet applies only to phone login; any other method, including a null method, shows
        // "--" and drops the cache.
        if (!"phone".equals(loginMethod)) {
            tvBalance.setText("--");
            cachedBalance = null;
            return;
        }
        
        // 在 API 调用前就获取认证头，确保在主线程中获取
        String authHeader = PreferenceUtil.getAuthHeader(requireContext());
        
        // 只调用一次钱包查询接口，不轮询
        ApiClient.getWalletApiService().getBalance(authHeader).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // A reply that arrives after the fragment has left its activity is ignored.
                if (!isAdded() || getActivity() == null) return;
                
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse apiResponse = response.body();
                        if (apiResponse.isSuccess()) {
                            String balance = apiResponse.getBalance();
                            // A null or empty balance is shown as "--", but the raw value is still
                            // cached as the last successful result.
                            if (balance == null || balance.isEmpty()) {
                                tvBalance.setText("--");
                            } else {
                                tvBalance.setText(balance);
                            }
                            cachedBalance = balance; // 保存成功的余额值
                            // Returning here is the only way to avoid the retry prompt; any failed
                            // or unsuccessful body falls through to showBalanceRetry.
                            return; // 成功，直接返回
                        }
                    }
                    // 失败情况，显示重试（只提供手动重试）
                    showBalanceRetry();
                } catch (Exception e) {
                    // 异常情况也显示重试
                    LogUtil.e("MineFragment", "解析余额失败", e);
                    // Errors thrown while reading the body also end in the retry prompt rather
                    // than a blank balance.
                    showBalanceRetry();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!isAdded() || getActivity() == null) return;
                
                // 请求失败，显示重试（只提供手动重试）
                LogUtil.e("MineFragment", "loadWalletInfo onFailure: " + t.getMessage());
                // Network failures get the same manual retry prompt; nothing retries on its own.
                showBalanceRetry();
            }
        });
    }
    
    
    /**
     * 显示余额加载重试提示
     */
    private void showBalanceRetry() {
        if (tvBalance == null) return;
        
        // 加载失败时显示提示文案并支持点击重试
        tvBalance.setText("加载失败,点击重试");
        // A smaller size makes the longer prompt fit where the 28sp balance normally sits;
        // loadWalletInfo sets 28 again.
        tvBalance.setTextSize(14); // 字体调小
        // Arms the tap handler on tvBalance, so the next tap reloads once.
        isBalanceInRetryMode = true; // 标记进入重试模式
    }
    
    /**
     * 加载设备数量（用于顶部栏显示）
     * 设备数量 = 设备列表长度
     */
    private void loadDeviceStatsForTopBar() {
        if (tvDeviceCountSummary == null) return;
        
        // 如果未登录，直接返回（保持"--"）
        if (!PreferenceUtil.isLoggedIn(requireContext())) return;
        
        // 只有手机号登录才能查询设备列表
        String loginMethod = PreferenceUtil.getLoginMethod(requireContext());
        // The device list is queried only for phone login; otherwise the "--" placed by
        // updateLoginState stays.
        if (!"phone".equals(loginMethod)) {
            return; // 非手机号登录，保持"--"
        }
        
        String token = PreferenceUtil.getToken(requireContext());
        // Without a token no request is sent and the count stays "--".
        if (token == null || token.isEmpty()) return;
        
        // The header is built here from the raw token, whereas the wallet and logout calls use
        // PreferenceUtil.getAuthHeader.
        String authHeader = "Bearer " + token;
        
        // 调用接口获取设备列表
        ApiClient.getDeviceApiService().getDevices(authHeader).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!isAdded() || getActivity() == null) return;
                
                // Starting at 0 means any reply, even an error status or a null list, shows
                // "设备数量：0"; only onFailure leaves "--". For example, a body with three devices
                // gives "设备数量：3".
                int deviceCount = 0;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse apiResponse = response.body();
                        if (apiResponse.isSuccess() && apiResponse.getDevices() != null) {
                            deviceCount = apiResponse.getDevices().size();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("MineFragment", "解析设备列表失败", e);
                }
                // Set after the try block, so a parse error still shows the count reached so far,
                // which is 0.
                tvDeviceCountSummary.setText("设备数量：" + deviceCount);
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // 请求失败，保持显示"--"
                LogUtil.e("MineFragment", "loadDeviceStatsForTopBar onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * 刷新登录状态并检查设备状态（在 HomeContainerActivity 中调用）
     */
    public void refresh() {
        // The UI updates at once from local state, then again when the expiry check returns. If an
        // expiry flow is already open, only the first update happens. Before its views exist (the
        // tab chosen in the activity's onCreate) onResume does this instead.
        if (getView() == null) return;
        // The UI is redrawn from local state first, so the page updates even when
        // checkDeviceStatus returns early under the guard.
        updateLoginState();
        checkDeviceStatus();
    }
}
