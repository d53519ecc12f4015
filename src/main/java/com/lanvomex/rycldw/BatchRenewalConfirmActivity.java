/*
 * Shows a batch renewal summary for the device IDs passed in the batch_device_ids extra, lets the
 * user pick monthly or yearly billing, and forwards the choice to PaymentMethodActivity. onCreate
 * closes the screen at once when that extra is missing or empty, so every later method can read
 * deviceIds[0] without checks. The shown total is recomputed from the checked radio button
 * whenever either button or its surrounding card is clicked.
 */
package com.lanvomex.rycldw;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.lanvomex.rycldw.base.BaseActivity;

/**
 * 批量续费确认页
 */
public class BatchRenewalConfirmActivity extends BaseActivity {

    private ImageButton btnBack;
    private TextView tvDeviceCount;
    private TextView tvDeviceIdList;
    private TextView tvTotalAmount;
    private RadioButton rbMonthly;
    private RadioButton rbYearly;
    private MaterialCardView cardMonthlyContainer;
    private MaterialCardView cardYearlyContainer;
    private MaterialButton btnConfirm;
    
    private String[] deviceIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_renewal_confirm);
        
        deviceIds = getIntent().getStringArrayExtra("batch_device_ids");
        
        if (deviceIds == null || deviceIds.length == 0) {
            finish();
            return;
        }
        
        initViews();
        setupListeners();
        displayInfo();
    }
    
    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvDeviceCount = findViewById(R.id.tvDeviceCount);
        tvDeviceIdList = findViewById(R.id.tvDeviceIdList);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        rbMonthly = findViewById(R.id.rbMonthly);
        rbYearly = findViewById(R.id.rbYearly);
        cardMonthlyContainer = findViewById(R.id.cardMonthlyContainer);
        cardYearlyContainer = findViewById(R.id.cardYearlyContainer);
        btnConfirm = findViewById(R.id.btnConfirm);
    }
    
    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());
        btnConfirm.setOnClickListener(v -> goToPaymentMethod());
        
        // 月付/年付RadioButton和卡片点击
        rbMonthly.setOnClickListener(v -> {
            rbMonthly.setChecked(true);
            rbYearly.setChecked(false);
            updateTotalAmount();
        });
        
        rbYearly.setOnClickListener(v -> {
            rbYearly.setChecked(true);
            rbMonthly.setChecked(false);
            updateTotalAmount();
        });
        
        cardMonthlyContainer.setOnClickListener(v -> {
            rbMonthly.setChecked(true);
            rbYearly.setChecked(false);
            updateTotalAmount();
        });
        
        cardYearlyContainer.setOnClickListener(v -> {
            rbYearly.setChecked(true);
            rbMonthly.setChecked(false);
            updateTotalAmount();
        });
    }
    
    private void displayInfo() {
        int count = deviceIds.length;
        tvDeviceCount.setText("共 " + count + " 台设备");
        
        // Up to three IDs are listed in full; longer lists show the first three and the count, so
        // five IDs give the first three followed by 等 5 台.
        if (count <= 3) {
            StringBuilder sb = new StringBuilder("设备编号：");
            for (int i = 0; i < deviceIds.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(deviceIds[i]);
            }
            tvDeviceIdList.setText(sb.toString());
        } else {
            tvDeviceIdList.setText("设备编号：" + deviceIds[0] + ", " + deviceIds[1] + ", " + deviceIds[2] + " 等 " + count + " 台");
        }
        
        updateTotalAmount();
    }
    
    private void updateTotalAmount() {
        // Prices are whole yuan per device, 30 yearly and 3 monthly, with monthly used whenever
        // yearly is unchecked. For 4 devices on yearly, 30 × 4 = 120, shown as 总金额：¥120.00.
        int singlePrice = rbYearly.isChecked() ? 30 : 3;
        int totalAmount = singlePrice * deviceIds.length;
        tvTotalAmount.setText("总金额：¥" + totalAmount + ".00");
    }
    
    private void goToPaymentMethod() {
        String paymentType = rbYearly.isChecked() ? "yearly" : "monthly";
        // amount carries the per-device price, not the batch total shown on screen; the full ID
        // array travels separately in batch_device_ids.
        String amount = rbYearly.isChecked() ? "30" : "3";
        
        // 跳转到支付方式页面
        Intent intent = new Intent(this, PaymentMethodActivity.class);
        intent.putExtra("from_batch_renewal", true);
        intent.putExtra("batch_device_ids", deviceIds);
        intent.putExtra("payment_type", paymentType);
        intent.putExtra("amount", amount);
        // The first ID fills the single-device extras, and plate_number is set only when the batch
        // holds exactly one device, otherwise null.
        intent.putExtra("device_id", deviceIds[0]); // 传递第一个设备ID作为标识
        intent.putExtra("plate_number", deviceIds.length == 1 ? deviceIds[0] : null);
        startActivity(intent);
        // Finishing here means Back from the payment screen does not return to this confirmation.
        finish();
    }
}
