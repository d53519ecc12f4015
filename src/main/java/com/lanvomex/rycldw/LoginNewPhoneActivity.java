/*
 * Signs in by phone number, using a verification code when one is typed and the password
 * otherwise, and also sends the login code. validPhone is the shared gate for both actions: it
 * returns null after showing a toast whenever the number is unusable. On success the session is
 * stored without choosing a device, and the screen finishes so the user returns to the page that
 * opened it. The register link opens account registration.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.base.PhoneCodeActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.AuthResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 手机号登录: 填写验证码时按验证码登录, 否则按密码登录。登录后不选定设备, 回到原页面。
 * 「注册」进入账号注册。
 */
public class LoginNewPhoneActivity extends BaseActivity {

    private static final String TAG = "LoginNewPhoneActivity";

    private EditText etPhone;
    private EditText etPassword;
    private EditText etVerifyCode;
    private MaterialButton btnLogin;
    private MaterialButton btnSendCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new_phone);

        etPhone = findViewById(R.id.etPhone);
        etPassword = findViewById(R.id.etPassword);
        etVerifyCode = findViewById(R.id.etVerifyCode);
        btnLogin = findViewById(R.id.btnLogin);
        btnSendCode = findViewById(R.id.btnSendCode);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.tvRegister).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterAccountActivity.class)));
        btnSendCode.setOnClickListener(v -> sendCode());
        btnLogin.setOnClickListener(v -> login());
    }

    /** 手机号校验同换绑手机号页 */
    private String validPhone() {
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Accepts exactly 11 digits beginning with 1 and then 3 to 9. For example, 13812345678
        // passes and 12812345678 does not.
        if (!phone.matches("^1[3-9]\\d{9}$")) {
            Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            return null;
        }
        return phone;
    }

    private void sendCode() {
        String phone = validPhone();
        if (phone == null) return;
        // Disabled until a reply or failure arrives, so one tap sends at most one request.
        btnSendCode.setEnabled(false);
        Map<String, String> body = new HashMap<>();
        body.put("phone", phone);
        body.put("type", "login");
        ApiClient.getAuthApiService().sendCode(body).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                btnSendCode.setEnabled(true);
                ApiResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    // The send time is recorded per phone number only when the server accepted the
                    // request.
                    PreferenceUtil.saveLastSendCodeAt(LoginNewPhoneActivity.this, phone, System.currentTimeMillis());
                    Toast.makeText(LoginNewPhoneActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginNewPhoneActivity.this, res != null ? res.getMessage() : "发送失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                btnSendCode.setEnabled(true);
                PhoneCodeActivity.showNetworkError(LoginNewPhoneActivity.this, t);
            }
        });
    }

    private void login() {
        String phone = validPhone();
        if (phone == null) return;
        String code = etVerifyCode.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        Map<String, String> body = new HashMap<>();
        body.put("phone", phone);
        Call<AuthResponse> call;
        // A typed code takes precedence: when it is present the password field is ignored and the
        // code login endpoint is used. Only the length of the code is checked, not whether it is
        // all digits.
        if (!TextUtils.isEmpty(code)) {
            if (code.length() != 6) {
                Toast.makeText(this, "验证码为6位数字", Toast.LENGTH_SHORT).show();
                return;
            }
            body.put("code", code);
            call = ApiClient.getAuthApiService().loginCode(body);
        } else {
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
            body.put("password", password);
            call = ApiClient.getAuthApiService().loginPassword(body);
        }

        // Disabled only after validation passes, so a rejected input never leaves the button stuck
        // off.
        btnLogin.setEnabled(false);
        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                btnLogin.setEnabled(true);
                AuthResponse auth = response.body();
                if (response.isSuccessful() && auth != null && auth.isSuccess()) {
                    PreferenceUtil.saveToken(LoginNewPhoneActivity.this, auth.getToken());
                    PreferenceUtil.savePhone(LoginNewPhoneActivity.this, phone);
                    PreferenceUtil.saveLoginMethod(LoginNewPhoneActivity.this, PreferenceUtil.LOGIN_METHOD_PHONE);
                    // 手机号登录不选定设备, 由设备管理页选择
                    PreferenceUtil.saveCurrentDeviceId(LoginNewPhoneActivity.this, null);
                    PreferenceUtil.clearLoggedInDeviceId(LoginNewPhoneActivity.this);
                    PreferenceUtil.onLoginSuccess(LoginNewPhoneActivity.this);
                    // The full phone number is never written to the log; it goes through
                    // LogUtil.mask first.
                    LogUtil.i(TAG, "手机号登录成功: " + LogUtil.mask(phone, 3, 4));
                    Toast.makeText(LoginNewPhoneActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    // Finishing returns to the screen that opened login, rather than starting the
                    // home screen as device login does.
                    finish();
                } else {
                    Toast.makeText(LoginNewPhoneActivity.this, auth != null ? auth.getMessage() : "登录失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                btnLogin.setEnabled(true);
                PhoneCodeActivity.showNetworkError(LoginNewPhoneActivity.this, t);
            }
        });
    }
}
