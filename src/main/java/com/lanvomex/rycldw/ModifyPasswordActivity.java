package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 修改账号密码第一步: 输入新密码, 向当前手机号发送验证码后进入验证页(与换绑手机号流程一致)。
 */
public class ModifyPasswordActivity extends BaseActivity {

    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private MaterialButton btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnConfirm = findViewById(R.id.btnConfirm);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnConfirm.setOnClickListener(v -> {
            String password = etNewPassword.getText().toString().trim();
            String confirm = etConfirmPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (password.length() < 6) {
                Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!password.equals(confirm)) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            sendCodeAndNavigate(password);
        });
    }

    private void sendCodeAndNavigate(String password) {
        String phone = PreferenceUtil.getPhone(this);
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请先使用手机号登录", Toast.LENGTH_SHORT).show();
            return;
        }
        btnConfirm.setEnabled(false);
        Map<String, String> request = new HashMap<>();
        request.put("phone", phone);
        request.put("type", "modify");
        ApiClient.getAuthApiService().sendCode(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                btnConfirm.setEnabled(true);
                ApiResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    Toast.makeText(ModifyPasswordActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    PreferenceUtil.saveLastSendCodeAt(ModifyPasswordActivity.this, phone, System.currentTimeMillis());
                    Intent intent = new Intent(ModifyPasswordActivity.this, ModifyPasswordVerifyActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("password", password);
                    intent.putExtra("code_sent", true);
                    startActivity(intent);
                } else {
                    Toast.makeText(ModifyPasswordActivity.this, res != null ? res.getMessage() : "发送失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                btnConfirm.setEnabled(true);
                LogUtil.e("ModifyPasswordActivity", "发送验证码失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(ModifyPasswordActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ModifyPasswordActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
