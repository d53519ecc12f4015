/*
 * Shows the devices this phone has logged in with before, other than the current one, read from
 * preferences, and lets the user switch to one, delete one, or open the login screen to add one.
 * Tapping a row posts a switch request; on success the new token, device id, login method and
 * multi-login flag are stored and the home screen is opened. A second lookup, made with the new
 * token, then saves the device's plate, server addresses, ports, interval and type, and broadcasts
 * change notices. Only after that lookup ends does the foreground service get started.
 */
package com.lanvomex.rycldw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.AuthResponse;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 切换设备页面
 * 显示已登录设备列表，支持切换、删除，新增跳转到 LoginDeviceActivity
 */
public class SwitchDeviceActivity extends BaseActivity {
    /**
     * Hidden, and swapped with layoutEmpty, whenever the filtered device list is empty.
     */
    private RecyclerView recyclerView;
    private LinearLayout layoutEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_device);

        recyclerView = findViewById(R.id.recyclerView);
        layoutEmpty = findViewById(R.id.layoutEmpty);

        // 返回按钮
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // 新增设备按钮
        findViewById(R.id.btnAddDevice).setOnClickListener(v -> {
            // Finishing here means going back from the login screen skips this list, which could
            // be stale once a device is added.
            Intent intent = new Intent(this, LoginDeviceActivity.class);
            startActivity(intent);
            finish();
        });

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // Each device id saved by earlier logins; the current one is filtered out next so the user
        // cannot switch to the device already in use.
        List<String> deviceList = PreferenceUtil.getLoggedInDeviceList(this);
        // 排除当前设备
        String currentDeviceId = PreferenceUtil.getCurrentDeviceId(this);
        // Removes only the first match; if the current id is null or not in the list, nothing is
        // removed.
        deviceList.remove(currentDeviceId);

        if (deviceList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
            // A fresh adapter is attached on each call, so calling this again after a preference
            // change rebuilds the rows from stored data.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new DeviceAdapter(deviceList));
        }
    }

    private void switchToDevice(String deviceId) {
        // Still the stored header of the device in use; the new device's token only arrives in the
        // response.
        String authHeader = PreferenceUtil.getAuthHeader(this);

        Map<String, String> body = new HashMap<>();
        body.put("deviceId", deviceId);
        // The Android ID serves as the phone's identifier, sent with every switch request.
        body.put("phoneFeatureCode", getPhoneFeatureCode());

        ApiClient.getAuthApiService().switchDevice(authHeader, body)
                .enqueue(new Callback<AuthResponse>() {
                    @Override
                    public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                        // The reply may arrive after the user has left; returning here keeps
                        // toasts and navigation off a closing activity.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (response.isSuccessful() && response.body() != null) {
                            AuthResponse data = response.body();
                            if (data.isSuccess()) {
                                PreferenceUtil.saveToken(SwitchDeviceActivity.this, data.getToken());
                                PreferenceUtil.saveCurrentDeviceId(SwitchDeviceActivity.this, deviceId);
                                PreferenceUtil.saveLoginMethod(SwitchDeviceActivity.this, "device");
                                // 标记登录成功
                                PreferenceUtil.onLoginSuccess(SwitchDeviceActivity.this);
                                // Only 1 counts as allowed: a value of 0, 2 or anything else
                                // stores false for this device.
                                int allowMultiLogin = data.getAllowMultiLogin();
                                PreferenceUtil.saveAllowMultiLogin(SwitchDeviceActivity.this,
                                        deviceId, allowMultiLogin == 1);

                                // 标记设备已切换
                                getSharedPreferences("device_prefs", Context.MODE_PRIVATE).edit()
                                        .putBoolean("device_changed", true).apply();
                                LogUtil.i("SwitchDeviceActivity", "设备切换成功: " + deviceId);

                                // 获取设备详情后按班次状态启动前台服务
                                fetchAndSaveDeviceConfig(deviceId, data.getToken(), () -> {
                                    // Runs whether the config lookup succeeds or fails, so the
                                    // service still starts with whatever configuration was saved
                                    // before.
                                    WorkcardForegroundService.startForegroundServiceIfShiftOn(SwitchDeviceActivity.this);
                                });

                                Toast.makeText(SwitchDeviceActivity.this,
                                        "已切换到设备 " + deviceId, Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(SwitchDeviceActivity.this, HomeContainerActivity.class);
                                // CLEAR_TOP drops any activities above an existing home screen, so
                                // back does not return to this list.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(SwitchDeviceActivity.this,
                                        data.getMessage(), Toast.LENGTH_SHORT).show();
                                // 从列表中移除无效设备
                                PreferenceUtil.removeLoggedInDeviceFromList(SwitchDeviceActivity.this, deviceId);
                                // The device the server rejected was just removed from
                                // preferences; rebuilding shows the list without it, or the empty
                                // view if none remain.
                                setupRecyclerView();
                            }
                        } else {
                            // Covers non-2xx replies and an empty body; the device stays in the
                            // list in both cases.
                            Toast.makeText(SwitchDeviceActivity.this, "切换失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthResponse> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        LogUtil.e("SwitchDeviceActivity", "切换设备失败: " + t.getMessage());
                        // A long toast about the server is shown when LogUtil.isServerUnreachable
                        // reports true; any other throwable gets the short generic message.
                        if (LogUtil.isServerUnreachable(t)) {
                            Toast.makeText(SwitchDeviceActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SwitchDeviceActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private String getPhoneFeatureCode() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取设备完整详情（车牌、服务地址、端口、定位间隔等）并保存
     */
    private void fetchAndSaveDeviceConfig(String deviceId, String token, Runnable onComplete) {
        // Built from the fresh token passed in rather than from preferences, so the lookup is
        // authorised as the device just switched to.
        String authHeader = "Bearer " + token;
        ApiClient.getDeviceApiService().lookupDevice(authHeader, deviceId).enqueue(new Callback<ApiResponse>() {
            // The switch callback calls finish() right after starting this lookup, so this usually
            // runs while the activity is finishing; there is no isFinishing check, so saving and
            // the completion callback still happen.
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse data = response.body();

                    // 保存所有设备配置
                    String plateNumber = data.getPlateNumber();
                    String address1 = data.getReceiveAddress1();
                    Integer port1 = data.getReceivePort1();
                    String address2 = data.getReceiveAddress2();
                    Integer port2 = data.getReceivePort2();
                    Integer interval = data.getLocationInterval();

                    // Ports become strings, with null kept as null, so a missing port is not
                    // stored as the text "null".
                    PreferenceUtil.saveAllDeviceConfig(SwitchDeviceActivity.this, deviceId, plateNumber,
                            address1, port1 != null ? String.valueOf(port1) : null,
                            address2, port2 != null ? String.valueOf(port2) : null,
                            interval, data.getDeviceType());

                    LogUtil.i("SwitchDeviceActivity", "设备完整配置已保存: plate=" + plateNumber +
                            ", addr1=" + address1 + ":" + port1 +
                            ", addr2=" + address2 + ":" + port2 +
                            ", interval=" + interval +
                            ", deviceType=" + data.getDeviceType());

                    // 发送广播通知设置已变更
                    Intent settingsIntent = new Intent(
                            "com.lanvomex.rycldw.SETTINGS_CHANGED");
                    // Setting the package limits delivery of both broadcasts to receivers inside
                    // this app.
                    settingsIntent.setPackage(getPackageName());
                    sendBroadcast(settingsIntent);

                    // 发送广播通知服务组件重读配置
                    Intent reloadIntent = new Intent(
                            "com.lanvomex.rycldw.RELOAD_CUSTOM_SERVERS");
                    reloadIntent.setPackage(getPackageName());
                    sendBroadcast(reloadIntent);
                    LogUtil.i("SwitchDeviceActivity", "已发送广播通知服务组件重读配置");
                }
                // Called even on an unsuccessful reply, so starting the service never depends on
                // the lookup succeeding.
                if (onComplete != null) {
                    onComplete.run();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Nothing is saved here; the preferences keep whatever configuration they held
                // before.
                LogUtil.e("SwitchDeviceActivity", "获取设备详情失败: " + t.getMessage());
                // 失败后仍然执行回调
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * 设备列表适配器
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
        /**
         * The same list object setupRecyclerView filtered; deleting a row removes the item from it
         * directly.
         */
        private final List<String> deviceList;

        DeviceAdapter(List<String> deviceList) {
            this.deviceList = deviceList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_switch_device, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(deviceList.get(position));
        }

        @Override
        public int getItemCount() {
            return deviceList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvDeviceId;
            private final TextView tvPlate;

            ViewHolder(View itemView) {
                super(itemView);
                tvDeviceId = itemView.findViewById(R.id.tvDeviceId);
                tvPlate = itemView.findViewById(R.id.tvPlate);
            }

            void bind(String deviceId) {
                tvDeviceId.setText(deviceId);
                // 显示已保存的车牌号
                String plate = PreferenceUtil.getDevicePlate(SwitchDeviceActivity.this, deviceId);
                tvPlate.setText(plate);

                itemView.setOnClickListener(v -> {
                    // The device id is captured per bind, so a recycled holder switches to the row
                    // it currently shows.
                    switchToDevice(deviceId);
                });

                itemView.findViewById(R.id.btnDelete).setOnClickListener(v -> {
                    // Preferences are updated first, so the device is removed from storage even if
                    // the row position cannot be resolved below.
                    PreferenceUtil.removeLoggedInDeviceFromList(SwitchDeviceActivity.this, deviceId);
                    // NO_POSITION is returned while the adapter is updating; the row is then left
                    // in place but is dropped from preferences.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Removing by index keeps deviceList and the adapter's positions in step
                        // before the removal is announced.
                        deviceList.remove(position);
                        notifyItemRemoved(position);
                    }
                    // Only shows the empty state; nothing in this adapter hides it again, since
                    // rows are never added here.
                    if (deviceList.isEmpty()) {
                        recyclerView.setVisibility(View.GONE);
                        layoutEmpty.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
