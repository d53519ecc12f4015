/*
 * Keeps the newest location records per device id in a static in-memory map that is filled once
 * from SharedPreferences and written back as one Gson JSON string. Every read and write takes
 * saveLock. Writes change the map and then call scheduleFlush, which cancels any pending flush and
 * schedules a new one five seconds later on a daemon thread, so a burst of writes ends in a single
 * apply. Clearing a device or setting the newest record's id cancels the pending flush and writes
 * at once on the caller's thread. Readers get new lists that hold the same record objects as the
 * cache.
 */
package com.lanvomex.rycldw.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvomex.rycldw.model.LocationRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 定位历史记录缓存工具类
 * 使用 SharedPreferences 存储最近的定位记录，App 重启后恢复
 *
 * 内存缓存 + 异步落盘：
 * - 写入路径（saveRecord / markRecordAcked / markLocationRecordAcked）操作内存 Map，
 *   并 debounce 异步调度落盘到 single-thread executor
 * - clearRecords / updateLatestRecordId 取消待落盘任务并立即落盘
 * - 5 秒内多次写入合并为单次 SP.apply
 * - 进程被强杀：内存增量最多丢失 FLUSH_DEBOUNCE_MS
 * - 读路径（getAllRecords / getRecentRecords）加载后直接读内存缓存
 */
public class LocationHistoryUtil {

    private static final String TAG = "LocationHistoryUtil";
    private static final String PREFS_NAME = "location_history";

    private static final String KEY_RECORDS = "records";
    /**
     * Per-device cap: saveRecord drops entries from the old end until the list holds at most this
     * many.
     */
    private static final int MAX_RECORDS = 20;

    /** debounce 窗口：5 秒内多次写入合并为单次 SP.apply */
    private static final long FLUSH_DEBOUNCE_MS = 5_000L;

    private static final Gson gson = new Gson();
    /**
     * Guards the loading of cachedRecords, every change to the map and its lists, and
     * serialization in flushToSp, so JSON is never built from a list being changed.
     */
    private static final Object saveLock = new Object();

    /**
     * Set from the first non-null context passed in and kept; flushToSp needs it to reach
     * SharedPreferences after the caller has gone.
     */
    private static volatile Context appContext = null;
    /** 内存缓存：key=deviceId → list（按时间降序，最新在前） */
    private static volatile Map<String, List<LocationRecord>> cachedRecords = null;

