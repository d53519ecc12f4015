/*
 * Switches a device between the types listed in DeviceType. The spinner is filled from
 * DeviceType.DISPLAY_LABELS and preselected from the cached type, then corrected when the base
 * class delivers the device detail. The shared type-and-group endpoint is used, so the known group
 * id is sent along to keep the group. The callback given to submit saves the chosen type and calls
 * notifySettingsChanged.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseDeviceEditActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.DeviceType;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改设备类型(人员 / 车辆); 分组随同提交, 保持不变
 */
public class ModifyDeviceTypeActivity extends BaseDeviceEditActivity {

    private Spinner spinnerDeviceType;
    /**
     * Loaded from preferences and then from the detail. A null group is simply not sent.
     */
    private Long groupId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_device_type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        spinnerDeviceType = findViewById(R.id.spinnerDeviceType);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                DeviceType.DISPLAY_LABELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDeviceType.setAdapter(adapter);
        // indexOfType maps the stored type string to a spinner position.
        spinnerDeviceType.setSelection(DeviceType.indexOfType(PreferenceUtil.getDeviceType(this, deviceId)));
        groupId = PreferenceUtil.getDeviceGroupId(this, deviceId);
    }

    @Override
    protected void onDetailLoaded(ApiResponse detail) {
        spinnerDeviceType.setSelection(DeviceType.indexOfType(detail.getDeviceType()));
        groupId = detail.getGroupId();
    }

    @Override
    protected void save() {
        // Spinner positions index DeviceType.ALL_TYPES directly, so DISPLAY_LABELS and ALL_TYPES
        // must list the types in the same order.
        String type = DeviceType.ALL_TYPES[spinnerDeviceType.getSelectedItemPosition()];
        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", deviceId);
        body.put("deviceType", type);
        if (groupId != null) body.put("groupId", groupId);
        submit(ApiClient.getDeviceApiService().updateDeviceTypeAndGroup(PreferenceUtil.getAuthHeader(this), body), () -> {
            PreferenceUtil.saveDeviceType(this, deviceId, type);
            notifySettingsChanged();
        });
    }
}
