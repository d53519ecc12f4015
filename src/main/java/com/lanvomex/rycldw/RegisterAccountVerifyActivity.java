package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseVerifyActivity;
import com.lanvomex.rycldw.databinding.ActivityRegisterAccountVerifyBinding;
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
 * 注册账号第二步: 输入注册验证码提交注册; 注册成功即以该手机号登录并回到首页。
 */
public class RegisterAccountVerifyActivity extends BaseVerifyActivity {
    private static final String TAG = "RegisterAccountVerify";
    private ActivityRegisterAccountVerifyBinding binding;
    private String phone;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRegisterAccountVerifyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initBaseViews(binding.getRoot());

        phone = getIntent().getStringExtra("phone");
        password = getIntent().getStringExtra("password");
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "无法获取注册信息", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        binding.tvPhone.setText(PreferenceUtil.maskPhone(phone));
        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnConfirm.setOnClickListener(v -> {
            String code = binding.etVerifyCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (code.length() != 6) {
                Toast.makeText(this, "验证码为6位数字", Toast.LENGTH_SHORT).show();
                return;
            }
            register(code);
        });

        startCodeSentFlow();
        setupResendClick();
    }

    @Override
    protected String getIntentPhone() {
        return phone;
    }

    @Override
    protected void onSendCodeFirstTime() {
        sendCode();
    }

    @Override
    protected void onSendCodeResend() {
        sendCode();
    }

    private void sendCode() {
        setResendButtonCountdown();
        startCountdown();
        Map<String, String> request = new HashMap<>();
        request.put("phone", phone);
        request.put("type", "register");
        ApiClient.getAuthApiService().sendCode(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                ApiResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    Toast.makeText(RegisterAccountVerifyActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    recordCodeSentAt();
                } else {
                    Toast.makeText(RegisterAccountVerifyActivity.this, res != null ? res.getMessage() : "发送失败",
                            Toast.LENGTH_SHORT).show();
                    cancelPendingResend();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                LogUtil.e(TAG, "发送验证码失败: " + t.getMessage());
                Toast.makeText(RegisterAccountVerifyActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                cancelPendingResend();
            }
        });
    }

    private void register(String code) {
        binding.btnConfirm.setEnabled(false);
        Map<String, String> request = new HashMap<>();
        request.put("phone", phone);
        request.put("password", password);
        request.put("code", code);
        ApiClient.getAuthApiService().register(request).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                AuthResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    Toast.makeText(RegisterAccountVerifyActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    if (!TextUtils.isEmpty(res.getToken())) {
                        PreferenceUtil.saveToken(RegisterAccountVerifyActivity.this, res.getToken());
                        PreferenceUtil.savePhone(RegisterAccountVerifyActivity.this, phone);
                        PreferenceUtil.saveLoginMethod(RegisterAccountVerifyActivity.this, PreferenceUtil.LOGIN_METHOD_PHONE);
                        PreferenceUtil.saveCurrentDeviceId(RegisterAccountVerifyActivity.this, null);
                        PreferenceUtil.onLoginSuccess(RegisterAccountVerifyActivity.this);
                    }
                    Intent intent = new Intent(RegisterAccountVerifyActivity.this, HomeContainerActivity.class);
                    intent.putExtra("select_mine", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(RegisterAccountVerifyActivity.this, res != null ? res.getMessage() : "注册失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                LogUtil.e(TAG, "注册失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(RegisterAccountVerifyActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(RegisterAccountVerifyActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
