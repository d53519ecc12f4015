/*
 * Shows a recharge dialog where the user picks a preset amount or types one, checks it, asks the
 * wallet API to create a recharge order and hands the returned pay info to AlipayHelper. Preset
 * clicks and the text watcher both write the shared selectedAmount field, which
 * handleConfirmRecharge reads when confirm is tapped. The confirm button stays disabled from the
 * token check until an outcome is known, and every failure or cancel path enables it again. A
 * successful payment posts a fragment result to the parent fragment manager and dismisses the
 * dialog.
 */
package com.lanvomex.rycldw.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.util.AlipayHelper;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 充值弹窗
 * 支持预设金额和自定义金额输入,最多支持10000元
 */
public class RechargeDialog extends DialogFragment {
    private static final String TAG = "RechargeDialog";

    private TextView tvCurrentBalanceHint;
    private TextInputEditText etCustomAmount;
    private MaterialButton btnConfirmRecharge;
    private TextView btnPreset10, btnPreset30, btnPreset50, btnPreset100, btnPreset200, btnPreset500;

    // 当前选中的金额(字符串)
    private String selectedAmount;

    // 预设金额映射
    private final Map<TextView, String> presetMap = new HashMap<>();

    /**
     * Builds the dialog from the inflated layout; bindViews must run before setupListeners because
     * the listeners dereference the view fields that bindViews fills.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_recharge, null);

        bindViews(view);
        setupListeners();

        // 从参数设置当前余额
        Bundle args = getArguments();
        // The balance string is shown as given after the currency sign, e.g. "12.50" becomes "当前余额
        // ¥12.50"; if the argument is missing or empty the hint keeps the layout's own text.
        if (args != null) {
            String balance = args.getString("currentBalance");
            if (balance != null && !balance.isEmpty()) {
                tvCurrentBalanceHint.setText("当前余额 ¥" + balance);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(),
                R.style.Theme_Overlay_App_Dialog);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background and shape show
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    /**
     * Applies the full-width, wrap-height size again once the dialog is started, so the size holds
     * for the window that is actually visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Each preset view is registered in presetMap with its amount text; the keys are the view
     * instances, so the click listener finds the amount from the clicked View itself.
     */
    private void bindViews(@NonNull View view) {
        tvCurrentBalanceHint = view.findViewById(R.id.tvCurrentBalanceHint);
        etCustomAmount = view.findViewById(R.id.etCustomAmount);
        btnConfirmRecharge = view.findViewById(R.id.btnConfirmRecharge);
        btnPreset10 = view.findViewById(R.id.btnPreset10);
        btnPreset30 = view.findViewById(R.id.btnPreset30);
        btnPreset50 = view.findViewById(R.id.btnPreset50);
        btnPreset100 = view.findViewById(R.id.btnPreset100);
        btnPreset200 = view.findViewById(R.id.btnPreset200);
        btnPreset500 = view.findViewById(R.id.btnPreset500);

        presetMap.put(btnPreset10, "10");
        presetMap.put(btnPreset30, "30");
        presetMap.put(btnPreset50, "50");
        presetMap.put(btnPreset100, "100");
        presetMap.put(btnPreset200, "200");
        presetMap.put(btnPreset500, "500");
    }

