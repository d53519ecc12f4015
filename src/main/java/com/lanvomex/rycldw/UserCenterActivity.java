/*
 * Shows the stored phone number and account actions, and handles logout. onCreate fills the phone
 * fields from saved preferences, hides the functions card when nobody is logged in or the login
 * method is device, and wires the rows to the change-phone and change-password screens and to
 * logout. Logout asks for confirmation. It then notifies the server without waiting when a device
 * id and token are stored, clears stored auth, cancels the foreground service's alarm, broadcasts
 * a settings change inside this app and closes the screen.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserCenterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);

        ImageButton btnBack = findViewById(R.id.btnBack);
        // Each view lookup is null-checked, so the screen still opens with a layout that lacks any
        // of these views.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        TextView tvPhone = findViewById(R.id.tvPhone);
        String phone = PreferenceUtil.getPhone(this);
        // An empty stored phone counts as unset, the same as null.
        boolean hasPhone = phone != null && !phone.isEmpty();
        if (tvPhone != null) {
            tvPhone.setText(hasPhone ? phone : "未设置");
        }
        TextView tvHint = findViewById(R.id.tvCurrentPhoneHint);
        if (tvHint != null) {
            // The hint shows the form returned by PreferenceUtil.maskPhone instead of the full
            // number.
            tvHint.setText(hasPhone ? PreferenceUtil.maskPhone(phone) : "未绑定手机号");
        }

        View cardFunctions = findViewById(R.id.cardFunctions);
        if (cardFunctions != null) {
            // Hidden when not logged in or when logged in by device, so only users logged in by
            // another method see this card.
            cardFunctions.setVisibility(
                    !PreferenceUtil.isLoggedIn(this) || "device".equals(PreferenceUtil.getLoginMethod(this))
                            ? View.GONE : View.VISIBLE);
        }

        View layoutChangePhone = findViewById(R.id.layoutChangePhone);
        if (layoutChangePhone != null) {
            layoutChangePhone.setOnClickListener(v ->
                    startActivity(new Intent(this, ChangePhoneActivity.class)));
        }

        View layoutModifyPassword = findViewById(R.id.layoutModifyPassword);
        if (layoutModifyPassword != null) {
            layoutModifyPassword.setOnClickListener(v ->
                    startActivity(new Intent(this, ModifyPasswordActivity.class)));
        }

        View layoutLogout = findViewById(R.id.layoutLogout);
        if (layoutLogout != null) {
            layoutLogout.setOnClickListener(v -> logout());
        }
    }

    /**
     * Nothing happens until the positive button is pressed; the negative button just closes the
     * dialog.
     */
    private void logout() {
        // 弹出确认对话框
        new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                .setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // Read before clearAuth runs below, so these values describe the session being
                    // ended.
                    String loginMethod = PreferenceUtil.getLoginMethod(this);
                    String deviceId = PreferenceUtil.getLoggedInDeviceId(this);
                    String authToken = PreferenceUtil.getToken(this);
                    LogUtil.i("UserCenterActivity", "点击退出登录, loginMethod=" + loginMethod + ", deviceId=" + deviceId);
                    
                    // 如果是设备登录，或者有保存的设备ID，调用后端接口通知服务器该设备已退出登录
                    if ("device".equals(loginMethod) || deviceId != null) {
                        // The server call needs both a device id and a token; without either, only
                        // the local cleanup runs.
                        if (deviceId != null && authToken != null) {
                            Map<String, String> body = new HashMap<>();
                            body.put("deviceId", deviceId);
                            // Both callbacks only log, and the local logout below goes ahead
                            // without waiting for the answer.
                            ApiClient.getAuthApiService().logout("Bearer " + authToken, body)
                                    .enqueue(new Callback<ApiResponse>() {
                                        @Override
                                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                                            LogUtil.i("UserCenterActivity", "设备退出登录后端调用完成, code=" + response.code());
                                        }

                                        @Override
                                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                                            LogUtil.e("UserCenterActivity", "设备退出登录后端调用失败", t);
                                        }
                                    });
                        }
                    }
                    // 无论如何，本地都清除一下状态
                    PreferenceUtil.clearAuth(this);
                    // 停止闹钟
                    WorkcardForegroundService.cancelAlarm(this);
                    LogUtil.i("UserCenterActivity", "用户退出登录，登录方式：" + loginMethod);
                    
                    // 发送设置变更广播
                    Intent intent = new Intent("com.lanvomex.rycldw.SETTINGS_CHANGED");
                    // setPackage limits delivery to receivers in this app.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);

                    // Closes this screen once local state is cleared; the logout request may still
                    // be in flight.
                    finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
