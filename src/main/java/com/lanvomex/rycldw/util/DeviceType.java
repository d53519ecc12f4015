/*
 * Maps device-type strings to user labels, reporting intervals, an enabled flag and dialog
 * indices. Only "person" and "vehicle" are recognised; any other value, null included, gets the
 * fallback label, a 60 s interval, inactive status and index 0. ALL_TYPES and DISPLAY_LABELS are
 * parallel arrays addressed by the dialog's selected index.
 */
package com.lanvomex.rycldw.util;

/**
 * 设备类型常量——「单类型定位」菜单项的类型、标签与上报间隔。
 */
public final class DeviceType {

    /** 人员定位类型 */
    public static final String TYPE_PERSON = "person";
    /** 车辆定位类型 */
    public static final String TYPE_VEHICLE = "vehicle";
    /**
     * 「单类型定位」菜单可选类型列表。
     * 索引与 {@link #DISPLAY_LABELS} 一一对齐，用作对话框选中下标。
     */
    public static final String[] ALL_TYPES = {TYPE_PERSON, TYPE_VEHICLE};

    /** 单类型定位菜单项显示文案（索引与 {@link #ALL_TYPES} 一一对齐）。 */
    public static final String[] DISPLAY_LABELS = {"人员", "车辆"};

    /** 缺省上报间隔（非 person/vehicle 类型时） */
    private static final int INTERVAL_DEFAULT_SEC = 60;
    /** 人员上报间隔 */
    public static final int INTERVAL_PERSON_SEC = 30;
    /** 车辆上报间隔 */
    public static final int INTERVAL_VEHICLE_SEC = 10;

    private DeviceType() {}

    /** 默认类型。 */
    public static final String DEFAULT_TYPE = TYPE_PERSON;
    /** 非 person/vehicle 类型的显示标签。 */
    private static final String LABEL_NONE = "工牌";
    private static final String TYPE_NONE = "none";

    /** 类型→用户可见标签。 */
    public static String displayLabel(String deviceType) {
        // Calling equals on the constant makes null input safe; null falls through to LABEL_NONE.
        if (TYPE_PERSON.equals(deviceType)) return "人员";
        if (TYPE_VEHICLE.equals(deviceType)) return "车辆";
        return LABEL_NONE;
    }

    /** 类型→上报间隔（秒）。 */
    public static int intervalByType(String deviceType) {
        // Matching is case-sensitive: "vehicle" gives 10, but "Vehicle" gives the 60 s default.
        if (TYPE_PERSON.equals(deviceType)) return INTERVAL_PERSON_SEC;
        if (TYPE_VEHICLE.equals(deviceType)) return INTERVAL_VEHICLE_SEC;
        return INTERVAL_DEFAULT_SEC;
    }

    /**
     * 当前类型是否启用定位（person/vehicle 启用，其他不启用）。
     */
    public static boolean isActiveType(String deviceType) {
        return TYPE_PERSON.equals(deviceType) || TYPE_VEHICLE.equals(deviceType);
    }

    /**
     * 从类型常量找对话框下标。
     * 找不到返回 0（person）。
     */
    public static int indexOfType(String deviceType) {
        // An unknown or null type returns 0, so the dialog preselects person, which matches
        // DEFAULT_TYPE.
        for (int i = 0; i < ALL_TYPES.length; i++) {
            if (ALL_TYPES[i].equals(deviceType)) return i;
        }
        return 0;
    }
}
