/*
 * Lazily creates one EncryptedSharedPreferences instance with an AES256-GCM master key and caches
 * it in a static field for the whole process. If creation throws, a flag is set and every later
 * call returns null without retrying. The two migration methods get that instance first and return
 * at once when it is null. Otherwise they copy selected keys from the plain "auth_prefs" file into
 * the encrypted file and remove the plain copies, so running them again only clears leftovers.
 */
package com.lanvomex.rycldw.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * 加密 SharedPreferences 工具:用于存储 deviceId->密码 等敏感映射。
 * 降级策略:EncryptedSharedPreferences 创建失败 → 返回 null,此后不再重试。
 */
public class EncryptedPrefsUtil {

    private static final String TAG = "EncryptedPrefsUtil";
    private static final String PREFS_NAME = "auth_prefs_encrypted";

    /**
     * Shared cached instance; volatile so the unlocked fast-path read at the top of
     * getEncryptedPrefs sees an instance published by another thread.
     */
    private static volatile SharedPreferences sEncryptedPrefs;
    /**
     * Once set, getEncryptedPrefs returns null without retrying, so callers must handle null for
     * the rest of the process.
     */
    private static volatile boolean sEncryptionFailed = false;

    public static SharedPreferences getEncryptedPrefs(Context context) {
        if (sEncryptedPrefs != null) return sEncryptedPrefs;
        if (sEncryptionFailed) return null;
        // Double-checked locking: both fields are read again under the class lock so two threads
        // racing past the fast path create the file only once.
        synchronized (EncryptedPrefsUtil.class) {
            if (sEncryptedPrefs != null) return sEncryptedPrefs;
            if (sEncryptionFailed) return null;
            try {
                MasterKey masterKey = new MasterKey.Builder(context.getApplicationContext())
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                // AES256-SIV is deterministic, so an encrypted key name is the same on every write
                // and contains(key) and lookups by plain name keep working; values use AES256-GCM.
                sEncryptedPrefs = EncryptedSharedPreferences.create(
                        context.getApplicationContext(),
                        PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                return sEncryptedPrefs;
            } catch (GeneralSecurityException | IOException e) {
                Log.w(TAG, "EncryptedSP 初始化失败,降级明文:" + e.getMessage());
                sEncryptionFailed = true;
                return null;
            }
        }
    }

    /**
     * 一次性数据迁移:把旧明文 SP "auth_prefs" 中所有 "device_password_" 前缀的 key 迁移到加密 SP,
     * 同时删除原明文 SP 的对应 key。幂等:已迁移的不会重复迁移。
     */
    public static void migrateDevicePasswordsIfNeeded(Context context) {
        SharedPreferences encrypted = getEncryptedPrefs(context);
        if (encrypted == null) return;

        SharedPreferences plain = context.getApplicationContext()
                .getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor plainEditor = null;
        // getAll returns a snapshot, so removals queued on plainEditor do not disturb this loop;
        // one editor gathers every removal and is applied once at the end.
        Map<String, ?> all = plain.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith("device_password_")) continue;
            if (encrypted.contains(key)) {
                // 已迁移:清掉明文
                if (plainEditor == null) plainEditor = plain.edit();
                plainEditor.remove(key);
                continue;
            }
            Object value = entry.getValue();
            // Non-String values under the prefix are skipped and stay in the plain file; an empty
            // string is not copied, but its plain key is still removed.
            if (!(value instanceof String)) continue;
            String pwd = (String) value;
            if (pwd != null && !pwd.isEmpty()) {
                encrypted.edit().putString(key, pwd).apply();
            }
            if (plainEditor == null) plainEditor = plain.edit();
            plainEditor.remove(key);
        }
        if (plainEditor != null) plainEditor.apply();
    }

    /**
     * 一次性迁移:把旧明文 SP "auth_prefs" 中的 auth_token / phone 迁入加密 SP,
     * 同时清掉旧明文 key。幂等:新加密 SP 已有目标 key 时跳过迁移。
     */
    public static void migrateAuthTokenAndPhoneIfNeeded(Context context) {
        SharedPreferences encrypted = getEncryptedPrefs(context);
        if (encrypted == null) return;

        SharedPreferences plain = context.getApplicationContext()
                .getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor plainEditor = null;
        String[] keys = new String[]{"auth_token", "phone"};
        for (String key : keys) {
            // Only keys still present in the plain file are handled, so calling this again after a
            // full migration writes nothing.
            if (!plain.contains(key)) continue;
            if (encrypted.contains(key)) {
                // 已迁移:清掉明文
                if (plainEditor == null) plainEditor = plain.edit();
                plainEditor.remove(key);
                continue;
            }
            // The empty default and the check below mean an empty stored value is dropped from the
            // plain file without being copied.
            String value = plain.getString(key, "");
            if (value != null && !value.isEmpty()) {
                // auth_token 同步写入,其余异步
                if ("auth_token".equals(key)) {
                    encrypted.edit().putString(key, value).commit();
                } else {
                    encrypted.edit().putString(key, value).apply();
                }
            }
            if (plainEditor == null) plainEditor = plain.edit();
            plainEditor.remove(key);
        }
        // 明文 SP 清理用 commit 同步确认
        if (plainEditor != null) plainEditor.commit();
    }
}
