/*
 * First step of registration: phone, password and confirmation are checked locally before any
 * request. The phone is then sent to checkUser; if the server reports it already exists the user
 * is told to log in, otherwise PhoneCodeActivity.sendCodeThenOpen sends a register code and opens
 * RegisterAccountVerifyActivity with phone and password. The send button is disabled from the
 * first request until a branch that stops the flow re-enables it, and sendCodeThenOpen takes over
 * the button for the second request.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.base.PhoneCodeActivity;
import com.lanvomex.rycldw.databinding.ActivityRegisterAccountBinding;
import com.lanvomex.rycldw.model.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 注册账号第一步: 手机号与密码, 检查手机号未注册后发送注册验证码并进入验证页。
 */
public class RegisterAccountActivity extends BaseActivity {
    private ActivityRegisterAccountBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRegisterAccountBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnSendCode.setOnClickListener(v -> {
            // All three fields are trimmed, so surrounding spaces never count toward the length
            // check or the comparison of password and confirmation.
            String phone = binding.etPhone.getText().toString().trim();
            String password = binding.etPassword.getText().toString().trim();
            String confirm = binding.etConfirmPassword.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Requires exactly 11 digits, the first being 1 and the second 3 to 9; a 10-digit
            // entry or one starting with + fails here.
            if (!phone.matches("^1[3-9]\\d{9}$")) {
                Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Length is counted after trimming, so five characters plus a trailing space are still
            // rejected.
            if (password.length() < 6) {
                Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty confirmation fails here, since the password is already known to be
            // non-empty.
            if (!password.equals(confirm)) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            checkAndSendCode(phone, password);
        });
    }

    /**
     * Two chained requests: checkUser first, then the code is sent only when the phone is not
     * registered. The button stays disabled on the not-registered path because sendCodeThenOpen
     * disables it again and re-enables it when its own request ends.
     */
    private void checkAndSendCode(String phone, String password) {
        binding.btnSendCode.setEnabled(false);
        Map<String, String> checkRequest = new HashMap<>();
        checkRequest.put("phone", phone);
        ApiClient.getAuthApiService().checkUser(checkRequest).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                ApiResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    // A missing exists field gives null and counts as not registered, so the code
                    // is sent; only a value ApiResponse reads as true stops the flow.
                    if (Boolean.TRUE.equals(res.getExists())) {
                        binding.btnSendCode.setEnabled(true);
                        Toast.makeText(RegisterAccountActivity.this, "该手机号已注册，请直接登录",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Phone and password are forwarded so the verify page can submit the
                        // registration itself; the register type matches what
                        // RegisterAccountVerifyActivity.codeType returns, so the first code and
                        // any resend share one type.
                        PhoneCodeActivity.sendCodeThenOpen(RegisterAccountActivity.this, binding.btnSendCode, phone,
                                password, "register", RegisterAccountVerifyActivity.class);
                    }
                } else {
                    binding.btnSendCode.setEnabled(true);
                    Toast.makeText(RegisterAccountActivity.this, res != null ? res.getMessage() : "检查失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnSendCode.setEnabled(true);
                PhoneCodeActivity.showNetworkError(RegisterAccountActivity.this, t);
            }
        });
    }
}
