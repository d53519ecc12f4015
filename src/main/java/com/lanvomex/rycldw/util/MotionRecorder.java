/*
 * Records a motion trace as one JSON object per line, into a new file under the app's files
 * directory for each session, through one lazily created instance per process. start opens the
 * file and writes a session-start event. The record methods append location fixes, sensor deltas
 * and state changes while a session is open. stop writes a session-end event and closes the file.
 * A private lock guards all file state. A disabled preference, a directory that cannot be created
 * or a file that cannot be opened leaves the recorder stopped, and every record call then does
 * nothing.
 */
package com.lanvomex.rycldw.util;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Motion 轨迹录制器 (jsonl 写入)。
 *
 * <p>单例, 在采点 / 传感器 / 策略切换时被写入。
 * 文件位置: {@code <context.getFilesDir()>/traces/<sessionId>-<timestamp>.jsonl}。
 *
 * <p><b>每次录制独立文件</b>: start() 创建新文件; stop() flush + close 写入。
 * 文件命名: {@code <sessionId>-<wallMs>.jsonl}。
 *
 * <p><b>不做轮转</b>。
 *
 * <p><b>线程安全</b>: 所有写入方法内部用 {@code synchronized} 保护同一把 lock。
 *
 * <p>典型用法:
 * <pre>
 *   File file = MotionRecorder.get().start(this, sessionId);  // 创建新文件
 *
 *   MotionRecorder.get().recordStateChange("STATIONARY", "MOVING", "activityRecognition");
 *
 *   MotionRecorder.get().stop();   // 关闭当前文件
 *   MotionRecorder.get().start(this, newSessionId);  // 新会话新文件
 *
 *   MotionRecorder.get().stop();
 * </pre>
 */
public final class MotionRecorder {

    private static final String TAG = "MotionRecorder";
    private static final String DIR = "traces";

    private static volatile MotionRecorder instance;

    /** 用独立锁 (而不是 this), 避免外部代码意外锁住互斥。 */
    private final Object lock = new Object();

    private BufferedWriter writer;       // 当前会话的 writer; null = 未启动
    private File currentFile;            // 当前 session 的文件路径 (用于 stop 日志)
    private String sessionId;
    private boolean enabled = false;

    // 传感器采样节流
    private long lastSensorRecordElapsedMs = 0L;
    private long sensorSampleEveryMs = 0L;

    private MotionRecorder() {}

    /**
     * Double-checked locking. The unlocked null test skips the monitor once the instance exists.
     * The second test, under the class lock, stops two threads from each creating one. The
     * volatile field makes the built instance visible to other threads.
     */
    public static MotionRecorder get() {
        if (instance == null) {
            synchronized (MotionRecorder.class) {
                if (instance == null) instance = new MotionRecorder();
            }
        }
        return instance;
    }

    public boolean isEnabled() { return enabled; }

    /** 设置传感器采样间隔 (毫秒); 0 = 不节流 (默认)。 */
    public void setSensorSampleEveryMs(long ms) { this.sensorSampleEveryMs = ms; }

