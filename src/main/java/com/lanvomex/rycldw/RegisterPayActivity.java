/*
 * Lets the user choose a monthly or yearly plan for a device, shows the resulting expiration date,
 * and hands everything on to PaymentMethodActivity. onCreate copies the intent extras into fields
 * and closes the screen if the device id is missing, or if the phone is missing outside the
 * enter-device and renew flows. It then runs initViews, setupListeners and displayInfo in that
 * order. displayInfo parses currentExpirationTime only in renew mode, and both
 * recalculateNewExpiration and goToPaymentMethod pass that field to calculateNewExpiration.
 * goToPaymentMethod forwards the received extras plus the chosen plan, price and dates, then
 * finishes this screen.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.card.MaterialCardView;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.util.DateUtils;
import com.lanvomex.rycldw.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RegisterPayActivity extends BaseActivity {
    private ImageView btnBack;
    private MaterialCardView cardMonthlyContainer;
    private MaterialCardView cardYearlyContainer;
    private RadioButton rbMonthly;
    private RadioButton rbYearly;
    private Button btnNext;

    private TextView tvDeviceId;
    private TextView tvPlateNumber;
    private TextView tvCurrentExpiration;  // 当前到期时间
    private TextView tvNewExpiration;      // 续费后到期时间
    private TextView tvBatchDeviceCount;   // 批量续费设备个数
    private String phone;
    private String deviceId;
    private String plateNumber;
    private String deviceType; // 终端类型
    private boolean fromBindDevice; // 是否从绑定设备过来
    private boolean fromEnterDevice; // 是否从输入设备页面过来(已绑定用户)
    private boolean fromRenewDevice; // 是否从续费页面过来（续费模式）
    private boolean fromBatchRenewal; // 是否从批量续费页面过来
    private String currentExpirationTimeStr; // 当前到期时间（字符串形式，用于传递）
    /**
     * Set only by displayInfo in renew mode; in batch and other modes it stays null, so new
     * expirations are counted from the current time.
     */
    private Date currentExpirationTime; // 当前到期时间（解析后的 Date 对象）
    private String[] batchDeviceIds; // 批量续费的设备ID数组
    private String devicePassword;
    private String serverAddress;
    private String serverPort;
    private String serverAddress2;
    private String serverPort2;
    private String locationInterval;
    
    /**
     * Null means the caller sent no group; onCreate maps the -1 sentinel to null.
     */
    private Long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_pay);

        // 获取传递过来的数据
        phone = getIntent().getStringExtra("phone");
        deviceId = getIntent().getStringExtra("device_id");
        plateNumber = getIntent().getStringExtra("plate_number");
        fromBindDevice = getIntent().getBooleanExtra("from_bind_device", false);
        fromEnterDevice = getIntent().getBooleanExtra("from_enter_device", false);
        fromRenewDevice = getIntent().getBooleanExtra("from_renew_device", false);
        devicePassword = getIntent().getStringExtra("device_password");
        serverAddress = getIntent().getStringExtra("server_address");
        serverPort = getIntent().getStringExtra("server_port");
        serverAddress2 = getIntent().getStringExtra("server_address_2");
        serverPort2 = getIntent().getStringExtra("server_port_2");
        locationInterval = getIntent().getStringExtra("location_interval");
        deviceType = getIntent().getStringExtra("device_type");
        currentExpirationTimeStr = getIntent().getStringExtra("current_expiration_time");
        fromBatchRenewal = getIntent().getBooleanExtra("from_batch_renewal", false);
        batchDeviceIds = getIntent().getStringArrayExtra("batch_device_ids");
        // -1L is the default when the extra is absent; goToPaymentMethod converts null back to -1L
        // before forwarding.
        long gid = getIntent().getLongExtra("group_id", -1L);
        groupId = gid == -1L ? null : gid;

        // 初始化视图
        if (deviceId != null && !deviceId.isEmpty()) {
            // 如果是从输入设备页面过来的（已绑定用户），不需要验证 phone
            // 如果是新注册用户，需要验证 phone
            if (!fromEnterDevice && !fromRenewDevice && (phone == null || phone.isEmpty())) {
                Toast.makeText(this, "信息无效，请重新注册", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // The order matters: setupListeners and displayInfo dereference the views found by
            // initViews, and displayInfo reads the monthly default that setupListeners sets.
            initViews();
            setupListeners();
            displayInfo();
        } else {
            Toast.makeText(this, "信息无效，请重新录入", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        cardMonthlyContainer = findViewById(R.id.cardMonthlyContainer);
        cardYearlyContainer = findViewById(R.id.cardYearlyContainer);
        rbMonthly = findViewById(R.id.rbMonthly);
        rbYearly = findViewById(R.id.rbYearly);
        btnNext = findViewById(R.id.btnNext);
        tvDeviceId = findViewById(R.id.tvDeviceId);
        tvPlateNumber = findViewById(R.id.tvPlateNumber);
        tvCurrentExpiration = findViewById(R.id.tvCurrentExpiration);
        tvNewExpiration = findViewById(R.id.tvNewExpiration);
        tvBatchDeviceCount = findViewById(R.id.tvBatchDeviceCount);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());

        // 默认选中包月套餐
        rbMonthly.setChecked(true);

        // 卡片点击事件 - 选中对应的选项并取消另一个选项
        cardMonthlyContainer.setOnClickListener(v -> {
            // Card and radio handlers set both buttons explicitly, so only the tapped plan stays
            // checked, and then refresh the new-expiration text.
            rbMonthly.setChecked(true);
            rbYearly.setChecked(false);
            recalculateNewExpiration();
        });

        cardYearlyContainer.setOnClickListener(v -> {
            rbYearly.setChecked(true);
            rbMonthly.setChecked(false);
            recalculateNewExpiration();
        });

        // RadioButton点击事件 - 选中对应的选项
        rbMonthly.setOnClickListener(v -> {
            rbMonthly.setChecked(true);
            rbYearly.setChecked(false);
            recalculateNewExpiration();
        });

        rbYearly.setOnClickListener(v -> {
            rbYearly.setChecked(true);
            rbMonthly.setChecked(false);
            recalculateNewExpiration();
        });

        // 下一步按钮点击事件
        btnNext.setOnClickListener(v -> goToPaymentMethod());
    }

    private void displayInfo() {
        tvDeviceId.setText("设备编号: " + deviceId);
        if (!TextUtils.isEmpty(plateNumber)) {
            tvPlateNumber.setText("车牌号: " + plateNumber);
        }
        
        // 显示到期时间信息
        // 如果是批量续费，显示设备个数（优先级最高）
        if (fromBatchRenewal && batchDeviceIds != null && batchDeviceIds.length > 0) {
            // Batch mode takes priority even when fromRenewDevice is also true, so no expiration
            // is parsed or shown in this branch.
            tvCurrentExpiration.setVisibility(View.GONE);
            tvNewExpiration.setVisibility(View.GONE);
            tvBatchDeviceCount.setVisibility(View.VISIBLE);
            tvBatchDeviceCount.setText("续费设备个数：" + batchDeviceIds.length + " 台");
            
            // 显示第一个设备ID，多台时附加总数
            if (batchDeviceIds.length > 0) {
                String displayText = "设备编号: " + batchDeviceIds[0];
                // Example: ids {A, B, C} show "设备编号: A 等 3 台"; a single id shows only "设备编号: A".
                if (batchDeviceIds.length > 1) {
                    displayText += " 等 " + batchDeviceIds.length + " 台";
                }
                tvDeviceId.setText(displayText);
            }
        } else if (fromRenewDevice) {
            // 如果是续费模式，显示当前到期时间和续费后到期时间
            // 解析当前到期时间
            if (!TextUtils.isEmpty(currentExpirationTimeStr)) {
                // The parsed Date drives the expiry check and the renewal base; if it comes back
                // null, the else branch below reports the device as expired.
                currentExpirationTime = DateUtils.parseServerDateTime(currentExpirationTimeStr);
            }
            
            if (currentExpirationTime != null) {
                String expirationEnd = "";
                // The date stays displayed and only gets an expired suffix when it lies before the
                // current moment.
                if (currentExpirationTime.before(new Date())) {
                    expirationEnd = " (已过期)";
                }
                // 使用工具类格式化到期时间
                String formattedExpiration = DateUtils.formatExpirationDate(currentExpirationTimeStr);
                // The text is formatted from the original string, not from the parsed Date, so
                // display and calculation go through separate DateUtils methods.
                tvCurrentExpiration.setText("当前到期时间：" + formattedExpiration + expirationEnd);
                tvCurrentExpiration.setVisibility(View.VISIBLE);
            } else {
                tvCurrentExpiration.setText("当前到期时间：已过期");
                tvCurrentExpiration.setVisibility(View.VISIBLE);
            }

            tvNewExpiration.setVisibility(View.VISIBLE);
            // Fills the new-expiration line for the currently checked plan, which is monthly on
            // first display.
            recalculateNewExpiration();
        } else {
            // 非续费模式，隐藏到期时间信息
            tvCurrentExpiration.setVisibility(View.GONE);
            tvNewExpiration.setVisibility(View.GONE);
        }
    }

    /**
     * 重新计算并显示续费后到期时间
     */
    private void recalculateNewExpiration() {
        // 获取当前选中的套餐类型
        String paymentType = rbYearly.isChecked() ? "yearly" : "monthly";
        
        // In non-renew modes the TextView is hidden, but this still runs on every plan tap and
        // updates the hidden text.
        Date newExpiration = calculateNewExpiration(currentExpirationTime, paymentType);
        if (newExpiration != null) {
            // Only the date part is shown; the time of day from the parsed expiry is dropped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            tvNewExpiration.setText("续费后到期时间：" + sdf.format(newExpiration));
        } else {
            tvNewExpiration.setText("续费后到期时间：计算失败");
        }
    }

    /**
     * 计算续费后的到期时间
     * 当前到期时间未过期时从到期时间顺延，否则从当前时间开始计算；
     * 月付为1个月后,年付为1年后
     * 
     * @param currentExpiration 当前到期时间
     * @param paymentType 套餐类型 "monthly" 或 "yearly"
     * @return 续费后的到期时间
     */
    private Date calculateNewExpiration(Date currentExpiration, String paymentType) {
        // Unexpired time is kept and lapsed time is not: an expiry 10 days ahead plus monthly
        // lands one month after that expiry, while an expiry already passed, or null, lands one
        // month after now.
        Date now = new Date();
        Calendar calendar;
        if (currentExpiration != null && currentExpiration.after(now)) {
            // 未过期: 从当前到期时间顺延
            calendar = Calendar.getInstance();
            calendar.setTime(currentExpiration);
        } else {
            // 已过期或未知: 从当前时间开始计算
            calendar = Calendar.getInstance();
        }
        
        // Any value other than "yearly", including null, adds one month. Calendar clamps the day,
        // so the 31st followed by a 30-day month becomes the 30th.
        if ("yearly".equals(paymentType)) {
            // 年付: 加1年
            calendar.add(Calendar.YEAR, 1);
        } else {
            // 月付: 加1个月
            calendar.add(Calendar.MONTH, 1);
        }
        
        return calendar.getTime();
    }

    private void goToPaymentMethod() {
        // 获取选中的缴费方式
        final String paymentType;
        String paymentPrice = "";

        // Prices are fixed strings passed as the "amount" extra: "30" for yearly, "3" for monthly.
        if (rbYearly.isChecked()) {
            paymentType = "yearly";
            paymentPrice = "30";
        } else {
            paymentType = "monthly";
            paymentPrice = "3";
        }

        // 计算续费后的到期时间并格式化为字符串
        Date newExpiration = calculateNewExpiration(currentExpirationTime, paymentType);
        String newExpirationStr = null;
        if (newExpiration != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            newExpirationStr = sdf.format(newExpiration);
        }

        // 记录传递的参数，便于排查问题
        LogUtil.i("RegisterPayActivity", "goToPaymentMethod: deviceType=" + deviceType + 
                ", groupId=" + groupId + 
                ", currentExpirationTime=" + currentExpirationTimeStr +
                ", newExpirationTime=" + newExpirationStr);
        
        // 跳转到支付方式页面
        Intent intent = new Intent(this, PaymentMethodActivity.class);
        // Extras are forwarded under the same keys onCreate read, so the next screen receives the
        // same device and server settings.
        intent.putExtra("device_id", deviceId);

        intent.putExtra("plate_number", plateNumber);

        intent.putExtra("device_password", devicePassword);
        intent.putExtra("server_address", serverAddress);
        intent.putExtra("server_port", serverPort);
        intent.putExtra("server_address_2", serverAddress2);
        intent.putExtra("server_port_2", serverPort2);
        intent.putExtra("location_interval", locationInterval);
        intent.putExtra("from_bind_device", fromBindDevice); // 传递标志
        intent.putExtra("from_enter_device", fromEnterDevice); // 传递标志
        intent.putExtra("from_renew_device", fromRenewDevice); // 传递续费标志
        intent.putExtra("from_batch_renewal", fromBatchRenewal); // 传递批量续费标志
        // When no batch list was received the extra is omitted rather than sent as null.
        if (batchDeviceIds != null) {
            intent.putExtra("batch_device_ids", batchDeviceIds); // 传递批量续费设备ID列表
        }
        intent.putExtra("payment_type", paymentType);
        intent.putExtra("amount", paymentPrice);
        // 传递设备类型和分组ID
        intent.putExtra("device_type", deviceType);
        // A null group is converted back to the -1L sentinel, mirroring onCreate.
        intent.putExtra("group_id", groupId != null ? groupId : -1L);
        // 传递当前到期时间和续费后到期时间
        if (currentExpirationTimeStr != null) {
            // The original server string is forwarded unchanged, not the parsed or formatted form.
            intent.putExtra("current_expiration_time", currentExpirationTimeStr);
        }
        if (newExpirationStr != null) {
            intent.putExtra("new_expiration_time", newExpirationStr);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from the payment page
        // skips the plan choice.
        finish();
    }
}
