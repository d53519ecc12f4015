/*
 * Runs the payment step for a device: it shows the price, lets the user pay by Alipay or from the
 * wallet balance, then finishes the bind, renewal or batch renewal the caller asked for. onCreate
 * reads every input from the Intent, and onResume fetches the wallet balance to decide whether the
 * balance option can be selected. All payment flows use one confirm button, which is disabled for
 * a whole chain of asynchronous Retrofit calls and re-enabled by enableButtons on any failure. The
 * Alipay path runs createAlipayOrder, then payWithAlipay, createRegistration, updatePaymentStatus
 * and bindDevice. The balance path calls payDeviceFee, then bindDevice, and batch renewal calls
 * batchRenewal, then showBatchResultHint. bindDevice or navigateAfterBind then picks the next
 * screen from the from_* flags.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.AlipayHelper;
import com.lanvomex.rycldw.util.DateUtils;
import com.lanvomex.rycldw.util.DeviceType;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 支付方式选择界面
 * 选择支付方式(支付宝/余额)并调起支付
 */
public class PaymentMethodActivity extends BaseActivity {

    /**
     * These hold the same key strings that onCreate reads as literals ("amount", "payment_type"),
     * so callers can use either form.
     */
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_PAYMENT_TYPE = "payment_type";
    private static final String TAG = "PaymentMethodActivity";
    /**
     * Compared with equals in updateSelectionUI and in the confirm button listener;
     * selectedPaymentMethod only ever holds one of these two values.
     */
    private static final String PAYMENT_METHOD_ALIPAY = "alipay";
    private static final String PAYMENT_METHOD_BALANCE = "balance";

    /**
     * Starts on Alipay, and initViews calls updateSelectionUI so the Alipay tick shows before the
     * balance has loaded.
     */
    private String selectedPaymentMethod = PAYMENT_METHOD_ALIPAY;
    // 余额支付是否可用(余额>=应付金额)。true: 可选余额支付；false: 显示"前往账户充值"置灰
    private boolean balancePayEnabled = false;
    // 余额是否已加载完成(避免初始化时误显示"余额不足")
    private boolean balanceLoaded = false;

    private ImageView btnBack;
    private TextView tvDeviceId;
    private TextView tvPaymentType;
    private TextView tvAmount;
    /**
     * The only confirm button for both payment methods: its listener dispatches on
     * selectedPaymentMethod, and its enabled state blocks a second tap while a request chain is
     * running.
     */
    private Button btnAlipay;

    // 按钮选中后的小勾叠加层
    private ImageView ivSelectedBalance;
    private ImageView ivSelectedAlipay;

    // 余额选项开关控件
    private CardView cardBalance;
    private LinearLayout layoutBalanceContent;
    private TextView tvBalanceSubtitle;

    // 余额支付可用性辅助视图
    private TextView tvBalanceTitle;
    private ImageView ivRingBalance;
    private ImageView ivRingAlipay;
    private MaterialButton btnRechargeFromPayment;
    private View iconContainerBalance;
    private ImageView ivMoneyBalance;

    /**
     * Required: onCreate finishes the screen when it is null or empty, and every request body
     * below sends it as "deviceId".
     */
    private String deviceId;
    private String plateNumber;
    private String paymentType;
    /**
     * Only shown in tvAmount for single-device mode; the amount sent in every request comes from
     * getAmount instead.
     */
    private String amount;

    // 添加设备参数
    private String devicePassword;
    /**
     * The server strings go only into the bindDevice body and, for the default route, into
     * per-device preferences; the port strings are parsed with Integer.parseInt there, so when
     * non-empty they must be numeric.
     */
    private String serverAddress;
    private String serverPort;
    private String serverAddress2;
    private String serverPort2;
    /**
     * Routing flags checked in a fixed order: fromBatchRenewal first, then fromRenewDevice, then
     * fromEnterDevice, then fromBindDevice, and otherwise the MainActivity route in bindDevice.
     */
    private boolean fromBindDevice;
    private boolean fromEnterDevice;
    private boolean fromRenewDevice;

    // 设备到期时间参数（用于设备详情续费）
    private String currentExpirationTimeStr;  // 当前到期时间
    private String newExpirationTimeStr;      // 续费后到期时间

    // 续费卡片控件
    private TextView tvCurrentExpiration;
    private TextView tvNewExpiration;
    private CardView layoutExpirationCard;

    // 批量续费参数
    private boolean fromBatchRenewal;
    /**
     * Replaced after a successful batch call with only the ids that did not fail, so
     * navigateToDeviceManager reports just the renewed devices.
     */
    private String[] batchDeviceIds;

    // 定位间隔、设备类型、分组ID（Intent 传入）
    private String locationInterval;
    private String deviceType;
    /**
     * Null means no group; onCreate maps the missing-extra default -1 to null, so -1 can never be
     * passed on as a real group id.
     */
    private Long groupId;
    // 批量续费成功提示文本
    private TextView tvBatchResultHint;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        // 获取传递的参数
        deviceId = getIntent().getStringExtra("device_id");
        plateNumber = getIntent().getStringExtra("plate_number");
        paymentType = getIntent().getStringExtra("payment_type");
        amount = getIntent().getStringExtra("amount");

