/*
 * Renders LocationRecord rows into item_location_history views: send time, coordinates and
 * accuracy or a failure message, a positioning-source label, the record ID and three server status
 * chips. Chip state comes from ServerChipBinder, which receives either the record's three
 * per-server statuses or, for records it classifies as legacy, the single aggregate send status.
 * The device ID given at construction is passed along on every chip call.
 */
package com.lanvomex.rycldw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.model.LocationRecord;
import com.lanvomex.rycldw.util.ServerChipBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 位置历史记录列表适配器
 */
public class LocationHistoryAdapter extends RecyclerView.Adapter<LocationHistoryAdapter.ViewHolder> {
    
    private List<LocationRecord> records;

    /**
     * One formatter per adapter, used only while binding; sendTime is read as epoch milliseconds
     * through new Date(long).
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final String deviceId;

    public LocationHistoryAdapter(List<LocationRecord> records, String deviceId) {
        this.records = records;
        this.deviceId = deviceId;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location_history, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LocationRecord record = records.get(position);
        Context ctx = holder.itemView.getContext();
        
        // null 安全检查
        if (record == null) {
            // A null entry still resets every view and passes an aggregate status of 0 to the
            // chips, so a recycled holder shows no stale values.
            holder.tvSendTime.setText("--");
            ServerChipBinder.applyChipsFromAggregate(ctx, deviceId,
                    holder.chipServer1, holder.chipServer2, holder.chipMgmt, 0);
            holder.tvLocation.setText("数据异常");
            holder.tvAccuracy.setText("--");
            holder.tvSatellite.setText("--");
            holder.tvReportId.setText("ID: --");
            return;
        }
        
        // 发送时间
        holder.tvSendTime.setText(sdf.format(new Date(record.getSendTime())));
     
        // 定位失败时不展示坐标和精度
        if (record.isLocationFailed()) {
            // Failed records show neither coordinates nor accuracy, whatever values they carry.
            holder.tvLocation.setText("定位失败，无法获取位置");
            holder.tvAccuracy.setText("--");
        } else {
            // 经纬度
            holder.tvLocation.setText(String.format(Locale.getDefault(),
                    "经度: %.6f, 纬度: %.6f",
                    record.getLongitude(), record.getLatitude()));
            // 精度
            holder.tvAccuracy.setText(String.format(Locale.getDefault(),
                    "精度: %.1f米", record.getAccuracy()));
        }
        
        // 卫星/定位方式
        String satelliteType = record.getSatelliteType();
        // Only the five listed labels are shown as they are; null or any other value, including a
        // different case, is shown as positioning failed.
        if (satelliteType == null || (!satelliteType.equals("GPS") && !satelliteType.equals("BDS")
                && !satelliteType.equals("Wi-Fi") && !satelliteType.equals("蓝牙") && !satelliteType.equals("基站"))) {
            satelliteType = "定位失败";
        }
        holder.tvSatellite.setText(satelliteType);
        
        // ID
        long id = record.getId();
        // IDs of zero or below display as "--".
        holder.tvReportId.setText(id > 0 ? "ID: " + id : "ID: --");
        
        // 服务器状态小点：旧记录按汇总发送状态显示，新记录按三路各自状态显示
        int s1 = record.getServer1Status();
        int s2 = record.getServer2Status();
        int mg = record.getMgmtStatus();
        // Chooses between the aggregate and per-server chip paths based on ServerChipBinder's
        // classification of the three status values.
        if (ServerChipBinder.isLegacyRecord(s1, s2, mg)) {
            ServerChipBinder.applyChipsFromAggregate(ctx, deviceId, holder.chipServer1, holder.chipServer2,
                    holder.chipMgmt, record.getSendStatus());
        } else {
            ServerChipBinder.applyChips(ctx, deviceId, holder.chipServer1, holder.chipServer2,
                    holder.chipMgmt, s1, s2, mg);
        }
    }
    
    @Override
    public int getItemCount() {
        return records.size();
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSendTime;
        TextView tvLocation;
        TextView tvSatellite;
        TextView tvAccuracy;
        TextView tvReportId;
        FrameLayout chipServer1;
        FrameLayout chipServer2;
        FrameLayout chipMgmt;
        
        ViewHolder(View itemView) {
            super(itemView);
            tvSendTime = itemView.findViewById(R.id.tvSendTime);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvSatellite = itemView.findViewById(R.id.tvSatellite);
            tvAccuracy = itemView.findViewById(R.id.tvAccuracy);
            tvReportId = itemView.findViewById(R.id.tvReportId);
            chipServer1 = itemView.findViewById(R.id.chipServer1);
            chipServer2 = itemView.findViewById(R.id.chipServer2);
            chipMgmt = itemView.findViewById(R.id.chipMgmt);
        }
    }
}
