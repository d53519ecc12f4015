/*
 * Renders order rows from loosely typed maps, turning each map into labelled text lines with
 * fallbacks for missing values. setOrders swaps the whole list and redraws every row.
 * onBindViewHolder passes one map to OrderViewHolder.bind, which reads the keys deviceId,
 * plateNumber, paymentType, balanceBefore, balanceAfter, createdAt and amount. Every value is read
 * through toString, so strings, numbers or other decoded types all display without casts.
 */
package com.lanvomex.rycldw.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.util.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * Starts empty rather than null so getItemCount works before the first setOrders call.
     */
    private List<Map<String, Object>> orders = new ArrayList<>();

    public void setOrders(List<Map<String, Object>> newOrders) {
        // A null argument becomes an empty list, so getItemCount returns zero instead of throwing;
        // a non-null list is stored by reference.
        orders = newOrders != null ? newOrders : new ArrayList<>();
        // Redraws every row, because no per-item difference is computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        // Each element must be a non-null map, because bind calls get on it without a check.
        Map<String, Object> order = orders.get(position);
        holder.bind(order);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvDeviceId;
        private final TextView tvPlateNumber;
        private final TextView tvPaymentType;
        private final TextView tvBalanceChange;
        private final TextView tvCreatedAt;
        private final TextView tvAmount;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDeviceId = itemView.findViewById(R.id.tv_device_id);
            tvPlateNumber = itemView.findViewById(R.id.tv_plate_number);
            tvPaymentType = itemView.findViewById(R.id.tv_payment_type);
            tvBalanceChange = itemView.findViewById(R.id.tv_balance_change);
            tvCreatedAt = itemView.findViewById(R.id.tv_created_at);
            tvAmount = itemView.findViewById(R.id.tv_amount);
        }

        public void bind(Map<String, Object> order) {
            // 设备编号（空值时显示空字符串）
            Object deviceIdObj = order.get("deviceId");
            String deviceId = deviceIdObj != null ? deviceIdObj.toString() : "";
            tvDeviceId.setText("设备编号：" + deviceId);

            // 车牌号/姓名（空值显示“未设置”）
            Object plateNumberObj = order.get("plateNumber");
            // An empty string is treated like a missing key, so both cases show "未设置".
            String plateNumber = (plateNumberObj != null && !plateNumberObj.toString().isEmpty()) 
                ? plateNumberObj.toString() 
                : "";
            tvPlateNumber.setText("车牌号/姓名：" + (plateNumber.isEmpty() ? "未设置" : plateNumber));

            // 付款类型（空值时显示“未设置”）
            Object paymentTypeObj = order.get("paymentType");
            String paymentType = "";
            // Only the exact strings yearly and monthly are translated. Any other value, e.g.
            // quarterly, is shown as is, and an empty value falls back to "未设置".
            if (paymentTypeObj != null) {
                paymentType = paymentTypeObj.toString();
                // 转换为中文显示
                if ("yearly".equals(paymentType)) {
                    paymentType = "一年";
                } else if ("monthly".equals(paymentType)) {
                    paymentType = "一月";
                }
            }
            tvPaymentType.setText("付款类型：" + (!paymentType.isEmpty() ? paymentType : "未设置"));

            // 余额变动（统一用toString取值，避免类型转换异常）
            Object balanceBeforeObj = order.get("balanceBefore");
            Object balanceAfterObj = order.get("balanceAfter");
            // Both balances must be present to build a before-and-after line, e.g. 100 and 80 give
            // "¥100 → ¥80". If either one is missing, the Alipay text is shown instead.
            String balanceBefore = balanceBeforeObj != null ? balanceBeforeObj.toString() : null;
            String balanceAfter = balanceAfterObj != null ? balanceAfterObj.toString() : null;
            
            // 余额未变动时（支付宝付款）显示标识文本
            String balanceChange = (balanceBefore != null && balanceAfter != null)
                    ? "¥" + balanceBefore + " → ¥" + balanceAfter
                    : "未变动(支付宝付款)";
            tvBalanceChange.setText("余额变动：" + balanceChange);

            // 付款时间（空值时显示“无”）
            Object createdAtObj = order.get("createdAt");
            String createdAt = "";
            if (createdAtObj != null) {
                // A "--" result from DateUtils.formatDetailTime is folded into the empty case, so
                // both that result and a missing createdAt show "无".
                createdAt = DateUtils.formatDetailTime(createdAtObj.toString());
                // “--”视为空，后面显示“无”
                if ("--".equals(createdAt)) {
                    createdAt = "";
                }
            }
            tvCreatedAt.setText("付款时间：" + (!createdAt.isEmpty() ? createdAt : "无"));

            // 付款金额（空值时显示"0"）
            Object amountObj = order.get("amount");
            // A missing or empty amount shows "¥0"; any other value keeps its toString form, e.g.
            // 12.5 shows "¥12.5".
            String amount = amountObj != null ? amountObj.toString() : "";
            tvAmount.setText("¥" + (amount.isEmpty() ? "0" : amount));
        }
    }
}
