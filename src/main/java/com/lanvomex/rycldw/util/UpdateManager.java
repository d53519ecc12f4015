/*
 * Checks a server for a newer app version, downloads the APK through the system DownloadManager
 * and checks its MD5 before handing the file to the caller. The static checkUpdateAuto compares
 * versions and reports through OnAutoUpdateListener. An instance then starts a download with
 * checkUpdate. Completion is seen either by the DOWNLOAD_COMPLETE broadcast or by the caller
 * polling pollDownloadStatus. Both paths meet in handleDownloadFinished, which the shared
 * completionHandled flag lets run once per download. Call setOnUpdateListener before downloading,
 * and call release when done to remove the receiver registered in the constructor.
 */
package com.lanvomex.rycldw.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.lanvomex.rycldw.api.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

/**
 * APP自动更新管理器
 * 
 * 功能：
 * 1. 从服务端获取最新版本信息
 * 2. 下载更新APK文件
 * 3. 校验下载的APK文件（MD5）
 * 4. 支持下载进度查询
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    /**
     * Used as the prefix of download URLs with the path appended directly, so it must end with a
     * slash.
     */
    private static final String BASE_URL = "https://updates.example/";
    
    /**
     * Holds the application context taken in the constructor, so keeping the manager does not
     * retain the caller's Activity.
     */
    private Context context;
    private DownloadManager downloadManager;
    /**
     * Id of the current DownloadManager task, with -1 meaning none; every query method returns
     * early on -1. startDownload sets it, and cancelDownload clears it.
     */
    private long downloadId = -1;
    private String apkUrl;
    private String versionName;
    private String versionInfo;
    private OnUpdateListener listener;
    private DownloadCompleteReceiver receiver;
    /**
     * Null or empty makes verifyMd5 skip the check; otherwise it is compared, ignoring case, with
     * the hex digest of the downloaded file.
     */
    private String expectedMd5; // 预期的MD5值
    /**
     * Set once a download's outcome has been reported, so the broadcast and a poll cannot both
     * notify the listener; compareAndSet makes the check and the set one step.
     */
    private final AtomicBoolean completionHandled = new AtomicBoolean(false);

    /**
     * 版本信息响应实体类
     */
    private static class VersionInfoResponse {
        String version;
        String info;
        String filename;
        long fileSize;
        String md5;
        /**
         * Either this flag or a non-empty minAppVersion makes checkUpdateAuto treat the update as
         * mandatory.
         */
        boolean mandatory;
        String minAppVersion;
    }

    /**
     * 更新信息API接口
     */
    private interface UpdateApiService {
        /**
         * Retrofit resolves this relative path against the base URL of the client from ApiClient,
         * not against BASE_URL.
         */
        @GET("api/update/latest")
        Call<VersionInfoResponse> getLatestVersion();
    }

    public interface OnUpdateListener {
        void onDownloadComplete(File apkFile);
        void onDownloadFailed(String error);
        void onDownloadProgress(int progress);
    }

    /**
     * Registers the completion receiver at once, so each instance listens from creation until
     * release; building instances repeatedly without release leaves receivers registered.
     */
    public UpdateManager(Context context) {
        this.context = context.getApplicationContext();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.receiver = new DownloadCompleteReceiver();
        this.context.registerReceiver(
                receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED
        );
    }

    /**
     * The field is read each time an event fires, so a listener set after checkUpdate still gets
     * later events; null silences them.
     */
    public void setOnUpdateListener(OnUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * 下载更新（不校验MD5）
     * 
     * @param apkUrl APK下载URL
     * @param versionName 版本名称
     * @param versionInfo 版本信息
     */
    public void checkUpdate(String apkUrl, String versionName, String versionInfo) {
        // 不传MD5
        checkUpdate(apkUrl, versionName, versionInfo, "");
    }

    /**
     * 下载更新（带MD5校验）
     * 
     * @param apkUrl APK下载URL
     * @param versionName 版本名称
     * @param versionInfo 版本信息
     * @param expectedMd5 预期的MD5值（如果为空则跳过MD5校验）
     */
    public void checkUpdate(String apkUrl, String versionName, String versionInfo, String expectedMd5) {
        // Kept in fields because startDownload and handleDownloadFinished read them later; a
        // second call overwrites them and restarts the download.
        this.apkUrl = apkUrl;
        this.versionName = versionName;
        this.versionInfo = versionInfo;
        this.expectedMd5 = expectedMd5;
        
        LogUtil.i(TAG, "开始下载更新: " + versionName + " - " + versionInfo + ", MD5: " + 
                (expectedMd5 == null || expectedMd5.isEmpty() ? "未提供" : expectedMd5));
        startDownload();
    }

    /**
     * 自动检查更新（从服务端获取版本信息）
     * 
     * @param context Context
     * @param listener 自动更新监听器
     */
    public static void checkUpdateAuto(Context context, OnAutoUpdateListener listener) {
        SharedPreferences prefs = 
            context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
        prefs.getString("last_check_date", "");
        // Date stamp such as 2024-05-01, written to last_check_date when a check ends with no
        // update or with an optional one.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // Read once before the asynchronous request and captured by the callback.
        String currentVersionName = getCurrentVersionName(context);

        // enqueue runs the request off the calling thread; on Android, Retrofit delivers the
        // callback on the main thread by default.
        ApiClient.getClient().create(UpdateApiService.class).getLatestVersion()
            .enqueue(new Callback<VersionInfoResponse>() {
                @Override
                public void onResponse(Call<VersionInfoResponse> call, Response<VersionInfoResponse> response) {
                    // A non-2xx code or an empty body goes to onError, and the HTTP code is only
                    // logged.
                    if (response.isSuccessful() && response.body() != null) {
                        VersionInfoResponse versionInfo = response.body();
                        LogUtil.i(TAG, "服务器版本: " + versionInfo.version + ", 当前版本: " + currentVersionName);
                        
                        boolean isNewVersion = isNewVersion(currentVersionName, versionInfo.version, versionInfo.minAppVersion);
                        // Any non-empty minAppVersion counts as mandatory, even when the current
                        // version already meets it, as long as isNewVersion returned true.
                        boolean isMandatoryUpdate = versionInfo.mandatory ||
                                (versionInfo.minAppVersion != null && !versionInfo.minAppVersion.isEmpty());
                        if (isNewVersion) {
                            // Mandatory updates leave last_check_date untouched, so only checks
                            // whose update may be skipped record the date.
                            if (!isMandatoryUpdate) {
                                prefs.edit().putString("last_check_date", today).apply();
                            }
                            // The system property rycldw.update.url, when set, replaces BASE_URL
                            // as the prefix. Example: filename app.apk gives prefix +
                            // api/update/download/app.apk.
                            String downloadUrl = System.getProperty("rycldw.update.url", BASE_URL) + "api/update/download/" + versionInfo.filename;
                            LogUtil.i(TAG, "发现新版本: " + versionInfo.version + ", 下载地址: " + downloadUrl 
                                    + ", mandatory: " + versionInfo.mandatory 
                                    + ", minAppVersion: " + versionInfo.minAppVersion);
                            if (listener != null) {
                                // md5 is passed through unchanged; give it to the four-argument
                                // checkUpdate to have the download verified.
                                listener.onUpdateAvailable(versionInfo.version, versionInfo.info, 
                                        downloadUrl, versionInfo.md5, versionInfo.mandatory, versionInfo.minAppVersion, versionInfo.fileSize);
                            }
                        } else {
                            prefs.edit().putString("last_check_date", today).apply();
                            LogUtil.i(TAG, "当前已是最新版本");
                            if (listener != null) {
                                listener.onNoUpdate();
                            }
                        }
                    } else {
                        LogUtil.e(TAG, "获取版本信息失败: " + response.code());
                        if (listener != null) {
                            listener.onError("获取版本信息失败");
                        }
                    }
                }

                @Override
                public void onFailure(Call<VersionInfoResponse> call, Throwable t) {
                    // Transport failures arrive here, apart from HTTP error codes, which
                    // onResponse handles.
                    LogUtil.e(TAG, "网络请求失败", t);
                    if (listener != null) {
                        listener.onError("网络请求失败: " + t.getMessage());
                    }
                }
            });
    }

    /**
     * 获取当前应用版本名称
     */
    private static String getCurrentVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            // versionName can be null when the manifest sets none, and isNewVersion then returns
            // false.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "获取当前版本失败", e);
            // 0.0.0 compares lower than any numeric server version, so a failed lookup still leads
            // to an update being offered.
            return "0.0.0";
        }
    }

    /**
     * 比较版本号（支持语义化版本）
     * @param current 当前版本
     * @param server 服务器版本
     * @param minAppVersion 最低支持版本（如果当前版本低于此版本，必须更新）
     * @return true 表示需要更新（当前版本 < 服务器版本 或 当前版本 < 最低支持版本）
     */
    private static boolean isNewVersion(String current, String server, String minAppVersion) {
        // A missing version on either side means no update.
        if (current == null || server == null) {
            return false;
        }
        
        // 如果服务器版本号不是标准格式，直接认为是新版本
        if (!server.matches("[0-9.]+")) {
            // matches needs the whole string to be digits and dots, so 1.3-beta or v1.3 is
            // reported as newer on every check without comparison.
            LogUtil.i(TAG, "服务端版本号无法解析，当作新版本处理: " + server);
            return true;
        }
        
        // 检查是否低于最低支持版本（强制更新）
        if (minAppVersion != null && !minAppVersion.isEmpty()) {
            // Runs before the server comparison, so being below the minimum forces true even when
            // the current version is ahead of the server. Example: current 1.5, server 1.4, min
            // 2.0 gives 1 - 2 = -1 at the first part, so the result is true.
            int minComparison = compareVersions(current, minAppVersion);
            if (minComparison < 0) {
                LogUtil.i(TAG, "当前版本低于最低支持版本，必须更新: local=" + current + ", minAppVersion=" + minAppVersion);
                return true;
            }
        }
        
        // 比较当前版本与服务器版本
        int comparison = compareVersions(current, server);
        return comparison < 0;
    }
    
    /**
     * 比较两个版本号
     * @return 负数表示version1 < version2，正数表示version1 > version2，0表示相等
     */
    private static int compareVersions(String version1, String version2) {
        // A null version counts as 0, so it sorts below any positive version.
        if (version1 == null) version1 = "0";
        if (version2 == null) version2 = "0";
        
        // The dot is escaped because split takes a regex; trailing empty parts are dropped.
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");
        // The shorter version is padded with zeros, so 1.2 and 1.2.0 compare equal.
        int maxLength = Math.max(v1Parts.length, v2Parts.length);
        
        for (int i = 0; i < maxLength; i++) {
            int v1Part = 0;
            int v2Part = 0;
            
            if (i < v1Parts.length) {
                try {
                    // A part that is not a plain integer, such as 2b, or one beyond int range,
                    // counts as 0.
                    v1Part = Integer.parseInt(v1Parts[i]);
                } catch (NumberFormatException e) {
                    v1Part = 0;
                }
            }
            
            if (i < v2Parts.length) {
                try {
                    v2Part = Integer.parseInt(v2Parts[i]);
                } catch (NumberFormatException e) {
                    v2Part = 0;
                }
            }
            
            if (v1Part != v2Part) {
                // Parts compare as numbers, not text: for 1.2 against 1.10, the second part gives
                // 2 - 10 = -8, so 1.2 is older.
                return v1Part - v2Part;
            }
        }
        
        return 0;
    }

    private void startDownload() {
        // getSystemService can return null, and the failure is reported through the listener
        // instead of throwing.
        if (downloadManager == null) {
            if (listener != null) {
                listener.onDownloadFailed("下载服务不可用");
            }
            return;
        }
        // 每次发起新下载都重置完成处理标志
        completionHandled.set(false);
        // 删除旧文件
        File oldFile = getDownloadedApkFile();
        // Clears the fixed file name so the new download can take update.apk, the name
        // getDownloadedApkFile looks for.
        if (oldFile != null && oldFile.exists()) {
            LogUtil.i(TAG, "删除旧 APK 文件: " + oldFile.getAbsolutePath());
            oldFile.delete();
        }

        // 清除可能存在的旧下载任务
        if (downloadId != -1) {
            // Removes the previous task so its completion broadcast no longer matches downloadId
            // and it does not compete for the same file.
            downloadManager.remove(downloadId);
            downloadId = -1;
            LogUtil.i(TAG, "已移除旧下载任务");
        }
        
        // A null apkUrl fails here, and DownloadManager.Request rejects schemes other than http
        // and https with an exception.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The destination is the app-specific external Downloads directory, the same one
        // getDownloadedApkFile reads.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update.apk");
        request.setTitle("正在下载更新");
        request.setDescription("版本 " + versionName);
        // The new id replaces the old one, so broadcasts and polls now refer only to this
        // download.
        downloadId = downloadManager.enqueue(request);
        LogUtil.i(TAG, "开始下载，downloadId: " + downloadId);
    }

    /**
     * 查询一次下载状态，成功或失败时通知监听器
     */
    public void pollDownloadStatus() {
        // Nothing is queried before a download starts or after cancelDownload.
        if (downloadId == -1 || downloadManager == null) return;
        if (completionHandled.get()) return; // 已处理完成，不再轮询

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // A null cursor is left for a later poll, without reporting anything.
        if (cursor == null) return;

        try {
            // An empty cursor, such as for a removed task, reports nothing.
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIndex);

                // Pending, running and paused statuses fall through, leaving the flag clear so a
                // later poll can finish.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    handleDownloadFinished();
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int reasonIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
                    int reason = cursor.getInt(reasonIndex);
                    // Only the first caller to set the flag reports the failure, so repeated polls
                    // stay silent.
                    if (completionHandled.compareAndSet(false, true)) {
                        LogUtil.e(TAG, "轮询检测到下载失败,reason: " + reason);
                        if (listener != null) {
                            // For failed downloads, COLUMN_REASON holds a DownloadManager ERROR_
                            // constant or an HTTP status code.
                            listener.onDownloadFailed("下载失败,错误码: " + reason);
                        }
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 查询下载进度 0-100，返回 -1 表示未知
     */
    public int getDownloadProgress() {
        if (downloadId == -1 || downloadManager == null) return -1;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) return -1;
        try {
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIndex);
                // Only a running download yields a number; pending, paused and finished downloads
                // all return -1, so 100 never comes from here.
                if (status == DownloadManager.STATUS_RUNNING) {
                    long downloaded = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // The total is -1 until the size is known, which leaves the result at -1 and
                    // avoids dividing by zero.
                    if (total > 0) {
                        // Multiplies in long before dividing: 2,500,000 of 10,000,000 bytes gives
                        // 250,000,000 / 10,000,000 = 25.
                        return (int) (downloaded * 100 / total);
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * 取消当前下载任务
     */
    public void cancelDownload() {
        // After this, pollDownloadStatus and getDownloadProgress return early because downloadId
        // is -1.
        if (downloadId != -1 && downloadManager != null) {
            downloadManager.remove(downloadId);
            downloadId = -1;
            LogUtil.i(TAG, "下载已取消");
        }
    }

    /**
     * 处理下载完成：MD5 校验后通知监听器
     */
    private void handleDownloadFinished() {
        // Whichever of the broadcast and a poll gets here first does the work; the other returns.
        if (!completionHandled.compareAndSet(false, true)) return; // 防止广播和轮询双重触发

        // Null when the file is missing, which leads to the else branch below.
        File apkFile = getDownloadedApkFile();
        if (apkFile != null && apkFile.exists()) {
            // With no expected MD5 this always passes; a failed digest or a mismatch reports
            // failure.
            if (!verifyMd5(apkFile, expectedMd5)) {
                if (listener != null) {
                    listener.onDownloadFailed("APK文件校验失败,请重新下载");
                }
                // The flag stays set after a failed check, so later polls do not verify or report
                // again.
                return;
            }
            LogUtil.i(TAG, "下载完成处理:" + apkFile.getAbsolutePath());
            if (listener != null) {
                listener.onDownloadComplete(apkFile);
            }
        } else {
            // 文件不存在也通知
            LogUtil.i(TAG, "下载完成处理:" + "null");
            if (listener != null) {
                // The listener can receive null here and must check before using the file.
                listener.onDownloadComplete(null);
            }
        }
    }

    private File getDownloadedApkFile() {
        if (context == null) return null;
        // getExternalFilesDir returns null when shared storage is unavailable.
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) return null;
        File apkFile = new File(downloadDir, "update.apk");
        // Returns null rather than a path to a file that does not exist.
        return apkFile.exists() ? apkFile : null;
    }

    /**
     * 计算文件的MD5值
     */
    private String calculateMd5(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (InputStream is = new FileInputStream(file)) {
                // Reads in 8 KB chunks, so a large APK is never held in memory at once.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so a 16-byte MD5 digest gives a
                // 32-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "计算MD5失败", e);
            // The empty string marks failure, and verifyMd5 treats it as a failed check.
            return "";
        }
    }

    /**
     * 校验文件MD5
     * @param file 要校验的文件
     * @param expectedMd5 预期的MD5值（如果为空则跳过校验）
     * @return true 表示校验通过或跳过校验
     */
    private boolean verifyMd5(File file, String expectedMd5) {
        if (expectedMd5 == null || expectedMd5.isEmpty()) {
            LogUtil.i(TAG, "未提供MD5，跳过校验");
            return true;
        }
        
        String actualMd5 = calculateMd5(file);
        if (actualMd5.isEmpty()) {
            LogUtil.e(TAG, "无法计算MD5");
            return false;
        }
        
        // Ignoring case lets an uppercase digest from the server match the lowercase one computed
        // here.
        boolean match = actualMd5.equalsIgnoreCase(expectedMd5);
        if (!match) {
            LogUtil.e(TAG, "MD5校验失败: expected=" + expectedMd5 + ", actual=" + actualMd5);
        }
        return match;
    }

    private void installApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            LogUtil.e(TAG, "APK文件不存在");
            return;
        }
        try {
            // The authority must match a FileProvider declared for this package; getUriForFile
            // throws when the file lies outside its configured paths.
            Uri apkUri = FileProvider.getUriForFile(
                context, context.getPackageName() + ".fileprovider", apkFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Needed because startActivity is called on the application context, not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, "调起安装界面失败", e);
        }
    }

    public void release() {
        try {
            // Nulling the receiver makes a second release do nothing.
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "释放资源失败", e);
        }
    }

    /**
     * 下载完成广播接收器
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast covers any finished download, so ids other than the current downloadId
            // are ignored, including those of removed tasks.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) {
                LogUtil.i(TAG, "收到下载完成广播,downloadId: " + id);
                // 广播到达时主动查询一次状态
                pollDownloadStatus();
            }
        }
    }

    /**
     * 自动更新监听器
     */
    public interface OnAutoUpdateListener {
        /**
         * fileSize and minAppVersion are passed through from the server response unchanged.
         */
        void onUpdateAvailable(String version, String versionInfo, String downloadUrl, String md5, boolean mandatory, String minAppVersion, long fileSize);
        void onNoUpdate();
        void onError(String error);
    }
}
