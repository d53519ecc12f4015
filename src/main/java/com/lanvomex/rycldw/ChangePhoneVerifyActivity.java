/*
 * Verifies the code sent to the new number and submits the change. The number comes from the
 * "newPhone" extra, and the screen finishes at once if it is missing. The base class drives
 * sending through the onSendCodeFirstTime and onSendCodeResend hooks, and both call sendCode,
 * which starts the countdown before the request and calls cancelPendingResend on every failure
 * path. Confirm validates the code length and then calls changePhone with the stored auth header.
 * On success it saves any returned token and the new number, then returns to
 * HomeContainerActivity, clearing activities above it.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseVerifyActivity;
import com.lanvomex.rycldw.databinding.ActivityChangePhoneVerifyBinding;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.model.AuthResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePhoneVerifyActivity extends BaseVerifyActivity {
    private ActivityChangePhoneVerifyBinding binding;
    /**
     * Set once from the intent in onCreate and reused by every request and by getIntentPhone.
     */
    private String newPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChangePhoneVerifyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Needs the inflated root, so it must follow setContentView.
        initBaseViews(binding.getRoot());

        newPhone = getIntent().getStringExtra("newPhone");
        // Empty and null are both rejected, and the early return skips all listener and base-flow
        // setup.
        if (newPhone == null || newPhone.isEmpty()) {
            Toast.makeText(this, "无法获取手机号信息", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Shows the number only in masked form.
        binding.tvPhone.setText(PreferenceUtil.maskPhone(newPhone));
        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnConfirm.setOnClickListener(v -> {
            String code = binding.etVerifyCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the length is checked here, so "123456" goes on to changePhone while "12345" is
            // stopped.
            if (code.length() != 6) {
                Toast.makeText(this, "验证码为6位数字", Toast.LENGTH_SHORT).show();
                return;
            }
            changePhone(code);
        });

        // 初始化验证码页基础功能
        startCodeSentFlow();
        setupResendClick();
    }

    @Override
    protected void onSendCodeFirstTime() {
        sendCode();
    }

    @Override
    protected void onSendCodeResend() {
        sendCode();
    }

    @Override
    protected String getIntentPhone() {
        // Hands the base class the number taken from the intent.
        return newPhone;
    }

    private void sendCode() {
        // The countdown starts before the request, so resend is locked while the call is in flight
        // rather than only after success.
        setResendButtonCountdown();
        startCountdown();

        Map<String, String> request = new HashMap<>();
        request.put("phone", newPhone);
        request.put("type", "change");
        ApiClient.getAuthApiService().sendCode(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse res = response.body();
                    if (res.isSuccess()) {
                        Toast.makeText(ChangePhoneVerifyActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        // Success is the only path that calls recordCodeSentAt, and each failure
                        // branch below calls cancelPendingResend.
                        recordCodeSentAt();
                    } else {
                        Toast.makeText(ChangePhoneVerifyActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                        cancelPendingResend();
                    }
                } else {
                    String errMsg = "发送失败";
                    try {
                        if (response.errorBody() != null) {
                            String errBody = response.errorBody().string();
                            if (errBody.contains("\"message\":")) {
                                // Same string search as on the previous screen, where "message":"
                                // is 11 characters long. If the search misses, s equals 10 and
                                // "发送失败" stays as the message.
                                int s = errBody.indexOf("\"message\":\"") + 11;
                                int e = errBody.indexOf("\"", s);
                                if (s > 10 && e > s) errMsg = errBody.substring(s, e);
                            }
                        }
                    } catch (Exception ignored) { }
                    Toast.makeText(ChangePhoneVerifyActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    cancelPendingResend();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                LogUtil.e("ChangePhoneVerifyActivity", "发送验证码失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(ChangePhoneVerifyActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ChangePhoneVerifyActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
                // A transport failure also cancels the pending resend state, the same as a server
                // rejection.
                cancelPendingResend();
            }
        });
    }

    private void changePhone(String code) {
        // Stays disabled until one of the two callbacks re-enables it, which blocks duplicate
        // submissions.
        binding.btnConfirm.setEnabled(false);
        Map<String, String> request = new HashMap<>();
        request.put("phone", newPhone);
        request.put("code", code);
        // The change request is authenticated with the header built from stored preferences,
        // unlike sendCode, which sends no header.
        String authHeader = PreferenceUtil.getAuthHeader(this);
        ApiClient.getAuthApiService().changePhone(authHeader, request).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                // Re-enabled before the result is examined, so a rejected code lets the user
                // correct it and try again.
                binding.btnConfirm.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    AuthResponse res = response.body();
                    if (res.isSuccess()) {
                        // 换绑成功后同时刷新 token 和保存的手机号
                        String newToken = res.getToken();
                        // Saves a token only when the response carries a non-empty one; otherwise
                        // saveToken is not called and whatever token was stored stays in place.
                        if (newToken != null && !newToken.isEmpty()) {
                            PreferenceUtil.saveToken(ChangePhoneVerifyActivity.this, newToken);
                            LogUtil.i("ChangePhoneVerifyActivity", "换绑成功, token 已刷新");
                        } else {
                            LogUtil.w("ChangePhoneVerifyActivity", "换绑响应未含 token, 后续请求可能仍用旧 phone");
                        }
                        // The number is saved whether or not a token came back, so later screens
                        // read the new number from preferences.
                        PreferenceUtil.savePhone(ChangePhoneVerifyActivity.this, newPhone);
                        Toast.makeText(ChangePhoneVerifyActivity.this, "换绑成功", Toast.LENGTH_SHORT).show();
                        LogUtil.i("ChangePhoneVerifyActivity", "换绑手机号成功: " + LogUtil.mask(newPhone, 3, 4));
                        Intent intent = new Intent(ChangePhoneVerifyActivity.this, HomeContainerActivity.class);
                        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing
                        // HomeContainerActivity in the task, this screen and ChangePhoneActivity
                        // included, and hands the intent to that instance instead of creating a
                        // new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        // Closes this screen even when no home instance was on the stack to clear
                        // back to.
                        finish();
                    } else {
                        Toast.makeText(ChangePhoneVerifyActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A non-2xx reply shows a fixed message here, because unlike sendCode this
                    // path does not parse the error body.
                    Toast.makeText(ChangePhoneVerifyActivity.this, "换绑失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                LogUtil.e("ChangePhoneVerifyActivity", "换绑失败: " + t.getMessage());
                // The same unreachable-versus-generic split as in sendCode, with the button
                // already re-enabled above.
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(ChangePhoneVerifyActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ChangePhoneVerifyActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
