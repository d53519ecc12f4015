/*
 * Shared base for pages that edit one setting of a device. onCreate resolves the device id from
 * the device_id extra or the current device, shows it, wires back and save, then loadDetail
 * fetches the detail and passes a successful result to onDetailLoaded so the subclass can fill in
 * current values. Save calls the subclass save, which validates and hands its own Retrofit call to
 * submit; submit disables the button, runs onSaved and closes on success, or re-enables it and
 * shows an error. notifySettingsChanged broadcasts inside the package only when the edited device
 * is the current one.
 */
package com.lanvomex.rycldw.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 设备设置中单项修改页的基类: 取 extra device_id(缺省为当前设备), 加载设备详情回填当前值,
 * 保存成功后提示并关闭。布局需含 btnBack、tvDeviceId、btnSave。
 */
public abstract class BaseDeviceEditActivity extends BaseActivity {

    /**
     * Never empty once onCreate has passed its checks, so subclasses can rely on it in save and
     * onDetailLoaded.
     */
    protected String deviceId;
    /**
     * Assigned in onCreate; submit disables it during a request and re-enables it in every
     * callback that keeps the page open.
     */
    protected MaterialButton btnSave;

    protected abstract int getLayoutId();

    /** 设备详情加载成功, 回填当前值 */
    protected abstract void onDetailLoaded(ApiResponse detail);

    /** 校验输入并调用 {@link #submit} */
    protected abstract void save();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // An explicit extra wins; a missing or empty one falls back to the current device.
        deviceId = getIntent().getStringExtra("device_id");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = PreferenceUtil.getCurrentDeviceId(this);
        }
        // Finishing here returns before btnSave is assigned and before loadDetail, so no request
        // is made for an unknown device.
        if (TextUtils.isEmpty(deviceId)) {
            Toast.makeText(this, "未选择设备", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tvDeviceId)).setText("设备编号: " + deviceId);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(v -> save());
        // Started after the buttons are wired, so saving works even if the detail never loads;
        // onDetailLoaded is then simply not called.
        loadDetail();
    }

    private void loadDetail() {
        ApiClient.getDeviceApiService().getDeviceDetail(PreferenceUtil.getAuthHeader(this), deviceId)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (isFinishing() || isDestroyed()) return;
                        // A failed or unsuccessful detail response is dropped without a message;
                        // the fields keep their initial values.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            onDetailLoaded(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // No finishing check here because only a log line is written.
                        LogUtil.w(getClass().getSimpleName(), "加载设备详情失败: " + t.getMessage());
                    }
                });
    }

    /** 提交修改; 成功后执行 onSaved(缓存新值), 提示并关闭 */
    protected void submit(Call<ApiResponse> call, Runnable onSaved) {
        // Disabled before enqueue so a second tap cannot start a parallel save.
        btnSave.setEnabled(false);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                btnSave.setEnabled(true);
                ApiResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    // onSaved runs before finish, while the page still exists, and never runs on
                    // failure.
                    onSaved.run();
                    Toast.makeText(BaseDeviceEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(BaseDeviceEditActivity.this, res != null ? res.getMessage() : "修改失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                btnSave.setEnabled(true);
                LogUtil.e(getClass().getSimpleName(), "修改失败: " + t.getMessage());
                Toast.makeText(BaseDeviceEditActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 修改的是当前设备时通知首页与定位服务重读配置 */
    protected void notifySettingsChanged() {
        // The broadcast is limited to this package, so only the app's own receivers, such as the
        // location service listening for SETTINGS_CHANGED, get it.
        if (deviceId.equals(PreferenceUtil.getCurrentDeviceId(this))) {
            Intent intent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }
}
