/*
 * Binds a list of DeviceInfo rows to item_device_manager views and routes taps to three listener
 * interfaces. Each row shows a rotating icon background, the plate number or device ID, online
 * state, last-activity time and an expiration line coloured by state. A single session button
 * becomes renew, logout or login depending on expiry, on whether the row matches loggedInDeviceId,
 * and on whether any device is logged in. In batch mode the button and chevron are hidden, a
 * checkbox appears, and taps toggle IDs in selectedDeviceIds, reporting the count to the batch
 * listener; leaving batch mode clears the selection.
 */
package com.lanvomex.rycldw.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.model.DeviceInfo;
import com.lanvomex.rycldw.util.DateUtils;
import com.lanvomex.rycldw.util.DeviceType;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 设备管理适配器
 * 用于在设备管理页面显示设备列表
 * 支持批量选择模式、登录/注销按钮显示
 */
public class DeviceManagerAdapter extends RecyclerView.Adapter<DeviceManagerAdapter.ViewHolder> {

    /**
     * Kept by reference as passed in, so a caller that changes this list must notify the adapter
     * itself.
     */
    private List<DeviceInfo> devices;
    private OnDeviceClickListener listener;
    private OnLoginClickListener loginListener;
    /**
     * Null means no device is logged in, which is the only state in which offline, unexpired rows
     * offer an enabled login button.
     */
    private String loggedInDeviceId; // 当前登录的设备ID

    // 批量选择模式相关
    private boolean batchMode = false;
    /**
     * Keyed by device ID rather than position; rows whose ID is null can never be selected.
     */
    private Set<String> selectedDeviceIds = new HashSet<>();
    private OnBatchSelectionChangedListener batchListener;

    public interface OnDeviceClickListener {
        void onDeviceClick(DeviceInfo device);
    }

    public interface OnLoginClickListener {
        void onLoginClick(DeviceInfo device);
        void onLogoutClick(DeviceInfo device);
        void onRenewClick(DeviceInfo device);
    }

    /**
     * 批量选择变化监听器
     */
    public interface OnBatchSelectionChangedListener {
        void onBatchSelectionChanged(int selectedCount);
    }

    /** 设备图标背景（按位置循环） */
    private static final int[] ICON_BACKGROUNDS = {
            R.drawable.bg_card_icon_blue,
            R.drawable.bg_card_icon_green,
            R.drawable.bg_card_icon_purple,
            R.drawable.bg_card_icon_cyan
    };

    public DeviceManagerAdapter(List<DeviceInfo> devices, String loggedInDeviceId,
                                OnDeviceClickListener listener, OnLoginClickListener loginListener) {
        this.devices = devices;
        this.loggedInDeviceId = loggedInDeviceId;
        this.listener = listener;
        this.loginListener = loginListener;
    }

    public void setLoggedInDeviceId(String loggedInDeviceId) {
        this.loggedInDeviceId = loggedInDeviceId;
        // Every row is rebound because each row's session button depends on this ID.
        notifyDataSetChanged();
    }

    // ==================== 批量选择模式方法 ====================

