/*
 * Shows an app update dialog, downloads the APK through UpdateManager and hands the file to the
 * system installer. newInstance packs the update data into arguments, and onCreate builds the
 * UpdateManager with this fragment as its listener. onViewCreated renders the version text with
 * only the download button visible. startDownload starts the download plus a 500 ms main-thread
 * poll, which onDownloadComplete and onDownloadFailed stop before switching buttons. A mandatory
 * update blocks cancel, outside touches and back, and keeps the dialog open after the installer
 * starts. onDestroyView stops polling and onDestroy releases the manager.
 */
package com.lanvomex.rycldw.widget;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.UpdateManager;

import java.io.File;
import java.util.Locale;

public class UpdateDialogFragment extends DialogFragment implements UpdateManager.OnUpdateListener {
    
    private static final String TAG = "UpdateDialogFragment";
    private static final String ARG_APK_URL = "apk_url";
    private static final String ARG_VERSION_NAME = "version_name";
    private static final String ARG_VERSION_INFO = "version_info";
    private static final String ARG_MD5 = "md5";
    private static final String ARG_MANDATORY = "mandatory";
    private static final String ARG_MIN_APP_VERSION = "min_app_version";
    private static final String ARG_FILE_SIZE = "file_size";
    
    /**
     * Set in onViewCreated; the listener callbacks null-check them because they stay null until
     * the view exists.
     */
    private TextView tvVersionInfo;
    private TextView tvDownloadStatus;
    private ProgressBar progressBar;
    private Button btnDownload;
    private Button btnCancel;
    private Button btnInstall;
    private Button btnClose;
    
    private UpdateManager updateManager;
    /**
     * Set only by onDownloadComplete and read by the install button.
     */
    private File downloadedApkFile;
    private Handler handler;
    /**
     * Non-null while polling is active; stopProgressMonitoring uses it to remove the pending post.
     */
    private Runnable progressRunnable;
    
    // 回调接口
    public interface OnDialogClosedListener {
        void onDialogClosed();
    }
    
