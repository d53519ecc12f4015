/*
 * Defines a location source that can be polled for its last fix or subscribed to at an interval on
 * a given looper.
 */
package com.lanvomex.rycldw.util.location;

import android.location.Location;
import android.os.Looper;

public interface LocationProvider {
    void requestUpdates(int minTimeMs, UnifiedLocationCallback callback, Looper looper);
    void removeUpdates(UnifiedLocationCallback callback);
    Location getLastLocation();
    String getName();
}
