/*
 * Stores the app's login state and per-device settings in two SharedPreferences files, each opened
 * lazily from the application context and cached in a static field. One file holds auth and
 * per-device data; the other holds device-level toggles such as auto location, shift state and the
 * recorder switches. The token, the phone number and per-device passwords go to the store returned
 * by EncryptedPrefsUtil when it is non-null, and to the plain file otherwise. Their readers move a
 * plain value into that store on first read. Logout and login success both reset the auto-location
 * and shift flags and stop the foreground service and its alarm.
 */
package com.lanvomex.rycldw.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lanvomex.rycldw.service.WorkcardForegroundService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceUtil {
    private static final String DEVICE_PREFS_NAME = "device_prefs";
    private static final String PREFS_NAME = "auth_prefs";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_CURRENT_DEVICE = "current_device_id";
    private static final String KEY_LOGIN_METHOD = "login_method";
    private static final String KEY_PHONE = "phone";
    /**
     * The phone number is appended to this prefix, so each number keeps its own last-send
     * timestamp under a separate key.
     */
    private static final String KEY_LAST_SEND_CODE_AT_PREFIX = "last_send_code_at_";
    /**
     * Kept apart from KEY_CURRENT_DEVICE: clearAuth removes both keys, but clearLoggedInDeviceId
     * removes only this one.
     */
    private static final String KEY_LOGGED_IN_DEVICE = "logged_in_device_id";
    // 需要连接服务器标志
    private static final String KEY_NEED_CONNECT_SERVER = "need_connect_server";

    private static final String KEY_MOTION_RECORDER_ENABLED = "motion_recorder_enabled";

    private static final String KEY_GNSS_RAW_LOGGER_ENABLED = "gnss_raw_logger_enabled";
    /**
     * Set by getPrefs on first use and then reused; getDevicePrefs fills sDevicePrefs the same
     * way. Both are opened through getApplicationContext(), so the cached objects are tied to the
     * application rather than to the caller's context.
     */
    private static SharedPreferences sPrefs;
    private static SharedPreferences sDevicePrefs;
    
    /** 设备号登录方式。 */
    public static final String LOGIN_METHOD_DEVICE = "device";
    /** 手机号登录方式。 */
    public static final String LOGIN_METHOD_PHONE = "phone";
    
    /** 演示用设备号。 */
    public static final String MOCK_DEVICE_ID = "12345678901";
    
    private static SharedPreferences getPrefs(Context context) {
        if (sPrefs == null) {
            sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    private static SharedPreferences getDevicePrefs(Context context) {
        if (sDevicePrefs == null) {
            sDevicePrefs = context.getApplicationContext().getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE);
        }
        return sDevicePrefs;
    }
    
    /**
     * The plain copy is removed first so getToken's plain-file fallback cannot return an old token
     * later. With the encrypted store, a null or empty token removes the stored one. Without it, a
     * null or empty token leaves no token anywhere, because the plain copy is already gone.
     * commit() writes to disk before returning.
     */
    public static void saveToken(Context context, String token) {
        getPrefs(context).edit().remove(KEY_TOKEN).commit();
        SharedPreferences encrypted = EncryptedPrefsUtil.getEncryptedPrefs(context);
        if (encrypted != null) {
            if (token != null && !token.isEmpty()) {
                encrypted.edit().putString(KEY_TOKEN, token).commit();
            } else {
                encrypted.edit().remove(KEY_TOKEN).commit();
            }
        } else if (token != null && !token.isEmpty()) {
            getPrefs(context).edit().putString(KEY_TOKEN, token).commit();
        }
    }
    
    /**
     * Looks in the encrypted store first, then in the plain file, and returns "" when neither
     * holds the key.
     */
    public static String getToken(Context context) {
        SharedPreferences encrypted = EncryptedPrefsUtil.getEncryptedPrefs(context);
        if (encrypted != null && encrypted.contains(KEY_TOKEN)) {
            return encrypted.getString(KEY_TOKEN, "");
        }
        SharedPreferences plain = getPrefs(context);
        if (plain.contains(KEY_TOKEN)) {
            String value = plain.getString(KEY_TOKEN, "");
            // A plain value is copied into the encrypted store on first read, and the plain copy
            // is deleted; later reads take the branch above. Without the encrypted store the
            // plain copy is the only one and stays.
            if (encrypted != null && value != null && !value.isEmpty()) {
                encrypted.edit().putString(KEY_TOKEN, value).commit();
                plain.edit().remove(KEY_TOKEN).commit();
            }
            return value;
        }
        return "";
    }
    
    /**
     * With no stored token this yields "Bearer " with nothing after it. Callers that need a real
     * token should check isLoggedIn first.
     */
    public static String getAuthHeader(Context context) {
        return "Bearer " + getToken(context);
    }
    
    /**
     * Login state is judged only by a non-empty token. Because it goes through getToken, this call
     * can also move a plain token into the encrypted store.
     */
    public static boolean isLoggedIn(Context context) {
        String token = getToken(context);
        return token != null && !token.isEmpty();
    }
    
    // commit() 同步写盘
    public static void clearAuth(Context context) {
        // The encrypted store loses only the token and the phone; per-device passwords there are
        // kept. In the plain file, the logged-in device list, per-device settings and send-code
        // timestamps are also kept.
        SharedPreferences encrypted = EncryptedPrefsUtil.getEncryptedPrefs(context);
        if (encrypted != null) {
            encrypted.edit().remove(KEY_TOKEN).remove(KEY_PHONE).commit();
        }
        getPrefs(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_CURRENT_DEVICE)
            .remove(KEY_LOGIN_METHOD)
            .remove(KEY_PHONE)
            // 清除单端登录记录
            .remove(KEY_LOGGED_IN_DEVICE)
            .commit();
        // 退出登录后关闭自动定位
        getDevicePrefs(context).edit().putBoolean("auto_location_enabled", false).commit();
        // 退出登录后重置上班状态为上班
        getDevicePrefs(context).edit().putBoolean("shift_on", true).commit();
        // 停前台服务并取消闹钟,异常忽略,不阻断登出
        try {
            // Each service call has its own try block, so a failure to stop the service still lets
            // cancelAlarm run. Neither failure reaches the caller.
            WorkcardForegroundService.stopForegroundService(context);
        } catch (Throwable t) {
            Log.w("PreferenceUtil", "clearAuth stopForegroundService 异常(忽略, 不阻断登出)", t);
        }
        try {
            WorkcardForegroundService.cancelAlarm(context);
        } catch (Throwable t) {
            Log.w("PreferenceUtil", "clearAuth cancelAlarm 异常(忽略)", t);
        }
    }

    /**
     * 登录/切换设备成功后统一重置自动定位状态为关闭
     */
    public static void onLoginSuccess(Context context) {
        // Uses apply(), unlike clearAuth's commit(). The values are visible to readers at once,
        // but the disk write happens later.
        getDevicePrefs(context).edit().putBoolean("auto_location_enabled", false).apply();
        // 登录成功后重置上班状态为上班(与 clearAuth 退出时重置保持一致)
        getDevicePrefs(context).edit().putBoolean("shift_on", true).apply();
        // 停前台服务并取消闹钟,异常忽略
        try {
            WorkcardForegroundService.stopForegroundService(context);
        } catch (Throwable t) {
            Log.w("PreferenceUtil", "onLoginSuccess stopForegroundService 异常(忽略)", t);
        }
        try {
            WorkcardForegroundService.cancelAlarm(context);
        } catch (Throwable t) {
            Log.w("PreferenceUtil", "onLoginSuccess cancelAlarm 异常(忽略)", t);
        }
    }
    
    public static void saveCurrentDeviceId(Context context, String deviceId) {
        // Passing null to putString acts as remove, so a null ID clears the stored current device.
        getPrefs(context).edit().putString(KEY_CURRENT_DEVICE, deviceId).commit();
    }
    
    public static String getCurrentDeviceId(Context context) {
        return getPrefs(context).getString(KEY_CURRENT_DEVICE, "");
    }
    
    public static void saveLoginMethod(Context context, String method) {
        getPrefs(context).edit().putString(KEY_LOGIN_METHOD, method).commit();
    }
    
    public static String getLoginMethod(Context context) {
        return getPrefs(context).getString(KEY_LOGIN_METHOD, "");
    }
    
    public static void savePhone(Context context, String phone) {
        // Same layout as saveToken, but every write uses apply() instead of commit().
        getPrefs(context).edit().remove(KEY_PHONE).apply();
        SharedPreferences encrypted = EncryptedPrefsUtil.getEncryptedPrefs(context);
        if (encrypted != null) {
            if (phone != null && !phone.isEmpty()) {
                encrypted.edit().putString(KEY_PHONE, phone).apply();
            } else {
                encrypted.edit().remove(KEY_PHONE).apply();
            }
        } else if (phone != null && !phone.isEmpty()) {
            getPrefs(context).edit().putString(KEY_PHONE, phone).apply();
        }
    }
    
    public static String getPhone(Context context) {
        SharedPreferences encrypted = EncryptedPrefsUtil.getEncryptedPrefs(context);
        // Follows the same lookup and move-to-encrypted order as getToken, using apply() for the
        // writes.
        if (encrypted != null && encrypted.contains(KEY_PHONE)) {
            return encrypted.getString(KEY_PHONE, "");
        }
        SharedPreferences plain = getPrefs(context);
        if (plain.contains(KEY_PHONE)) {
            String value = plain.getString(KEY_PHONE, "");
            if (encrypted != null && value != null && !value.isEmpty()) {
                encrypted.edit().putString(KEY_PHONE, value).apply();
                plain.edit().remove(KEY_PHONE).apply();
            }
            return value;
        }
        return "";
    }
    
    // 保存当前登录的设备ID
    public static void saveLoggedInDeviceId(Context context, String deviceId) {
        // A null or empty ID removes the key instead of storing "", so getLoggedInDeviceId returns
        // null in both cases.
        if (deviceId != null && !deviceId.isEmpty()) {
            getPrefs(context).edit().putString(KEY_LOGGED_IN_DEVICE, deviceId).commit();
        } else {
            getPrefs(context).edit().remove(KEY_LOGGED_IN_DEVICE).commit();
        }
    }
    
    // 获取当前登录的设备ID
    public static String getLoggedInDeviceId(Context context) {
        // The default is null here, while getCurrentDeviceId defaults to "". Callers must check
        // for null.
        return getPrefs(context).getString(KEY_LOGGED_IN_DEVICE, null);
    }
    
    // 清除登录设备记录
    public static void clearLoggedInDeviceId(Context context) {
        getPrefs(context).edit().remove(KEY_LOGGED_IN_DEVICE).commit();
    }

    // 保存所有登录过的设备列表（最近登录的在前面）
    public static void saveLoggedInDeviceList(Context context, List<String> deviceIds) {
        // Device IDs must not contain commas, because getLoggedInDeviceList splits the stored text
        // on them. An empty list joins to "", which the reader treats as having no list.
        String joined = TextUtils.join(",", deviceIds);
        getPrefs(context).edit().putString("logged_in_device_list", joined).apply();
    }

    // 获取所有登录过的设备列表（按最近登录时间排序，最近的在前面）
    public static List<String> getLoggedInDeviceList(Context context) {
        String joined = getPrefs(context).getString("logged_in_device_list", "");
        if (TextUtils.isEmpty(joined)) {
            return new ArrayList<>();
        }
        // split drops trailing empty strings. The result is copied into an ArrayList because
        // Arrays.asList is fixed-size, and the add/remove callers below change the list.
        return new ArrayList<>(Arrays.asList(joined.split(",")));
    }

    // 添加设备到登录列表（最近登录的移到最前面）
    public static void addLoggedInDeviceToList(Context context, String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // Example: stored "A,B,C", add "B": remove gives [A, C], insert at 0 gives [B, A, C],
        // saved as "B,A,C". Because the ID is removed before it is inserted, this method never
        // creates a duplicate.
        List<String> list = getLoggedInDeviceList(context);
        // 移除已存在的（如果已存在）
        list.remove(deviceId);
        // 添加到最前面（最近登录的在前面）
        list.add(0, deviceId);
        saveLoggedInDeviceList(context, list);
    }

    public static void saveLastSendCodeAt(Context context, String phone, long timestamp) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        String key = KEY_LAST_SEND_CODE_AT_PREFIX + phone;
        // Zero or a negative value removes the key, which makes getLastSendCodeAt return its
        // default 0L again. An empty phone is ignored on both save and read.
        if (timestamp <= 0L) {
            getPrefs(context).edit().remove(key).apply();
        } else {
            getPrefs(context).edit().putLong(key, timestamp).apply();
        }
    }

    public static long getLastSendCodeAt(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return 0L;
        }
        return getPrefs(context).getLong(KEY_LAST_SEND_CODE_AT_PREFIX + phone, 0L);
    }
    
    /**
     * null becomes "" and "" stays "". Eleven characters keep the first 3 and last 4:
     * "12345678901" becomes "123****8901". Fewer than 6 are returned unchanged. Any other length
     * keeps 2 at each end: "1234567" becomes "12****67". Only the length is checked, not whether
     * the characters are digits.
     */
    public static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return phone == null ? "" : phone;
        }
        if (phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        if (phone.length() < 6) {
            return phone;
        }
        return phone.substring(0, 2) + "****" + phone.substring(phone.length() - 2);
    }
    
    // 从登录列表中移除设备
    public static void removeLoggedInDeviceFromList(Context context, String deviceId) {
        // List.remove(Object) drops only the first match. An ID not in the list leaves it
        // unchanged, but the list is still written back.
        List<String> list = getLoggedInDeviceList(context);
        list.remove(deviceId);
        saveLoggedInDeviceList(context, list);
    }
    
    public static void saveDevicePlate(Context context, String deviceId, String plate) {
        // 如果 plate 为空或 null，使用默认值
        String plateToSave = (plate == null || plate.isEmpty()) ? "未设置车牌/姓名" : plate;
        getPrefs(context).edit().putString("device_plate_" + deviceId, plateToSave).apply();
    }
    
    public static String getDevicePlate(Context context, String deviceId) {
        return getPrefs(context).getString("device_plate_" + deviceId, "未设置车牌/姓名");
    }
    
    public static void saveAutoLocationInterval(Context context, String deviceId, int interval) {
        // This is kept in the device prefs file, so clearAuth does not reset it. The reader's
        // default is 60 when nothing has been saved.
        getDevicePrefs(context).edit().putInt("auto_location_interval_" + deviceId, interval).apply();
    }
    
    public static int getAutoLocationInterval(Context context, String deviceId) {
        return getDevicePrefs(context).getInt("auto_location_interval_" + deviceId, 60);
    }
    
    public static void saveDeviceType(Context context, String deviceId, String type) {
        // null is stored as "", so a saved null reads back the same as a device that was never
        // saved.
        getPrefs(context).edit().putString("device_type_" + deviceId, type != null ? type : "").apply();
    }
    
    public static String getDeviceType(Context context, String deviceId) {
        return getPrefs(context).getString("device_type_" + deviceId, "");
    }
    
    public static void saveDeviceGroupName(Context context, String deviceId, String groupName) {
        getPrefs(context).edit().putString("device_group_name_" + deviceId, groupName != null ? groupName : "").apply();
    }
    
    public static String getDeviceGroupName(Context context, String deviceId) {
        return getPrefs(context).getString("device_group_name_" + deviceId, "");
    }
    
    public static void saveDeviceGroupId(Context context, String deviceId, Long groupId) {
        // A null group ID removes the key. The reader then returns null rather than 0.
        if (groupId == null) {
            getPrefs(context).edit().remove("device_group_id_" + deviceId).apply();
        } else {
            getPrefs(context).edit().putLong("device_group_id_" + deviceId, groupId).apply();
        }
    }
    
    public static Long getDeviceGroupId(Context context, String deviceId) {
        String key = "device_group_id_" + deviceId;
        // The contains check lets null mean "never saved or cleared", separate from a stored 0.
        if (getPrefs(context).contains(key)) {
            return getPrefs(context).getLong(key, 0L);
        }
        return null;
    }
    
    public static void saveDeviceExpired(Context context, String deviceId, boolean expired) {
        getPrefs(context).edit().putBoolean("device_expired_" + deviceId, expired).apply();
    }
    
    public static Boolean isDeviceExpired(Context context, String deviceId) {
        String key = "device_expired_" + deviceId;
        // Returns a tri-state: null when no expiry flag was ever saved for this device, otherwise
        // the stored value.
        if (getPrefs(context).contains(key)) {
            return getPrefs(context).getBoolean(key, false);
        }
        return null;
    }
    
    public static void saveDeviceExpirationTime(Context context, String deviceId, String expirationTime) {
        getPrefs(context).edit().putString("device_expiration_time_" + deviceId, expirationTime != null ? expirationTime : "").apply();
    }
    
    public static String getDeviceExpirationTime(Context context, String deviceId) {
        return getPrefs(context).getString("device_expiration_time_" + deviceId, "");
    }
    
    public static void saveDevicePassword(Context context, String deviceId, String password) {
        // Uses the same encrypted-or-plain layout as saveToken with one key per device. clearAuth
        // removes none of these keys.
        String key = "device_password_" + deviceId;
        getPrefs(context).edit().remove(key).apply();
        SharedPreferences encrypted = EncryptedPrefsUtil.getEncryptedPrefs(context);
        if (encrypted != null) {
            if (password != null && !password.isEmpty()) {
                encrypted.edit().putString(key, password).apply();
            } else {
                encrypted.edit().remove(key).apply();
            }
        } else if (password != null && !password.isEmpty()) {
            getPrefs(context).edit().putString(key, password).apply();
        }
    }

    public static String getDevicePassword(Context context, String deviceId) {
        String key = "device_password_" + deviceId;
        // Reads in the same order as getToken and moves a plain password into the encrypted store
        // with apply().
        SharedPreferences encrypted = EncryptedPrefsUtil.getEncryptedPrefs(context);
        if (encrypted != null && encrypted.contains(key)) {
            return encrypted.getString(key, "");
        }
        SharedPreferences plain = getPrefs(context);
        if (plain.contains(key)) {
            String value = plain.getString(key, "");
            if (encrypted != null && value != null && !value.isEmpty()) {
                encrypted.edit().putString(key, value).apply();
                plain.edit().remove(key).apply();
            }
            return value;
        }
        return "";
    }
    
    public static void saveDeviceProtocol(Context context, String deviceId, String protocol) {
        getPrefs(context).edit().putString("device_protocol_" + deviceId, protocol != null ? protocol : "").apply();
    }
    
    public static String getDeviceProtocol(Context context, String deviceId) {
        return getPrefs(context).getString("device_protocol_" + deviceId, "");
    }
    
    public static void saveAllowMultiLogin(Context context, String deviceId, boolean allowMultiLogin) {
        getPrefs(context).edit().putBoolean("allow_multi_login_" + deviceId, allowMultiLogin).apply();
    }
    
    public static Boolean getAllowMultiLogin(Context context, String deviceId) {
        String key = "allow_multi_login_" + deviceId;
        // Returns null when the flag was never saved, so callers can tell "unknown" apart from an
        // explicit true or false.
        if (getPrefs(context).contains(key)) {
            return getPrefs(context).getBoolean(key, true);
        }
        return null;
    }
    
    // ===== 位置服务器1配置 =====
    public static void saveLocationServer1Host(Context context, String deviceId, String host) {
        // An empty host removes the key instead of storing "", so hasLocationServer1 reports the
        // server as unconfigured.
        if (TextUtils.isEmpty(host)) {
            // 为空时移除key，不加密存储
            getPrefs(context).edit().remove("custom_server_1_host_" + deviceId).apply();
        } else {
            // 不加密存储
            getPrefs(context).edit().putString("custom_server_1_host_" + deviceId, host).apply();
        }
    }
    
    public static String getLocationServer1Host(Context context, String deviceId) {
        // 不加密存储，直接读取
        return getPrefs(context).getString("custom_server_1_host_" + deviceId, "");
    }
    
    public static void saveLocationServer1Port(Context context, String deviceId, String port) {
        if (TextUtils.isEmpty(port)) {
            // 为空时移除key，不加密存储
            getPrefs(context).edit().remove("custom_server_1_port_" + deviceId).apply();
        } else {
            // 不加密存储
            getPrefs(context).edit().putString("custom_server_1_port_" + deviceId, port).apply();
        }
    }
    
    public static String getLocationServer1Port(Context context, String deviceId) {
        // 不加密存储，直接读取
        return getPrefs(context).getString("custom_server_1_port_" + deviceId, "");
    }
    
    // ===== 位置服务器2配置 =====
    public static void saveLocationServer2Host(Context context, String deviceId, String host) {
        if (TextUtils.isEmpty(host)) {
            // 为空时移除key，不加密存储
            getPrefs(context).edit().remove("custom_server_2_host_" + deviceId).apply();
        } else {
            // 不加密存储
            getPrefs(context).edit().putString("custom_server_2_host_" + deviceId, host).apply();
        }
    }
    
    public static String getLocationServer2Host(Context context, String deviceId) {
        // 不加密存储，直接读取
        return getPrefs(context).getString("custom_server_2_host_" + deviceId, "");
    }
    
    public static void saveLocationServer2Port(Context context, String deviceId, String port) {
        if (TextUtils.isEmpty(port)) {
            // 为空时移除key，不加密存储
            getPrefs(context).edit().remove("custom_server_2_port_" + deviceId).apply();
        } else {
            // 不加密存储
            getPrefs(context).edit().putString("custom_server_2_port_" + deviceId, port).apply();
        }
    }
    
    public static String getLocationServer2Port(Context context, String deviceId) {
        // 不加密存储，直接读取
        return getPrefs(context).getString("custom_server_2_port_" + deviceId, "");
    }
    
    // 检查位置服务器1是否已配置
    public static boolean hasLocationServer1(Context context, String deviceId) {
        // Requires both host and port to be non-empty. It checks presence only; format is checked
        // only by validateServerAddress.
        String host = getLocationServer1Host(context, deviceId);
        String port = getLocationServer1Port(context, deviceId);
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(port);
    }
    
    // 检查位置服务器2是否已配置
    public static boolean hasLocationServer2(Context context, String deviceId) {
        String host = getLocationServer2Host(context, deviceId);
        String port = getLocationServer2Port(context, deviceId);
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(port);
    }
    
    // ===== 保存完整设备配置（一次性保存所有信息）=====
    public static void saveAllDeviceConfig(Context context, String deviceId, 
                                          String plate, 
                                          String locationHost1, String locationPort1, 
                                          String locationHost2, String locationPort2,
                                          Integer autoLocationInterval, String deviceType) {
        // 保存车牌
        if (!TextUtils.isEmpty(plate)) {
            // Empty or null inputs are skipped rather than cleared, so this call never erases a
            // host, port or plate that was already saved.
            saveDevicePlate(context, deviceId, plate);
        }
        // 保存位置服务器1配置
        if (!TextUtils.isEmpty(locationHost1)) {
            saveLocationServer1Host(context, deviceId, locationHost1);
        }
        if (!TextUtils.isEmpty(locationPort1)) {
            saveLocationServer1Port(context, deviceId, locationPort1);
        }
        // 保存位置服务器2配置
        if (!TextUtils.isEmpty(locationHost2)) {
            saveLocationServer2Host(context, deviceId, locationHost2);
        }
        if (!TextUtils.isEmpty(locationPort2)) {
            saveLocationServer2Port(context, deviceId, locationPort2);
        }
        // 保存自动定位间隔
        if (autoLocationInterval != null && autoLocationInterval > 0) {
            // A null, zero or negative interval is skipped, so the stored value or the default of
            // 60 stays in place.
            saveAutoLocationInterval(context, deviceId, autoLocationInterval);
        }
        // 保存设备类型
        saveDeviceType(context, deviceId, deviceType);
    }
    
    /**
     * 验证IP地址格式
     * @param ip IP地址字符串
     * @return true表示有效，false表示无效
     */
    public static boolean isValidIpAddress(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        String[] parts = ip.split("\\.");
        // Only four all-digit parts are checked as an IPv4 address. Anything else is accepted as a
        // host name without checks: "1.2.3", "example" and "gps.example.com.cn" all pass.
        if (parts.length != 4 || !ip.matches("[0-9.]+")) {
            return true; // 也可以是域名，不验证域名格式
        }
        for (String part : parts) {
            try {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 验证端口号
     * @param port 端口号字符串
     * @return true表示有效，false表示无效
     */
    public static boolean isValidPort(String port) {
        if (TextUtils.isEmpty(port)) {
            return false;
        }
        try {
            // Accepts 1 through 65535. "0" and "65536" fail the range check. A value too large for
            // int, such as "99999999999", throws and returns false.
            int portNum = Integer.parseInt(port);
            return portNum > 0 && portNum <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * 验证服务器地址和端口的完整性
     * @param host 服务器地址
     * @param port 端口号
     * @return 验证错误信息，为null表示验证通过
     */
    public static String validateServerAddress(String host, String port) {
        // Checks run in a fixed order and the first failure's message is returned. An empty host
        // or port therefore reports that it is missing, not that its format is wrong.
        if (TextUtils.isEmpty(host)) {
            return "服务器地址不能为空";
        }
        if (TextUtils.isEmpty(port)) {
            return "端口不能为空";
        }
        if (!isValidIpAddress(host)) {
            return "服务器地址格式错误";
        }
        if (!isValidPort(port)) {
            return "端口号必须在1-65535之间";
        }
        return null; // 验证通过
    }
    
    /**
     * 设置是否需要连接服务器
     */
    public static void setNeedConnectServer(Context context, boolean need) {
        // Stored in the auth prefs file with commit(). clearAuth does not remove it, so the flag
        // survives logout.
        getPrefs(context).edit().putBoolean(KEY_NEED_CONNECT_SERVER, need).commit();
    }

    
    /**
     * 获取是否需要连接服务器
     */
    public static boolean getNeedConnectServer(Context context) {
        return getPrefs(context).getBoolean(KEY_NEED_CONNECT_SERVER, false);
    }

    public static void setGnssLoggerEnabled(Context context, boolean enabled) {
        // This switch and the motion recorder switch live in the device prefs file, default to
        // false, and are not reset by clearAuth or onLoginSuccess.
        getDevicePrefs(context).edit().putBoolean(KEY_GNSS_RAW_LOGGER_ENABLED, enabled).apply();
    }

    public static boolean isGnssLoggerEnabled(Context context) {
        return getDevicePrefs(context).getBoolean(KEY_GNSS_RAW_LOGGER_ENABLED, false);
    }

    public static void setMotionRecorderEnabled(Context context, boolean enabled) {
        getDevicePrefs(context).edit().putBoolean(KEY_MOTION_RECORDER_ENABLED, enabled).apply();
    }

    public static boolean isMotionRecorderEnabled(Context context) {
        return getDevicePrefs(context).getBoolean(KEY_MOTION_RECORDER_ENABLED, false);
    }

    /**
     * 保存上班/下班状态(true=上班 false=下班)
     */
    public static void setShiftOn(Context context, boolean on) {
        // Uses the same key that clearAuth and onLoginSuccess reset to true.
        getDevicePrefs(context).edit().putBoolean("shift_on", on).apply();
    }

    /**
     * 获取上班/下班状态(false=下班 true=上班)
     * 默认上班(true)
     */
    public static boolean isShiftOn(Context context) {
        // A missing key reads as true, so a fresh install and a just-reset state both report on
        // shift.
        return getDevicePrefs(context).getBoolean("shift_on", true);
    }

}
