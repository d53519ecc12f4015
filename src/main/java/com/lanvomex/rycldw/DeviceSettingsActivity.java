/*
 * Settings screen for one device: it works out which device it acts on, opens a separate edit
 * screen for each settings row, and offers two server actions, force logout and removal from the
 * account. deviceId is set once in onCreate, and every row listener and both network calls read
 * it. Each server action runs only after the user confirms a dialog. Results come back through
 * Retrofit callbacks, which show a toast and close the screen when the server reports success.
 * Removing the device this install is logged in as also clears the stored login state and sends an
 * app-internal settings broadcast.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceSettingsActivity extends BaseActivity {

    /**
     * Comes from the "device_id" extra, or from the stored current device when that extra is
     * missing or empty; it can still end up null or empty, which both server actions check before
     * sending anything.
     */
    private String deviceId;
    private ImageButton btnBack;
    private LinearLayout layoutModifyVehicleInfo;
    private LinearLayout layoutModifyDeviceType;
    private LinearLayout layoutModifyDeviceGroup;
    private LinearLayout layoutModifyDevicePassword;
    private LinearLayout layoutModifyServerAddress;
    private LinearLayout layoutModifyLocationInterval;
    private LinearLayout layoutLoginStrategy;
    private Button btnForceLogout;
    private Button btnDeleteDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        deviceId = getIntent().getStringExtra("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = PreferenceUtil.getCurrentDeviceId(this);
        }
        // initViews must run before the three setup calls because they call setOnClickListener on
        // the view fields it fills; reversing the order would throw a NullPointerException.
        initViews();
        setupClickListeners();
        setupForceLogout();
        setupDeleteDevice();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        layoutModifyVehicleInfo = findViewById(R.id.layoutModifyVehicleInfo);
        layoutModifyDeviceType = findViewById(R.id.layoutModifyDeviceType);
        layoutModifyDeviceGroup = findViewById(R.id.layoutModifyDeviceGroup);
        layoutModifyDevicePassword = findViewById(R.id.layoutModifyDevicePassword);
        layoutModifyServerAddress = findViewById(R.id.layoutModifyServerAddress);
        layoutModifyLocationInterval = findViewById(R.id.layoutModifyLocationInterval);
        layoutLoginStrategy = findViewById(R.id.layoutLoginStrategy);
        btnForceLogout = findViewById(R.id.btnForceLogout);
        btnDeleteDevice = findViewById(R.id.btnDeleteDevice);
    }

    /**
     * Each row starts its editor with the resolved id under the same "device_id" key this screen
     * reads, so a fallback id from preferences is passed on as well.
     */
    private void setupClickListeners() {
        btnBack.setOnClickListener(v -> finish());
        layoutModifyVehicleInfo.setOnClickListener(v -> {
            Intent intent = new Intent(DeviceSettingsActivity.this, ModifyVehicleInfoActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
        layoutModifyDeviceType.setOnClickListener(v -> {
            Intent intent = new Intent(DeviceSettingsActivity.this, ModifyDeviceTypeActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
        layoutModifyDeviceGroup.setOnClickListener(v -> {
            Intent intent = new Intent(DeviceSettingsActivity.this, ModifyDeviceGroupActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
        layoutModifyDevicePassword.setOnClickListener(v -> {
            Intent intent = new Intent(DeviceSettingsActivity.this, ModifyDevicePasswordActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
        layoutModifyServerAddress.setOnClickListener(v -> {
            Intent intent = new Intent(DeviceSettingsActivity.this, ModifyServerAddressActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
        layoutModifyLocationInterval.setOnClickListener(v -> {
            Intent intent = new Intent(DeviceSettingsActivity.this, ModifyLocationIntervalActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
        layoutLoginStrategy.setOnClickListener(v -> {
            Intent intent = new Intent(DeviceSettingsActivity.this, LoginStrategyActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
    }

    /**
     * The dialog only collects confirmation; no request is sent unless the positive button is
     * pressed, and the negative button just dismisses it.
     */
    private void setupForceLogout() {
        btnForceLogout.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                    .setTitle("确认强制下线")
                    .setMessage("确定要强制该设备编号下线吗？该设备编号会退出登录状态，以便其他设备登录。")
                    .setPositiveButton("确定", (dialog, which) -> doForceLogout())
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    /**
     * Sends the id as a one-entry map keyed "deviceId" together with the stored auth header;
     * unlike deletion, the header itself is not checked here.
     */
    private void doForceLogout() {
        if (deviceId == null || deviceId.isEmpty()) {
            Toast.makeText(this, "设备编号无效", Toast.LENGTH_SHORT).show();
            return;
        }
        String auth = PreferenceUtil.getAuthHeader(this);
        Map<String, String> body = new HashMap<>();
        body.put("deviceId", deviceId);
        Call<ApiResponse> call = ApiClient.getDeviceApiService().forceLogout(auth, body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // A non-2xx status and a 2xx response without a body both end in the generic
                // request-failed toast, so the server message is read only from a parsed body.
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse res = response.body();
                    // The server's message is shown whatever the outcome (a fallback when it has
                    // none). The screen closes only when the server reports success.
                    String msg = res.getMessage() != null ? res.getMessage() : (res.isSuccess() ? "已强制下线" : "强制下线失败");
                    Toast.makeText(DeviceSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
                    if (res.isSuccess()) {
                        finish();
                    }
                } else {
                    Toast.makeText(DeviceSettingsActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Transport errors show the exception message after the fixed prefix, and the
                // screen stays open so the user can retry.
                Toast.makeText(DeviceSettingsActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupDeleteDevice() {
        btnDeleteDevice.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                    .setTitle("删除设备")
                    .setMessage("确定从账号中移除该设备吗？移除后需重新绑定。")
                    .setPositiveButton("删除", (dialog, which) -> doDeleteDevice())
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    /**
     * Unlike force logout, this requires a plausible auth header: a null header or one shorter
     * than 10 characters (a 9-character value, for example) shows the not-logged-in toast and no
     * request is made.
     */
    private void doDeleteDevice() {
        if (deviceId == null || deviceId.isEmpty()) {
            Toast.makeText(this, "设备编号无效", Toast.LENGTH_SHORT).show();
            return;
        }
        String auth = PreferenceUtil.getAuthHeader(this);
        if (auth == null || auth.length() < 10) {
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The id goes straight to the unbind call as an argument rather than in a request body.
        Call<ApiResponse> call = ApiClient.getDeviceApiService().unbindDevice(auth, deviceId);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The response can arrive after the user has left the screen, so toasts and finish
                // are skipped once the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Success needs all three conditions: an HTTP 2xx status, a parsed body and that
                // body's success flag; any one missing falls through to the failure branch.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    String loggedInId = PreferenceUtil.getLoggedInDeviceId(DeviceSettingsActivity.this);
                    // Local state is reset only when the removed device is the one stored as
                    // logged in. The logged-in id is cleared, the current device is set to null
                    // and the server-connect flag is turned off, so stored state no longer points
                    // at a device the account has lost.
                    if (loggedInId != null && loggedInId.equals(deviceId)) {
                        PreferenceUtil.clearLoggedInDeviceId(DeviceSettingsActivity.this);
                        PreferenceUtil.saveCurrentDeviceId(DeviceSettingsActivity.this, null);
                        PreferenceUtil.setNeedConnectServer(DeviceSettingsActivity.this, false);
                        Intent settingsChangedIntent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
                        // Limiting the broadcast to this package means only receivers in this app
                        // get the settings-changed action.
                        settingsChangedIntent.setPackage(getPackageName());
                        sendBroadcast(settingsChangedIntent);
                    }
                    Toast.makeText(DeviceSettingsActivity.this, "已删除设备", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A body with a null message and a failed HTTP response (null body) both show
                    // the same delete-failed fallback; otherwise the server's own message is
                    // shown.
                    String msg = response.body() != null ? response.body().getMessage() : "删除失败";
                    Toast.makeText(DeviceSettingsActivity.this, msg != null ? msg : "删除失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // The same lifecycle guard as in onResponse, so a late network error does not
                // toast over a screen that has already closed.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Toast.makeText(DeviceSettingsActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
