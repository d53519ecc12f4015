/*
 * Lets the user view and change the plate number of one device, taken from an intent extra or else
 * the stored current device. On creation it fetches the device detail to prefill the plate field
 * and cache the plate for that device. On save it checks the input locally, sends it with the
 * device ID, and closes the screen once the server reports success.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.databinding.ActivityModifyVehicleInfoBinding;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModifyVehicleInfoActivity extends BaseActivity {
    private ActivityModifyVehicleInfoBinding binding;
    /**
     * Checked to be non-empty in onCreate before any request uses it.
     */
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityModifyVehicleInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 获取传递的设备ID，如果没有则使用当前设备
        deviceId = getIntent().getStringExtra("device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = PreferenceUtil.getCurrentDeviceId(this);
        }

        // With no device from either source, the screen closes before binding listeners or loading
        // anything.
        if (deviceId == null || deviceId.isEmpty()) {
            Toast.makeText(this, "未选择设备", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 显示设备编号
        binding.tvDeviceId.setText("设备编号: " + deviceId);

        // 返回按钮
        binding.btnBack.setOnClickListener(v -> finish());

        // 保存按钮
        binding.btnSave.setOnClickListener(v -> saveVehicleInfo());

        // 加载当前车辆信息
        loadCurrentVehicleInfo();
    }

    /**
     * 加载当前车牌号
     */
    private void loadCurrentVehicleInfo() {
        // Without a token the field stays empty and nothing is requested.
        String token = PreferenceUtil.getToken(this);
        if (TextUtils.isEmpty(token)) {
            return;
        }

        String bearer = "Bearer " + token;

        Call<ApiResponse> call = ApiClient.getDeviceApiService().getDeviceDetail(bearer, deviceId);

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // 检查Activity状态，防止已销毁的Activity处理回调
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        String plateNumber = apiResponse.getPlateNumber();
                        // An empty plate from the server leaves both the field and the cache
                        // unchanged, so nothing already typed is cleared.
                        if (!TextUtils.isEmpty(plateNumber)) {
                            binding.etPlateNumber.setText(plateNumber);
                            // Cached per device only when the server returned a non-empty plate.
                            PreferenceUtil.saveDevicePlate(binding.etPlateNumber.getContext(), deviceId, plateNumber);
                        }
                    }
                }
            }

            // Any network failure leaves the field as it is and shows nothing.
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // 加载失败时忽略
            }
        });
    }

    /**
     * 保存车牌号
     */
    private void saveVehicleInfo() {
        // Trimmed first, so a plate of only spaces counts as empty.
        String plateNumber = binding.etPlateNumber.getText().toString().trim();

        if (TextUtils.isEmpty(plateNumber)) {
            Toast.makeText(this, "请输入车牌号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The limit counts characters after trimming: a 21-character plate is rejected and a
        // 20-character plate is accepted.
        if (plateNumber.length() > 20) {
            Toast.makeText(this, "车牌号长度不能超过20位", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled to stop repeat submits; each later exit path enables it again unless the screen
        // is closing.
        binding.btnSave.setEnabled(false);

        String token = PreferenceUtil.getToken(this);
        // Unlike loading, a missing token at save time closes the screen after the prompt.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            binding.btnSave.setEnabled(true);
            finish();
            return;
        }

        String bearer = "Bearer " + token;

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("plateNumber", plateNumber);

        Call<ApiResponse> call = ApiClient.getDeviceApiService().updateVehicleInfo(bearer, params);
        
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // 检查Activity状态，防止已销毁的Activity处理回调
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                // Enabled again before the result is inspected, so a failed save can be retried.
                binding.btnSave.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        Toast.makeText(ModifyVehicleInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        LogUtil.i("ModifyVehicleInfoActivity", "车牌号修改成功");
                        finish();
                    } else {
                        // A rejected save shows the server's own message as it is, with no prefix.
                        Toast.makeText(ModifyVehicleInfoActivity.this, 
                            apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The HTTP status code is logged only for unsuccessful or empty responses.
                    LogUtil.e("ModifyVehicleInfoActivity", "修改失败 - code: " + response.code());
                    Toast.makeText(ModifyVehicleInfoActivity.this, 
                        "修改失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                binding.btnSave.setEnabled(true);
                LogUtil.e("ModifyVehicleInfoActivity", "修改失败: " + t.getMessage());
                Toast.makeText(ModifyVehicleInfoActivity.this, 
                    "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
