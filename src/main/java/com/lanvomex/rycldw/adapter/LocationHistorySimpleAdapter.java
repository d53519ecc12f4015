/*
 * Shows location records in a RecyclerView, one row per record, with the send time, either the
 * coordinates or a failure message, and the record id. The adapter reads straight from the list
 * given to its constructor, so the row count and row content come from that list when each row is
 * bound. A null entry renders a placeholder row instead of failing.
 */
package com.lanvomex.rycldw.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.model.LocationRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 定位历史列表适配器，显示发送时间、位置和记录ID。
 */
public class LocationHistorySimpleAdapter extends RecyclerView.Adapter<LocationHistorySimpleAdapter.ViewHolder> {
    /**
     * Kept by reference, not copied; getItemCount and onBindViewHolder both read it directly, so
     * it must not be null.
     */
    private List<LocationRecord> records;
    // 采用24小时制
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public LocationHistorySimpleAdapter(List<LocationRecord> records, String deviceId) {
        this.records = records;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false gives the row the parent's layout params but leaves
        // attaching it to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location_history_simple, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LocationRecord record = records.get(position);
        // A null element is allowed: it gets dashes and an error label instead of a
        // NullPointerException from the getters below.
        if (record == null) {
            holder.tvSendTime.setText("--");
            holder.tvLocation.setText("数据异常");
            holder.tvSatellite.setText("ID: --");
            return;
        }
        // 发送时间
        holder.tvSendTime.setText(sdf.format(new Date(record.getSendTime())));
        // 位置（定位失败特殊显示）
        if (record.isLocationFailed()) {
            holder.tvLocation.setText("定位失败，无法获取位置");
        } else {
            // Each coordinate gets six decimals in the default locale, e.g. longitude 116.4 and
            // latitude 39.9 show as "经度: 116.400000, 纬度: 39.900000"; some locales print a comma as
            // the decimal separator.
            holder.tvLocation.setText(String.format(Locale.getDefault(), "经度: %.6f, 纬度: %.6f", record.getLongitude(), record.getLatitude()));
        }
        // 记录ID显示
        long id = record.getId();
        // Only positive ids are printed; 0 or a negative id falls back to the same "ID: --" text
        // as a null record.
        if (id > 0) {
            holder.tvSatellite.setText("ID: " + id);
        } else {
            holder.tvSatellite.setText("ID: --");
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Looks up the three text views once per inflated row so later binds skip the tree search;
     * tvSatellite holds the record id text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSendTime, tvLocation, tvSatellite;
        ViewHolder(View view) {
            super(view);
            tvSendTime = view.findViewById(R.id.tvSendTime);
            tvLocation = view.findViewById(R.id.tvLocation);
            tvSatellite = view.findViewById(R.id.tvSatellite);
        }
    }
}
