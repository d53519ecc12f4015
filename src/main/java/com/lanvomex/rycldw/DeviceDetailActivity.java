/*
 * Shows the details of one device, whose id arrives as the "device_id" intent extra, and lets the
 * user share, edit, replay tracks or renew it. loadDeviceDetail fetches the record with the stored
 * token, and applyDeviceDetail fills the views: the badge, the specification rows, the last
 * activity time and a looked-up address. The plate number, expiration time and coordinates saved
 * from the latest response feed the renew intent, the local expiry check and the address cache
 * clearing. The request runs once in onCreate and again on every later onResume;
 * skipNextResumeDetail suppresses the duplicate that would otherwise follow creation.
 */
package com.lanvomex.rycldw;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.base.BaseActivity;
import com.lanvomex.rycldw.model.ApiResponse;
import com.lanvomex.rycldw.service.WorkcardForegroundService;
import com.lanvomex.rycldw.util.AddressCacheUtil;
import com.lanvomex.rycldw.util.DateUtils;
import com.lanvomex.rycldw.util.DeviceType;
import com.lanvomex.rycldw.util.LogUtil;
import com.lanvomex.rycldw.util.PreferenceUtil;

import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceDetailActivity extends BaseActivity {

    /**
     * Minutes passed to DateUtils.isOnline as the threshold when the server gives no online flag
     * and the device is not the locally connected one.
     */
    private static final int ONLINE_THRESHOLD_MINUTES = 5;
    private static final String SHARE_DOWNLOAD_URL = "https://downloads.example/download/";

    /**
     * Non-empty once onCreate gets past its check, and reused unchanged for every request, display
     * and launched intent.
     */
    private String deviceId;

    private ImageButton btnBack;
    private ImageButton btnEdit;

    private NestedScrollView scrollDetail;
    private TextView tvHeroIcon;
    private TextView tvHeroTitle;
    private TextView tvOnlineBadge;
    private TextView tvBasicDeviceId;
    private TextView tvSpecDeviceType;
    private TextView tvSpecProtocol;
    private TextView tvSpecExpire;
    private TextView tvSpecGroup;
    private TextView tvSpecCreate;

    private TextView tvStatusLastOnline;
    private TextView tvStatusCurrentLocation;

    private LinearLayout actionTrack;
    private TextView btnRenewDevice;
    private LinearLayout btnShare;

    /**
     * Trimmed plate from the last successful response, or null when blank or not yet loaded; it is
     * forwarded as-is to the renew screen.
     */
    private String plateNumber;
    /**
     * Last expiration value seen, read by isExpiredLocal and the renew intent.
     */
    private String expirationTime;
    /**
     * Both coordinates keep their previous values when a later response is offline or unparseable,
     * and start at 0 before any parse.
     */
    private double currentLatitude;
    private double currentLongitude;
    /**
     * Raised only after the first request is issued, so the onResume that follows creation does
     * not fetch a second time.
     */
    private boolean skipNextResumeDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        deviceId = getIntent().getStringExtra("device_id");
        // A missing or empty id ends the screen; the return keeps initViews and the request from
        // running with a null id.
        if (deviceId == null || deviceId.isEmpty()) {
            Toast.makeText(this, "设备编号无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        setupClickListeners();
        loadDeviceDetail();
        // Later resumes, such as coming back from settings or payment, still refresh, because
        // onResume clears this flag on its first pass.
        skipNextResumeDetail = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 进页时 onCreate 已请求一次，跳过紧随其后的这次 onResume 请求
        if (skipNextResumeDetail) {
            skipNextResumeDetail = false;
            return;
        }
        loadDeviceDetail();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        btnEdit = findViewById(R.id.btnEdit);
        btnShare = findViewById(R.id.btnShare);

        scrollDetail = findViewById(R.id.scrollDetail);
        tvHeroIcon = findViewById(R.id.tvHeroIcon);
        tvHeroTitle = findViewById(R.id.tvHeroTitle);
        tvOnlineBadge = findViewById(R.id.tvOnlineBadge);
        tvBasicDeviceId = findViewById(R.id.tvBasicDeviceId);
        tvSpecDeviceType = findViewById(R.id.tvSpecDeviceType);
        tvSpecProtocol = findViewById(R.id.tvSpecProtocol);
        tvSpecExpire = findViewById(R.id.tvSpecExpire);
        tvSpecGroup = findViewById(R.id.tvSpecGroup);
        tvSpecCreate = findViewById(R.id.tvSpecCreate);

        tvStatusLastOnline = findViewById(R.id.tvStatusLastOnline);
        tvStatusCurrentLocation = findViewById(R.id.tvStatusCurrentLocation);

        actionTrack = findViewById(R.id.actionTrack);
        btnRenewDevice = findViewById(R.id.btnRenewDevice);

        // Placeholders shown until the first response replaces them.
        tvBasicDeviceId.setText("设备编号：" + deviceId);
        tvSpecDeviceType.setText("工牌");
        tvStatusCurrentLocation.setText("--");

        // The initial badge uses local connection state only, so the screen is not blank while the
        // request is pending; applyDeviceDetail overwrites it.
        if (isCurrentLocalDevice(deviceId)
                && WorkcardForegroundService.isManagementServerConnected) {
            tvOnlineBadge.setText("在线");
            tvOnlineBadge.setTextColor(getColor(R.color.success_green));
            tvOnlineBadge.setBackgroundResource(R.drawable.bg_badge_online);
        } else {
            tvOnlineBadge.setText("离线");
            tvOnlineBadge.setTextColor(getColor(R.color.text_secondary));
            tvOnlineBadge.setBackgroundResource(R.drawable.bg_badge_offline);
        }
    }

    /**
     * True only when the id equals both the stored current device id and the id the foreground
     * service last connected. For example, stored "A1" but service "B2" gives false.
     */
    private boolean isCurrentLocalDevice(String targetDeviceId) {
        if (targetDeviceId == null || targetDeviceId.isEmpty()) {
            return false;
        }
        String currentDeviceId = PreferenceUtil.getCurrentDeviceId(this);
        if (currentDeviceId == null || !currentDeviceId.equals(targetDeviceId)) {
            return false;
        }
        String connectedDeviceId = WorkcardForegroundService.getLastConnectedDeviceId();
        return connectedDeviceId != null && connectedDeviceId.equals(targetDeviceId);
    }

    private void setupClickListeners() {
        btnBack.setOnClickListener(v -> finish());
        // Edit, track and renew each pass the same "device_id" extra to their screens.
        btnEdit.setOnClickListener(v -> {
            Intent intent = new Intent(this, DeviceSettingsActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
        actionTrack.setOnClickListener(v -> {
            Intent intent = new Intent(this, TrackPlaybackActivity.class);
            intent.putExtra("device_id", deviceId);
            startActivity(intent);
        });
        btnRenewDevice.setOnClickListener(v -> confirmRenewDevice());
        btnShare.setOnClickListener(v -> showShareDialog());
    }

    private void showShareDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_share_device, null);
        TextView tvShareDownloadUrl = dialogView.findViewById(R.id.tvShareDownloadUrl);
        TextView tvShareDeviceId = dialogView.findViewById(R.id.tvShareDeviceId);
        TextInputEditText etSharePassword = dialogView.findViewById(R.id.etSharePassword);

        tvShareDownloadUrl.setText(SHARE_DOWNLOAD_URL);
        tvShareDeviceId.setText(deviceId);

        // The field is read through this holder when the button is pressed, so the text typed by
        // then is what gets shared.
        final TextInputEditText[] passwordRef = new TextInputEditText[] { etSharePassword };
        new MaterialAlertDialogBuilder(this, R.style.Theme_App_AlertDialog)
                .setTitle("分享设备")
                .setView(dialogView)
                .setPositiveButton("复制到剪切板", (dialog, which) -> {
                    TextInputEditText passwordField = passwordRef[0];
                    // The password is trimmed, and an empty or unreadable field is replaced by a
                    // fixed "none" marker instead of being left blank in the shared text.
                    String password = (passwordField != null && passwordField.getText() != null)
                            ? passwordField.getText().toString().trim() : "";
                    if (password.isEmpty()) {
                        password = "无";
                    }
                    String shareText = "【示例平台设备信息】\n"
                            + "下载地址：" + SHARE_DOWNLOAD_URL + "\n"
                            + "设备编号：" + deviceId + "\n"
                            + "密码：" + password + "\n"
                            + "请使用以上信息下载并登录设备,有疑问请联系管理员。";

                    ClipboardManager clipboardManager =
                            (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Without a clipboard service nothing is copied and only the failure toast
                    // appears.
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(
                                ClipData.newPlainText("设备分享信息", shareText));
                        Toast.makeText(this, "已复制到剪切板,可以直接粘贴发送给工作人员", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "复制失败:系统剪切板不可用", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * plateNumber is null if no detail has loaded yet; the expiration extra is added only when a
     * non-empty value is known.
     */
    private void confirmRenewDevice() {
        Intent intent = new Intent(this, RegisterPayActivity.class);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("plate_number", plateNumber);
        intent.putExtra("from_renew_device", true);
        if (expirationTime != null && !expirationTime.isEmpty()) {
            intent.putExtra("current_expiration_time", expirationTime);
        }
        startActivity(intent);
    }

    private void loadDeviceDetail() {
        // Without a token no request is made, so the views keep their placeholders and no message
        // is shown.
        String token = PreferenceUtil.getToken(this);
        if (token == null || token.isEmpty()) {
            return;
        }

        ApiClient.getDeviceApiService().getDeviceDetail("Bearer " + token, deviceId)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Late responses that arrive after the screen closed are dropped, so views
                        // of a dead activity are never touched.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            applyDeviceDetail(response.body());
                        } else {
                            // Message precedence: a non-empty body message, otherwise the HTTP
                            // code for a failed status, otherwise generic text. A 401 with no body
                            // gives "HTTP 401"; a 200 body marked unsuccessful without a message
                            // gives the generic text.
                            String msg = response.body() != null && response.body().getMessage() != null
                                    && !response.body().getMessage().isEmpty()
                                    ? response.body().getMessage()
                                    : (!response.isSuccessful() ? "HTTP " + response.code() : "获取设备详情失败");
                            LogUtil.e("DeviceDetailActivity", "loadDeviceDetail 失败: " + msg);
                            Toast.makeText(DeviceDetailActivity.this, "获取设备详情失败: " + msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        LogUtil.e("DeviceDetailActivity", "loadDeviceDetail 网络异常", t);
                        if (!isFinishing() && !isDestroyed()) {
                            Toast.makeText(DeviceDetailActivity.this, "网络异常: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void applyDeviceDetail(ApiResponse detail) {
        String detailPlateNumber = detail.getPlateNumber();
        // A whitespace-only plate becomes null so the title falls back to the default label.
        plateNumber = detailPlateNumber != null && !detailPlateNumber.trim().isEmpty()
                ? detailPlateNumber.trim()
                : null;
        if (plateNumber != null) {
            tvHeroTitle.setText(plateNumber);
        } else {
            tvHeroTitle.setText("数字工牌");
        }

        String lastActivityTime = detail.getLastActivityTime();
        Integer online = detail.getOnline();
        boolean onlineStatus;
        // Precedence: the server's online field (1 means online, any other number offline), then a
        // live local connection, then the freshness of the last activity time.
        if (online != null) {
            onlineStatus = online == 1;
        } else if (isCurrentLocalDevice(deviceId)
                && WorkcardForegroundService.isManagementServerConnected) {
            onlineStatus = true;
        } else {
            onlineStatus = isDeviceOnline(lastActivityTime);
        }
        if (onlineStatus) {
            tvOnlineBadge.setText("在线");
            tvOnlineBadge.setTextColor(getColor(R.color.success_green));
            tvOnlineBadge.setBackgroundResource(R.drawable.bg_badge_online);
        } else {
            tvOnlineBadge.setText("离线");
            tvOnlineBadge.setTextColor(getColor(R.color.text_secondary));
            tvOnlineBadge.setBackgroundResource(R.drawable.bg_badge_offline);
        }

        tvBasicDeviceId.setText("设备编号：" + deviceId);

        String deviceType = detail.getDeviceType();
        String typeLabel = DeviceType.displayLabel(deviceType);
        tvSpecDeviceType.setText(typeLabel);
        tvHeroIcon.setText(typeLabel);

        String protocolFormat = detail.getProtocolFormat();
        tvSpecProtocol.setText(protocolFormat != null && !protocolFormat.isEmpty()
                ? protocolFormat
                : "JT/T808-2013");

        // The local variable shadows the field; it is stored on the next line before
        // isExpiredLocal runs, so the local check sees this response's value.
        String expirationTime = detail.getExpirationTime();
        if (expirationTime == null || expirationTime.isEmpty()) {
            expirationTime = detail.getString("expirationTime");
        }
        this.expirationTime = expirationTime;
        tvSpecExpire.setText(formatExpirationDisplay(expirationTime));

        // A server-supplied expiry flag wins; otherwise the local check decides.
        Boolean isExpired = detail.isExpired();
        updateRenewButtonStyle(isExpired != null ? isExpired : isExpiredLocal());

        // Each row falls back to a generic key lookup and shows "--" when both are blank.
        tvSpecGroup.setText(firstNonEmpty(detail.getGroupName(), detail.getString("group")));
        tvSpecCreate.setText(firstNonEmpty(detail.getCreatedAt(), detail.getString("createTime")));

        tvStatusLastOnline.setText(formatDetailTime(lastActivityTime));

        String lat = firstNonEmpty(detail.getLatitude(), detail.getString("latitude"));
        String lng = firstNonEmpty(detail.getLongitude(), detail.getString("longitude"));

        // The address is resolved only for an online device with both coordinate strings present.
        if (onlineStatus && lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
            try {
                currentLatitude = Double.parseDouble(lat);
                currentLongitude = Double.parseDouble(lng);
                // A coordinate of exactly 0 counts as no fix and falls through to the placeholder,
                // as does a value that fails to parse.
                if (currentLatitude != 0 && currentLongitude != 0) {
                    tvStatusCurrentLocation.setText("定位中...");
                    // The lookup is asynchronous, so both callbacks recheck that the screen is
                    // alive. On failure the raw pair is shown with six decimals, e.g. 31.2304,
                    // 121.4737 becomes "31.230400, 121.473700" in the default locale.
                    AddressCacheUtil.getAddress(this, currentLatitude, currentLongitude,
                            new AddressCacheUtil.AddressCallback() {
                                @Override
                                public void onResult(String address, boolean fromCache) {
                                    if (!isFinishing() && !isDestroyed()) {
                                        tvStatusCurrentLocation.setText(address);
                                    }
                                }

                                @Override
                                public void onFail() {
                                    if (!isFinishing() && !isDestroyed()) {
                                        tvStatusCurrentLocation.setText(
                                                String.format(Locale.getDefault(), "%.6f, %.6f",
                                                        currentLatitude, currentLongitude));
                                    }
                                }
                            });
                    // Returning here keeps the "--" below from overwriting the pending "locating"
                    // text.
                    return;
                }
            } catch (NumberFormatException ignored) {
                // use placeholder
            }
        }
        // 离线或无有效坐标时显示占位；离线时清除该坐标的地址缓存
        if (!onlineStatus) {
            // The cache is cleared for the coordinates held in the fields, which come from an
            // earlier online response, or 0 and 0 if none parsed since creation.
            AddressCacheUtil.clearCache(this, currentLatitude, currentLongitude);
        }
        tvStatusCurrentLocation.setText("--");
    }

    /**
     * Returns the first value that is non-blank after trimming, trimmed; for example (null, " A1
     * ") gives "A1", and all-blank input gives "--".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "--";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "--";
    }

    /**
     * Empty input shows "--" without calling DateUtils.
     */
    private String formatExpirationDisplay(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "--";
        }
        return DateUtils.formatExpirationDate(raw);
    }

    private String formatDetailTime(String raw) {
        return DateUtils.formatDetailTime(raw);
    }

    /**
     * A missing timestamp means offline without consulting DateUtils.
     */
    private boolean isDeviceOnline(String lastActivityTime) {
        if (lastActivityTime == null || lastActivityTime.isEmpty()) {
            return false;
        }
        return DateUtils.isOnline(lastActivityTime, ONLINE_THRESHOLD_MINUTES);
    }

    /**
     * A missing or unparseable expiration counts as expired, so the renew button takes the warning
     * style; the comparison uses the device clock.
     */
    private boolean isExpiredLocal() {
        if (expirationTime == null || expirationTime.isEmpty()) {
            return true;
        }
        Date expire = DateUtils.parseServerDateTime(expirationTime);
        if (expire == null) {
            return true;
        }
        return expire.before(new Date());
    }

    /**
     * Expired devices get the orange bordered style and others the green style; only appearance
     * changes, the click action stays the same.
     */
    private void updateRenewButtonStyle(boolean expired) {
        if (expired) {
            btnRenewDevice.setTextColor(getColor(R.color.warning_orange));
            btnRenewDevice.setBackgroundResource(R.drawable.bg_action_renew_border);
        } else {
            btnRenewDevice.setTextColor(getColor(R.color.success_green));
            btnRenewDevice.setBackgroundResource(R.drawable.bg_btn_renew_device);
        }
    }
}
