/*
 * Gives every test the same starting point. fresh() starts the StandIns once per JVM and resets
 * them for each test, then clears the app's static fields by reflection so each test sees a newly
 * started app. privacyAccepted and phoneLoggedIn then write the preferences a test needs before
 * AppDriver launches, so they must come after fresh(). The constants are the seed account's login
 * and the seed device's id and password, which tests send to the backend.
 */
package com.lanvomex.rycldw;

import android.content.Context;

import com.lanvomex.rycldw.util.PreferenceUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;

import stubs.StandIns;

/**
 * Shared test set-up: the stand-ins of stubs/ (started once, reset for each test), a fresh "process"
 * for the app (Robolectric keeps static fields between tests), and the seed's account and device.
 */
final class Fixtures {

    static final String PHONE = "13800138000";
    static final String PASSWORD = "123456";
    static final String DEVICE = "13957608132";
    static final String DEVICE_PASSWORD = "666888";

    /**
     * Null until the first fresh(); it is static so the StandIns start once and later tests only
     * reset them.
     */
    private static StandIns standIns;

    private Fixtures() {
    }

    /** Stand-ins in their first state, and the app as after a fresh install and start. */
    static StandIns fresh() throws IOException {
        if (standIns == null) {
            standIns = StandIns.start();
            // Done right after the first start, before any test code can make ApiClient load
            // Retrofit's platform.
            onDevicePlatformForRetrofit();
        }
        standIns.reset();
        // Each pair names a class under com.lanvomex.rycldw and one of its static fields; a class
        // or field that doesn't exist makes fresh() fail with an AssertionError instead of being
        // skipped.
        String[][] statics = {
                {"util.PreferenceUtil", "sPrefs"}, {"util.PreferenceUtil", "sDevicePrefs"},
                {"util.PrivacyPolicyManager", "sPrefs"}, {"util.EncryptedPrefsUtil", "sEncryptedPrefs"},
                {"util.LocationHistoryUtil", "appContext"}, {"util.LocationHistoryUtil", "cachedRecords"},
                {"util.PermissionUtil", "sLocationAskedThisProcess"},
                {"util.PermissionUtil", "sBackgroundLocationAskedThisProcess"},
                {"util.PermissionUtil", "sNotificationAskedThisProcess"},
                {"util.PermissionUtil", "sBatteryAskedThisProcess"},
                {"SessionExpiredHandler", "sPendingReturnToMine"}, {"SessionExpiredHandler", "lastTriggerAtMs"},
                {"MineFragment", "sIsHandlingExpired"},
                {"HomeContainerActivity", "lastSettingsChangedBroadcastMs"},
                {"HomeContainerActivity", "sPermanentDenialDialogShownThisProcess"},
                {"service.WorkcardForegroundService", "isLocationServer1Connected"},
                {"service.WorkcardForegroundService", "isLocationServer2Connected"},
                {"service.WorkcardForegroundService", "isManagementServerConnected"},
                {"service.WorkcardForegroundService", "lastMgmtGoodAt"},
                {"service.WorkcardForegroundService", "lastConnectedDeviceId"},
                {"service.WorkcardForegroundService", "lastLocation"},
        };
        try {
            for (String[] entry : statics) {
                // Class.forName initialises the class if needed, so its static initialisers run
                // before the field is overwritten.
                Field field = Class.forName("com.lanvomex.rycldw." + entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                Class<?> type = field.getType();
                // boolean fields become false, long fields 0 and all others null; a static of
                // another primitive type would make set throw IllegalArgumentException.
                field.set(null, type == boolean.class ? Boolean.FALSE : type == long.class ? Long.valueOf(0L) : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return standIns;
    }

    /**
     * Retrofit picks its platform from java.vm.name: on a device ("Dalvik") it delivers callbacks on
     * the main thread, which the app's callbacks rely on. Its platform class is initialised here as
     * on a device; nothing else sees the name.
     */
    private static void onDevicePlatformForRetrofit() {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Passing true forces static initialisation now, while the property reads Dalvik;
            // plain loading would defer that until after the name is restored.
            Class.forName("retrofit2.Platform", true, Fixtures.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The privacy policy accepted before, so that starting the app goes straight to its screens. */
    static void privacyAccepted() {
        // commit writes synchronously, so both values are stored before the app reads them at
        // launch.
        context().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE).edit()
                .putLong("privacy_accepted_version", 2L).putLong("privacy_cached_version", 2L).commit();
    }

    /** The seed account logged in by phone, as LoginNewPhoneActivity leaves it. */
    static void phoneLoggedIn(String token) {
        // Callers pass the token without its Bearer prefix.
        PreferenceUtil.saveToken(context(), token);
        PreferenceUtil.savePhone(context(), PHONE);
        PreferenceUtil.saveLoginMethod(context(), PreferenceUtil.LOGIN_METHOD_PHONE);
    }
}
