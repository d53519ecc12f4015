package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseVerifyActivity;
import com.lanvomex.rycldw.databinding.ActivityModifyPasswordVerifyBinding;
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
 * 修改账号密码第二步: 输入发到当前手机号的验证码, 带登录凭证提交新密码。
 */
public class ModifyPasswordVerifyActivity extends BaseVerifyActivity {
    private static final String TAG = "ModifyPasswordVerify";
    private ActivityModifyPasswordVerifyBinding binding;
    private String phone;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityModifyPasswordVerifyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initBaseViews(binding.getRoot());

        phone = getIntent().getStringExtra("phone");
        password = getIntent().getStringExtra("password");
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "无法获取手机号信息", Toast.LENGTH_SHORT).show();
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
            modifyPassword(code);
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
        request.put("type", "modify");
        ApiClient.getAuthApiService().sendCode(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                ApiResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    Toast.makeText(ModifyPasswordVerifyActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    recordCodeSentAt();
                } else {
                    Toast.makeText(ModifyPasswordVerifyActivity.this, res != null ? res.getMessage() : "发送失败",
                            Toast.LENGTH_SHORT).show();
                    cancelPendingResend();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                LogUtil.e(TAG, "发送验证码失败: " + t.getMessage());
                Toast.makeText(ModifyPasswordVerifyActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                cancelPendingResend();
            }
        });
    }

    private void modifyPassword(String code) {
        binding.btnConfirm.setEnabled(false);
        Map<String, String> request = new HashMap<>();
        request.put("code", code);
        request.put("password", password);
        ApiClient.getAuthApiService().modifyPassword(PreferenceUtil.getAuthHeader(this), request)
                .enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                AuthResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    if (!TextUtils.isEmpty(res.getToken())) {
                        PreferenceUtil.saveToken(ModifyPasswordVerifyActivity.this, res.getToken());
                    }
                    Toast.makeText(ModifyPasswordVerifyActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ModifyPasswordVerifyActivity.this, HomeContainerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(ModifyPasswordVerifyActivity.this, res != null ? res.getMessage() : "修改失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                LogUtil.e(TAG, "修改密码失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(ModifyPasswordVerifyActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ModifyPasswordVerifyActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
