/*
 * Edits the automatic location interval in seconds for a device. The field starts from the locally
 * stored interval and is overwritten when the loaded detail has a positive value. save accepts
 * only a positive integer, sends it through the base class's submit, and in the callback stores it
 * and calls notifySettingsChanged.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseDeviceEditActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改设备的自动定位间隔(秒)
 */
public class ModifyLocationIntervalActivity extends BaseDeviceEditActivity {

    private EditText etLocationInterval;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_location_interval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        etLocationInterval = findViewById(R.id.etLocationInterval);
        etLocationInterval.setText(String.valueOf(PreferenceUtil.getAutoLocationInterval(this, deviceId)));
    }

    @Override
    protected void onDetailLoaded(ApiResponse detail) {
        Integer interval = detail.getLocationInterval();
        // A missing or non-positive server value leaves the locally stored interval in the field.
        if (interval != null && interval > 0) {
            etLocationInterval.setText(String.valueOf(interval));
        }
    }

    @Override
    protected void save() {
        String text = etLocationInterval.getText().toString().trim();
        int interval;
        try {
            interval = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // Text that is not a number is treated as 0 and rejected by the check below. For
            // example, "abc" and "-5" are refused while "30" is sent.
            interval = 0;
        }
        if (interval <= 0) {
            Toast.makeText(this, "请输入定位间隔(秒)", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", deviceId);
        body.put("locationInterval", interval);
        // interval is assigned in both the try and the catch, so it is not effectively final. This
        // final copy lets the lambda capture it.
        int saved = interval;
        submit(ApiClient.getDeviceApiService().updateLocationInterval(PreferenceUtil.getAuthHeader(this), body), () -> {
            PreferenceUtil.saveAutoLocationInterval(this, deviceId, saved);
            notifySettingsChanged();
        });
    }
}