        // 获取添加设备参数
        devicePassword = getIntent().getStringExtra("device_password");
        serverAddress = getIntent().getStringExtra("server_address");
        serverPort = getIntent().getStringExtra("server_port");
        serverAddress2 = getIntent().getStringExtra("server_address_2");
        serverPort2 = getIntent().getStringExtra("server_port_2");
        fromBindDevice = getIntent().getBooleanExtra("from_bind_device", false);
        fromEnterDevice = getIntent().getBooleanExtra("from_enter_device", false);
        fromRenewDevice = getIntent().getBooleanExtra("from_renew_device", false);

        // 获取设备到期时间参数
        currentExpirationTimeStr = getIntent().getStringExtra("current_expiration_time");
        newExpirationTimeStr = getIntent().getStringExtra("new_expiration_time");

        // 获取批量续费参数
        fromBatchRenewal = getIntent().getBooleanExtra("from_batch_renewal", false);
        batchDeviceIds = getIntent().getStringArrayExtra("batch_device_ids");

        // 获取定位间隔、设备类型和分组ID
        locationInterval = getIntent().getStringExtra("location_interval");
        deviceType = getIntent().getStringExtra("device_type");
        // -1 marks a missing extra, since getLongExtra cannot return null; for example, no
        // "group_id" gives gid = -1 and groupId = null, so bindDevice leaves groupId out of its
        // body.
        long gid = getIntent().getLongExtra("group_id", -1);
        groupId = (gid == -1) ? null : gid;

        // deviceId is the only required input; when it is missing the screen closes before any
        // view is looked up, so the later methods can assume a non-empty id.
        if (deviceId == null || deviceId.isEmpty()) {
            Toast.makeText(this, "信息无效，请重新录入", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be bound first because setupListeners and displayInfo use the fields. The
        // balance is not fetched here: onResume runs right after onCreate and does the first load.
        initViews();
        setupListeners();
        displayInfo();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvDeviceId = findViewById(R.id.tvDeviceId);
        tvPaymentType = findViewById(R.id.tvPaymentType);
        tvAmount = findViewById(R.id.tvAmount);
        btnAlipay = findViewById(R.id.btnAlipay);
        cardBalance = findViewById(R.id.cardBalance);
        layoutBalanceContent = findViewById(R.id.layoutBalanceContent);
        tvBalanceSubtitle = findViewById(R.id.tvBalanceSubtitle);
        tvBalanceTitle = findViewById(R.id.tvBalanceTitle);
        ivSelectedBalance = findViewById(R.id.ivSelectedBalance);
        ivSelectedAlipay = findViewById(R.id.ivSelected);
        ivRingBalance = findViewById(R.id.ivRingBalance);
        ivRingAlipay = findViewById(R.id.ivRingAlipay);
        btnRechargeFromPayment = findViewById(R.id.btnRechargeFromPayment);
        iconContainerBalance = findViewById(R.id.iconContainerBalance);
        ivMoneyBalance = findViewById(R.id.ivMoneyBalance);

        // 初始化续费卡片控件
        tvCurrentExpiration = findViewById(R.id.tvCurrentExpiration);
        tvNewExpiration = findViewById(R.id.tvNewExpiration);
        layoutExpirationCard = findViewById(R.id.layoutExpirationCard);

        // 批量续费控件
        tvBatchDeviceCount = findViewById(R.id.tvBatchDeviceCount);
        tvBatchResultHint = findViewById(R.id.tvBatchResultHint);

        // Applies the starting Alipay selection to the tick overlays.
        updateSelectionUI();


    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());

        // 支付宝选项点击事件
        findViewById(R.id.cardAlipay).setOnClickListener(v -> {
            setSelectedPaymentMethod(PAYMENT_METHOD_ALIPAY);
        });

        // 余额选项点击事件：可用时切换选中，不可用时跳转充值
        layoutBalanceContent.setOnClickListener(v -> {
            // The balance option has three states. If there is enough balance, or the load failed,
            // it is selected. While no load has finished, a wait toast is shown. If the load
            // finished with too little balance, the wallet opens for a top-up.
            if (balancePayEnabled) {
                // 余额足够，共享面板内切换选中
                setSelectedPaymentMethod(PAYMENT_METHOD_BALANCE);
            } else if (!balanceLoaded) {
                Toast.makeText(this, "余额加载中,请稍候", Toast.LENGTH_SHORT).show();
            } else {
                openWalletForRecharge();
            }
        });

        // 前往账户充值按钮
        btnRechargeFromPayment.setOnClickListener(v -> openWalletForRecharge());

        // The same button pays by either method, choosing at tap time from selectedPaymentMethod;
        // in batch mode startBalancePay hands off to the batch endpoint.
        btnAlipay.setOnClickListener(v -> {
            if (PAYMENT_METHOD_BALANCE.equals(selectedPaymentMethod)) {
                startBalancePay();
            } else {
                startAlipay();
            }
        });
    }

    /**
     * 设置支付方式选中状态
     */
    private void setSelectedPaymentMethod(String method) {
        selectedPaymentMethod = method;
        updateSelectionUI();
    }

    /**
     * 更新支付方式选中UI
     */
    private void updateSelectionUI() {
        // Exactly one tick is visible, because selectedPaymentMethod holds one of the two
        // constants.
        boolean isAlipay = PAYMENT_METHOD_ALIPAY.equals(selectedPaymentMethod);

        // 显示/隐藏支付方式旁的小勾
        ivSelectedAlipay.setVisibility(isAlipay ? View.VISIBLE : View.GONE);
        ivSelectedBalance.setVisibility(PAYMENT_METHOD_BALANCE.equals(selectedPaymentMethod) ? View.VISIBLE : View.GONE);
    }

