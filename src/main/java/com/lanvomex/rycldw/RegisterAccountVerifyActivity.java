/*
 * Second step of registration: takes the phone and password handed over by
 * RegisterAccountActivity, lets PhoneCodeActivity handle code entry and resends, and posts phone,
 * password and code to register. A successful response shows a message and, when a token comes
 * back, stores it with the phone and the phone login method and clears the selected device, so the
 * app is logged in as the new account. After any success it returns to the home container and asks
 * it to select the mine tab.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.PhoneCodeActivity;
import com.lanvomex.rycldw.databinding.ActivityRegisterAccountVerifyBinding;
import com.lanvomex.rycldw.model.AuthResponse;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 注册账号第二步: 输入注册验证码提交注册; 注册成功即以该手机号登录并回到「我的」。
 */
public class RegisterAccountVerifyActivity extends PhoneCodeActivity {
    private ActivityRegisterAccountVerifyBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRegisterAccountVerifyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Runs after setContentView; the page closes when the intent lacks phone or password, so
        // submit never sees them empty.
        initCodeStep(binding.getRoot(), binding.tvPhone, binding.btnBack, binding.btnConfirm, binding.etVerifyCode);
    }

    @Override
    protected String codeType() {
        // Same type RegisterAccountActivity used for the first code, so resends from this page ask
        // for the same kind of code.
        return "register";
    }

    @Override
    protected void submit(String code) {
        binding.btnConfirm.setEnabled(false);
        Map<String, String> request = new HashMap<>();
        // phone and password come from the intent read in initCodeStep; all three values travel in
        // one body, without an auth header.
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
                    // Without a token nothing is stored and the previous login state is kept,
                    // though the page still moves on to the home container.
                    if (!TextUtils.isEmpty(res.getToken())) {
                        PreferenceUtil.saveToken(RegisterAccountVerifyActivity.this, res.getToken());
                        PreferenceUtil.savePhone(RegisterAccountVerifyActivity.this, phone);
                        PreferenceUtil.saveLoginMethod(RegisterAccountVerifyActivity.this, PreferenceUtil.LOGIN_METHOD_PHONE);
                        // The new account has no device chosen, so any previously selected device
                        // id is cleared; onLoginSuccess is called last, after token, phone, method
                        // and device are saved.
                        PreferenceUtil.saveCurrentDeviceId(RegisterAccountVerifyActivity.this, null);
                        PreferenceUtil.onLoginSuccess(RegisterAccountVerifyActivity.this);
                    }
                    Intent intent = new Intent(RegisterAccountVerifyActivity.this, HomeContainerActivity.class);
                    // Read by the home container to open the mine tab; set on every success, even
                    // when no token was returned.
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
                showNetworkError(RegisterAccountVerifyActivity.this, t);
            }
        });
    }
}
