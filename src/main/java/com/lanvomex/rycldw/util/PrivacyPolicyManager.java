/*
 * Stores, per installation, which privacy-policy version the user accepted and the newest version
 * and text seen from the server, and decides at startup whether to show the consent dialog.
 * showIfNeeded reads both stored versions first, starts an asynchronous fetch whose result only
 * updates the cache for later calls, then either runs the callback at once or shows a
 * non-cancelable dialog. Agreeing records the shown version and runs the callback; refusing closes
 * the app's activities. All values live in one SharedPreferences file reached through getPrefs.
 */
package com.lanvomex.rycldw.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lanvomex.rycldw.R;
import com.lanvomex.rycldw.api.ApiClient;
import com.lanvomex.rycldw.model.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 隐私协议管理器
 *
 * 在启动入口 Activity 中调用 PrivacyPolicyManager.showIfNeeded() 即可完成整个流程：
 *
 * 1. 本地从未同意过 → 弹出 AlertDialog，强制用户选择
 *    - 点「同意」→ 写本地标志 → 执行 onAccepted 回调
 *    - 点「不同意」→ 直接 finishAffinity() 退出应用
 *
 * 2. 已同意的版本不小于已缓存的服务器版本 → 不弹窗，直接执行 onAccepted
 *
 * 3. 后台请求缓存到更新的服务器版本（version 号比本地大）后，下次调用时
 *    → 弹出提示窗口，将新版内容展示给用户
 *    → 同意后更新本地标志，下次不再弹窗
 */
public final class PrivacyPolicyManager {

    /**
     * Keys in the "privacy_prefs" file: the accepted version, and the newest version and policy
     * text cached from the server.
     */
    private static final String PREFS_NAME       = "privacy_prefs";
    private static final String KEY_ACCEPTED_VERSION = "privacy_accepted_version";
    private static final String KEY_CACHED_VERSION   = "privacy_cached_version";
    private static final String KEY_CACHED_CONTENT   = "privacy_cached_content";

    /** 版本号未设置时的默认值；0 表示未接受。 */
    private static final int VERSION_UNSET = 0;

    /** 尚无缓存的服务器版本时使用的本地兜底版本。 */
    public static final long CURRENT_VERSION = 1L;

    /**
     * Created once from the application context on the first getPrefs call and reused for every
     * later call.
     */
    private static SharedPreferences sPrefs;

    private PrivacyPolicyManager() { /* 工具类，禁止实例化 */ }

    /**
     * 当本地保存的已接受版本号 不小于 已缓存的最新版本号时，返回 true，不应展示对话框。
     * 该方法不产生网络请求，只读取已缓存的值。
     */
    public static boolean isAccepted(Context context) {
        long localVersion  = getAcceptedVersion(context);
        long cachedVersion = getCachedVersion(context);
        // A fresh install has both versions at 0, so the first test fails and the policy counts as
        // not accepted. With accepted 2 and cached 3 it returns false; with accepted 3 and cached
        // 3 it returns true.
        return localVersion > VERSION_UNSET && localVersion >= cachedVersion;
    }

    /**
     * 在启动入口 Activity 中调用，完成整个隐私协议流程。
     *
     * <p>流程：
     * <ol>
     *   <li>发起后台请求获取服务器最新版本号并缓存</li>
     *   <li>若本地从未接受过（versionLocal == 0），强制弹窗，要求用户同意或退出</li>
     *   <li>若已缓存的服务器版本号 > 本地接受版本号，弹窗提示更新内容</li>
     *   <li>用户点「同意」后，写本地标志并执行 onAccepted 回调</li>
     *   <li>用户点「不同意」后，finishAffinity() 退出应用</li>
     * </ol>
     *
     * @param activity    当前 Activity，用于显示 Dialog（需 Activity 上下文）
     * @param onAccepted  用户同意后执行的回调
     */
    public static void showIfNeeded(Activity activity, OnAcceptedListener onAccepted) {
        // 使用最近一次成功获取到的版本缓存决定是否弹窗，避免首次启动等待网络请求。
        long serverVersion = getCachedVersion(activity);
        long locallyAcceptedVersion = getAcceptedVersion(activity);

        // The fetch runs asynchronously and writes only to the cache, so it never changes the
        // decision below; a newer version it stores takes effect on the next call.
        fetchLatestInBackground(activity.getApplicationContext());

        // Skipping the dialog needs a known server version. With none cached (0), the dialog is
        // shown even if something was accepted before.
        if (serverVersion > VERSION_UNSET && locallyAcceptedVersion >= serverVersion) {
            onAccepted.onAccepted();
            return;
        }

        String content = getCachedContent(activity);
        if (content == null || content.isEmpty()) {
            // With no cached text, the bundled policy string is shown.
            content = activity.getString(R.string.privacy_policy_content);
        }

        // Example: cached 3, accepted 2 gives target 3. On a first launch nothing is cached (0),
        // so target falls back to CURRENT_VERSION = 1.
        long targetVersion = serverVersion > VERSION_UNSET ? serverVersion : CURRENT_VERSION;
        // The shown version and text are written to the cache before the dialog appears. After
        // agreeing, the accepted version then equals the cached one, and a later fetch replaces
        // them only with a strictly higher version.
        cacheVersion(activity, targetVersion);
        cacheContent(activity, content);

        showDialog(activity, content, targetVersion, onAccepted);
    }

