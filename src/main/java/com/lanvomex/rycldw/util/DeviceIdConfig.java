/*
 * Validates device ids with a whole-string match: any 11 digits, or 12 digits not starting with 0.
 * Null is rejected.
 */
package com.lanvomex.rycldw.util;

import java.util.regex.Pattern;

/**
 * 设备编号规则: 11位数字, 或12位数字(首位不能为0)
 * JT/T 808 终端手机号按 BCD 最多编码 12 位数字。
 */
public final class DeviceIdConfig {

    private static final Pattern VALID_ID = Pattern.compile("\\d{11}|[1-9]\\d{11}");

    private DeviceIdConfig() {
    }

    public static boolean isValid(String deviceId) {
        return deviceId != null && VALID_ID.matcher(deviceId).matches();
    }
}
