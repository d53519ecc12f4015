/*
 * Stores one location send attempt in a Serializable record: when it was sent, the overall send
 * outcome, a status per target (server 1, server 2, management center), the fix itself and the
 * serial numbers tied to it. Outcome and status fields take the int codes declared at the top of
 * the class. Field defaults give an unsent record: send status 0, the same as SEND_STATUS_FAILED,
 * every server status SERVER_STATUS_NOT_CONFIGURED, and both location serial numbers -1.
 */
package com.lanvomex.rycldw.model;

import java.io.Serializable;

/**
 * 位置发送记录
 */
public class LocationRecord implements Serializable {

    // 发送状态常量
    public static final int SEND_STATUS_FAILED = 0;      // 发送失败
    /**
     * Codes 0 to 2 rise with how many targets succeeded, while 3 stands apart, marking a send
     * whose result was never checked.
     */
    public static final int SEND_STATUS_PARTIAL = 1;     // 部分成功(至少一个成功)
    public static final int SEND_STATUS_ALL_SUCCESS = 2;  // 全部成功
    public static final int SEND_STATUS_FIRE_AND_FORGET = 3;  // 发送后不检查结果

    // 服务器状态常量
    public static final int SERVER_STATUS_NOT_CONFIGURED = 0;  // 未配置
    public static final int SERVER_STATUS_NOT_CONNECTED = 1;   // 未连接
    public static final int SERVER_STATUS_CONNECTED = 2;      // 已连接

    /**
     * Stays 0 until setId is called; nothing in this class assigns it.
     */
    private long id;  // 记录ID
    private long sendTime;  // 发送时间戳
    private int sendStatus;  // 发送状态

    /**
     * Each of the three target fields takes one of the SERVER_STATUS codes, not a SEND_STATUS
     * code.
     */
    private int server1Status;  // 服务器1状态
    private int server2Status;  // 服务器2状态
    private int mgmtStatus;     // 管理中心状态

    private double latitude;  // 纬度
    private double longitude;  // 经度
    private float accuracy;  // 精度
    private String satelliteType;  // 卫星类型
    private int satelliteCount;  // 卫星数量
    private int presetSerialNo;   // 关联预设点流水号
    private String deviceId; // 设备ID

    /**
     * Sets the three target statuses to SERVER_STATUS_NOT_CONFIGURED, which is 0 and so matches
     * the int default that the other constructor leaves in place.
     */
    public LocationRecord() {
        this.server1Status = SERVER_STATUS_NOT_CONFIGURED;
        this.server2Status = SERVER_STATUS_NOT_CONFIGURED;
        this.mgmtStatus = SERVER_STATUS_NOT_CONFIGURED;
    }

    /**
     * Leaves the target statuses at 0 (not configured), the location serial numbers at -1, and id,
     * presetSerialNo, speed, deviceId and locationFailed at their defaults.
     */
    public LocationRecord(long sendTime, int sendStatus, double latitude, double longitude,
                          float accuracy, String satelliteType, int satelliteCount) {
        this.sendTime = sendTime;
        this.sendStatus = sendStatus;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.satelliteType = satelliteType;
        this.satelliteCount = satelliteCount;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getServer1Status() {
        return server1Status;
    }

    public void setServer1Status(int server1Status) {
        this.server1Status = server1Status;
    }

    public int getServer2Status() {
        return server2Status;
    }

    public void setServer2Status(int server2Status) {
        this.server2Status = server2Status;
    }

    public int getMgmtStatus() {
        return mgmtStatus;
    }

    public void setMgmtStatus(int mgmtStatus) {
        this.mgmtStatus = mgmtStatus;
    }

    /**
     * Sets all three target statuses in one call, in the order server 1, server 2, management
     * center.
     */
    public void setAllServerStatuses(int server1, int server2, int mgmt) {
        this.server1Status = server1;
        this.server2Status = server2;
        this.mgmtStatus = mgmt;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getSatelliteType() {
        return satelliteType;
    }

    public void setSatelliteType(String satelliteType) {
        this.satelliteType = satelliteType;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    /**
     * A failed fix can still be stored as a record, with this flag set to true.
     */
    private boolean locationFailed;  // 是否是定位失败
    private float speed;  // 速度

    public boolean isLocationFailed() {
        return locationFailed;
    }

    public void setLocationFailed(boolean locationFailed) {
        this.locationFailed = locationFailed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPresetSerialNo() {
        return presetSerialNo;
    }

    public void setPresetSerialNo(int presetSerialNo) {
        this.presetSerialNo = presetSerialNo;
    }

    /**
     * The value -1 means no serial number has been given for that server yet, and both
     * constructors leave it that way.
     */
    private int locationServer1SerialNo = -1;  // 定位到服务器1的流水号
    private int locationServer2SerialNo = -1;  // 定位到服务器2的流水号

    public int getLocationServer1SerialNo() {
        return locationServer1SerialNo;
    }

    public void setLocationServer1SerialNo(int serialNo) {
        this.locationServer1SerialNo = serialNo;
    }

    public int getLocationServer2SerialNo() {
        return locationServer2SerialNo;
    }

    public void setLocationServer2SerialNo(int serialNo) {
        this.locationServer2SerialNo = serialNo;
    }
}
