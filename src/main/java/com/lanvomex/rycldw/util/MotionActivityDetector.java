package com.lanvomex.rycldw.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

/**
 * 自建"运动活动检测"封装, 内部用两个低功耗 sensor:
 * <ul>
 *   <li>{@link Sensor#TYPE_STATIONARY_DETECT}: device 静止时一次性回调 → 我们识别为 STATIONARY</li>
 *   <li>{@link Sensor#TYPE_SIGNIFICANT_MOTION}: device 显著运动时一次性回调 → 我们识别为 MOVING</li>
 * </ul>
 *
 * <p>这两个都是 trigger 模式: 触发一次就需要重新 arm。本类收到任一回调后立即 re-arm,
 * 保证下次低功耗事件仍能被收到。</p>
 *
 * <p>使用方式:
 * <pre>
 * MotionActivityDetector detector = new MotionActivityDetector(context, new MotionActivityDetector.Callback() {
 *     public void onStationaryDetected() { switchStrategy(STATIONARY); }
 *     public void onSignificantMotion() { switchStrategy(MOVING); }
 * });
 * detector.registerStationaryDetect();
 * ... 切到 STATIONARY 后
 * detector.registerSignificantMotion();
 * ...
 * detector.unregisterAll();
 * </pre></p>
 */
public class MotionActivityDetector {

    /**
     * Fixed log tag for every message from this detector.
     */
    private static final String TAG = "MotionActivityDetector";

    /** 业务接口, 调用方通过此回调切换 STATIONARY ↔ MOVING 策略。 */
    public interface Callback {
        /** device 静止, 应切到 STATIONARY 策略。 */
        void onStationaryDetected();

        /** device 显著运动, 应切到 MOVING 策略。 */
        void onSignificantMotion();
    }

    private final SensorManager sensorManager;
    private final Sensor significantMotionSensor;   // 可能为 null (设备不支持)
    private final Sensor stationaryDetectSensor;    // Android 10+ 才有, 旧机器为 null
    private final Callback callback;

    /** 当前是否已 arm 着 SIGNIFICANT_MOTION (避免重复注册)。 */
    private boolean significantMotionArmed = false;

    /** 当前是否已 arm 着 STATIONARY_DETECT。 */
    private boolean stationaryDetectArmed = false;

    /**
     * One listener serves both sensors, so onTrigger tells them apart by sensor type. Each trigger
     * re-arms its sensor before the callback runs, so an unregister call made from inside the
     * callback cancels it, and a register call finds it armed.
     */
    private final TriggerEventListener triggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            // Events with no sensor are dropped because the type check below needs one.
            if (event == null || event.sensor == null) return;
            if (event.sensor.getType() == Sensor.TYPE_STATIONARY_DETECT) {
                LogUtil.i(TAG, "TYPE_STATIONARY_DETECT 触发: device 静止");
                // A trigger sensor fires once and then disarms itself, so the flag must drop
                // before re-arming.
                stationaryDetectArmed = false;
                // 重新 arm
                armStationaryDetect();
                callback.onStationaryDetected();
            } else if (event.sensor.getType() == Sensor.TYPE_SIGNIFICANT_MOTION) {
                LogUtil.i(TAG, "TYPE_SIGNIFICANT_MOTION 触发: device 显著运动");
                significantMotionArmed = false;
                // 重新 arm
                armSignificantMotion();
                callback.onSignificantMotion();
            }
        }
    };

    public MotionActivityDetector(Context context, Callback callback) {
        this.callback = callback;
        // Every later call checks sensorManager, so a null service leaves the detector inert
        // instead of failing.
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.significantMotionSensor = sensorManager != null
                ? sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
                : null;
        // Looked up only on Android 10 (Q) and above. On older versions the field stays null, and
        // register and arm return without doing anything.
        this.stationaryDetectSensor = (sensorManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ? sensorManager.getDefaultSensor(Sensor.TYPE_STATIONARY_DETECT)
                : null;
    }

    /** 启动 STATIONARY_DETECT 监听 (典型: 切到 MOVING 策略时调)。 */
    public void registerStationaryDetect() {
        // Returns early if already armed, so repeated calls never stack requests. A missing sensor
        // makes this a silent no-op.
        if (stationaryDetectArmed || stationaryDetectSensor == null) return;
        armStationaryDetect();
    }

    public void unregisterStationaryDetect() {
        // Cancels only while armed. After a failed arm the flag is false, so there is nothing to
        // cancel.
        if (!stationaryDetectArmed || sensorManager == null) return;
        sensorManager.cancelTriggerSensor(triggerListener, stationaryDetectSensor);
        stationaryDetectArmed = false;
        LogUtil.i(TAG, "TYPE_STATIONARY_DETECT 已注销");
    }

    /** 启动 SIGNIFICANT_MOTION 监听 (典型: 切到 STATIONARY 策略时调)。 */
    public void registerSignificantMotion() {
        if (significantMotionArmed || significantMotionSensor == null) return;
        armSignificantMotion();
    }

    public void unregisterSignificantMotion() {
        if (!significantMotionArmed || sensorManager == null) return;
        sensorManager.cancelTriggerSensor(triggerListener, significantMotionSensor);
        significantMotionArmed = false;
        LogUtil.i(TAG, "TYPE_SIGNIFICANT_MOTION 已注销");
    }

    /** 解绑所有监听。 */
    public void unregisterAll() {
        // The two sensors are independent, so the order does not matter. Each call is a no-op when
        // its sensor is not armed.
        unregisterStationaryDetect();
        unregisterSignificantMotion();
    }

    private void armStationaryDetect() {
        if (sensorManager == null || stationaryDetectSensor == null) return;
        boolean ok = sensorManager.requestTriggerSensor(triggerListener, stationaryDetectSensor);
        if (ok) {
            stationaryDetectArmed = true;
            LogUtil.i(TAG, "TYPE_STATIONARY_DETECT 已注册 (MOVING)");
        } else {
            // Set false explicitly so a later registerStationaryDetect can retry the arm.
            stationaryDetectArmed = false;
            // requestTriggerSensor 返回 false 时显式 warn, 以便在 logcat 里看到 STATIONARY 检测不可用
            LogUtil.w(TAG, "TYPE_STATIONARY_DETECT arm 失败! requestTriggerSensor 返回 false, sensor=" +
                    stationaryDetectSensor.getName());
        }
    }

    private void armSignificantMotion() {
        if (sensorManager == null || significantMotionSensor == null) return;
        boolean ok = sensorManager.requestTriggerSensor(triggerListener, significantMotionSensor);
        if (ok) {
            significantMotionArmed = true;
            LogUtil.i(TAG, "TYPE_SIGNIFICANT_MOTION 已注册 (STATIONARY)");
        } else {
            significantMotionArmed = false;
            LogUtil.w(TAG, "TYPE_SIGNIFICANT_MOTION arm 失败! requestTriggerSensor 返回 false, sensor=" +
                    significantMotionSensor.getName());
        }
    }
}