    /** flush 调度器：single thread，daemon 防止阻塞进程退出 */
    private static final ScheduledExecutorService flushExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LocationHistoryUtil-Flush");
                // Daemon thread, so a pending flush does not keep the JVM alive; a flush still
                // waiting when the process dies is lost.
                t.setDaemon(true);
                return t;
            });

    /** 当前待落盘的 future；新调度前取消旧的，实现 debounce */
    private static volatile ScheduledFuture<?> pendingFlush = null;

    /** 确保 cachedRecords 被加载（首次读/写触发） */
    private static void ensureLoaded(Context context) {
        // Fast path without the lock once loaded; the check is repeated under saveLock so two
        // first callers load only once.
        if (cachedRecords != null) return;
        synchronized (saveLock) {
            if (cachedRecords != null) return;
            if (appContext == null && context != null) {
                appContext = context.getApplicationContext();
            }
            if (appContext == null) return;
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // With no stored value the "{}" default parses to an empty map.
            String json = prefs.getString(KEY_RECORDS, "{}");
            Type type = new TypeToken<Map<String, List<LocationRecord>>>(){}.getType();
            Map<String, List<LocationRecord>> loaded;
            try {
                // Corrupt JSON is not thrown: the cache starts empty and the next flush overwrites
                // the bad value.
                loaded = gson.fromJson(json, type);
            } catch (Exception e) {
                loaded = new HashMap<>();
            }
            // Gson returns null for a literal "null" string, so the fallback keeps cachedRecords
            // non-null once loading has run.
            cachedRecords = loaded != null ? loaded : new HashMap<>();
        }
    }

    /** 调度 debounced 落盘：取消已存在的 pending future，重新 schedule 一个 5s 后执行 */
    private static void scheduleFlush() {
        ScheduledFuture<?> old = pendingFlush;
        // cancel(false) does not interrupt a flush already running; that flush completes, and the
        // new schedule then writes the newer state again.
        if (old != null) old.cancel(false);
        pendingFlush = flushExecutor.schedule(LocationHistoryUtil::flushToSp,
                FLUSH_DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * 实际落盘：在持 saveLock 期间完成 toJson + SP.apply 整个序列化序列，
     * 任一时刻只有一个线程在序列化，SP 队列内 apply 顺序等价于 toJson 时刻顺序。
     */
    private static void flushToSp() {
        synchronized (saveLock) {
            // Nothing is written until the cache has been loaded and an application context is
            // known.
            if (cachedRecords == null || appContext == null) return;
            String json;
            try {
                json = gson.toJson(cachedRecords);
            } catch (Exception e) {
                LogUtil.e(TAG, "序列化失败: " + e.getMessage());
                // On failure pendingFlush is still cleared, so later writes schedule a fresh
                // attempt instead of leaving a stale future.
                pendingFlush = null;
                return;
            }
            // apply 可能因存储异常抛 RuntimeException，不阻塞业务回填
            try {
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefs.edit().putString(KEY_RECORDS, json).apply();
            } catch (Exception e) {
                LogUtil.e(TAG, "flush SP 失败: " + e.getMessage());
            }
            // Cleared inside the lock so a scheduleFlush that runs after this sees no old future
            // to cancel.
            pendingFlush = null;
        }
    }

    /**
     * 保存定位记录（追加到历史记录最前面）
     */
    public static void saveRecord(Context context, LocationRecord record, String deviceId) {
        ensureLoaded(context);
        // The device id is set on the caller's record object before it is stored, so the caller's
        // instance changes too.
        record.setDeviceId(deviceId);
        synchronized (saveLock) {
        List<LocationRecord> records = cachedRecords.get(deviceId);
        if (records == null) {
            records = new ArrayList<>();
            cachedRecords.put(deviceId, records);
        }
        // 追加到最前面
        records.add(0, record);
        // 只保留最近 20 条
        while (records.size() > MAX_RECORDS) {
            records.remove(records.size() - 1);
        }
        // Called under saveLock, so the map change and the new schedule happen together relative
        // to other writers.
        scheduleFlush();
        LogUtil.i(TAG, "保存定位记录(内存), 设备: " + deviceId + ", 发送状态: " + record.getSendStatus());
        } // end synchronized(saveLock)
    }

    /**
     * 获取最近的定位记录（返回副本）
     */
    public static List<LocationRecord> getRecentRecords(Context context, String deviceId, int limit) {
        ensureLoaded(context);
        synchronized (saveLock) {
            List<LocationRecord> records = cachedRecords.get(deviceId);
            if (records == null) {
                return new ArrayList<>();
            }
            // limit must not be negative, since subList throws for a negative end; a limit of 5 on
            // 3 records returns all 3.
            int count = Math.min(limit, records.size());
            // Copies the list but not the records, so setters called on returned items change the
            // cached objects and are saved by a later flush.
            return new ArrayList<>(records.subList(0, count));
        }
    }

    /**
     * 获取所有记录 (按时间降序)
     */
    public static List<LocationRecord> getAllRecords(Context context, String deviceId) {
        ensureLoaded(context);
        synchronized (saveLock) {
            List<LocationRecord> records = cachedRecords.get(deviceId);
            if (records == null) return new ArrayList<>();
            return new ArrayList<>(records);
        }
    }

    /**
     * 清除定位记录
     */
    public static void clearRecords(Context context, String deviceId) {
        ensureLoaded(context);
        synchronized (saveLock) {
            if (cachedRecords != null) {
                cachedRecords.remove(deviceId);
                // Cancels the debounce and writes now, so the removal reaches SharedPreferences
                // without the five-second wait.
                ScheduledFuture<?> old = pendingFlush;
                if (old != null) old.cancel(false);
                pendingFlush = null;
                // Runs on the caller's thread; saveLock is reentrant, so calling flushToSp while
                // holding it is fine.
                flushToSp();
            }
            LogUtil.i(TAG, "清除设备 " + deviceId + " 的定位记录");
        }
    }

    /**
     * 更新最新一条记录的 ID，并以限定本包的显式广播通知界面刷新
     * appContext 缺失时回退用传入 context
     */
    public static void updateLatestRecordId(Context context, String deviceId, long id) {
        ensureLoaded(context);
        synchronized (saveLock) {
            List<LocationRecord> records = cachedRecords.get(deviceId);
            if (records != null && !records.isEmpty()) {
                // Index 0 is the newest record because saveRecord inserts at the front.
                records.get(0).setId(id);
                ScheduledFuture<?> old = pendingFlush;
                if (old != null) old.cancel(false);
                pendingFlush = null;
                flushToSp();
                LogUtil.i(TAG, "更新设备 " + deviceId + " 最新记录ID: " + id);
            }
        }
        // The broadcast is sent even when no record was updated; the application context from
        // ensureLoaded comes first, then the caller's own.
        Context ctx = appContext != null ? appContext : (context != null ? context.getApplicationContext() : null);
        if (ctx != null) {
            Intent intent = new Intent("com.lanvomex.rycldw.LOCATION_RECORD_UPDATED");
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intent);
        }
    }

    /** 标记指定记录为已确认（收到 ACK 后，状态 3 → 2） */
    public static void markRecordAcked(Context context, String deviceId, int presetSerialNo) {
        ensureLoaded(context);
        synchronized (saveLock) {
        List<LocationRecord> records = cachedRecords.get(deviceId);
        if (records == null || records.isEmpty()) {
            LogUtil.d(TAG, "markRecordAcked 未找到 deviceId=" + deviceId
                    + " 的 records cache (可能 SP 已 flush), serialNo=" + presetSerialNo);
            return;
        }
        // Walks from newest to oldest and stops at the first match, so at most one record changes
        // per call.
        for (LocationRecord record : records) {
            // The status check keeps a repeated ACK from changing a record that was already
            // promoted.
            if (record.getPresetSerialNo() == presetSerialNo
                    && record.getSendStatus() == LocationRecord.SEND_STATUS_FIRE_AND_FORGET) {
                record.setSendStatus(LocationRecord.SEND_STATUS_ALL_SUCCESS);
                scheduleFlush();
                LogUtil.i(TAG, "ACK 回填: deviceId=" + deviceId + " serialNo=" + presetSerialNo
                        + " 状态升级 3 (FIRE_AND_FORGET) → 2 (ALL_SUCCESS), record.sendTime="
                        + record.getSendTime());
                return;
            }
        }
        // 找不到说明 record 已被新 record 覆盖或 serial 不一致，debug 日志留痕
        LogUtil.d(TAG, "markRecordAcked 未找到 serialNo=" + presetSerialNo
                + " match record (可能已被新 record 覆盖或 serial 不一致), deviceId=" + deviceId);
        } // end synchronized(saveLock)
    }

    /** 标记实时定位记录为已确认，对称 markRecordAcked
     * serverId: 1 或 2，对应定位服务器; locationSerialNo: 对应服务器的 serial
     * 仅当 sendStatus==3 且对应 serial==locationSerialNo 才升为 2，防多次 ACK 重复升级 */
    public static void markLocationRecordAcked(Context context, String deviceId, int serverId, int locationSerialNo) {
        ensureLoaded(context);
        synchronized (saveLock) {
        List<LocationRecord> records = cachedRecords.get(deviceId);
        if (records == null || records.isEmpty()) {
            LogUtil.d(TAG, "markLocationRecordAcked 未找到 deviceId=" + deviceId + " records, serverId="
                    + serverId + " serialNo=" + locationSerialNo);
            return;
        }
        for (LocationRecord record : records) {
            boolean match = false;
            // Any serverId other than 1 or 2 never matches, so the call only logs.
            if (serverId == 1 && record.getLocationServer1SerialNo() == locationSerialNo) match = true;
            if (serverId == 2 && record.getLocationServer2SerialNo() == locationSerialNo) match = true;
            if (match && record.getSendStatus() == LocationRecord.SEND_STATUS_FIRE_AND_FORGET) {
                record.setSendStatus(LocationRecord.SEND_STATUS_ALL_SUCCESS);
                scheduleFlush();
                LogUtil.i(TAG, "定位" + serverId + " ACK 回填: deviceId=" + deviceId
                        + " serialNo=" + locationSerialNo + " 状态升级 3 → 2, record.sendTime="
                        + record.getSendTime());
                return;
            }
        }
        // 找不到说明 record 已被新 record 覆盖或 serial 不一致
        LogUtil.d(TAG, "markLocationRecordAcked 未找到 serverId=" + serverId
                + " serialNo=" + locationSerialNo
                + " match (可能已被新 record 覆盖或 serial 不一致), deviceId=" + deviceId);
        } // end synchronized(saveLock)
    }

    /**
     * 创建定位记录，sendSuccess 为 true 时发送状态为 2，否则为 0
     */
    public static LocationRecord createRecord(double latitude, double longitude, float accuracy,
                                               int satelliteCount, boolean sendSuccess, boolean isError) {
        // The ternary yields an int, so this resolves to the int-status overload below rather than
        // back to itself; satellite type defaults to "GPS".
        return createRecord(latitude, longitude, accuracy, satelliteCount,
                           sendSuccess ? 2 : 0,
                           isError, "GPS");
    }

    public static LocationRecord createRecord(double latitude, double longitude, float accuracy,
                                               int satelliteCount, boolean sendSuccess, boolean isError,
                                               String satelliteType) {
        return createRecord(latitude, longitude, accuracy, satelliteCount,
                           sendSuccess ? 2 : 0,
                           isError, satelliteType);
    }


    /**
     * 创建定位记录
     * @param sendStatus 发送状态，3 (FIRE_AND_FORGET) 在收到 ACK 后升级为 2
     */
    public static LocationRecord createRecord(double latitude, double longitude, float accuracy,
                                               int satelliteCount, int sendStatus, boolean isError,
                                               String satelliteType) {
        // The id and device id are left unset here; saveRecord sets the device id and
        // updateLatestRecordId sets the id later.
        LocationRecord record = new LocationRecord();
        record.setSendTime(System.currentTimeMillis());
        record.setSendStatus(sendStatus);
        record.setLatitude(latitude);
        record.setLongitude(longitude);
        record.setAccuracy(accuracy);
        record.setSatelliteType(satelliteType);  // 设置卫星来源
        record.setSatelliteCount(satelliteCount);
        record.setLocationFailed(isError);
        return record;
    }
}
