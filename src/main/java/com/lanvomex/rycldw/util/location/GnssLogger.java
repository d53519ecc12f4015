/*
 * Registers GNSS measurement and status callbacks on a background HandlerThread. Each measurement
 * event feeds the health monitor. When the device_prefs switch is on, each event also becomes one
 * CSV line per satellite measurement, placed in a bounded queue. A self-reposting runnable on the
 * same thread drains that queue every 2 s into a per-day file under gnss_raw, switching to
 * numbered files at 50 MiB. The status callback caches the latest GnssStatus so measurements can
 * be matched to elevation, azimuth and used-in-fix, and it logs satellite counts. start() opens
 * the file and thread before registering, and stop() undoes these steps in reverse and closes the
 * writer.
 */
package com.lanvomex.rycldw.util.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.core.content.ContextCompat;

import com.lanvomex.rycldw.util.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class GnssLogger {

    private static final String TAG = "GnssLogger";

    private static final String DIR_NAME = "gnss_raw";
    /**
     * 50 MiB, that is 52,428,800 bytes. flush compares the running byte count against this after
     * each line.
     */
    private static final long MAX_FILE_BYTES = 50L * 1024 * 1024;
    private static final long FLUSH_INTERVAL_MS = 2000L;
    /**
     * When the queue holds this many lines, offer returns false and the new line is not stored.
     */
    private static final int MAX_QUEUE = 100000;

    private final Context appContext;
    private final LocationManager locationManager;

    /**
     * Filled by handleMeasurements and drained by flush. Both run on the writer thread's looper,
     * because the callbacks are registered with writeHandler.
     */
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(MAX_QUEUE);

    private HandlerThread writeThread;
    private Handler writeHandler;
    private Runnable flushRunnable;

    private volatile boolean running = false;
    private GnssMeasurementsEvent.Callback measurementsCallback;
    private GnssStatus.Callback statusCallback;
    /**
     * Written by the status callback and read by handleMeasurements for per-satellite lookups. It
     * is reset to null in start and stop, so a status from an earlier session is not used.
     */
    private volatile GnssStatus lastStatus = null;
    /** The device_prefs switch, read in start(): without it no file is opened or written. */
    private volatile boolean fileWriteEnabled = false;

    private volatile GnssHealthMonitor healthMonitor = null;

    // satCount 缓存用于差分输出
    private volatile int lastLoggedSatCount = -1;
    /**
     * Wall-clock time of the last status log. Starting at 0 with lastLoggedSatCount at -1 makes
     * the first status callback always log.
     */
    private volatile long lastGnssStatusLogMs = 0L;

    /**
     * Local date in yyyyMMdd form. A change in this string from currentDateStr makes
     * rotateFileIfNeeded open a new day file.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private String currentDateStr = "";
    private BufferedWriter currentWriter;
    private File currentFile;
    /**
     * Starts at the existing file length when appending and grows by the character count of each
     * line written.
     */
    private long currentFileBytes = 0;
    /**
     * Incremented once per measurement event and never reset, so all lines from one event share an
     * id across file switches.
     */
    private long currentFixId = 0L;

    public GnssLogger(Context context) {
        this.appContext = context.getApplicationContext();
        // May be null, which start() checks before registering anything.
        this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setHealthMonitor(GnssHealthMonitor monitor) {
        this.healthMonitor = monitor;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        if (running) return;
        // Without fine location nothing starts: no thread, no file, no callbacks.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LogUtil.w(TAG, "未授予定位权限, GnssLogger 不启动");
            return;
        }
        // 文件写入由 device_prefs 开关控制 (默认关闭). Health monitor 路径永远启用.
        fileWriteEnabled = appContext.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
                .getBoolean("gnss_raw_logger_enabled", false);
        if (locationManager == null) {
            LogUtil.w(TAG, "LocationManager 不可用, GnssLogger 不启动");
            return;
        }
        // Set before the flush loop is posted, because flushRunnable only reposts itself while
        // running is true.
        running = true;
        lastStatus = null;
        if (!fileWriteEnabled) {
            LogUtil.i(TAG,
                    "GnssLogger 写文件已禁用 (device_prefs=false), 但 callback 仍注册用于 health monitor.");
        }

        // 写文件路径由开关控制 (callback 始终注册用于 health monitor)
        if (fileWriteEnabled) {
            // Opened before the flush loop starts, which would otherwise race to open it. If it
            // cannot be opened, start() returns before any callback is registered.
            if (!rotateFileIfNeeded()) {
                LogUtil.e(TAG, "无法打开日志文件, GnssLogger 停止");
                running = false;
                return;
            }
        }

        // Callbacks and flushes all run here one at a time, so the file fields need no locking
        // among them.
        writeThread = new HandlerThread("GnssLogger-Writer", Process.THREAD_PRIORITY_BACKGROUND);
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());

        flushRunnable = new Runnable() {
            @Override
            public void run() {
                flush();
                // Once stop() clears running, the chain of delayed posts ends after the current
                // run.
                if (running && writeHandler != null) {
                    writeHandler.postDelayed(this, FLUSH_INTERVAL_MS);
                }
            }
        };
        // The first flush runs immediately and each later one runs 2,000 ms after the previous one
        // finishes.
        writeHandler.post(flushRunnable);

        measurementsCallback = new GnssMeasurementsEvent.Callback() {
            @Override
            public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
                // Reads the volatile field once, so a concurrent setHealthMonitor(null) cannot
                // null it between the check and the call.
                GnssHealthMonitor monitorRef = healthMonitor;
                if (monitorRef != null) {
                    monitorRef.onMeasurementEvent();
                }
                // The health monitor is fed even when file writing is off, and only the CSV path
                // is gated.
                if (fileWriteEnabled) {
                    handleMeasurements(event);
                }
            }
        };
        statusCallback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                // 把 callback 触发内容打 log
                try {
                    // A per-satellite failure in usedInFix is skipped, so it only lowers the used
                    // count and does not abort the count.
                    int satCount = (status != null) ? status.getSatelliteCount() : 0;
                    int usedInFix = 0;
                    if (status != null) {
                        for (int i = 0; i < satCount; i++) {
                            try {
                                if (status.usedInFix(i)) usedInFix++;
                            } catch (Throwable t) { /* skip */ }
                        }
                    }
                    long now = System.currentTimeMillis();
                    // 仅在值变化或距上次 60s 时打 log
                    if (satCount != lastLoggedSatCount || (now - lastGnssStatusLogMs) >= 60_000L) {
                        LogUtil.i(TAG,
                            "GnssStatus satCount total=" + satCount
                            + " used=" + usedInFix
                            + " deltaT=" + (now - lastGnssStatusLogMs) + "ms");
                        lastLoggedSatCount = satCount;
                        lastGnssStatusLogMs = now;
                    }
                } catch (Throwable t) { /* 仅观测 */ }
            }

            @Override
            public void onStarted() {
                LogUtil.i(TAG, "GnssStatus onStarted callback");
            }

            @Override
            public void onStopped() {
                LogUtil.i(TAG, "GnssStatus onStopped callback");
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                LogUtil.i(TAG, "GnssStatus onFirstFix ttff=" + ttffMillis + "ms");
            }
        };

        try {
            locationManager.registerGnssMeasurementsCallback(measurementsCallback, writeHandler);
            locationManager.registerGnssStatusCallback(statusCallback, writeHandler);
            if (fileWriteEnabled) {
                LogUtil.i(TAG, "GnssLogger 已启动, 文件: " + currentFile.getAbsolutePath()
                        + " (50MB 轮转, 默认 device_prefs 关闭)");
            } else {
                LogUtil.i(TAG,
                        "GnssLogger callbacks 已注册 (health monitor 用), 文件写入已禁用.");
            }
        } catch (Throwable t) {
            // running is still true here, so stop() goes ahead and removes whichever callback was
            // registered.
            LogUtil.e(TAG, "注册 GNSS 回调失败", t);
            // stop() unregisters what was registered and ends the writer thread.
            stop();
        }
    }

    /**
     * The order matters. Clearing running ends the flush reposts, the callbacks are unregistered,
     * a final flush is posted, and the writer thread is quit and joined before the writer is
     * closed.
     */
    public void stop() {
        if (!running) return;
        running = false;
        try {
            if (measurementsCallback != null) {
                locationManager.unregisterGnssMeasurementsCallback(measurementsCallback);
            }
        } catch (Throwable t) {
            // 吞
        }
        try {
            if (statusCallback != null) {
                locationManager.unregisterGnssStatusCallback(statusCallback);
            }
        } catch (Throwable t) {
            // 吞
        }
        measurementsCallback = null;
        statusCallback = null;
        lastStatus = null;

        if (writeHandler != null) {
            writeHandler.post(this::flush);
        }
        if (writeThread != null) {
            // quitSafely still delivers messages already due, so the final flush posted above
            // runs, while the pending delayed repost is dropped.
            writeThread.quitSafely();
            try {
                // Waits at most 2,000 ms for the writer thread before closing the file.
                writeThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        closeWriter();

        writeHandler = null;
        writeThread = null;

        LogUtil.i(TAG, "GnssLogger 已停止");
    }

    public boolean isRunning() {
        return running;
    }

    public String getCurrentFilePath() {
        // closeWriter never clears currentFile, so after stop() this still names the last file
        // opened. It is null only if no file was ever opened.
        return currentFile == null ? null : currentFile.getAbsolutePath();
    }

    private void handleMeasurements(GnssMeasurementsEvent event) {
        // A null event, a missing clock or an empty measurement list writes nothing and does not
        // advance fixId.
        if (event == null) return;
        GnssClock clock = event.getClock();
        if (clock == null) return;
        Collection<GnssMeasurement> measurements = event.getMeasurements();
        if (measurements == null || measurements.isEmpty()) return;

        long gpsTimeNanos = clock.getTimeNanos();
        long fullBiasNanos = clock.getFullBiasNanos();
        double biasNanos = clock.hasBiasNanos() ? clock.getBiasNanos() : 0.0;

        // Both biases are subtracted from the receiver clock, with the fractional bias truncated
        // to whole nanoseconds, and integer division turns the result into milliseconds. For
        // example, timeNanos 5,000,000, fullBias -2,000,000 and bias 0.7 give 7,000,000 /
        // 1,000,000 = 7.
        long utcMillis = (gpsTimeNanos - fullBiasNanos - (long) biasNanos) / 1_000_000L;

        double drift = clock.getDriftNanosPerSecond();
        int leapSecond = clock.getLeapSecond();
        double timeUncertaintyNs = clock.getTimeUncertaintyNanos();

        long fixId = ++currentFixId;

        GnssStatus status = lastStatus;
        // With no cached status, satCount is 0, the lookup loop is skipped, and elevation and
        // azimuth stay -1 with usedInFix 0.
        int satCount = status != null ? status.getSatelliteCount() : 0;

        for (GnssMeasurement m : measurements) {
            if (m == null) continue;
            int constType = m.getConstellationType();
            int svid = m.getSvid();
            double cn0 = m.getCn0DbHz();
            float carrierFreqHz = m.getCarrierFrequencyHz();

            float elev = -1f;
            float azim = -1f;
            int usedInFix = 0;
            if (status != null) {
                for (int i = 0; i < satCount; i++) {
                    // Matches on the constellation and svid pair, because svid numbers repeat
                    // across constellations.
                    if (status.getConstellationType(i) == constType && status.getSvid(i) == svid) {
                        elev = status.getElevationDegrees(i);
                        azim = status.getAzimuthDegrees(i);
                        try {
                            usedInFix = status.usedInFix(i) ? 1 : 0;
                        } catch (Throwable ignore) {
                            // 吞
                        }
                        break;
                    }
                }
            }

            double prMeters = computePseudorangeMeters(m, clock);
            double adr = m.getAccumulatedDeltaRangeMeters();
            int adrState = m.getAccumulatedDeltaRangeState();
            // carrierPhaseValid in the header is this single ADR_STATE_VALID bit, while the full
            // adrState mask is written separately.
            int adrValid = (adrState & GnssMeasurement.ADR_STATE_VALID) != 0 ? 1 : 0;
            double doppler = m.getPseudorangeRateMetersPerSecond();
            int multipath = m.getMultipathIndicator();
            long recvSvTimeNanos = m.getReceivedSvTimeNanos();

            StringBuilder sb;
            String line;
            // A formatting failure skips only this measurement and leaves the others from the same
            // event.
            try {
                sb = new StringBuilder(256);
                sb.append(utcMillis).append(',');
                sb.append(fixId).append(',');
                sb.append(constTypeName(constType)).append(',');
                sb.append(svid).append(',');
                // Locale.US keeps the decimal point a '.', since a locale using ',' would split
                // values into extra CSV columns.
                sb.append(String.format(Locale.US, "%.1f", cn0)).append(',');
                sb.append(String.format(Locale.US, "%.0f", carrierFreqHz)).append(',');
                sb.append(String.format(Locale.US, "%.1f", elev)).append(',');
                sb.append(String.format(Locale.US, "%.1f", azim)).append(',');
                sb.append(usedInFix).append(',');
                sb.append(String.format(Locale.US, "%.3f", prMeters)).append(',');
                sb.append(adrValid).append(',');
                sb.append(String.format(Locale.US, "%.3f", adr)).append(',');
                sb.append(String.format(Locale.US, "%.3f", doppler)).append(',');
                sb.append(adrState).append(',');
                sb.append(multipath).append(',');
                sb.append(recvSvTimeNanos).append(',');
                sb.append(leapSecond).append(',');
                sb.append(String.format(Locale.US, "%.0f", drift)).append(',');
                sb.append(String.format(Locale.US, "%.0f", timeUncertaintyNs)).append('\n');
                line = sb.toString();
            } catch (Throwable t) {
                continue;
            }

            queue.offer(line);
        }
    }

    /**
     * Subtracts the bias and the received satellite time from the week-wrapped receive time, then
     * multiplies by the speed of light. For example, a difference of 70,000,000 ns is 0.07 s ×
     * 299,792,458 m/s ≈ 20,985,472.06 m.
     */
    private double computePseudorangeMeters(GnssMeasurement m, GnssClock clock) {
        long gpsTimeNanos = clock.getTimeNanos();
        long fullBiasNanos = clock.getFullBiasNanos();
        double biasNanos = clock.hasBiasNanos() ? clock.getBiasNanos() : 0.0;
        long recvSvTimeNanos = m.getReceivedSvTimeNanos();
        // ReceivedSvTimeNanos is a time of week, so the receive time is taken modulo one week first.
        long rxTimeOfWeekNanos = (gpsTimeNanos - fullBiasNanos) % 604_800_000_000_000L;
        double deltaNanos = (double) rxTimeOfWeekNanos - biasNanos - (double) recvSvTimeNanos;
        return deltaNanos * 1e-9 * 2.99792458e8;
    }

    /**
     * Runs on the writer thread. It does nothing while file writing is off; otherwise it checks the
     * day file first, and does nothing while no writer is open. Counting chars as bytes holds
     * because every line is ASCII.
     */
    private void flush() {
        if (!fileWriteEnabled) return;
        rotateFileIfNeeded();
        if (currentWriter == null) return;
        try {
            int drained = 0;
            String line;
            // Lines stay in the same order as the callbacks queued them.
            while ((line = queue.poll()) != null) {
                currentWriter.write(line);
                currentFileBytes += line.length();
                drained++;
                // For example, a file at 52,428,700 bytes plus a 150-character line reaches
                // 52,428,850, which is at or above the limit, so the next line goes to a numbered
                // file.
                if (currentFileBytes >= MAX_FILE_BYTES) {
                    rotateFileWithIndex();
                    // If the numbered file cannot be opened, the rest of the queue waits for a
                    // later flush.
                    if (currentWriter == null) break;
                }
            }
            // The BufferedWriter is pushed to disk only when lines were written.
            if (drained > 0) {
                currentWriter.flush();
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "flush 失败: " + e.getMessage());
        }
    }

    private boolean rotateFileIfNeeded() {
        String nowDate = dateFormat.format(new Date());
        // A new day, or no open writer, reopens today's base file. FileWriter appends, so an
        // existing file continues where it ended.
        if (!nowDate.equals(currentDateStr) || currentWriter == null) {
            return openNewDayFile(nowDate, 0);
        }
        return true;
    }

    private boolean rotateFileWithIndex() {
        String date = dateFormat.format(new Date());
        File dir = getDir();
        if (dir == null) return false;
        int idx = 1;
        // Picks the first missing name from .1 to .9. If all nine exist, idx ends at 10 and the
        // .10 name is opened for append whether or not it exists.
        while (idx < 10) {
            File check = new File(dir, "gnss_raw_" + date + "." + idx + ".csv");
            if (!check.exists()) break;
            idx++;
        }
        return openNewDayFile(date, idx);
    }

    private boolean openNewDayFile(String date, int index) {
        // The old writer is closed first. On any later failure, currentWriter stays null while
        // currentFile keeps the previous file.
        closeWriter();
        File dir = getDir();
        if (dir == null) return false;
        String name = (index == 0)
                ? "gnss_raw_" + date + ".csv"
                : "gnss_raw_" + date + "." + index + ".csv";
        File f = new File(dir, name);
        try {
            // Checked before FileWriter creates the file, so the header is written only into files
            // that did not exist yet.
            boolean isNew = !f.exists();
            currentWriter = new BufferedWriter(new FileWriter(f, true));
            currentFile = f;
            currentFileBytes = f.length();
            currentDateStr = date;
            if (isNew) {
                writeHeader();
            }
            return true;
        } catch (IOException e) {
            LogUtil.w(TAG, "打开文件失败: " + e.getMessage());
            return false;
        }
    }

    private void writeHeader() throws IOException {
        // The 19 columns match the append order in handleMeasurements. carrierPhaseValid holds
        // adrValid and carrierPhaseMeters holds the accumulated delta range.
        currentWriter.write("# utcTimeMillis,fixId,constellation,svid,cn0DbHz,carrierFrequencyHz,"
                + "elevationDeg,azimuthDeg,usedInFix,pseudorangeMeters,carrierPhaseValid,carrierPhaseMeters,"
                + "dopplerMps,adrState,multipathIndicator,receivedSvTimeNanos,leapSecond,"
                + "driftNsPerSecond,timeUncertaintyNs\n");
    }

    private void closeWriter() {
        if (currentWriter != null) {
            // Flush and close are tried separately, so a failed flush still closes the file.
            // Either error is ignored and the writer is always set to null.
            try {
                currentWriter.flush();
            } catch (IOException ignore) {
                // 吞
            }
            try {
                currentWriter.close();
            } catch (IOException ignore) {
                // 吞
            }
            currentWriter = null;
        }
    }

    private File getDir() {
        // Uses the app's external files subfolder, falling back to gnss_raw under internal
        // storage. It returns null if neither is available.
        File dir = appContext.getExternalFilesDir(DIR_NAME);
        if (dir == null) {
            dir = appContext.getFilesDir();
            if (dir != null) dir = new File(dir, DIR_NAME);
        }
        if (dir != null && !dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    private static String constTypeName(int constType) {
        switch (constType) {
            case GnssStatus.CONSTELLATION_GPS: return "GPS";
            case GnssStatus.CONSTELLATION_SBAS: return "SBAS";
            case GnssStatus.CONSTELLATION_GLONASS: return "GLONASS";
            case GnssStatus.CONSTELLATION_QZSS: return "QZSS";
            case GnssStatus.CONSTELLATION_BEIDOU: return "BDS";
            case GnssStatus.CONSTELLATION_GALILEO: return "Galileo";
            case GnssStatus.CONSTELLATION_IRNSS: return "IRNSS";
            // An unlisted value such as 0 is written as UNK(0).
            default: return "UNK(" + constType + ")";
        }
    }
}