    /**
     * 设置批量选择模式
     */
    public void setBatchMode(boolean batchMode) {
        // Returning early avoids a needless full rebind when the mode does not change.
        if (this.batchMode == batchMode) {
            return;
        }
        this.batchMode = batchMode;
        if (!batchMode) {
            // The selection is cleared only on exit; entering batch mode keeps whatever
            // setSelectedDeviceIds stored.
            selectedDeviceIds.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * 是否处于批量选择模式
     */
    public boolean isBatchMode() {
        return batchMode;
    }

    /**
     * 设置已选中的设备ID集合
     */
    public void setSelectedDeviceIds(Set<String> selectedDeviceIds) {
        // Stores a copy so later changes to the caller's set do not alter the selection; the batch
        // listener is not called here.
        this.selectedDeviceIds = new HashSet<>(selectedDeviceIds);
        notifyDataSetChanged();
    }

    /**
     * 获取已选中的设备ID集合
     */
    public Set<String> getSelectedDeviceIds() {
        // Returns a copy so callers cannot change the adapter's selection without going through
        // its methods.
        return new HashSet<>(selectedDeviceIds);
    }

    /**
     * 设置批量选择变化监听器
     */
    public void setOnBatchSelectionChangedListener(OnBatchSelectionChangedListener listener) {
        this.batchListener = listener;
    }

    /**
     * 切换设备选中状态
     */
    private void toggleSelection(DeviceInfo device) {
        String deviceId = device.getDeviceId();
        // Rows without an ID are ignored: neither the set nor the listener is touched.
        if (deviceId == null) {
            return;
        }

        if (selectedDeviceIds.contains(deviceId)) {
            selectedDeviceIds.remove(deviceId);
        } else {
            selectedDeviceIds.add(deviceId);
        }

        // 通知选择变化
        if (batchListener != null) {
            // Reports the size after the toggle, e.g. with two selected, tapping a third reports 3
            // and tapping it again reports 2.
            batchListener.onBatchSelectionChanged(selectedDeviceIds.size());
        }

        // The full rebind refreshes every checkbox, which is why bind detaches the checkbox
        // listener before calling setChecked.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_manager, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeviceInfo device = devices.get(position);
        holder.bind(device, position);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Window handed to DateUtils.isExpiringSoon to choose the orange "days left" styling.
         */
        private static final int EXPIRING_SOON_DAYS = 7;

        private final FrameLayout layoutDeviceIcon;
        private final TextView tvDeviceIcon;
        private final TextView tvDeviceTitle;
        private final TextView tvOnlineBadge;
        private final TextView tvDeviceNumberLine;
        private final TextView tvOnlineOrLastLine;
        private final TextView tvExpirationLine;
        private final TextView tvSessionAction;
        private final ImageView ivChevron;
        private final CheckBox cbItemSelect;

        ViewHolder(View itemView) {
            super(itemView);
            layoutDeviceIcon = itemView.findViewById(R.id.layoutDeviceIcon);
            tvDeviceIcon = itemView.findViewById(R.id.tvDeviceIcon);
            tvDeviceTitle = itemView.findViewById(R.id.tvDeviceTitle);
            tvOnlineBadge = itemView.findViewById(R.id.tvOnlineBadge);
            tvDeviceNumberLine = itemView.findViewById(R.id.tvDeviceNumberLine);
            tvOnlineOrLastLine = itemView.findViewById(R.id.tvOnlineOrLastLine);
            tvExpirationLine = itemView.findViewById(R.id.tvExpirationLine);
            tvSessionAction = itemView.findViewById(R.id.tvSessionAction);
            ivChevron = itemView.findViewById(R.id.ivChevron);
            cbItemSelect = itemView.findViewById(R.id.cbItemSelect);
        }

        void bind(DeviceInfo device, int position) {
            layoutDeviceIcon.setBackgroundResource(ICON_BACKGROUNDS[position % ICON_BACKGROUNDS.length]);
            tvDeviceIcon.setText(DeviceType.displayLabel(device.getDeviceType()));

            String plate = device.getPlateNumber();
            // A blank or whitespace-only plate falls back to the device ID, and to an empty title
            // if that is null as well.
            if (plate == null || plate.trim().isEmpty()) {
                plate = device.getDeviceId() != null ? device.getDeviceId() : "";
            }
            tvDeviceTitle.setText(plate);

            if (device.isOnline()) {
                tvOnlineBadge.setText("在线");
                tvOnlineBadge.setTextColor(itemView.getContext().getColor(R.color.success_green));
                tvOnlineBadge.setBackgroundResource(R.drawable.bg_badge_online);
            } else {
                tvOnlineBadge.setText("离线");
                tvOnlineBadge.setTextColor(itemView.getContext().getColor(R.color.text_secondary));
                tvOnlineBadge.setBackgroundResource(R.drawable.bg_badge_offline);
            }

            String deviceNumber = device.getDeviceId() != null ? device.getDeviceId() : "--";
            tvDeviceNumberLine.setText("设备编号：" + deviceNumber);

            // The same timestamp is formatted in both cases; only the label differs between online
            // and offline.
            String timeStr = device.isOnline()
                    ? "最后发送：" + DateUtils.formatLastActivity(device.getLastActivityTime())
                    : "最后在线：" + DateUtils.formatLastActivity(device.getLastActivityTime());
            tvOnlineOrLastLine.setText(timeStr);
            // Colour and typeface are set on every bind so a recycled holder never keeps styling
            // from an earlier row.
            tvOnlineOrLastLine.setTextColor(itemView.getContext().getColor(R.color.text_secondary));
            tvOnlineOrLastLine.setTypeface(Typeface.DEFAULT);

            renderExpirationLine(device);

            // 仅当前登录设备显示「退出」；无登录设备时其他设备才可「登录」
            boolean isLoggedInDevice = loggedInDeviceId != null && loggedInDeviceId.equals(device.getDeviceId());
            // 判断设备是否已到期
            boolean isExpired = isDeviceExpired(device);
            // Expiry wins over login state: an expired row shows renew even when it is the
            // logged-in device.
            if (isExpired) {
                tvSessionAction.setText("续费");
                tvSessionAction.setTextColor(itemView.getContext().getColor(R.color.warning_orange));
                tvSessionAction.setBackgroundResource(R.drawable.bg_action_renew_border);
            } else if (isLoggedInDevice) {
                tvSessionAction.setText("退出");
                tvSessionAction.setTextColor(itemView.getContext().getColor(R.color.error));
                tvSessionAction.setBackgroundResource(R.drawable.bg_btn_delete_device);
            } else {
                tvSessionAction.setText("登录");
                tvSessionAction.setBackgroundResource(R.drawable.bg_action_login_border);
            }

            // Checked in order: expired stays enabled; online but not the logged-in device is
            // disabled grey; offline and not logged in here is enabled blue only when no device is
            // logged in, else disabled; the logged-in unexpired device matches no branch and keeps
            // true.
            boolean actionEnabled = true;
            if (isExpired) {
                actionEnabled = true;
            } else if (device.isOnline() && !isLoggedInDevice) {
                actionEnabled = false;
                tvSessionAction.setTextColor(itemView.getContext().getColor(R.color.text_hint));
            } else if (!isLoggedInDevice) {
                if (loggedInDeviceId == null) {
                    actionEnabled = true;
                    tvSessionAction.setTextColor(itemView.getContext().getColor(R.color.primary_blue));
                } else {
                    actionEnabled = false;
                    tvSessionAction.setTextColor(itemView.getContext().getColor(R.color.text_hint));
                }
            }
            tvSessionAction.setEnabled(actionEnabled);
            // Disabled buttons are also dimmed to 55% opacity.
            tvSessionAction.setAlpha(actionEnabled ? 1f : 0.55f);
            // Copied into a final local so the click lambda can capture it.
            boolean finalActionEnabled = actionEnabled;
            // Repeats the bind-time priority of renew, logout, login, so the callback fired
            // matches the label shown, and does nothing when disabled.
            tvSessionAction.setOnClickListener(v -> {
                if (finalActionEnabled && loginListener != null) {
                    if (isExpired) {
                        loginListener.onRenewClick(device);
                    } else if (isLoggedInDevice) {
                        loginListener.onLogoutClick(device);
                    } else {
                        loginListener.onLoginClick(device);
                    }
                }
            });

            // Reads batchMode at tap time rather than bind time.
            itemView.setOnClickListener(v -> {
                if (batchMode) {
                    toggleSelection(device);
                } else {
                    if (listener != null) {
                        listener.onDeviceClick(device);
                    }
                }
            });

            if (batchMode) {
                cbItemSelect.setVisibility(View.VISIBLE);
                boolean isSelected = device.getDeviceId() != null
                        && selectedDeviceIds.contains(device.getDeviceId());
                // The listener is removed before setChecked so restoring the state during bind
                // does not run toggleSelection and flip the selection back.
                cbItemSelect.setOnCheckedChangeListener(null);
                cbItemSelect.setChecked(isSelected);
                // A checkbox tap goes through the same toggle path as a row tap, which rebinds all
                // rows.
                cbItemSelect.setOnCheckedChangeListener((b, i) -> toggleSelection(device));
                tvSessionAction.setVisibility(View.GONE);
                ivChevron.setVisibility(View.GONE);
            } else {
                cbItemSelect.setVisibility(View.GONE);
                tvSessionAction.setVisibility(View.VISIBLE);
                ivChevron.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 判断设备是否已到期
         */
        private boolean isDeviceExpired(DeviceInfo device) {
            // Treats the device as expired when unpaid, when the expiration string is null, empty
            // or unparsable, or when the parsed date is strictly before now; a date equal to now
            // is not yet expired.
            String expirationTime = device.getExpirationTime();
            Long isPaid = device.getIsPaid();
            
            // 未付费或 expiration_time 为空视为到期
            if (expirationTime == null || expirationTime.isEmpty() 
                    || isPaid == null || isPaid != 1L) {
                return true;
            }
            
            Date expireDate = DateUtils.parseServerDateTime(expirationTime);
            if (expireDate == null) {
                return true;
            }
            
            return expireDate.before(new Date());
        }

        private void renderExpirationLine(DeviceInfo device) {
            // The first two exits repeat isDeviceExpired's checks, so a row with no usable date
            // shows a red "--" line alongside the renew button.
            String expirationTime = device.getExpirationTime();
            Long isPaid = device.getIsPaid();
            
            // 未付费或 expiration_time 为空
            if (expirationTime == null || expirationTime.isEmpty()
                    || isPaid == null || isPaid != 1L) {
                tvExpirationLine.setText("过期时间：--");
                tvExpirationLine.setTextColor(itemView.getContext().getColor(R.color.error));
                return;
            }
            
            Date expireDate = DateUtils.parseServerDateTime(expirationTime);
            if (expireDate == null) {
                tvExpirationLine.setText("过期时间：--");
                tvExpirationLine.setTextColor(itemView.getContext().getColor(R.color.error));
                return;
            }
            
            // The displayed text is formatted from the raw string, while the comparisons below use
            // the parsed Date.
            String formatted = DateUtils.formatExpirationDate(expirationTime);
            Date now = new Date();
            
            if (expireDate.before(now)) {
                tvExpirationLine.setText("过期时间：" + formatted + " (已过期)");
                tvExpirationLine.setTextColor(itemView.getContext().getColor(R.color.error));
            } else if (DateUtils.isExpiringSoon(expirationTime, EXPIRING_SOON_DAYS)) {
                long diffMs = expireDate.getTime() - now.getTime();
                // Whole days by integer division, e.g. 302,400,000 ms (3.5 days) left shows 3;
                // Math.max keeps the count at 0 or more.
                long days = Math.max(0L, diffMs / (1000L * 60L * 60L * 24L));
                tvExpirationLine.setText("过期时间：" + formatted + " (剩余" + days + "天)");
                tvExpirationLine.setTextColor(itemView.getContext().getColor(R.color.warning_orange));
            } else {
                tvExpirationLine.setText("过期时间：" + formatted);
                tvExpirationLine.setTextColor(itemView.getContext().getColor(R.color.success_green));
            }
        }
    }
}
