/*
 * Signs in with a device number and device password, then sets the app up to run as that device.
 * login validates the input and calls the auth service. onLoggedIn stores the token, the device
 * identity and the login flags, starts the device config fetch and opens the home screen with the
 * back stack cleared. fetchDeviceConfig runs on the application context after this activity has
 * finished, saves the server settings, tells listeners to reload, and in every outcome asks the
 * foreground service to start if a shift is on. Intent extras can also make the screen show an
 * expired-device or missing-device notice.
 */
package com.lanvomex.rycldw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.base.PhoneCodeActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.AuthResponse;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.DeviceIdConfig;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 设备号 + 设备密码登录。登录成功后以设备身份进入首页(「我的」Tab 隐藏),
 * 拉取设备配置后按上班状态启动定位服务。
 * extra show_auth_expired_dialog / show_device_missing_dialog 为 true 时弹出对应提示。
 */
public class LoginDeviceActivity extends BaseActivity {

    private static final String TAG = "LoginDeviceActivity";

    private EditText etDeviceId;
    private EditText etDevicePassword;
    private MaterialButton btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_device);

        etDeviceId = findViewById(R.id.etDeviceId);
        etDevicePassword = findViewById(R.id.etDevicePassword);
        btnLogin = findViewById(R.id.btnLogin);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnLogin.setOnClickListener(v -> login());

        showDialogsFor(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest extras, then
        // shows the notices for this intent too.
        setIntent(intent);
        showDialogsFor(intent);
    }

    private void showDialogsFor(Intent intent) {
        // Both flags are checked on their own, so an intent carrying both stacks two dialogs.
        if (intent.getBooleanExtra("show_auth_expired_dialog", false)) {
            showNoticeDialog("设备已过期", "该设备不在有效期内，请购买后继续使用");
        }
        if (intent.getBooleanExtra("show_device_missing_dialog", false)) {
            showNoticeDialog("设备已不可用", "该设备已被删除或不可用，如需继续使用请联系管理员");
        }
    }

    /**
     * The notice cannot be dismissed by tapping outside or pressing back; only the confirm button
     * closes it.
     */
    private void showNoticeDialog(String title, String message) {
        new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .setCancelable(false)
                .show();
    }

    private void login() {
        String deviceId = etDeviceId.getText().toString().trim();
        String password = etDevicePassword.getText().toString().trim();
        if (TextUtils.isEmpty(deviceId)) {
            Toast.makeText(this, "请输入设备编号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The format rule lives in DeviceIdConfig.isValid; the toast text describes the accepted
        // form.
        if (!DeviceIdConfig.isValid(deviceId)) {
            Toast.makeText(this, "设备编号为11位数字,或12位数字(首位不能为0)", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入设备密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled until either callback runs, which blocks double submission. Both callbacks
        // re-enable it unless the activity is going away.
        btnLogin.setEnabled(false);
        Map<String, String> body = new HashMap<>();
        body.put("deviceId", deviceId);
        body.put("devicePassword", password);
        // The ANDROID_ID of this install is sent as phoneFeatureCode along with the credentials.
        body.put("phoneFeatureCode", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        ApiClient.getAuthApiService().loginDevice(body).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                btnLogin.setEnabled(true);
                AuthResponse auth = response.body();
                if (response.isSuccessful() && auth != null && auth.isSuccess()) {
                    onLoggedIn(deviceId, password, auth);
                } else if (auth != null) {
                    Toast.makeText(LoginDeviceActivity.this, auth.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginDeviceActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                btnLogin.setEnabled(true);
                PhoneCodeActivity.showNetworkError(LoginDeviceActivity.this, t);
            }
        });
    }

    private void onLoggedIn(String deviceId, String password, AuthResponse auth) {
        // Uses the application context because the config request below outlives this activity,
        // which finishes a few lines later.
        Context context = getApplicationContext();
        PreferenceUtil.saveToken(context, auth.getToken());
        PreferenceUtil.saveCurrentDeviceId(context, deviceId);
        PreferenceUtil.saveLoginMethod(context, PreferenceUtil.LOGIN_METHOD_DEVICE);
        PreferenceUtil.saveLoggedInDeviceId(context, deviceId);
        PreferenceUtil.addLoggedInDeviceToList(context, deviceId);
        PreferenceUtil.saveDevicePassword(context, deviceId, password);
        PreferenceUtil.onLoginSuccess(context);
        // The server sends allowMultiLogin as a number; only the value 1 is stored as true.
        PreferenceUtil.saveAllowMultiLogin(context, deviceId, auth.getAllowMultiLogin() == 1);
        PreferenceUtil.setNeedConnectServer(context, true);
        // Sets device_changed in the separate device_prefs file, apart from the values kept
        // through PreferenceUtil.
        getSharedPreferences("device_prefs", MODE_PRIVATE).edit().putBoolean("device_changed", true).apply();
        LogUtil.i(TAG, "设备登录成功: " + deviceId);

        fetchDeviceConfig(context, deviceId);

        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, HomeContainerActivity.class);
        // NEW_TASK together with CLEAR_TOP makes the home screen open on top of a cleared stack
        // instead of behind this login page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** 拉取设备配置并保存, 通知服务重读, 然后按上班状态启动服务 */
    private static void fetchDeviceConfig(Context context, String deviceId) {
        // Static and driven only by the passed context, so nothing here refers to the finished
        // activity. That is also why the callbacks skip the isFinishing guard used elsewhere.
        ApiClient.getDeviceApiService().lookupDevice(PreferenceUtil.getAuthHeader(context), deviceId)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        ApiResponse data = response.body();
                        if (response.isSuccessful() && data != null && data.isSuccess()) {
                            // The receive ports arrive as nullable integers and are saved as
                            // strings; a missing port is saved as null rather than the text
                            // "null".
                            Integer port1 = data.getReceivePort1();
                            Integer port2 = data.getReceivePort2();
                            PreferenceUtil.saveAllDeviceConfig(context, deviceId, data.getPlateNumber(),
                                    data.getReceiveAddress1(), port1 != null ? String.valueOf(port1) : null,
                                    data.getReceiveAddress2(), port2 != null ? String.valueOf(port2) : null,
                                    data.getLocationInterval(), data.getDeviceType());
                            // Both broadcasts are limited to this package with setPackage, so only
                            // the app's own receivers get the reload signals.
                            for (String action : new String[]{"com.lanvomex.rycldw.SETTINGS_CHANGED",
                                    "com.lanvomex.rycldw.RELOAD_CUSTOM_SERVERS"}) {
                                Intent intent = new Intent(action);
                                intent.setPackage(context.getPackageName());
                                context.sendBroadcast(intent);
                            }
                        }
                        // Runs after a successful save and after a failed reply alike. A failed
                        // lookup therefore still starts the service with whatever settings were
                        // already stored.
                        WorkcardForegroundService.startForegroundServiceIfShiftOn(context);
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        LogUtil.e(TAG, "获取设备配置失败: " + t.getMessage());
                        WorkcardForegroundService.startForegroundServiceIfShiftOn(context);
                    }
                });
    }
}
