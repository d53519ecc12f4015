/*
 * Sets a new device password, the one used for device-number login. save checks that the password
 * is present, at least six characters long and matches its confirmation, then hands the update
 * call to the base class's submit. The callback given to submit stores the password locally for
 * this device. There is nothing to prefill from the loaded detail, so onDetailLoaded is empty.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseDeviceEditActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改设备密码(设备号登录时使用的密码)
 */
public class ModifyDevicePasswordActivity extends BaseDeviceEditActivity {

    private EditText etNewPassword;
    private EditText etConfirmPassword;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_device_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
    }

    @Override
    protected void onDetailLoaded(ApiResponse detail) {
    }

    @Override
    protected void save() {
        String password = etNewPassword.getText().toString().trim();
        String confirm = etConfirmPassword.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入设备密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The length check counts characters after trimming, so spaces around the password do not
        // count.
        if (password.length() < 6) {
            Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(confirm)) {
            Toast.makeText(this, "请再次输入设备密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirm)) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", deviceId);
        body.put("devicePassword", password);
        submit(ApiClient.getDeviceApiService().updateDevicePassword(PreferenceUtil.getAuthHeader(this), body),
                () -> PreferenceUtil.saveDevicePassword(this, deviceId, password));
    }
}