    private void displayInfo() {
        tvDeviceId.setText(deviceId != null ? deviceId : "--");
        // Any value other than "monthly", null included, is labelled 年付, which matches getAmount
        // treating only "yearly" as 30.
        String typeText = "monthly".equals(paymentType) ? "月付" : "年付";
        tvPaymentType.setText(typeText);
        // Shows the caller's amount string as passed, with "0.00" when it is absent; batch mode
        // overwrites this text below.
        tvAmount.setText("¥" + (amount != null ? amount : "0.00"));

        // 批量续费模式
        if (fromBatchRenewal && batchDeviceIds != null && batchDeviceIds.length > 0) {

            // 批量续费显示计费逻辑
            layoutExpirationCard.setVisibility(View.GONE); // 隐藏续费卡片
            tvBatchDeviceCount.setVisibility(View.VISIBLE); // 显示批量卡片

            tvBatchDeviceCount.setText("续费设备个数：" + batchDeviceIds.length + " 台");
            // 根据参数 + 设备数量 计算 价格
            int perPrice = "yearly".equals(paymentType) ? 30 : 3;
            int totalPrice = perPrice * batchDeviceIds.length;
            tvAmount.setText("¥" + totalPrice + ".00");

            return; // 批量模式直接退出，不走下面的单设备逻辑
        }

        // 单设备续费模式
        if (fromRenewDevice) {
            // The expiration card appears only for a single-device renewal; batch mode returned
            // above and other flows hide it.
            layoutExpirationCard.setVisibility(View.VISIBLE);

            // 显示当前到期时间
            if (!TextUtils.isEmpty(currentExpirationTimeStr)) {
                String formattedTime = DateUtils.formatExpirationDate(currentExpirationTimeStr);
                Date expDate = DateUtils.parseServerDateTime(currentExpirationTimeStr);
                // When the server date cannot be parsed, expDate is null and no 已过期 suffix is
                // added; the formatted text is still shown.
                boolean isExpired = expDate != null && expDate.before(new Date());
                String expiredSuffix = isExpired ? " (已过期)" : "";
                tvCurrentExpiration.setText("当前到期时间：" + formattedTime + expiredSuffix);
            } else {
                tvCurrentExpiration.setText("当前到期时间：暂无记录");
            }

            // 显示续费后到期时间
            if (!TextUtils.isEmpty(newExpirationTimeStr)) {
                // Unlike the current time, the new expiration string is shown exactly as the
                // caller passed it, with no formatting.
                tvNewExpiration.setText("续费后到期时间：" + newExpirationTimeStr);
            } else {
                tvNewExpiration.setText("续费后到期时间：--");
            }
        } else {
            layoutExpirationCard.setVisibility(View.GONE);
        }
    }

