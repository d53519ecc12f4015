/*
 * Turns a latitude/longitude into a one-line address using the platform Geocoder, and keeps the
 * text in a process-wide map. getAddress answers from the map when it can. Otherwise it queues the
 * lookup on one daemon worker, stores only successful results, and posts onResult or onFail
 * through a main-looper Handler. Because of that Handler, the callback never runs inline, even on
 * a cache hit.
 */
package com.lanvomex.rycldw.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 坐标 → 地址(逆地理编码, android.location.Geocoder), 按保留4位小数(约10米)的坐标缓存在内存中。
 * 回调总在主线程。
 */
public final class AddressCacheUtil {

    private static final String TAG = "AddressCacheUtil";

    public interface AddressCallback {
        void onResult(String address, boolean fromCache);

        void onFail();
    }

    /**
     * Keys come from key(), so coordinates that round to the same four decimals share one entry.
     * Failures are never stored, so a failed spot is queried again on the next call.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    /**
     * One worker runs the lookups one at a time, in the order they were queued. Making the thread
     * a daemon keeps it from holding the JVM open.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AddressCacheUtil");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AddressCacheUtil() {
    }

    private static String key(double lat, double lng) {
        // Locale.US fixes '.' as the decimal separator whatever the device locale. For example,
        // 22.543096, 114.057865 becomes "22.5431,114.0579".
        return String.format(Locale.US, "%.4f,%.4f", lat, lng);
    }

    public static void getAddress(Context context, double lat, double lng, AddressCallback callback) {
        String key = key(lat, lng);
        String cached = CACHE.get(key);
        if (cached != null) {
            MAIN.post(() -> callback.onResult(cached, true));
            return;
        }
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            String address = null;
            try {
                // With no Geocoder backend, an empty result list or a thrown exception, address
                // stays null and the caller gets onFail.
                if (Geocoder.isPresent()) {
                    List<Address> results = new Geocoder(appContext, Locale.getDefault()).getFromLocation(lat, lng, 1);
                    if (results != null && !results.isEmpty()) {
                        address = format(results.get(0));
                    }
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "逆地理编码失败: " + e.getMessage());
            }
            String result = address;
            if (result != null) {
                CACHE.put(key, result);
                MAIN.post(() -> callback.onResult(result, false));
            } else {
                MAIN.post(callback::onFail);
            }
        });
    }

    public static void clearCache(Context context, double lat, double lng) {
        CACHE.remove(key(lat, lng));
    }

    private static String format(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            text.append(address.getAddressLine(i));
        }
        // Address lines are joined with no separator. The locality is used only when there are no
        // lines, and an empty result returns null, which getAddress treats as a failure.
        if (text.length() == 0 && address.getLocality() != null) {
            text.append(address.getLocality());
        }
        return text.length() == 0 ? null : text.toString();
    }
}
