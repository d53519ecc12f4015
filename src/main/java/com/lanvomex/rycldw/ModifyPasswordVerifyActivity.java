/*
 * Second step of changing the account password: the user types the code sent to the phone passed
 * in by the previous page, and submit posts that code with the new password under the saved auth
 * header. PhoneCodeActivity runs the screen: initCodeStep reads phone and password from the
 * intent, checks the code length and calls submit, and codeType supplies the type for resends. On
 * success any returned token replaces the stored one and the home container comes back to the
 * front; on failure the button is re-enabled and the server message or a network error is shown.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.PhoneCodeActivity;
import com.lanvomex.rycldw.databinding.ActivityModifyPasswordVerifyBinding;
import com.lanvomex.rycldw.model.AuthResponse;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 修改账号密码第二步: 输入发到当前手机号的验证码, 带登录凭证提交新密码。
 */
public class ModifyPasswordVerifyActivity extends PhoneCodeActivity {
    private ActivityModifyPasswordVerifyBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityModifyPasswordVerifyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Called after setContentView because it wires views of the inflated layout; when phone or
        // password is missing it finishes the page before any code is sent.
        initCodeStep(binding.getRoot(), binding.tvPhone, binding.btnBack, binding.btnConfirm, binding.etVerifyCode);
    }

    @Override
    protected String codeType() {
        // Used as the type of every resend request made from this page.
        return "modify";
    }

    @Override
    protected void submit(String code) {
        // Disabled for the duration of the request so repeated taps cannot send several change
        // requests; each callback that keeps the page open turns it back on.
        binding.btnConfirm.setEnabled(false);
        Map<String, String> request = new HashMap<>();
        request.put("code", code);
        // password is the value carried in the intent from the previous step; no phone is sent
        // here, the request carries the auth header instead.
        request.put("password", password);
        ApiClient.getAuthApiService().modifyPassword(PreferenceUtil.getAuthHeader(this), request)
                .enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // Callbacks can arrive after the user has left the page; touching the binding or
                // starting activities is then skipped.
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                AuthResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    // The stored token is replaced only when the response carries one; an empty
                    // token leaves the old one in place.
                    if (!TextUtils.isEmpty(res.getToken())) {
                        PreferenceUtil.saveToken(ModifyPasswordVerifyActivity.this, res.getToken());
                    }
                    Toast.makeText(ModifyPasswordVerifyActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ModifyPasswordVerifyActivity.this, HomeContainerActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing home container and removes
                    // the screens above it, this flow included, instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // A parsed body supplies the server's message; without one, as on an HTTP
                    // error status, a fixed failure text is shown.
                    Toast.makeText(ModifyPasswordVerifyActivity.this, res != null ? res.getMessage() : "修改失败",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                showNetworkError(ModifyPasswordVerifyActivity.this, t);
            }
        });
    }
}
