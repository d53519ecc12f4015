/*
 * Shows and edits whether a device may stay logged in on several devices at once. onCreate picks
 * the device id from the intent extra or else the stored current device, fetches the current
 * setting in the background and wires the save button. The fetched value is kept in
 * originalAllowMultiLogin and sent with the switch state on save, so the server gets both old and
 * new values. Every network callback that touches the UI first returns early if the activity is
 * finishing or destroyed.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.databinding.ActivityLoginStrategyBinding;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录策略页面（允许多设备同时登录开关）
 */
public class LoginStrategyActivity extends BaseActivity {

    private ActivityLoginStrategyBinding binding;
    private String deviceId;
    /** 进入页面时从后端获取的原始登录策略 */
    private boolean originalAllowMultiLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginStrategyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String fromIntent = getIntent().getStringExtra("device_id");
        // An empty extra counts as absent; the stored fallback may itself be null, which the label
        // below shows as "--".
        deviceId = (fromIntent != null && !fromIntent.isEmpty())
                ? fromIntent
                : PreferenceUtil.getCurrentDeviceId(this);
        binding.tvDeviceId.setText(deviceId != null ? "设备编号：" + deviceId : "设备编号：--");

        binding.btnBack.setOnClickListener(v -> finish());
        // The request is asynchronous, so the switch shows its layout default until the response
        // arrives.
        loadLoginStrategy();
        binding.btnSave.setOnClickListener(v -> saveLoginStrategy());
    }

    private void loadLoginStrategy() {
        String authHeader = PreferenceUtil.getAuthHeader(this);
        // With no stored auth header nothing is fetched, and both the switch and
        // originalAllowMultiLogin keep their defaults.
        if (authHeader == null || authHeader.isEmpty()) return;

        ApiClient.getDeviceApiService().getLoginStrategy(authHeader, deviceId)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Prevents using binding after the page has gone away.
                        if (isFinishing() || isDestroyed()) return;
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Object data = response.body().getData();
                            if (data instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> map = (Map<String, Object>) data;
                                Object v = map.get("allowMultiLogin");
                                if (v != null) {
                                    Boolean allow = null;
                                    if (v instanceof Boolean) allow = (Boolean) v;
                                    else if (v instanceof Number) allow = ((Number) v).intValue() != 0;
                                    // Any other type leaves the switch and the stored original
                                    // value unchanged.
                                    if (allow != null) {
                                        originalAllowMultiLogin = allow;
                                        binding.switchAllowMultiLogin.setChecked(allow);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // A failed fetch is only logged; the page stays usable with the default
                        // values.
                        LogUtil.e("LoginStrategyActivity", "获取登录策略失败: " + t.getMessage());
                    }
                });
    }

    private void saveLoginStrategy() {
        boolean allowMultiLogin = binding.switchAllowMultiLogin.isChecked();
        String authHeader = PreferenceUtil.getAuthHeader(this);
        if (authHeader == null || authHeader.isEmpty()) {
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled so repeated taps cannot send overlapping saves; both callbacks enable it again
        // unless the activity is already closing.
        binding.btnSave.setEnabled(false);

        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", deviceId);
        body.put("allowMultiLogin", allowMultiLogin);
        // The new value goes as a boolean but the original as 1 or 0; e.g. turning the switch off
        // after loading true sends allowMultiLogin=false and originalAllowMultiLogin=1.
        body.put("originalAllowMultiLogin", originalAllowMultiLogin ? 1 : 0);

        ApiClient.getDeviceApiService().updateLoginStrategy(authHeader, body)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (isFinishing() || isDestroyed()) return;
                        binding.btnSave.setEnabled(true);
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse res = response.body();
                            if (res.isSuccess()) {
                                Toast.makeText(LoginStrategyActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                // A successful save closes the page and returns to the previous
                                // screen.
                                finish();
                            } else {
                                String msg = res.getMessage();
                                LogUtil.e("LoginStrategyActivity", "保存登录策略失败, success=false, msg=" + msg + ", code=" + res.getCode());
                                // Shows the server's message when there is one, else a generic
                                // failure text.
                                Toast.makeText(LoginStrategyActivity.this, msg != null ? msg : "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Covers HTTP error codes and responses with an empty body.
                            Toast.makeText(LoginStrategyActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        binding.btnSave.setEnabled(true);
                        LogUtil.e("LoginStrategyActivity", "保存登录策略失败: " + t.getMessage());
                        Toast.makeText(LoginStrategyActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
