/*
 * Base for the code-entry step of registration and password change. The previous page calls
 * sendCodeThenOpen, which sends a code of a given type and, on success, records the send time for
 * the phone and opens the subclass page with phone, password and code_sent. The subclass calls
 * initCodeStep after setContentView; it reads phone and password, shows the masked phone, checks
 * the entered code and calls submit. The first-send and resend hooks overridden here both go to
 * sendCode, which starts the countdown before its request and cancels the pending resend when the
 * request fails.
 */
package com.lanvomex.rycldw.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 验证码步骤页(注册账号、修改密码): 上一步用 {@link #sendCodeThenOpen} 发送验证码并带上
 * phone / password / code_sent 打开本页; 本页可重新发送同一用途的验证码, 输入6位验证码后提交。
 */
public abstract class PhoneCodeActivity extends BaseVerifyActivity {

    /**
     * Read from the intent in initCodeStep and used by subclass submit implementations; both are
     * non-empty once initCodeStep returns without finishing.
     */
    protected String phone;
    protected String password;

    /** 验证码用途, 即 send-code 的 type */
    protected abstract String codeType();

    /** 提交输入的验证码 */
    protected abstract void submit(String code);

    /** setContentView 之后调用; 缺少手机号或密码时提示并关闭 */
    protected void initCodeStep(View root, TextView tvPhone, View btnBack, View btnConfirm, EditText etVerifyCode) {
        initBaseViews(root);
        phone = getIntent().getStringExtra("phone");
        password = getIntent().getStringExtra("password");
        // Either value missing ends the page before any listener or code flow is set up, so submit
        // and sendCode never run with a null phone.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "无法获取手机号信息", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        tvPhone.setText(PreferenceUtil.maskPhone(phone));
        btnBack.setOnClickListener(v -> finish());
        btnConfirm.setOnClickListener(v -> {
            String code = etVerifyCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the length is checked, after trimming; the code's content is left to the
            // server.
            if (code.length() != 6) {
                Toast.makeText(this, "验证码为6位数字", Toast.LENGTH_SHORT).show();
                return;
            }
            submit(code);
        });
        // Started after phone is assigned, because getIntentPhone returns that field.
        startCodeSentFlow();
        setupResendClick();
    }

    @Override
    protected String getIntentPhone() {
        // Returns the field, which stays null until initCodeStep has read the intent.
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

    /**
     * The countdown starts before the request so the resend button is locked while the request is
     * in flight; the send time is recorded only after the server confirms.
     */
    private void sendCode() {
        setResendButtonCountdown();
        startCountdown();
        ApiClient.getAuthApiService().sendCode(codeRequest(phone, codeType())).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                ApiResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    Toast.makeText(PhoneCodeActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    recordCodeSentAt();
                } else {
                    Toast.makeText(PhoneCodeActivity.this, res != null ? res.getMessage() : "发送失败",
                            Toast.LENGTH_SHORT).show();
                    // Both failure paths call cancelPendingResend, while only success records the
                    // send time.
                    cancelPendingResend();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                showNetworkError(PhoneCodeActivity.this, t);
                cancelPendingResend();
            }
        });
    }

    /**
     * Builds the send-code body shared by the first send on the previous page and resends here, so
     * both use the same phone and type keys.
     */
    private static Map<String, String> codeRequest(String phone, String type) {
        Map<String, String> request = new HashMap<>();
        request.put("phone", phone);
        request.put("type", type);
        return request;
    }

    /** 服务器不可达与其他网络错误分别提示 */
    public static void showNetworkError(Activity activity, Throwable t) {
        LogUtil.e(activity.getClass().getSimpleName(), "请求失败: " + t.getMessage());
        // LogUtil decides which exceptions count as an unreachable server; that case gets the long
        // toast.
        if (LogUtil.isServerUnreachable(t)) {
            Toast.makeText(activity, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
        }
    }

    /** 上一步页: 发送 type 验证码, 成功后打开验证码页 page, 带上手机号与密码 */
    public static void sendCodeThenOpen(Activity from, View button, String phone, String password, String type,
                                        Class<? extends PhoneCodeActivity> page) {
        // Disabled for the request and re-enabled in both callbacks before anything else, so it
        // works again when the user returns from the opened page.
        button.setEnabled(false);
        ApiClient.getAuthApiService().sendCode(codeRequest(phone, type)).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // from is the calling page; if it has gone the callback does nothing, not even
                // re-enable the button.
                if (from.isFinishing() || from.isDestroyed()) return;
                button.setEnabled(true);
                ApiResponse res = response.body();
                if (response.isSuccessful() && res != null && res.isSuccess()) {
                    Toast.makeText(from, "验证码已发送", Toast.LENGTH_SHORT).show();
                    // Saved per phone, with the wall-clock time of the confirmed send, before the
                    // next page starts.
                    PreferenceUtil.saveLastSendCodeAt(from, phone, System.currentTimeMillis());
                    from.startActivity(new Intent(from, page).putExtra("phone", phone)
                            .putExtra("password", password).putExtra("code_sent", true));
                } else {
                    Toast.makeText(from, res != null ? res.getMessage() : "发送失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (from.isFinishing() || from.isDestroyed()) return;
                button.setEnabled(true);
                showNetworkError(from, t);
            }
        });
    }
}