    /**
     * 拉取钱包余额并更新余额选项的可用状态
     */
    private void loadWalletBalance() {
        // A missing token makes the option unavailable without a request; balanceLoaded stays
        // false in that case, so a tap shows the loading toast and the next onResume checks again.
        String token = PreferenceUtil.getToken(this);
        if (TextUtils.isEmpty(token)) {
            setBalanceUnavailable("请先登录");
            return;
        }
        // 加载中:副标题显示占位
        tvBalanceSubtitle.setText("当前余额 --");
        // Retrofit on Android delivers these callbacks on the main thread, so the views and flags
        // can be updated directly inside them.
        ApiClient.getWalletApiService().getBalance("Bearer " + token).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The response can arrive after the user has left; returning early keeps it from
                // touching a finishing or destroyed Activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                try {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        String balance = response.body().getBalance();
                        // Both sides are BigDecimal, so the compare and the difference are exact:
                        // balance "12.50" against a yearly 30 gives diff 17.50 and the subtitle
                        // "余额不足,差 ¥17.50", while a null balance counts as zero.
                        BigDecimal balanceVal = balance != null ? new BigDecimal(balance) : BigDecimal.ZERO;
                        BigDecimal amountVal = new BigDecimal(getAmount());
                        // 比对：余额 >= 应付金额
                        if (balanceVal.compareTo(amountVal) >= 0) {
                            balancePayEnabled = true;
                            setBalanceAffordableUI(true);
                            tvBalanceSubtitle.setText("当前余额 ¥" + balanceVal.toPlainString());
                        } else {
                            balancePayEnabled = false;
                            setBalanceAffordableUI(false);
                            BigDecimal diff = amountVal.subtract(balanceVal);
                            tvBalanceSubtitle.setText("余额不足,差 ¥" + diff.toPlainString());
                        }
                        balanceLoaded = true;
                    } else {
                        // 余额获取失败也允许尝试使用余额支付
                        balancePayEnabled = true;
                        // A failed or unsuccessful lookup leaves balance payment enabled, so the
                        // decision is left to payDeviceFee on the server.
                        setBalanceAffordableUI(true);
                        tvBalanceSubtitle.setText("获取余额失败");
                        balanceLoaded = true;
                    }
                } catch (Exception e) {
                    // This also catches the NumberFormatException from new BigDecimal on a
                    // non-numeric balance string, which is handled like a failed lookup.
                    LogUtil.e(TAG, "解析余额失败", e);
                    balancePayEnabled = true;
                    setBalanceAffordableUI(true);
                    tvBalanceSubtitle.setText("获取余额失败");
                    balanceLoaded = true;
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e(TAG, "拉取余额失败: " + t.getMessage());
                // 网络失败也允许尝试使用余额,不强制跳转充值
                balancePayEnabled = true;
                // As with a bad response, a network failure still lets the user select balance,
                // and balanceLoaded is set so the loading toast stops.
                setBalanceAffordableUI(true);
                tvBalanceSubtitle.setText("获取余额失败");
                balanceLoaded = true;
            }
        });
    }

    /**
     * 设置余额不可用时的提示
     */
    private void setBalanceUnavailable(String message) {
        // Does not touch balanceLoaded, so the loading state stays in effect after this call.
        balancePayEnabled = false;
        setBalanceAffordableUI(false);
        tvBalanceSubtitle.setText(message);
    }

    /**
     * 根据余额是否足够更新余额选项UI
     */
    private void setBalanceAffordableUI(boolean affordable) {
        // 余额足够时显示圆圈指示,并隐藏选中小勾
        if (ivRingBalance != null) {
            // The views are null-checked even though initViews always runs before any call here.
            ivRingBalance.setVisibility(affordable ? View.VISIBLE : View.GONE);
        }
        if (ivSelectedBalance != null) {
            // Always hides the balance tick but leaves selectedPaymentMethod unchanged, so the
            // tick shows again only on the next updateSelectionUI call.
            ivSelectedBalance.setVisibility(View.GONE);
        }
        // 余额不足时显示"前往账户充值"置灰按钮,否则隐藏
        if (btnRechargeFromPayment != null) {
            btnRechargeFromPayment.setVisibility(affordable ? View.GONE : View.VISIBLE);
        }
        // 余额图标容器:足够时全色,不足时灰度化
        if (iconContainerBalance != null) {
            // Half alpha greys out the balance icon when the balance is too low; 1f restores full
            // colour.
            iconContainerBalance.setAlpha(affordable ? 1f : 0.5f);
        }
        // 标题文字颜色:可用时深色,不可用时次要文字色
        if (tvBalanceTitle != null) {
            tvBalanceTitle.setTextColor(getResources().getColor(
                    affordable ? R.color.text_primary : R.color.text_secondary, null));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从钱包页返回时刷新余额(充值后可能已到账)
        if (PreferenceUtil.getToken(this) != null && !balanceLoaded) {
            loadWalletBalance();
        }
    }

    /**
     * 跳转钱包页用于充值
     */
    private void openWalletForRecharge() {
        balanceLoaded = false; // 强制下次返回时重新拉取余额
        Intent intent = new Intent(this, WalletActivity.class);
        startActivity(intent);
    }

    private void startAlipay() {
        // 禁用按钮防止重复点击
        btnAlipay.setEnabled(false);
        // The button stays disabled until a failure path calls enableButtons or a success path
        // leaves the screen.
        createAlipayOrder();
    }

    /**
     * 余额支付：登录态下调用后端余额扣款接口
     */
    private void startBalancePay() {
        // The button is disabled before the token check, so the early return must re-enable it.
        btnAlipay.setEnabled(false);
        String token = PreferenceUtil.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            enableButtons();
            return;
        }
        // 批量续费：用 batchRenewal 接口，复用现有 UI
        if (fromBatchRenewal && batchDeviceIds != null && batchDeviceIds.length > 0) {
            // Batch mode hands off here so the single-device body below is never sent for a batch.
            startBatchBalancePay(token);
            return;
        }
        // 单设备续费/新设备支付：余额扣款成功后继续绑定流程
        Map<String, Object> body = new HashMap<>();
        // The amount is the fixed price from getAmount; fromRenew tells the server whether this is
        // a renewal or a first payment.
        body.put("deviceId", deviceId);
        body.put("paymentType", paymentType);
        body.put("amount", getAmount());
        body.put("fromRenew", fromRenewDevice);

        ApiClient.getWalletApiService().payDeviceFee("Bearer " + token, body).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse r = response.body();
                        if (r.isSuccess()) {
                            // A successful deduction goes straight to bindDevice, which for a
                            // renewal only navigates and for a new device runs the bind request.
                            bindDevice();
                            return;
                        }
                        Toast.makeText(PaymentMethodActivity.this,
                                "余额支付失败: " + (r.getMessage() != null ? r.getMessage() : ""),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PaymentMethodActivity.this, "余额支付失败", Toast.LENGTH_SHORT).show();
                    }
                    // Reached on every non-success response, so the user can tap again.
                    enableButtons();
                } catch (Exception e) {
                    LogUtil.e(TAG, "解析余额支付响应失败", e);
                    Toast.makeText(PaymentMethodActivity.this, "余额支付解析失败", Toast.LENGTH_SHORT).show();
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e(TAG, "余额支付网络错误: " + t.getMessage());
                // A connection failure gets a longer toast telling the user to check the network;
                // any other error shows a short generic one.
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(PaymentMethodActivity.this, "服务器未连接,请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
                enableButtons();
            }
        });
    }

    private void createAlipayOrder() {
        // 创建支付宝订单
        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", deviceId);
        // The charged amount always comes from getAmount, for example 30.0 for "yearly", whatever
        // the "amount" extra said.
        body.put("amount", getAmount());//支付金额  应交费用
        body.put("paymentType", paymentType);
        body.put("fromRenew", fromRenewDevice);

        // Unlike the wallet calls, this request sends no Bearer header.
        Call<ApiResponse> call = ApiClient.getRegistrationApiService().createAlipayOrder(body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        String payInfo = apiResponse.getPayInfo();
                        if (payInfo != null && !payInfo.isEmpty()) {
                            // payInfo is the order string the Alipay SDK needs; without it there
                            // is nothing to pay, so the button is re-enabled.
                            payWithAlipay(payInfo);
                        } else {
                            Toast.makeText(PaymentMethodActivity.this, "支付参数获取失败", Toast.LENGTH_SHORT).show();
                            enableButtons();
                        }
                    } else {
                        Toast.makeText(PaymentMethodActivity.this, "订单创建失败: " + apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        enableButtons();
                    }
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "订单创建失败", Toast.LENGTH_SHORT).show();
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e(TAG, "订单创建失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(PaymentMethodActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
                enableButtons();
            }
        });
    }

    private void payWithAlipay(String payInfo) {
        // Already disabled by startAlipay; this keeps it disabled while the Alipay screen is open,
        // until one of the three callbacks runs.
        btnAlipay.setEnabled(false);

        // 调起支付宝支付
        AlipayHelper.pay(PaymentMethodActivity.this, payInfo, new AlipayHelper.Callback() {
            @Override
            public void onSuccess() {
                // 支付成功后创建Registration记录
                createRegistration();
            }

            @Override
            public void onCanceled() {
                // Cancel and failure both re-enable the button and create no registration.
                Toast.makeText(PaymentMethodActivity.this, "支付已取消", Toast.LENGTH_SHORT).show();
                enableButtons();
            }

            @Override
            public void onFailure(String message) {
                LogUtil.e(TAG, "支付宝支付失败: " + message);
                Toast.makeText(PaymentMethodActivity.this, "支付失败: " + message, Toast.LENGTH_SHORT).show();
                enableButtons();
            }
        });
    }

    /**
     * Maps paymentType to a fixed price: "yearly" gives 30.0, and "monthly", null or any other
     * value gives 3.
     */
    private double getAmount() {
        double amount = 3;
        if ("yearly".equals(paymentType)) {
            amount = 30.00;
        } else if ("monthly".equals(paymentType)) {
            amount = 3;
        }
        return amount;
    }

    /**
     * 支付宝支付成功后创建注册记录
     */
    private void createRegistration() {
        //应交费用amount
        Map<String, Object> body = new HashMap<>();
        // Runs only after Alipay reports success, and sends the same fixed amount and payment type
        // that were charged.
        body.put("deviceId", deviceId);
        body.put("amount", getAmount());
        body.put("paymentType", paymentType);

        Call<ApiResponse> call = ApiClient.getRegistrationApiService().createRegistration(body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        // 注册记录创建成功
                        // 更新支付状态
                        updatePaymentStatus();
                    } else {
                        // A failed registration after a successful payment only shows a toast and
                        // re-enables the button.
                        Toast.makeText(PaymentMethodActivity.this, "注册失败: " + apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        enableButtons();
                    }
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e(TAG, "注册失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(PaymentMethodActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
                enableButtons();
            }
        });
    }

    /**
     * Only the confirm button is ever disabled, so this is the only control restored.
     */
    private void enableButtons() {
        btnAlipay.setEnabled(true);
    }

    /**
     * 设备详情续费：更新注册记录和支付状态
     */
    private void updateRegistrationForRenew() {
        // 重新创建Registration记录
        Map<String, Object> body = new HashMap<>();
        // Calls the same createRegistration endpoint as the new-device flow, but continues to
        // updatePaymentStatusForRenew, which finishes with a renewal toast instead of binding.
        body.put("deviceId", deviceId);
        body.put("amount", getAmount());
        body.put("paymentType", paymentType);

        Call<ApiResponse> call = ApiClient.getRegistrationApiService().createRegistration(body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        // 更新支付状态
                        updatePaymentStatusForRenew();
                    } else {
                        Toast.makeText(PaymentMethodActivity.this, "续费失败: " + apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        enableButtons();
                    }
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "续费失败", Toast.LENGTH_SHORT).show();
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e(TAG, "续费失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(PaymentMethodActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
                enableButtons();
            }
        });
    }

    /**
     * 设备详情续费：更新支付状态
     */
    private void updatePaymentStatusForRenew() {
        String token = "Bearer " + PreferenceUtil.getToken(this);

        Map<String, Object> body = new HashMap<>();
        // Marks the device paid with the same type and fixed amount; a success closes this screen
        // and returns to whatever started it.
        body.put("deviceId", deviceId);
        body.put("isPaid", true);
        body.put("paymentType", paymentType);
        body.put("amount", getAmount());

        Call<ApiResponse> call = ApiClient.getRegistrationApiService().updatePaymentStatus(token, body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        // 续费成功，关闭当前页面
                        Toast.makeText(PaymentMethodActivity.this, "续费成功", Toast.LENGTH_SHORT).show();
                        // Renewal ends here with a plain finish, leaving the previous screen to
                        // refresh itself.
                        finish();
                    } else {
                        Toast.makeText(PaymentMethodActivity.this, "续费失败: " + apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        enableButtons();
                    }
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "续费失败", Toast.LENGTH_SHORT).show();
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e(TAG, "续费付款状态更新失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(PaymentMethodActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
                enableButtons();
            }
        });
    }

    private void updatePaymentStatus() {
        // Same status body as the renewal variant, but a success continues to bindDevice instead
        // of finishing.
        String token = "Bearer " + PreferenceUtil.getToken(this);

        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", deviceId);
        body.put("isPaid", true);
        body.put("paymentType", paymentType);
        body.put("amount", getAmount());

        Call<ApiResponse> call = ApiClient.getRegistrationApiService().updatePaymentStatus(token, body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        // 付款状态更新成功，接着调用设备绑定API
                        bindDevice();
                    } else {
                        Toast.makeText(PaymentMethodActivity.this, "更新付款状态失败: " + apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        enableButtons();
                    }
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "更新付款状态失败", Toast.LENGTH_SHORT).show();
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e(TAG, "更新付款状态失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(PaymentMethodActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
                enableButtons();
            }
        });
    }

    /**
     * 设备绑定（支付成功后调用）
     * 根据来源页面：
     * - 批量续费：不绑定，直接恢复按钮
     * - 续期设备：跳转到 DeviceDetailActivity
     * - 录入设备：绑定成功后跳转到 DeviceManagerActivity
     * - 绑定设备：绑定成功后关闭当前页面
     * - 其他来源：保存配置并跳转到 MainActivity
     */
    private void bindDevice() {
        // 批量续费流程不需要绑定设备
        if (fromBatchRenewal) {
            // Batch renewal has no single device to bind, so this only re-enables the button.
            enableButtons();
            return;
        }

        // 单设备续期流程：跳转到设备详情页
        if (fromRenewDevice) {
            // A renewal already has a bound device, so the bind request is skipped and the screen
            // goes straight to the device detail page.
            navigateAfterBind();
            return;
        }

        // 新设备创建流程：绑定设备
        String token = PreferenceUtil.getToken(this);
        // Without a token the bind cannot be sent, so the screen closes after payment without
        // binding.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            enableButtons();
            finish();
            return;
        }
        String bearerToken = "Bearer " + token;

        // Optional values are put as null rather than left out, so the body always holds these
        // keys.
        Map<String, Object> body = new HashMap<>();
        // 必填参数：设备ID
        body.put("deviceId", deviceId);
        // 可选参数：车牌号
        body.put("plateNumber", TextUtils.isEmpty(plateNumber) ? null : plateNumber);
        // 可选参数：设备密码
        body.put("devicePassword", devicePassword != null ? devicePassword : null);
        // 可选参数：服务器1地址和端口
        body.put("receiveAddress", TextUtils.isEmpty(serverAddress) ? null : serverAddress);
        // Empty or null port strings become null; non-empty ones are parsed with Integer.parseInt,
        // which is not caught here.
        body.put("receivePort", TextUtils.isEmpty(serverPort) ? null : Integer.parseInt(serverPort));
        // Server 1 is sent twice, under receiveAddress/receivePort and under
        // receiveAddress1/receivePort1, with the same values.
        body.put("receiveAddress1", TextUtils.isEmpty(serverAddress) ? null : serverAddress);
        body.put("receivePort1", TextUtils.isEmpty(serverPort) ? null : Integer.parseInt(serverPort));
        // 可选参数：服务器2地址和端口
        body.put("receiveAddress2", TextUtils.isEmpty(serverAddress2) ? null : serverAddress2);
        // Same rule for server 2: an empty port string is sent as null, and anything else is
        // parsed as an int.
        body.put("receivePort2", !TextUtils.isEmpty(serverPort2) ? Integer.parseInt(serverPort2) : null);
        // 可选参数：手机特征码
        body.put("phoneFeatureCode", getPhoneFeatureCode());
        // 可选参数：定位间隔（秒），默认 60
        body.put("locationInterval", TextUtils.isEmpty(locationInterval) ? 60 : Integer.parseInt(locationInterval));
        // 可选参数：设备类型
        if (DeviceType.isActiveType(deviceType)) body.put("deviceType", deviceType);
        // 可选参数：分组ID
        if (groupId != null) body.put("groupId", groupId);

        // On success the route depends on the flags: fromEnterDevice goes to the device manager,
        // fromBindDevice just closes, and any other source saves the settings locally and opens
        // MainActivity.
        Call<ApiResponse> call = ApiClient.getDeviceApiService().bindDevice(bearerToken, body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if (apiResponse.isSuccess()) {
                        // 绑定成功后根据来源跳转
                        if (fromEnterDevice || fromRenewDevice) {
                            // fromRenewDevice cannot be true here because bindDevice returned
                            // early for it, so only fromEnterDevice reaches this branch.
                            navigateAfterBind();
                        } else if (fromBindDevice) {
                            // 从绑定设备入口调用，关闭当前页面
                            Toast.makeText(PaymentMethodActivity.this, "设备绑定成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // 其他来源，保存配置并跳转到首页
                            PreferenceUtil.saveCurrentDeviceId(PaymentMethodActivity.this, deviceId);
                            // The server settings are stored per deviceId, and only when
                            // non-empty, so missing values do not overwrite stored ones.
                            if (!TextUtils.isEmpty(serverAddress)) {
                                PreferenceUtil.saveLocationServer1Host(PaymentMethodActivity.this, deviceId, serverAddress);
                            }
                            if (!TextUtils.isEmpty(serverPort)) {
                                PreferenceUtil.saveLocationServer1Port(PaymentMethodActivity.this, deviceId, serverPort);
                            }
                            if (!TextUtils.isEmpty(serverAddress2)) {
                                PreferenceUtil.saveLocationServer2Host(PaymentMethodActivity.this, deviceId, serverAddress2);
                            }
                            if (!TextUtils.isEmpty(serverPort2)) {
                                PreferenceUtil.saveLocationServer2Port(PaymentMethodActivity.this, deviceId, serverPort2);
                            }
                            if (!TextUtils.isEmpty(locationInterval)) {
                                // A non-numeric interval is skipped here instead of stopping the
                                // save and navigation that follow.
                                try {
                                    PreferenceUtil.saveAutoLocationInterval(PaymentMethodActivity.this, deviceId, Integer.parseInt(locationInterval));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            // Starts the foreground service after the new device id has been
                            // saved; whether it actually starts is decided inside that method by
                            // its own check.
                            WorkcardForegroundService.startForegroundServiceIfShiftOn(PaymentMethodActivity.this);
                            Intent intent = new Intent(PaymentMethodActivity.this, MainActivity.class);
                            intent.putExtra("device_id", deviceId);
                            // CLEAR_TOP together with NEW_TASK removes the screens above an
                            // existing MainActivity, so Back does not return to this payment flow.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // A failed bind keeps the user on this screen with the button enabled,
                        // even though payment has already gone through.
                        Toast.makeText(PaymentMethodActivity.this, "设备绑定失败: " + apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        enableButtons();
                    }
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "设备绑定失败", Toast.LENGTH_SHORT).show();
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LogUtil.e(TAG, "设备绑定失败: " + t.getMessage());
                if (LogUtil.isServerUnreachable(t)) {
                    Toast.makeText(PaymentMethodActivity.this, "服务器未连接，请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PaymentMethodActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
                enableButtons();
            }
        });
    }

    /**
     * Assigned in initViews like the other views, and shown only in batch mode by displayInfo.
     */
    private TextView tvBatchDeviceCount;
    /**
     * 批量续费完成后显示结果提示
     */
    private void showBatchResultHint(int successCount, int failCount, ArrayList<String> failDetails) {
        // 隐藏支付方式/按钮/到期卡片，仅留结果提示居中显示
        if (cardBalance != null) cardBalance.setVisibility(View.GONE);
        // The Alipay card is looked up again instead of cached; together with the other hides,
        // only the result text is left on screen.
        findViewById(R.id.cardAlipay).setVisibility(View.GONE);
        if (btnAlipay != null) btnAlipay.setVisibility(View.GONE);
        if (layoutExpirationCard != null) layoutExpirationCard.setVisibility(View.GONE);
        if (tvBatchDeviceCount != null) tvBatchDeviceCount.setVisibility(View.GONE);
        // 构造提示文本
        String hint;
        // Examples: 5 successes and 0 failures give "已成功续费 5 台设备"; 0 and 2 give the first failure
        // detail; 3 and 1 give the mixed count text.
        if (failCount == 0) {
            // 全部成功
            hint = "已成功续费 " + successCount + " 台设备";
        } else if (successCount == 0) {
            // 全部失败：显示第一条失败原因
            String firstReason = (failDetails != null && !failDetails.isEmpty())
                    ? failDetails.get(0) : "未知原因";
            hint = "续费失败 " + failCount + " 台：" + firstReason;
        } else {
            // 部分成功
            hint = "成功续费 " + successCount + " 台，失败 " + failCount + " 台";
        }
        if (tvBatchResultHint != null) {
            tvBatchResultHint.setVisibility(View.VISIBLE);
            tvBatchResultHint.setText(hint);
            // Green only when nothing failed; any failure, partial or total, uses the error
            // colour.
            int colorRes = (failCount == 0) ? R.color.success_green : R.color.error;
            tvBatchResultHint.setTextColor(getResources().getColor(colorRes, null));
        }
        // 延时 1.8 秒后跳转回 DeviceManagerActivity
        tvBatchResultHint.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 1.8 s delay can outlast the screen, so navigation is skipped if it is
                // already finishing.
                if (!isFinishing() && !isDestroyed()) {
                    navigateToDeviceManager();
                }
            }
        }, 1800);
    }
    /**
     * The page stays open with the payment views still visible, and callers re-enable the button
     * so the batch can be retried.
     */
    private void showBatchFailHint(String message) {
        if (tvBatchResultHint == null) return;
        tvBatchResultHint.setVisibility(View.VISIBLE);
        tvBatchResultHint.setText("批量续费失败: " + message);
        tvBatchResultHint.setTextColor(getResources().getColor(R.color.error, null));
    }
    /**
     * 跳转回 DeviceManagerActivity（清栈复用，批量续费时传递续费的设备 id 与续费周期）
     */
    private void navigateToDeviceManager() {
        // For a batch, the extras tell the device manager which ids were renewed and for which
        // cycle.
        Intent intent = new Intent(this, DeviceManagerActivity.class);

        // 批量续费时传递刚续费的设备 id 列表
        if (fromBatchRenewal && batchDeviceIds != null && batchDeviceIds.length > 0) {
            // The length check above also drops the extras when every device failed and
            // batchDeviceIds was emptied.
            intent.putExtra("renewed_device_ids", batchDeviceIds);
            // 同时把续费周期也带上（月度/年度）
            intent.putExtra("renewed_payment_cycle", paymentType == null ? "monthly" : paymentType);
        }

        // CLEAR_TOP with NEW_TASK returns to an existing device manager and removes the screens
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    /**
     * 批量续费余额支付：调用 batchRenewal 接口
     * 必填参数：deviceIds / paymentCycle / source
     */
    private void startBatchBalancePay(String token) {
        // deviceIds is sent as the array itself, and paymentCycle reuses paymentType, e.g.
        // "yearly".
        Map<String, Object> body = new HashMap<>();
        body.put("deviceIds", batchDeviceIds);
        body.put("paymentCycle", paymentType);
        body.put("source", "app");

        ApiClient.getDeviceApiService().batchRenewal("Bearer " + token, body).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // 生命周期保护
                if (isFinishing() || isDestroyed()) return;
                // Any exception while reading the loosely typed data map is caught below and shown
                // as a parse failure.
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponse r = response.body();
                        if (r.isSuccess()) {
                            // 成功：解析后端返回的 data 中的计数信息
                            int successCount = batchDeviceIds.length;
                            // Without counts from the server, the call counts as all ids renewed
                            // and none failed.
                            int failCount = 0;
                            ArrayList<String> failDetails = new ArrayList<>();
                            // Arrays.asList returns a fixed-size list, so it is copied into an
                            // ArrayList to allow remove below.
                            List<String> renewedIds = new ArrayList<>(Arrays.asList(batchDeviceIds));
                            // data is untyped, so each field is type-checked before use and
                            // anything unexpected keeps the defaults.
                            if (r.getData() instanceof Map) {
                                Map<?, ?> data = (Map<?, ?>) r.getData();
                                Object sv = data.get("successCount");
                                Object fv = data.get("failCount");
                                Object fdetails = data.get("failDetails");  // 后端返回的失败详情列表
                                // Any numeric JSON type is accepted; intValue drops a fractional
                                // part, e.g. 3.0 becomes 3.
                                if (sv instanceof Number) successCount = ((Number) sv).intValue();
                                if (fv instanceof Number) failCount = ((Number) fv).intValue();
                                if (fdetails instanceof List) {
                                    // 遍历每条失败记录（Map，含 deviceId 和 reason 字段）
                                    for (Object item : (List<?>) fdetails) {
                                        if (item instanceof Map) {
                                            Map<?, ?> m = (Map<?, ?>) item;
                                            Object did = m.get("deviceId");
                                            Object reason = m.get("reason");
                                            // Removes the failed id from the renewed list: with
                                            // ids [A, B, C] and a failure for B, renewedIds
                                            // becomes [A, C] and then replaces batchDeviceIds.
                                            if (did != null) renewedIds.remove(did.toString());
                                            // Each detail reads "id : reason", with "?" or 未知原因
                                            // when a field is missing; showBatchResultHint shows
                                            // only the first one, and only when all devices
                                            // failed.
                                            failDetails.add((did != null ? did.toString() : "?")
                                                    + " : " + (reason != null ? reason.toString() : "未知原因"));
                                        }
                                    }
                                }
                            }
                            // 只把续费成功的设备 id 带回 DeviceManagerActivity
                            batchDeviceIds = renewedIds.toArray(new String[0]);
                            // 显示结果提示，延时后跳转回 DeviceManagerActivity
                            showBatchResultHint(successCount, failCount, failDetails);
                        } else {
                            // A rejected batch shows the server message and stays on the page for
                            // a retry.
                            String reason = r.getMessage() != null ? r.getMessage() : "未知错误";
                            showBatchFailHint(reason);
                            enableButtons();
                        }
                    } else {
                        showBatchFailHint("网络响应错误");
                        enableButtons();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "解析批量续费响应失败", e);
                    showBatchFailHint("响应解析失败");
                    enableButtons();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                LogUtil.e(TAG, "批量续费网络错误: " + t.getMessage());
                // Unlike the toasts elsewhere, batch network errors are shown in the result text
                // view.
                String msg = LogUtil.isServerUnreachable(t) ? "服务器未连接" : "网络错误";
                showBatchFailHint(msg);
                enableButtons();
            }
        });
    }
    /**
     * 根据来源页面跳转
     * - 续期设备：跳转到 DeviceDetailActivity
     * - 其他：跳转到 DeviceManagerActivity
     */
    private void navigateAfterBind() {
        // 续期设备：返回设备详情页
        if (fromRenewDevice) {
            // CLEAR_TOP finishes the screens above an existing DeviceDetailActivity in this task,
            // and the device_id extra tells it which device to show.
            Intent intent = new Intent(this, DeviceDetailActivity.class);
            intent.putExtra("device_id", deviceId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // 录入新设备：完成支付后回到设备管理页
        Intent intent = new Intent(this, DeviceManagerActivity.class);
        // Reached only for fromEnterDevice after a successful bind; unlike
        // navigateToDeviceManager, this sends no extras and no NEW_TASK flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 获取手机特征码（Android ID）
     */
    private String getPhoneFeatureCode() {
        // Sent as phoneFeatureCode in the bind body; the value comes from the system setting
        // Settings.Secure.ANDROID_ID.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
