/*
 * Changes which group a device belongs to, building on BaseDeviceEditActivity's load-and-submit
 * flow. The spinner is filled first from the group id cached in preferences, then refreshed when
 * the device detail arrives and when the user's group list loads; each source calls
 * updateGroupSpinner, so the order of arrival does not matter. The save call shares its endpoint
 * with the device type screen, so the current type is sent along to keep it unchanged.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseDeviceEditActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 修改设备分组(首项「不分组」); 设备类型随同提交, 保持不变
 */
public class ModifyDeviceGroupActivity extends BaseDeviceEditActivity {

    private Spinner spinnerGroup;
    /**
     * Holds the raw group maps in spinner order minus one: spinner position p (p > 0) corresponds
     * to groupList.get(p - 1), because position 0 is the no-group entry.
     */
    private final List<Map<?, ?>> groupList = new ArrayList<>();
    private Long currentGroupId;
    private String deviceType;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_device_group;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when the base onCreate has already called finish.
        if (isFinishing()) return;
        spinnerGroup = findViewById(R.id.spinnerGroup);
        currentGroupId = PreferenceUtil.getDeviceGroupId(this, deviceId);
        deviceType = PreferenceUtil.getDeviceType(this, deviceId);
        updateGroupSpinner();
        loadGroups();
    }

    @Override
    protected void onDetailLoaded(ApiResponse detail) {
        currentGroupId = detail.getGroupId();
        deviceType = detail.getDeviceType();
        updateGroupSpinner();
    }

    private void loadGroups() {
        ApiClient.getDeviceApiService().getUserGroups(PreferenceUtil.getAuthHeader(this))
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (isFinishing() || isDestroyed()) return;
                        if (response.isSuccessful() && response.body() != null
                                && response.body().getData() instanceof List) {
                            groupList.clear();
                            for (Object item : (List<?>) response.body().getData()) {
                                if (item instanceof Map) groupList.add((Map<?, ?>) item);
                            }
                            updateGroupSpinner();
                        }
                    }

                    // A failed request is ignored, leaving the spinner with only the no-group
                    // entry plus any groups from an earlier load.
                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                    }
                });
    }

    /** 首项为「不分组」, 之后依次为分组名; 选中当前分组 */
    private void updateGroupSpinner() {
        List<String> names = new ArrayList<>();
        names.add("不分组");
        int selected = 0;
        for (Map<?, ?> group : groupList) {
            Object name = group.get("groupName");
            names.add(name != null ? name.toString() : "");
            // Picks the row whose id equals the current group. For example, groups A (id 5) and B
            // (id 9) with a current id of 9 give the names no-group, A, B with position 2
            // selected. With no current id, position 0 stays selected.
            if (currentGroupId != null && groupId(group) == currentGroupId) {
                selected = names.size() - 1;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGroup.setAdapter(adapter);
        spinnerGroup.setSelection(selected);
    }

    private static long groupId(Map<?, ?> group) {
        Object id = group.get("id");
        // A missing or non-numeric id yields -1, which never matches a real current group.
        return id instanceof Number ? ((Number) id).longValue() : -1L;
    }

    @Override
    protected void save() {
        int position = spinnerGroup.getSelectedItemPosition();
        // Position 0 means no group, so the request body then omits groupId altogether.
        Map<?, ?> group = position > 0 ? groupList.get(position - 1) : null;
        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", deviceId);
        // The stored type is sent back as it is, so this update leaves the device type as it was;
        // an empty type is left out.
        if (deviceType != null && !deviceType.isEmpty()) body.put("deviceType", deviceType);
        if (group != null) body.put("groupId", groupId(group));
        submit(ApiClient.getDeviceApiService().updateDeviceTypeAndGroup(PreferenceUtil.getAuthHeader(this), body), () -> {
            // The callback handed to submit caches a null group id and an empty name for the
            // no-group choice, matching what was sent.
            PreferenceUtil.saveDeviceGroupId(this, deviceId, group != null ? groupId(group) : null);
            PreferenceUtil.saveDeviceGroupName(this, deviceId,
                    group != null && group.get("groupName") != null ? group.get("groupName").toString() : "");
        });
    }
}