    /**
     * 启动录制, 创建新文件。如果之前没调 stop, 自动先 stop 旧文件。
     * PreferenceUtil.isMotionRecorderEnabled() 为 false 时不录制。
     * @return 新创建的文件引用; 失败或开关关闭返回 null
     */
    public File start(Context ctx, String sessionIdIn) {
        synchronized (lock) {
            // An open session is closed first, with its end event, so even a start that later
            // returns null leaves no earlier file open.
            if (enabled) {
                stopLocked();
            }
            // 关闭时不开文件 writer, record* 方法全是 no-op。
            if (!PreferenceUtil.isMotionRecorderEnabled(ctx)) {
                LogUtil.i(TAG, "MotionRecorder 开关关闭 (device_prefs motion_recorder_enabled=false), 跳过启动");
                return null;
            }
            this.sessionId = sessionIdIn;
            long wallMs = System.currentTimeMillis();
            long bootMs = SystemClock.elapsedRealtime();
            File dir = new File(ctx.getFilesDir(), DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                LogUtil.w(TAG, "无法创建录制目录: " + dir);
                return null;
            }
            // Name example: session id "run 1/a" becomes run_1_a-<wallMs>.jsonl. The millisecond
            // suffix keeps repeated starts with the same id in separate files.
            File f = new File(dir, safeName(sessionIdIn) + "-" + wallMs + ".jsonl");
            try {
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(f), StandardCharsets.UTF_8));
                currentFile = f;
                // Writer, file and flag are all set before the lock is released, so record calls
                // from other threads see a complete session. writeLocked swallows its own errors,
                // so the catch below only sees failures while opening the stream.
                enabled = true;
                writeLocked(TraceEvent.sessionStart(wallMs, bootMs, sessionIdIn, null));
                LogUtil.i(TAG, "录制开始 → " + f.getAbsolutePath());
                return f;
            } catch (Exception e) {
                LogUtil.w(TAG, "录制启动失败: " + e.getMessage());
                writer = null;
                currentFile = null;
                enabled = false;
                return null;
            }
        }
    }

    /** 结束录制, 关闭文件句柄。可重复调。 */
    public void stop() {
        synchronized (lock) {
            stopLocked();
        }
    }

    private void stopLocked() {
        // Returns at once when no session is open, so repeated stops are harmless. The finally
        // block closes the writer and resets state even if the end event or flush throws.
        // Resetting the throttle timestamp lets the next session's first sensor delta through.
        if (!enabled) return;
        try {
            writeLocked(TraceEvent.sessionEnd(
                    System.currentTimeMillis(), SystemClock.elapsedRealtime(), sessionId));
            if (writer != null) writer.flush();
        } catch (Exception ignored) {
        } finally {
            try { if (writer != null) writer.close(); } catch (Exception ignored) {}
            LogUtil.i(TAG, "录制结束 ← " + (currentFile != null ? currentFile.getAbsolutePath() : "?"));
            writer = null;
            currentFile = null;
            enabled = false;
            lastSensorRecordElapsedMs = 0L;
        }
    }

    /** 采点事件 */
    public void recordFusedFix(Location loc, int strategy, String tag, String accuracyTag) {
        // This unlocked check only avoids building an event. record checks again under the lock,
        // because stop can run in between.
        if (!enabled || loc == null) return;
        boolean hasSpeed = loc.hasSpeed();
        record(TraceEvent.fusedFix(
                System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                loc.getLatitude(), loc.getLongitude(),
                loc.getAccuracy(), loc.getSpeed(), loc.getBearing(),
                hasSpeed, loc.getTime(), strategy, tag, accuracyTag));
    }

    /**
     * 传感器增量事件。支持节流。
     */
    public void recordSensorDelta(float dBX, float dBY, float dBZ) {
        if (!enabled) return;
        if (sensorSampleEveryMs > 0) {
            long now = SystemClock.elapsedRealtime();
            // Example with a 200 ms interval right after start (last = 0): samples at elapsed
            // 1000, 1100 and 1250 give 1000 kept, 1100 dropped (gap 100) and 1250 kept (gap 250).
            if (now - lastSensorRecordElapsedMs < sensorSampleEveryMs) return;
            lastSensorRecordElapsedMs = now;
        }
        record(TraceEvent.sensorDelta(
                System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                dBX, dBY, dBZ));
    }

    /** 状态/策略切换事件 */
    public void recordStateChange(String state, String strategy, String reason) {
        if (!enabled) return;
        record(TraceEvent.stateChange(
                System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                state, strategy, reason));
    }

    // ─── 内部 ───────────────────────────────────────────────────────────────

    private void record(TraceEvent evt) {
        synchronized (lock) {
            if (!enabled || writer == null) return;
            writeLocked(evt);
        }
    }

    /** 持锁的写入: 调用方必须在 synchronized(lock) 内调用。 */
    private void writeLocked(TraceEvent evt) {
        try {
            // Each event is one line and is flushed at once, so the file holds every event written
            // so far. A failed write is logged and dropped, and later events are still attempted.
            writer.write(evt.toJson());
            writer.write('\n');
            writer.flush();
        } catch (Exception e) {
            LogUtil.w(TAG, "录制写入失败 (忽略): " + e.getMessage());
        }
    }

    /**
     * 把 sessionId 转成可安全作为文件名的字符串。
     * 字母数字和 . _ - 以外的字符 (如空格 / 斜杠) 都替换为 "_", 防御路径注入。
     */
    private static String safeName(String sessionId) {
        // Null or empty ids fall back to "session".
        if (sessionId == null || sessionId.isEmpty()) return "session";
        return sessionId.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
