/*
 * Shows the signed-in user's wallet by firing two independent Retrofit calls with the stored auth
 * header, one filling the balance view and one the monthly spending view, each falling back to a
 * dash placeholder on any non-success. The walletDataLoaded flag gates reloading so later resumes
 * keep the values already shown, and a fragment result posted under KEY_RECHARGE_SUCCESS clears it
 * and reloads. The recharge button opens RechargeDialog seeded with the balance text currently on
 * screen, and the bill entry opens BillActivity. Both actions, like loading, first require
 * PreferenceUtil.isLoggedIn, otherwise a toast or placeholders are shown.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.dialog.RechargeDialog;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的钱包 Activity
 *
 * 显示用户余额、本月消费，提供充值和跳转账单功能。
 */
public class WalletActivity extends BaseActivity {

    private static final String TAG = "WalletActivity";

    /** 充值成功结果传递 Key（收到后刷新钱包数据） */
    public static final String KEY_RECHARGE_SUCCESS = "wallet_recharge_success";

    private ImageView btnBack;
    private TextView tvBalance;
    private TextView tvMonthlySpending;
    private MaterialButton btnRecharge;
    private TextView tvBillEntry;

    /**
     * Set true as soon as both requests are dispatched, not when they return, so a failed load
     * keeps its placeholders on later resumes; in this class only the recharge listener resets it.
     */
    private boolean walletDataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        // Views must be bound before listeners are attached, since setupListeners dereferences the
        // bound fields.
        bindViews();
        setupListeners();
        setupRechargeSuccessListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first load happens here because onResume follows onCreate; later resumes, such as
        // returning from BillActivity, skip the network unless the flag was cleared.
        if (!walletDataLoaded) {
            loadWalletData();
        }
    }

    // ==================== 初始化 ====================

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        tvBalance = findViewById(R.id.tvBalance);
        tvMonthlySpending = findViewById(R.id.tvMonthlySpending);
        btnRecharge = findViewById(R.id.btnRecharge);
        tvBillEntry = findViewById(R.id.tvBillEntry);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());

        btnRecharge.setOnClickListener(v -> showRechargeDialog());

        tvBillEntry.setOnClickListener(v -> goToBillActivity());
    }

    private void setupRechargeSuccessListener() {
        // Registered with this activity as lifecycle owner, so results are delivered only while it
        // is at least started and the listener goes away when it is destroyed.
        getSupportFragmentManager().setFragmentResultListener(
                KEY_RECHARGE_SUCCESS, this, (requestKey, result) -> {
                    LogUtil.i(TAG, "收到充值成功信号,刷新数据");
                    walletDataLoaded = false;
                    loadWalletData();
                }
        );
    }

    // ==================== 充值弹窗 ====================

    private void showRechargeDialog() {
        if (!PreferenceUtil.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        RechargeDialog dialog = new RechargeDialog();
        Bundle args = new Bundle();
        // Passes the text currently displayed, which may still be the "--" placeholder if the
        // balance request failed or has not returned yet.
        args.putString("currentBalance", tvBalance != null ? tvBalance.getText().toString() : "--");
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "RechargeDialog");
    }

    // ==================== 跳转账单 ====================

    private void goToBillActivity() {
        if (!PreferenceUtil.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, BillActivity.class);
        startActivity(intent);
    }

    // ==================== 数据加载 ====================

    private void loadWalletData() {
        // When logged out no request is sent and the flag stays false, so the next onResume checks
        // login again.
        if (!PreferenceUtil.isLoggedIn(this)) {
            tvBalance.setText("--");
            tvMonthlySpending.setText("¥--");
            return;
        }

        // Both calls share the same header value and run concurrently; their callbacks may arrive
        // in either order because each touches only its own view.
        String token = PreferenceUtil.getAuthHeader(this);
        loadBalance(token);
        loadMonthlySpending(token);
        walletDataLoaded = true;
    }

    private void loadBalance(String token) {
        ApiClient.getWalletApiService().getBalance(token)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // The callback arrives asynchronously, possibly after the activity is
                        // closing, so views are left untouched in that case.
                        if (isFinishing() || isDestroyed()) return;
                        try {
                            // Needs an HTTP success code, a parsed body and the body's own success
                            // flag; a null or empty balance string also falls back to "--".
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                String balance = response.body().getBalance();
                                tvBalance.setText(balance != null && !balance.isEmpty() ? balance : "--");
                            } else {
                                tvBalance.setText("--");
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, "解析余额失败", e);
                            tvBalance.setText("--");
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        LogUtil.e(TAG, "loadBalance onFailure: " + t.getMessage());
                        tvBalance.setText("--");
                    }
                });
    }

    private void loadMonthlySpending(String token) {
        ApiClient.getWalletApiService().getMonthlySpending(token)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (isFinishing() || isDestroyed()) return;
                        try {
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                String spending = response.body().getMonthlySpending();
                                // Unlike the balance, a null spending value renders as "¥0", so
                                // only failed or unsuccessful requests show "¥--".
                                tvMonthlySpending.setText("¥" + (spending != null ? spending : "0"));
                            } else {
                                tvMonthlySpending.setText("¥--");
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, "解析本月消费失败", e);
                            tvMonthlySpending.setText("¥--");
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        if (isFinishing() || isDestroyed()) return;
                        LogUtil.e(TAG, "loadMonthlySpending onFailure: " + t.getMessage());
                        tvMonthlySpending.setText("¥--");
                    }
                });
    }
}