    private void setupListeners() {
        // 预设金额按钮点击
        View.OnClickListener presetClickListener = v -> {
            // The order matters: setText("") fires afterTextChanged with empty text, which sets
            // selectedAmount to null, so the preset value is assigned afterwards; tapping 50 thus
            // leaves selectedAmount at "50".
            String amount = presetMap.get(v);
            if (amount != null) {
                // 清空自定义输入
                etCustomAmount.setText("");

                // 设置选中金额
                selectedAmount = amount;

                // 更新选中状态
                for (TextView tv : presetMap.keySet()) {
                    // Only the tapped view ends up selected and drawn white; all other presets go
                    // back to primary_blue.
                    tv.setSelected(tv == v);
                    if (tv.isSelected()) {
                        tv.setTextColor(Color.WHITE);
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.primary_blue, null));
                    }
                }
            }
        };

        btnPreset10.setOnClickListener(presetClickListener);
        btnPreset30.setOnClickListener(presetClickListener);
        btnPreset50.setOnClickListener(presetClickListener);
        btnPreset100.setOnClickListener(presetClickListener);
        btnPreset200.setOnClickListener(presetClickListener);
        btnPreset500.setOnClickListener(presetClickListener);

        // 自定义金额输入框聚焦时,取消预设选中
        etCustomAmount.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus only clears the preset highlight; selectedAmount keeps its value until the
            // text changes.
            if (hasFocus) {
                clearPresetSelection();
            }
        });

        // 自定义金额输入
        etCustomAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, trimmed, becomes the selection, e.g. " 20 " gives "20";
                // nothing is checked here, because handleConfirmRecharge validates it on confirm.
                if (s != null && s.length() > 0) {
                    selectedAmount = s.toString().trim();
                    // 输入时清空预设选中
                    clearPresetSelection();
                } else {
                    if (s != null) {
                        selectedAmount = null;
                    }
                }
            }
        });

        // 确认充值
        btnConfirmRecharge.setOnClickListener(v -> handleConfirmRecharge());

        setCancelable(true);
    }

    /**
     * Resets every preset to unselected with primary_blue text without touching selectedAmount.
     */
    private void clearPresetSelection() {
        for (TextView tv : presetMap.keySet()) {
            tv.setSelected(false);
            tv.setTextColor(getResources().getColor(R.color.primary_blue, null));
        }
    }

    /**
     * Checks run in order (empty, not a number, not above zero, above the limit) and each failure
     * shows a toast and returns before any network call.
     */
    private void handleConfirmRecharge() {
        // 校验金额
        String amountStr = selectedAmount;
        if (TextUtils.isEmpty(amountStr)) {
            Toast.makeText(requireContext(), "请选择或输入充值金额", Toast.LENGTH_SHORT).show();
            return;
        }

        BigDecimal amount;
        try {
            // BigDecimal parsing keeps the decimal text exact, so comparing amounts such as "0.1"
            // carries no floating-point error; text that does not parse shows the format toast.
            amount = new BigDecimal(amountStr);
        } catch (NumberFormatException e) {
            Toast.makeText(requireContext(), "金额格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        // Together with the next check this accepts amounts in (0, 10000]: "0.01" and "10000"
        // pass, "0" and "10000.5" are rejected.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            Toast.makeText(requireContext(), "金额必须大于 0", Toast.LENGTH_SHORT).show();
            return;
        }

        if (amount.compareTo(new BigDecimal("10000")) > 0) {
            Toast.makeText(requireContext(), "单笔充值金额不能超过 10000 元", Toast.LENGTH_SHORT).show();
            return;
        }

        // 获取 token
        btnConfirmRecharge.setEnabled(false);
        // The button is disabled before the token is read so a second tap cannot start another
        // order while this one is pending; a missing or empty token enables it again.
        String token = PreferenceUtil.getToken(requireContext());
        if (token == null || token.isEmpty()) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            btnConfirmRecharge.setEnabled(true);
            return;
        }

        // 调用创建充值订单接口
        Map<String, Object> body = new HashMap<>();
        // The body carries the trimmed text as entered, not the parsed BigDecimal.
        body.put("amount", amountStr);

        // The token goes in a Bearer authorization header, and the request runs asynchronously, so
        // both callbacks can arrive after the dialog is gone.
        ApiClient.getWalletApiService().createRechargeOrder("Bearer " + token, body).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                // requireContext throws once the fragment is detached, so late responses are
                // dropped here.
                if (!isAdded() || getActivity() == null) return;

                // Any exception while reading the response is logged, reported as a parse failure,
                // and the button is enabled again.
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse apiResponse = response.body();
                        if (apiResponse.isSuccess()) {
                            String payInfo = apiResponse.getPayInfo();
                            // A successful response without pay info counts as a failure, because
                            // there is nothing to hand to the payment call.
                            if (payInfo != null && !payInfo.isEmpty()) {
                                // 调用支付宝 SDK
                                launchAlipay(payInfo);
                            } else {
                                Toast.makeText(requireContext(), "支付参数获取失败",
                                        Toast.LENGTH_SHORT).show();
                                btnConfirmRecharge.setEnabled(true);
                            }
                        } else {
                            // A null server message becomes an empty suffix, so the toast reads
                            // "订单创建失败: ".
                            String msg = apiResponse.getMessage() != null ? apiResponse.getMessage() : "";
                            Toast.makeText(requireContext(), "订单创建失败: " + msg,
                                    Toast.LENGTH_SHORT).show();
                            btnConfirmRecharge.setEnabled(true);
                        }
                    } else {
                        Toast.makeText(requireContext(), "订单创建失败",
                                Toast.LENGTH_SHORT).show();
                        btnConfirmRecharge.setEnabled(true);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "解析充值订单失败", e);
                    Toast.makeText(requireContext(), "订单解析失败",
                            Toast.LENGTH_SHORT).show();
                    btnConfirmRecharge.setEnabled(true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                if (!isAdded() || getActivity() == null) return;
                LogUtil.e(TAG, "充值订单创建失败: " + t.getMessage());
                // Unreachable-server errors get a longer toast with a network hint; every other
                // failure shows a generic network error.
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(requireContext(), "服务器未连接,请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(requireContext(), "网络错误", Toast.LENGTH_SHORT).show();
                }
                btnConfirmRecharge.setEnabled(true);
            }
        });
    }

    /**
     * 启动支付宝支付
     */
    private void launchAlipay(String orderInfo) {
        // With no activity the payment cannot start, so the button is enabled again and nothing
        // else happens.
        if (getActivity() == null) {
            btnConfirmRecharge.setEnabled(true);
            return;
        }

        // The button stays disabled while payment is in progress; only onCanceled and onFailure
        // enable it again.
        AlipayHelper.pay(getActivity(), orderInfo, new AlipayHelper.Callback() {
            @Override
            public void onSuccess() {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "充值成功,等待到账", Toast.LENGTH_SHORT).show();
                // 通知调用方刷新钱包
                Bundle result = new Bundle();
                result.putBoolean("recharge_success", true);
                // Listeners on the parent fragment manager receive the key
                // "wallet_recharge_success" with recharge_success set to true and can refresh the
                // wallet.
                getParentFragmentManager().setFragmentResult("wallet_recharge_success", result);
                // dismissAllowingStateLoss avoids an exception if this callback arrives after the
                // host has saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onCanceled() {
                if (!isAdded()) return;
                // A cancel shows no toast and only lets the user try again.
                btnConfirmRecharge.setEnabled(true);
            }

            @Override
            public void onFailure(String message) {
                if (!isAdded()) return;
                LogUtil.e(TAG, "支付宝充值失败: " + message);
                Toast.makeText(requireContext(), "支付失败: " + message,
                        Toast.LENGTH_SHORT).show();
                btnConfirmRecharge.setEnabled(true);
            }
        });
    }
}
