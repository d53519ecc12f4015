/*
 * Watches how recently GNSS measurement and location events arrived, and calls a recovery callback
 * when they go quiet. Callers stamp volatile uptime fields through onMeasurementEvent and
 * onLocationEvent. After start(), a daemon single-thread scheduler runs checkHealth every 30 s and
 * sorts the two ages into HEALTHY, SUSPECTED or STALE. SUSPECTED only logs, while STALE runs the
 * callback at most once per five-minute cooldown. stop() cancels the periodic task but keeps the
 * scheduler, so start() can run again.
 */
package com.lanvomex.rycldw.util.location;

import android.os.SystemClock;
import android.util.Log;

import com.lanvomex.rycldw.util.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GnssHealthMonitor {

    private static final String TAG = "GnssHealthMonitor";

    private static final long SUSPECT_THRESHOLD_MS = 10_000L;
    private static final long STALE_THRESHOLD_MS = 30_000L;

    private static final long COOLDOWN_MS = 5 * 60_000L;

    private static final long CHECK_INTERVAL_MS = 30_000L;

    public enum State { HEALTHY, SUSPECTED, STALE }

    public interface RecoveryCallback {
        void recover();
    }

    private final RecoveryCallback recoveryCallback;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> checkTask;

    /**
     * Zero means no time has been recorded yet. Values come from elapsedRealtime, so time spent in
     * deep sleep counts toward an age.
     */
    private volatile long lastMeasurementUptimeMs = 0L;
    private volatile long lastLocationUptimeMs = 0L;
    /**
     * Starting one cooldown in the past lets the first recovery fire at once. At now = 1,000 the
     * remaining cooldown is (-300,000 + 300,000) - 1,000 = -1,000, which is not above zero.
     */
    private volatile long lastRecoveryUptimeMs = -COOLDOWN_MS;

    private final AtomicBoolean recovering = new AtomicBoolean(false);

    private volatile boolean running = false;

    public GnssHealthMonitor(RecoveryCallback recoveryCallback) {
        this.recoveryCallback = recoveryCallback;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                r -> {
                    Thread thread = new Thread(r, "GnssHealthMonitor");
                    thread.setDaemon(true);
                    return thread;
                });
    }

    public void start() {
        if (running) return;
        running = true;
        long now = SystemClock.elapsedRealtime();
        // Seeding a never-set stamp with the start time makes silence from start onward count, so
        // with no events at all the state turns STALE after 30 s.
        if (lastMeasurementUptimeMs == 0L) lastMeasurementUptimeMs = now;
        if (lastLocationUptimeMs == 0L) lastLocationUptimeMs = now;
        checkTask = scheduler.scheduleWithFixedDelay(
                this::checkHealth, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        Log.i(TAG, "GnssHealthMonitor 启动, 周期 " + CHECK_INTERVAL_MS
                + "ms, SUSPECT=10s, STALE=" + STALE_THRESHOLD_MS + "ms");
    }

    public void stop() {
        // Cleared before cancelling, so a check that still begins returns at once. cancel(false)
        // lets a check that is already running finish.
        running = false;
        if (checkTask != null) {
            checkTask.cancel(false);
            checkTask = null;
        }
        Log.i(TAG, "GnssHealthMonitor 停止");
    }

    public void onMeasurementEvent() {
        lastMeasurementUptimeMs = SystemClock.elapsedRealtime();
    }

    public void onLocationEvent() {
        lastLocationUptimeMs = SystemClock.elapsedRealtime();
    }

    public State getCurrentState() {
        return computeState();
    }

    public long getLastMeasurementAgeMs() {
        if (lastMeasurementUptimeMs == 0L) return -1L;
        return SystemClock.elapsedRealtime() - lastMeasurementUptimeMs;
    }

    public long getLastLocationAgeMs() {
        if (lastLocationUptimeMs == 0L) return -1L;
        return SystemClock.elapsedRealtime() - lastLocationUptimeMs;
    }

    private State computeState() {
        long measAge = getLastMeasurementAgeMs();
        long locAge = getLastLocationAgeMs();
        // An unknown age of -1 counts as HEALTHY. For example, measAge 12,000 with locAge 5,000
        // gives SUSPECTED, and locAge 31,000 gives STALE whatever measAge is.
        if (measAge < 0 || locAge < 0) return State.HEALTHY;
        if (measAge > STALE_THRESHOLD_MS || locAge > STALE_THRESHOLD_MS) return State.STALE;
        if (measAge > SUSPECT_THRESHOLD_MS || locAge > SUSPECT_THRESHOLD_MS) return State.SUSPECTED;
        return State.HEALTHY;
    }

    private void checkHealth() {
        if (!running) return;
        State state = computeState();
        switch (state) {
            case SUSPECTED:
                Log.i(TAG, "GNSS SUSPECTED: measAge=" + getLastMeasurementAgeMs()
                        + "ms, locAge=" + getLastLocationAgeMs() + "ms (阈值 10s)");
                break;
            case STALE:
                maybeRecover();
                break;
            case HEALTHY:
            default:
                break;
        }
    }

    private void maybeRecover() {
        long now = SystemClock.elapsedRealtime();
        // For example, a last recovery at 100,000 ms and now at 250,000 ms leave 150,000 ms of
        // cooldown, so the check only logs.
        long cooldownRemaining = (lastRecoveryUptimeMs + COOLDOWN_MS) - now;
        if (cooldownRemaining > 0) {
            Log.i(TAG, "GNSS STALE 但 cooldown 中 (距上次 recovery "
                    + (now - lastRecoveryUptimeMs) + "ms < " + COOLDOWN_MS + "ms), 跳过");
            return;
        }
        if (!recovering.compareAndSet(false, true)) {
            return;
        }
        Log.i(TAG, "GNSS STALE → 触发 recovery: measAge=" + getLastMeasurementAgeMs()
                + "ms, locAge=" + getLastLocationAgeMs() + "ms");
        LogUtil.i(TAG, "GNSS STALE → recovery fired: measAge="
                + getLastMeasurementAgeMs() + "ms, locAge=" + getLastLocationAgeMs() + "ms");
        // Stamped before calling out, so a callback that throws still starts the cooldown.
        lastRecoveryUptimeMs = now;
        try {
            recoveryCallback.recover();
        } catch (Throwable t) {
            Log.w(TAG, "recovery callback 异常: " + t.getMessage());
        } finally {
            recovering.set(false);
        }
    }
}
