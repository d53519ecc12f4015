/*
 * Holds one device's data as parsed by Gson, including a raw "online" value that may arrive as a
 * number or a boolean. getOnline turns that raw value into 1, 0 or null through
 * resolveOnlineAsInteger, while the separate isOnline flag is set only through the constructor or
 * setOnline(boolean).
 */
package com.lanvomex.rycldw.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    private String deviceId;

    private String plateNumber;

    private String expirationTime; // 到期时间

    private boolean isOnline; // 在线状态

    private String lastActivityTime; // 最后活动时间

    private String deviceType; // 设备类型

    /**
     * Boxed, so it stays null when no value is set.
     */
    private Long isPaid; // 是否付费

    // 接口返回的 online 字段: 可能是 number(1=在线/0=离线) 或 boolean(true/false)
    // 这里统一按 Object 接收, 对外通过 getOnline() 解析为 Integer, 兼容两种返回格式
    @SerializedName("online")
    private Object serverOnline;

    public DeviceInfo() {
    }

    public DeviceInfo(String deviceId, String plateNumber) {
        this.deviceId = deviceId;
        this.plateNumber = plateNumber;
    }

    public DeviceInfo(String deviceId, String plateNumber, String expirationTime, boolean isOnline) {
        this.deviceId = deviceId;
        this.plateNumber = plateNumber;
        this.expirationTime = expirationTime;
        this.isOnline = isOnline;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * A primitive argument such as setOnline(true) picks this overload and changes isOnline, not
     * the serverOnline value that getOnline reads; a bare null needs a cast to choose between the
     * Integer and Boolean overloads.
     */
    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(String lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Long getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(Long isPaid) {
        this.isPaid = isPaid;
    }

    /**
     * 获取服务器返回的 online 字段, 兼容 number(0/1) 与 boolean(true/false) 两种返回格式
     *
     * @return Integer 形式: 1=在线 / 0=离线 / null=未返回
     */
    public Integer getOnline() {
        // Reads serverOnline only; the isOnline flag has no effect on this result.
        return resolveOnlineAsInteger(serverOnline);
    }

    public void setOnline(Integer online) {
        this.serverOnline = online;
    }

    /**
     * 直接接受 boolean 写法
     */
    public void setOnline(Boolean online) {
        this.serverOnline = online;
    }

    /**
     * 获取原始 online 字段 (可能是 Number 或 Boolean)
     */
    public Object getServerOnline() {
        return serverOnline;
    }

    public void setServerOnline(Object serverOnline) {
        this.serverOnline = serverOnline;
    }

    /**
     * 将 onlineValue 解析为在线状态整数
     *
     * @param onlineValue number(1/0) 或 boolean(true/false) 或 null
     * @return 1 表示在线, 0 表示离线, null 表示未返回该字段
     */
    public static Integer resolveOnlineAsInteger(Object onlineValue) {
        // A number becomes its int value, so a Gson-parsed 1.0 gives 1; true gives 1 and false
        // gives 0.
        if (onlineValue == null) {
            return null;
        }
        if (onlineValue instanceof Number) {
            return ((Number) onlineValue).intValue();
        }
        if (onlineValue instanceof Boolean) {
            return ((Boolean) onlineValue) ? 1 : 0;
        }
        // Any other type, such as the string "1", is treated as if the field were not returned.
        return null;
    }
}
