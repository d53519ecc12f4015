/*
 * First step of changing the account password: it validates the new password, then uses the phone
 * number saved at phone login to send a verification code and open ModifyPasswordVerifyActivity.
 * The click handler does the checks, and sendCodeAndNavigate requires a stored phone.
 * PhoneCodeActivity.sendCodeThenOpen receives the button, the phone, the new password, the type
 * "modify" and the verification screen class.
 */
package com.lanvomex.rycldw;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.base.PhoneCodeActivity;
import com.lanvomex.rycldw.util.PreferenceUtil;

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
            // An empty confirmation also fails here, because a non-empty password never equals an
            // empty string.
            if (!password.equals(confirm)) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            sendCodeAndNavigate(password);
        });
    }

    private void sendCodeAndNavigate(String password) {
        String phone = PreferenceUtil.getPhone(this);
        // An account reached by device login may have no stored phone, so the code is only
        // requested after a phone login.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请先使用手机号登录", Toast.LENGTH_SHORT).show();
            return;
        }
        PhoneCodeActivity.sendCodeThenOpen(this, btnConfirm, phone, password, "modify", ModifyPasswordVerifyActivity.class);
    }
}
