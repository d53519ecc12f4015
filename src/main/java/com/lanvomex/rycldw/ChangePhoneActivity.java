/*
 * Collects a new phone number, validates it locally, asks the server whether it is already
 * registered and, only when it is not, requests a "change" verification code before opening
 * ChangePhoneVerifyActivity. The two requests are chained: the check callback calls
 * sendCodeAndNavigate, and each step disables the confirm button while its call is in flight and
 * re-enables it in every callback. All callbacks return early once the activity is finishing or
 * destroyed, so nothing touches the views after teardown. Failures surface only as toasts, and the
 * user stays on this screen to retry.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.databinding.ActivityChangePhoneBinding;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePhoneActivity extends BaseActivity {
    private ActivityChangePhoneBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChangePhoneBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.btnBack.setOnClickListener(v -> finish());
        // The checks run in order, empty input, then format, then sameness with the stored number,
        // and the first failure shows its toast and stops without any network call.
        binding.btnConfirm.setOnClickListener(v -> {
            String newPhone = binding.etNewPhone.getText().toString().trim();
            if (TextUtils.isEmpty(newPhone)) {
                Toast.makeText(this, "请输入新手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Requires exactly 11 digits, a leading 1 and a second digit from 3 to 9, so
            // "13812345678" passes, "12812345678" fails on the second digit and the 10-digit
            // "1381234567" fails on length.
            if (!newPhone.matches("^1[3-9]\\d{9}$")) {
                Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                return;
            }
            // Compares against the number saved in PreferenceUtil, so a user cannot rebind to the
            // number already on the account.
            if (newPhone.equals(PreferenceUtil.getPhone(this))) {
                Toast.makeText(this, "新手机号不能与当前手机号相同", Toast.LENGTH_SHORT).show();
                return;
            }
            checkAndSendCode(newPhone);
        });
    }

    private void checkAndSendCode(String newPhone) {
        // Disabling here blocks repeated taps from firing several check requests at once.
        binding.btnConfirm.setEnabled(false);
        // 先检查新手机号是否已注册，再决定是否发验证码
        Map<String, String> checkRequest = new HashMap<>();
        checkRequest.put("phone", newPhone);
        ApiClient.getAuthApiService().checkUser(checkRequest).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Runs before touching binding, since the response can arrive after the user has
                // left the screen.
                if (isFinishing() || isDestroyed()) return;
                // Re-enabled before branching so every outcome leaves the button usable, and
                // sendCodeAndNavigate disables it again when the flow continues.
                binding.btnConfirm.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse res = response.body();
                    if (res.isSuccess()) {
                        Boolean exists = res.getExists();
                        // A missing exists flag counts as unregistered, so a response without the
                        // field still proceeds to sending the code.
                        if (exists != null && exists) {
                            Toast.makeText(ChangePhoneActivity.this,
                                    "该手机号已注册，请使用其他手机号",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            sendCodeAndNavigate(newPhone);
                        }
                    } else {
                        // The server answered but rejected the check, and its own message is
                        // shown.
                        Toast.makeText(ChangePhoneActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ChangePhoneActivity.this, "检查失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                LogUtil.e("ChangePhoneActivity", "检查手机号失败: " + t.getMessage());
                // An unreachable server gets a longer toast asking the user to check the network,
                // and any other throwable gets a generic network error.
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(ChangePhoneActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ChangePhoneActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Second step of the chain, reached only after the check reports the number as free.
     */
    private void sendCodeAndNavigate(String newPhone) {
        binding.btnConfirm.setEnabled(false);
        // 调用发送验证码接口，发送成功后才进入验证页
        Map<String, String> sendRequest = new HashMap<>();
        sendRequest.put("phone", newPhone);
        sendRequest.put("type", "change");
        ApiClient.getAuthApiService().sendCode(sendRequest).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse res = response.body();
                    if (res.isSuccess()) {
                        Toast.makeText(ChangePhoneActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        // Stores the send time against this number before navigating, so it is
                        // saved whenever the verify screen is opened from here.
                        PreferenceUtil.saveLastSendCodeAt(ChangePhoneActivity.this,
                                newPhone, System.currentTimeMillis());
                        // 发送成功后进入验证页，标记 code_sent=true
                        Intent intent = new Intent(ChangePhoneActivity.this, ChangePhoneVerifyActivity.class);
                        intent.putExtra("newPhone", newPhone);
                        intent.putExtra("code_sent", true);
                        // This activity is not finished, so going back from the verify screen
                        // returns here with the number still entered.
                        startActivity(intent);
                    } else {
                        Toast.makeText(ChangePhoneActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String errMsg = "发送失败";
                    // Extracts a message from a non-2xx body by plain string search. For
                    // {"code":400,"message":"too many"} the search finds the key, s lands on the
                    // first t of "too many" and e on the closing quote, giving "too many".
                    try {
                        if (response.errorBody() != null) {
                            String errBody = response.errorBody().string();
                            if (errBody.contains("\"message\":")) {
                                int s = errBody.indexOf("\"message\":\"") + 11;
                                int e = errBody.indexOf("\"", s);
                                // When the key is absent from the body, indexOf returns -1, so s
                                // becomes 10 and the default text is kept. Exceptions from reading
                                // the body are swallowed for the same result.
                                if (s > 10 && e > s) errMsg = errBody.substring(s, e);
                            }
                        }
                    } catch (Exception ignored) { }
                    Toast.makeText(ChangePhoneActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                binding.btnConfirm.setEnabled(true);
                LogUtil.e("ChangePhoneActivity", "发送验证码失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(ChangePhoneActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ChangePhoneActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