    /**
     * 创建弹窗实例 - 支持强制更新和文件大小
     */
    public static UpdateDialogFragment newInstance(String apkUrl, String versionName, 
                                                 String versionInfo, String md5, 
                                                 boolean mandatory, String minAppVersion,
                                                 long fileSize) {
        // Values go into the arguments bundle so they survive fragment recreation; a fileSize of 0
        // or less leaves the size out of the version text.
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_APK_URL, apkUrl);
        args.putString(ARG_VERSION_NAME, versionName);
        args.putString(ARG_VERSION_INFO, versionInfo);
        args.putString(ARG_MD5, md5);
        args.putBoolean(ARG_MANDATORY, mandatory);
        args.putString(ARG_MIN_APP_VERSION, minAppVersion);
        args.putLong(ARG_FILE_SIZE, fileSize);
        fragment.setArguments(args);
        return fragment;
    }

    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle runs here because it must precede onCreateDialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Overlay_App_Dialog);
        
        // 初始化UpdateManager
        updateManager = new UpdateManager(requireContext());
        updateManager.setOnUpdateListener(this);
        
        // 初始化Handler
        handler = new Handler(Looper.getMainLooper());
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 检查是否为强制更新
        Bundle args = getArguments();
        // For a mandatory update, cancel on back and outside touch is off, so the dialog can only
        // close through code.
        if (args != null && args.getBoolean(ARG_MANDATORY, false)) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            
            // 禁用返回键
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                // Only ACTION_UP shows the toast, so each press produces one toast, and the
                // non-cancelable dialog keeps the back press from closing it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // 强制更新时不允许返回，显示提示
                    Toast.makeText(requireContext(), "此版本为强制更新，无法退出", Toast.LENGTH_SHORT).show();
                    return true; // 拦截事件
                }
                return false;
            });
        }
        
        return dialog;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_update, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 初始化UI组件
        tvVersionInfo = view.findViewById(R.id.tvVersionInfo);
        tvDownloadStatus = view.findViewById(R.id.tvDownloadStatus);
        progressBar = view.findViewById(R.id.progressBar);
        btnDownload = view.findViewById(R.id.btnDownload);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnInstall = view.findViewById(R.id.btnInstall);
        btnClose = view.findViewById(R.id.btnClose);
        
        // 设置版本信息
        Bundle args = getArguments();
        // Without arguments, the version text and button visibility keep the layout defaults.
        if (args != null) {
            String apkUrl = args.getString(ARG_APK_URL);
            String versionName = args.getString(ARG_VERSION_NAME);
            String versionInfo = args.getString(ARG_VERSION_INFO);
            String md5 = args.getString(ARG_MD5);
            boolean mandatory = args.getBoolean(ARG_MANDATORY, false);
            long fileSize = args.getLong(ARG_FILE_SIZE, 0);
            
            // 构建版本信息文本
            StringBuilder versionText = new StringBuilder();
            versionText.append("版本 ").append(versionName);
            
            if (fileSize > 0) {
                // Example: versionName "2.1" with fileSize 5242880 gives "版本 2.1 (5.0 MB)".
                versionText.append(" (").append(formatFileSize(fileSize)).append(")");
            }
            
            if (versionInfo != null && !versionInfo.isEmpty()) {
                versionText.append("\n\n").append(versionInfo);
            }
            
            if (mandatory) {
                versionText.append("\n\n⚠️ 此版本为强制更新，请及时更新");
            }
            
            tvVersionInfo.setText(versionText.toString());
            
            // 显示下载按钮，隐藏进度和安装按钮
            btnDownload.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tvDownloadStatus.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnInstall.setVisibility(View.GONE);
            btnClose.setVisibility(View.GONE);
        }
        
        setupListeners();
    }
    
    private void setupListeners() {
        // 下载按钮点击事件
        btnDownload.setOnClickListener(v -> startDownload());
        
        // 取消按钮点击事件
        btnCancel.setOnClickListener(v -> {
            // The download is cancelled before dismissing so it does not continue after the dialog
            // is gone.
            updateManager.cancelDownload();
            dismiss();
            notifyDialogClosed();
        });
        
        // 安装按钮点击事件
        btnInstall.setOnClickListener(v -> {
            // Existence is checked again because the file can vanish between download and click.
            if (downloadedApkFile != null && downloadedApkFile.exists()) {
                installApk(downloadedApkFile);
            } else {
                Toast.makeText(requireContext(), "APK文件不存在", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 稍后关闭按钮点击事件
        btnClose.setOnClickListener(v -> {
            dismiss();
            notifyDialogClosed();
        });
    }
    
    private void startDownload() {
        Bundle args = getArguments();
        if (args != null) {
            String apkUrl = args.getString(ARG_APK_URL);
            String versionName = args.getString(ARG_VERSION_NAME);
            String versionInfo = args.getString(ARG_VERSION_INFO);
            String md5 = args.getString(ARG_MD5);
            boolean mandatory = args.getBoolean(ARG_MANDATORY, false);
            
            // 隐藏下载按钮，显示进度
            btnDownload.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tvDownloadStatus.setVisibility(View.VISIBLE);
            tvDownloadStatus.setText("准备下载...");
            
            // 只有非强制更新才显示取消按钮
            if (!mandatory) {
                btnCancel.setVisibility(View.VISIBLE);
            }
            
            // 开始下载
            if (apkUrl != null) {
                // Null strings become empty before reaching checkUpdate; a null URL starts neither
                // the download nor polling, so the status stays at the preparing text.
                updateManager.checkUpdate(apkUrl, 
                    versionName != null ? versionName : "", 
                    versionInfo != null ? versionInfo : "",
                    md5 != null ? md5 : "");
                
                // 启动进度监控
                startProgressMonitoring();
            }
        }
    }
    
    private void startProgressMonitoring() {
        // Each tick shows progress when it is not negative, asks the manager to poll status, and
        // reposts itself after 500 ms. The loop ends only when stopProgressMonitoring removes it
        // or onDestroy nulls updateManager.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (updateManager != null) {
                    int progress = updateManager.getDownloadProgress();
                    if (progress >= 0) {
                        progressBar.setProgress(progress);
                        tvDownloadStatus.setText("下载中... " + progress + "%");
                    }
                    
                    // 轮询下载状态
                    updateManager.pollDownloadStatus();
                    
                    // 继续下一次轮询
                    handler.postDelayed(this, 500);
                }
            }
        };
        handler.post(progressRunnable);
    }
    
    private void stopProgressMonitoring() {
        if (progressRunnable != null) {
            // Removes the queued tick; nulling the field makes a second stop a no-op.
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }
    
    private void installApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(requireContext(), "APK文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // The authority is the package name plus ".fileprovider" and must match the declared
            // provider; a mismatch throws here and is reported by the catch below.
            Uri apkUri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().getPackageName() + ".fileprovider",
                apkFile
            );
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            startActivity(intent);
            
            // 安装后关闭弹窗（强制更新时保留：用户未安装就返回，仍须更新）
            if (!requireArguments().getBoolean(ARG_MANDATORY, false)) {
                dismiss();
                notifyDialogClosed();
            }
            
        } catch (Exception e) {
            LogUtil.e(TAG, "调起安装界面失败", e);
            Toast.makeText(requireContext(), "调起安装界面失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 格式化文件大小显示
     */
    private String formatFileSize(long size) {
        // Example: 1536 gives log ratio 1.058, so group 1 and "1.5 KB"; 500 gives group 0 and
        // "500.0 B". The group is capped at GB, so a terabyte-scale size prints in GB.
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        int digitGroups = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return String.format(Locale.getDefault(), "%.1f %s", 
            size / Math.pow(1024, digitGroups), units[digitGroups]);
    }
    
    /**
     * 通知弹窗关闭回调
     */
    private void notifyDialogClosed() {
        // A detached fragment has a null activity, which fails instanceof, so nobody is notified.
        if (getActivity() instanceof OnDialogClosedListener) {
            ((OnDialogClosedListener) getActivity()).onDialogClosed();
        }
    }
    
    // UpdateManager.OnUpdateListener 实现
    @Override
    public void onDownloadProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        if (tvDownloadStatus != null) {
            tvDownloadStatus.setText("下载中... " + progress + "%");
        }
    }
    
    @Override
    public void onDownloadComplete(File apkFile) {
        // Polling stops first so a queued tick cannot overwrite "下载完成" with progress text.
        stopProgressMonitoring();
        downloadedApkFile = apkFile;
        
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
        
        if (tvDownloadStatus != null) {
            tvDownloadStatus.setText("下载完成");
        }
        
        // 显示安装按钮，隐藏取消按钮
        if (btnCancel != null) {
            btnCancel.setVisibility(View.GONE);
        }
        if (btnInstall != null) {
            btnInstall.setVisibility(View.VISIBLE);
        }
        // After completion only the install button stays visible, so the dialog stays open until
        // the installer is launched.
        if (btnClose != null) {
            btnClose.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onDownloadFailed(String error) {
        // Polling stops; the download button reappears, and clicking it runs startDownload again,
        // which hides it and restarts polling.
        stopProgressMonitoring();
        
        if (tvDownloadStatus != null) {
            tvDownloadStatus.setText("下载失败: " + error);
        }
        
        // 可重新下载（强制更新没有取消按钮）
        if (btnDownload != null) {
            btnDownload.setVisibility(View.VISIBLE);
        }
        // 取消按钮改为"关闭"
        if (btnCancel != null) {
            // Only the label changes: the click still cancels the download and dismisses, and for
            // a mandatory update the button stays hidden.
            btnCancel.setText("关闭");
        }
        
        LogUtil.e(TAG, "下载失败: " + error);
    }
    
    @Override
    public void onDestroyView() {
        // Polling stops here because each tick writes to view fields.
        stopProgressMonitoring();
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        if (updateManager != null) {
            updateManager.release();
            // Nulling the manager also makes any tick still posted skip its work and not repost.
            updateManager = null;
        }
        super.onDestroy();
    }
}
