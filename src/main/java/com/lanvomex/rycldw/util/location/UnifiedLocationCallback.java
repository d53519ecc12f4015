package com.lanvomex.rycldw.util.location;

import android.location.Location;

/**
 * 统一定位回调
 *
 * 上层不感知具体 Provider。
 */
public abstract class UnifiedLocationCallback {

    /** 有定位结果。{@link Location#getLongitude()} / {@link Location#getLatitude()} 可用 */
    public abstract void onLocation(Location location);

    /** 定位可用状态变化，默认不处理 */
    public void onAvailability(boolean available) {
    }
}