    // ----------------------------------------------------------------
    // 内部方法
    // ----------------------------------------------------------------

    private static void showDialog(Activity activity, String content,
                                   long version, OnAcceptedListener onAccepted) {
        // Inflated with no parent, because the builder attaches the view to the dialog itself.
        View dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_privacy_policy, null);

        // If the layout has no TextView with this id, the dialog still shows, only without the
        // policy text.
        View contentView = dialogView.findViewById(R.id.tvPrivacyContent);
        if (contentView instanceof TextView) {
            ((TextView) contentView).setText(content);
        }

        // Non-cancelable: back and outside taps do not dismiss it, so the user must pick agree or
        // disagree.
        new MaterialAlertDialogBuilder(activity, R.style.Theme_App_AlertDialog)
                .setTitle(R.string.privacy_policy_title)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_policy_agree, (d, w) -> {
                    // The accepted version is stored before the callback runs, so code started by
                    // the callback already sees the policy as accepted.
                    markAccepted(activity, version);
                    onAccepted.onAccepted();
                })
                .setNegativeButton(R.string.privacy_policy_disagree, (d, w) -> {
                    // Closes this activity and the ones below it in the task that share its
                    // affinity.
                    activity.finishAffinity();
                })
                .show();
    }

    private static void fetchLatestInBackground(Context appContext) {
        ApiClient.getPrivacyApiService().getLatestPrivacy()
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call,
                                           Response<ApiResponse> response) {
                        // HTTP errors, an empty body, or a body whose success flag is false leave
                        // the cache unchanged.
                        if (!response.isSuccessful()
                                || response.body() == null
                                || !response.body().isSuccess()) {
                            return;
                        }

                        String fetchedContent = response.body().getPolicy();
                        long fetchedVersion = response.body().getVersion();
                        // Only a non-empty policy with a version strictly above the cached one is
                        // stored. Example: cached 1, fetched 1 is ignored; fetched 2 replaces both
                        // version and text.
                        if (fetchedContent != null && !fetchedContent.isEmpty()
                                && fetchedVersion > getCachedVersion(appContext)) {
                            cacheVersion(appContext, fetchedVersion);
                            cacheContent(appContext, fetchedContent);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // 网络失败时吞掉异常；若无旧缓存，后续启动会使用默认版并弹窗，同意后记录兜底版本。
                    }
                });
    }

    /**
     * commit writes synchronously, so the accepted version is on disk before the dialog callback
     * continues.
     */
    private static void markAccepted(Context context, long version) {
        getPrefs(context).edit()
                .putLong(KEY_ACCEPTED_VERSION, version)
                .commit();
    }

    private static long getAcceptedVersion(Context context) {
        return readVersionWithLegacyIntMigration(context, KEY_ACCEPTED_VERSION);
    }

    private static long getCachedVersion(Context context) {
        return readVersionWithLegacyIntMigration(context, KEY_CACHED_VERSION);
    }

    private static long readVersionWithLegacyIntMigration(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        // A missing key reads as 0, meaning unset or not accepted.
        if (!prefs.contains(key)) return VERSION_UNSET;

        try {
            return prefs.getLong(key, VERSION_UNSET);
        } catch (ClassCastException e) {
            // 兼容以 int 形式写入的旧版本号，读出后迁移为 long。
            int legacyVersion = prefs.getInt(key, VERSION_UNSET);
            // getLong throws ClassCastException when the key holds an int. The value is then
            // rewritten as a long, so later reads take the normal path.
            prefs.edit().remove(key).putLong(key, legacyVersion).apply();
            return legacyVersion;
        }
    }

    private static void cacheVersion(Context context, long version) {
        getPrefs(context).edit()
                .putLong(KEY_CACHED_VERSION, version)
                .apply();
    }

    private static String getCachedContent(Context context) {
        return getPrefs(context).getString(KEY_CACHED_CONTENT, null);
    }

    private static void cacheContent(Context context, String content) {
        getPrefs(context).edit()
                .putString(KEY_CACHED_CONTENT, content)
                .apply();
    }

    /**
     * The application context is used so the static field does not keep an Activity alive.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (sPrefs == null) {
            sPrefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    // ----------------------------------------------------------------
    // 回调接口
    // ----------------------------------------------------------------

    public interface OnAcceptedListener {
        void onAccepted();
    }
}
