/*
 * Shows the locally cached location records for the current device and refreshes them while the
 * screen is visible. onCreate resolves which device to show. onResume registers a receiver for the
 * in-app LOCATION_RECORD_UPDATED broadcast and loads once. onPause unregisters the receiver, so
 * registration and removal always come in pairs. Both the receiver and onResume go through
 * loadRecords, which rebuilds the list from LocationHistoryUtil.
 */
package com.lanvomex.rycldw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvomex.rycldw.adapter.LocationHistoryAdapter;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.LocationRecord;
import com.lanvomex.rycldw.util.LocationHistoryUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.List;

/**
 * 定位历史: 当前设备最近的上报记录(本地缓存), 收到 LOCATION_RECORD_UPDATED 时刷新。
 */
public class LocationHistoryActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private View tvEmpty;
    /**
     * Fixed in onCreate and used for every reload. Both the record lookup and the adapter use it.
     */
    private String deviceId;

    private final BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadRecords();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_history);

        deviceId = PreferenceUtil.getCurrentDeviceId(this);
        // When no current device is stored, the screen falls back to PreferenceUtil.MOCK_DEVICE_ID
        // instead of failing.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = PreferenceUtil.MOCK_DEVICE_ID;
        }
        recyclerView = findViewById(R.id.recyclerView);
        tvEmpty = findViewById(R.id.tvEmpty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered as not exported, so only broadcasts from within the app reach
        // it.
        ContextCompat.registerReceiver(this, recordReceiver,
                new IntentFilter("com.lanvomex.rycldw.LOCATION_RECORD_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        loadRecords();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the registration in onResume. Unregistering without a matching register
        // would throw.
        unregisterReceiver(recordReceiver);
    }

    private void loadRecords() {
        List<LocationRecord> records = LocationHistoryUtil.getAllRecords(this, deviceId);
        // A new adapter is built on every load rather than updating the old one. The list and the
        // empty text are then shown as opposites.
        recyclerView.setAdapter(new LocationHistoryAdapter(records, deviceId));
        recyclerView.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
        tvEmpty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
