/*
 * Writes log lines to logcat and, through a bounded in-memory queue, to a file that a single
 * daemon thread appends to once a second. Callers only format a line and offer it to the queue,
 * dropping it when the queue is full, so logging never blocks them. The flush thread opens the
 * file when it first has lines, writes every queued line, and after a flush that leaves the file
 * over 5 MB closes it, renames it with a timestamp and deletes files older than three days. A
 * shutdown hook stops the periodic task, drains the queue once more and closes the writer.
 * Separate helpers mask strings and spot network errors.
 */
package com.lanvomex.rycldw.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanvomex.rycldw.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 日志工具类
 */
public class LogUtil {
    private static final String TAG = "JiangAnLocation";
    /**
     * Gates only logcat for i, w and e; their file output depends on sWriteToFile alone.
     */
    private static boolean sDebug = true;  // 控制 i/w/e 的 logcat 输出
    /**
     * Gates both logcat and file output for d, independent of sDebug.
     */
    private static boolean sShowDebugLog = false;  // debug 日志开关
    private static boolean sWriteToFile = true;

    // 异步日志队列:所有 writeLog* 非阻塞 offer,后台单线程批量 flush
    private static final BlockingQueue<String> pendingLogs = new LinkedBlockingQueue<>(8192);
    /**
     * One flush thread means writes to the file happen in queue order; daemon so it does not hold
     * the process open.
     */
    private static final ScheduledExecutorService flushExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LogUtil-Flusher");
                t.setDaemon(true);
                return t;
            });
    /* volatile: flush 线程写、调用线程读;logFile 用于 rotate 时判定大小 */
    private static volatile BufferedWriter writer = null;
    private static volatile File logFile = null;
    private static final Object writerLock = new Object();  // 保护 writer 生命周期
    static {
        // Fixed delay, first run after one second, so runs never overlap even when a flush is
        // slow.
        flushExecutor.scheduleWithFixedDelay(LogUtil::flushPending, 1L, 1L, TimeUnit.SECONDS);
        // 注册 JVM 关闭钩子,进程退出前同步 flush + close writer
        Runtime.getRuntime().addShutdownHook(new Thread(LogUtil::shutdownHook, "LogUtil-ShutdownHook"));
    }
    
    public static void i(String tag, String message) {
        if (sDebug) Log.i(TAG + "_" + tag, message);
        writeLog("INFO", tag, message);
    }

    public static void d(String tag, String message) {
        if (sShowDebugLog) Log.d(TAG + "_" + tag, message);
        writeDebugLog("DEBUG", tag, message);
    }

    public static void w(String tag, String message) {
        if (sDebug) Log.w(TAG + "_" + tag, message);
        writeLog("WARN", tag, message);
    }

    public static void e(String tag, String message) {
        if (sDebug) Log.e(TAG + "_" + tag, message);
        writeLog("ERROR", tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        // Log.getStackTraceString turns the throwable into text so the stack trace reaches the
        // file as part of the same queued line.
        if (sDebug) Log.e(TAG + "_" + tag, message, e);
        // 保留堆栈供 crash 排障
        writeLog("ERROR", tag, message + "\n" + Log.getStackTraceString(e));
    }

    private static void writeLog(String level, String tag, String message) {
        if (!sWriteToFile) return;
        enqueue(level, tag, message);
    }

    /** DEBUG 独立判定(仅 sShowDebugLog 生效,与 sDebug 无关) */
    private static void writeDebugLog(String level, String tag, String message) {
        if (!sWriteToFile || !sShowDebugLog) return;
        enqueue(level, tag, message);
    }

    /** 非阻塞入队,offer 失败(队列满)直接丢弃,写日志本身不应阻塞业务线程 */
    private static void enqueue(String level, String tag, String message) {
        // A new SimpleDateFormat per call, because that class is not safe to share between calling
        // threads.
        String line = String.format(Locale.getDefault(), "%s [%s] %s: %s\n",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date()),
                level, tag, message);
        // offer returns false instead of blocking when all 8192 slots are full; that line is
        // dropped and only a logcat warning remains.
        if (!pendingLogs.offer(line)) {
            Log.w("JiangAnLocation", "日志队列已满,丢弃一条日志");
        }
    }

    private static void flushPending() {
        // An empty queue returns before any file is opened, so nothing is created until the first
        // line arrives.
        if (pendingLogs.isEmpty()) return;
        boolean needRotate = false;
        synchronized (writerLock) {
            if (writer == null) {
                logFile = getLogFile();
                if (logFile == null) return;
                try {
                    // The file is opened in append mode, so lines from earlier runs are kept.
                    writer = new BufferedWriter(new FileWriter(logFile, true));
                } catch (IOException e) {
                    Log.e("JiangAnLocation", "打开日志文件失败: " + e.getMessage());
                    return;
                }
            }
            try {
                String line;
                while ((line = pendingLogs.poll()) != null) {
                    writer.write(line);
                }
                // Flushed before the size check so length() includes the lines just written.
                writer.flush();
                // 超过 5MB 时关闭旧 writer,随后在锁外做 rename + 清理
                if (logFile.length() > 5 * 1024 * 1024) {
                    // Closed inside the lock so no write can reach the file while it is renamed.
                    closeWriterInternal();   // 关旧 writer(必须在 rotate 之前)
                    needRotate = true;
                }
            } catch (IOException e) {
                Log.e("JiangAnLocation", "flush 失败: " + e.getMessage());
            }
        }
        // rotate 后重新加锁并重开 writer
        if (needRotate) {
            // logFile still holds the original path after renameTo, so the writer reopened below
            // starts a new empty file with the same name.
            rotateLogFile(logFile);
            synchronized (writerLock) {
                try {
                    writer = new BufferedWriter(new FileWriter(logFile, true));
                } catch (IOException e) {
                    Log.e("JiangAnLocation", "重新创建日志文件失败: " + e.getMessage());
                }
            }
        }
    }

    /** 调用点必须持 writerLock:close 正在使用的 writer,调用后保证 writer=null */
    private static void closeWriterInternal() {
        if (writer != null) {
            // Close errors are ignored; writer is set to null either way, so the next flush opens
            // a new one.
            try { writer.flush(); writer.close(); } catch (IOException ignored) {}
            writer = null;
        }
    }

    /** 获取锁后关闭 writer(供关闭钩子使用) */
    private static void closeWriter() {
        synchronized (writerLock) {
            closeWriterInternal();
        }
    }

    /**
     * JVM 关闭钩子
     * 进程退出前:
     * 1. 关闭 executor(等待已提交任务完成,最多 2s)
     * 2. 显式 flush 一次 pendingLogs
     * 3. 关闭 writer(保证 BufferedWriter 内容落盘)
     * 注意:杀 -9 (SIGKILL)、进程崩溃、系统掉电不能捕获,仍会丢日志
     */
    private static void shutdownHook() {
        // 1. 关闭 executor,等待已提交任务
        try {
            // shutdown cancels the periodic flush task, and the wait lets a flush already running
            // finish so it does not compete with the drain below.
            flushExecutor.shutdown();
            // If the wait times out the hook goes on regardless; an interrupt is restored and the
            // drain still runs.
            flushExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // 2. 同步 flush pendingLogs(不等 scheduled task)
        flushPending();
        // 3. 关闭 writer
        closeWriter();
    }

    private static File getLogFile() {
        try {
            Context ctx = App.getInstance();
            if (ctx != null) {
                // 优先使用内部存储的 logs 目录
                File internalDir = new File(ctx.getFilesDir(), "logs");
                if (!internalDir.exists()) internalDir.mkdirs();
                // Internal storage is used whenever App.getInstance() returns a context; the
                // external path is only the fallback.
                return new File(internalDir, LOG_FILE_NAME);
            }
            // 兜底：外部存储根目录下的 JiangAnLocation/logs
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // With neither storage available getLogFile returns null, flushPending returns,
                // and lines stay queued until a later run.
                File externalDir = Environment.getExternalStorageDirectory();
                File logDir = new File(externalDir, "JiangAnLocation/logs");
                if (!logDir.exists()) logDir.mkdirs();
                return new File(logDir, LOG_FILE_NAME);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取日志文件失败: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * 日志轮转
     */
    private static void rotateLogFile(File logFile) {
        try {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            // "location_app.log" becomes "location_app_yyyyMMdd_HHmmss.log" with the current time
            // filled in.
            File rotatedFile = new File(logFile.getParent(),
                    LOG_FILE_NAME.replace(".log", "_" + timestamp + ".log"));
            logFile.renameTo(rotatedFile);
            // 清理超过 3 天的日志
            File[] files = logFile.getParentFile().listFiles();
            if (files != null) {
                // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms; the long suffix keeps the product in
                // long arithmetic.
                long threeDaysAgo = System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000L);
                for (File f : files) {
                    // Every file in the log folder is checked by last-modified time, rotated or
                    // not, including the live file name.
                    if (f.lastModified() < threeDaysAgo) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "日志轮转失败: " + e.getMessage());
        }
    }
    
    public static final String LOG_FILE_NAME = "location_app.log";

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /**
     * 脱敏字符串，保留前 prefix 位和后 suffix 位，中间替换为 ****
     * 例: mask("ABCDEFGH", 2, 2) → "AB****GH"
     * 例: mask("ABCD", 2, 2) → "****"  (长度不超过 prefix + suffix 时全部遮蔽)
     */
    public static String mask(String str, int prefix, int suffix) {
        if (str == null || str.isEmpty()) return "****";
        // Examples: "ABCDE" with 2 and 2 gives "AB****DE"; a string of length four or less with
        // the same arguments gives only "****".
        if (str.length() <= prefix + suffix) return "****";
        return str.substring(0, prefix) + "****" + str.substring(str.length() - suffix);
    }

    /** mask(str, 2, 2) 快捷方式 */
    public static String mask(String str) {
        return mask(str, 2, 2);
    }

    /**
     * 判断异常是否为服务器不可达（DNS 解析失败、连接超时等网络层错误）
     * 沿 cause 链逐层检查
     */
    public static boolean isServerUnreachable(Throwable e) {
        if (e == null) return false;
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof ConnectException
                    || cause instanceof SocketTimeoutException
                    || cause instanceof UnknownHostException) {
                return true;
            }
            // The message checks are case-sensitive substring matches, for errors that arrive
            // without one of the three exception types.
            if (cause.getMessage() != null && (
                    cause.getMessage().contains("Unable to resolve host")
                    || cause.getMessage().contains("failed to connect")
                    || cause.getMessage().contains("connection refused"))) {
                return true;
            }
            // Moves down the cause chain, so an IOException wrapping an UnknownHostException still
            // returns true.
            cause = cause.getCause();
        }
        return false;
    }

}
