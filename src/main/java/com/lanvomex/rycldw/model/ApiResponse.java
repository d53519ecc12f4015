/*
 * Gson-mapped envelope of API responses: top-level success, code, message and expired, plus a
 * loosely typed data value. The typed getters read keys out of data through getValue, which yields
 * null whenever data is not a Map, and convert Gson's generic values: getString prints whole
 * doubles as integers, getInteger and getGroupId accept any Number, and toBoolean accepts numbers,
 * booleans and the string true. getDevices instead treats data as an array and maps it to
 * DeviceInfo by reserialising it.
 */
package com.lanvomex.rycldw.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * 通用接口返回
 * success / code / message / expired 位于顶层; 业务数据位于 data:
 * 列表接口为数组, 其余为对象, 下面的取值方法按字段名从该对象读取。
 * Gson 把 data 解析为 Map / List / Double / Boolean / String。
 */
public class ApiResponse {

    private boolean success;

    private String code;

    private String message;

    /**
     * Boxed so a missing top-level field stays null and isExpired can fall back to data.
     */
    private Boolean expired;

    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 是否过期, 未返回时为 null
     */
    public Boolean isExpired() {
        // The top-level value wins; only when it is absent is an expired key inside data read, so
        // data holding expired 1 gives true.
        if (expired != null) {
            return expired;
        }
        Object value = getValue("expired");
        return value == null ? null : toBoolean(value);
    }

    public Object getData() {
        return data;
    }

    /**
     * 按字段名读取 data 中的值, 数字按原样转为文本(整数不带小数点), 不存在时为 null
     */
    public String getString(String key) {
        Object value = getValue(key);
        // Gson stores every JSON number as Double, so 12 arrives as 12.0 and is printed through
        // long as 12, while 12.5 stays 12.5.
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 设备列表接口: data 为设备数组
     */
    public List<DeviceInfo> getDevices() {
        if (!(data instanceof List)) {
            return null;
        }
        Gson gson = new Gson();
        // Serialises the generic List of Maps back to a JSON tree and reads that as typed
        // DeviceInfo objects.
        return gson.fromJson(gson.toJsonTree(data), new TypeToken<List<DeviceInfo>>() {}.getType());
    }

    // 设备详情 / 查询
    public String getPlateNumber() {
        return getString("plateNumber");
    }

    public String getReceiveAddress1() {
        return getString("receiveAddress1");
    }

    public Integer getReceivePort1() {
        return getInteger("receivePort1");
    }

    public String getReceiveAddress2() {
        return getString("receiveAddress2");
    }

    public Integer getReceivePort2() {
        return getInteger("receivePort2");
    }

    public Integer getLocationInterval() {
        return getInteger("locationInterval");
    }

    public String getDeviceType() {
        return getString("deviceType");
    }

    /**
     * 允许多端登录: 接口可能返回 boolean 或 number(1/0)
     */
    public Boolean getAllowMultiLogin() {
        Object value = getValue("allowMultiLogin");
        return value == null ? null : toBoolean(value);
    }

    public String getGroupName() {
        return getString("groupName");
    }

    public Long getGroupId() {
        Object value = getValue("groupId");
        // Only a JSON number is accepted; a group id sent as text gives null.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public String getExpirationTime() {
        return getString("expirationTime");
    }

    public String getDevicePassword() {
        return getString("devicePassword");
    }

    public String getProtocolFormat() {
        return getString("protocolFormat");
    }

    public String getLastActivityTime() {
        return getString("lastActivityTime");
    }

    /**
     * 在线状态: 1=在线 / 0=离线 / null=未返回, 兼容 number 与 boolean
     */
    public Integer getOnline() {
        // Conversion is delegated to DeviceInfo so both types read online the same way.
        return DeviceInfo.resolveOnlineAsInteger(getValue("online"));
    }

    public String getCreatedAt() {
        return getString("createdAt");
    }

    public String getLatitude() {
        return getString("latitude");
    }

    public String getLongitude() {
        return getString("longitude");
    }

    // 钱包 / 支付
    public String getBalance() {
        return getString("balance");
    }

    public String getMonthlySpending() {
        return getString("monthlySpending");
    }

    public String getPayInfo() {
        return getString("payInfo");
    }

    public List<?> getOrders() {
        Object value = getValue("orders");
        // Elements stay as Gson's generic values, normally Maps read by key.
        return value instanceof List ? (List<?>) value : null;
    }

    public List<?> getHistory() {
        Object value = getValue("history");
        return value instanceof List ? (List<?>) value : null;
    }

    // 其他
    public Boolean getExists() {
        Object value = getValue("exists");
        return value == null ? null : toBoolean(value);
    }

    public String getPolicy() {
        return getString("policy");
    }

    public long getVersion() {
        Object value = getValue("version");
        // A missing or non-numeric version reads as 0, not null.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private Object getValue(String key) {
        // When data is a List, as on list endpoints, or absent, every keyed getter returns null.
        return data instanceof Map ? ((Map<?, ?>) data).get(key) : null;
    }

    /**
     * Numbers are truncated by intValue, so 60.0 gives 60 and 2.9 gives 2; a non-number such as
     * the text 60 gives null.
     */
    private Integer getInteger(String key) {
        Object value = getValue(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Number) {
            // A number is true only when its int value is 1, so 2 is false and 1.7 truncates to 1
            // and is true.
            return ((Number) value).intValue() == 1;
        }
        // Among strings only the exact lowercase true matches; anything else, including null, is
        // false.
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }
}
