/*
 * Turns a stream of GPS fixes and a few outside events into one of three motion states, and maps
 * the state to a suggested location interval. A fix from onLocation is used only if detection is
 * enabled, accuracy is under 50 m, its time is within 30 s of the wall clock and the last
 * satellite count is at least 4. Each used fix first feeds the person straight-course baseline, a
 * sliding window of samples estimated by CourseEstimator, and then handleTurningPhase. That method
 * moves between straight, turn verification, STABLE turning and exit verification using bearing
 * steps, accumulated turn angle, displacement and speed. STATIONARY is entered only through
 * onStationaryDetected; it is left through onSignificantMotion, the satellite-count timeout,
 * disabling detection or a device-type change, and the transition helpers reset the instance
 * fields each state relies on.
 */
package com.lanvomex.rycldw.util;

import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * 运动检测状态机：静止 / 直行 / 转向。
 *
 * 根据 GPS fix（精度、卫星数、航向、速度）在各状态之间切换，并给出建议的定位间隔。
 * 转向状态内部再分为 ENTER_VERIFY / STABLE / EXIT_VERIFY 三个子阶段。
 */
public class MotionDetector {

    private static final String TAG = "MotionDetector";

    // ─── 状态定义 ───

    public enum State {
        STATIONARY,       // 静止
        MOVING_STRAIGHT,  // 移动中直行
        MOVING_TURNING    // 移动中转向
    }

    /**
     * Sub-phase of MOVING_TURNING; every transition out of turning sets it back to NONE, and
     * STATIONARY is entered only from MOVING_STRAIGHT, so outside turning it stays NONE.
     */
    public enum TurningPhase {
        NONE,          // 非转向
        ENTER_VERIFY,  // 转向初期验证
        STABLE,        // 真转向确认
        EXIT_VERIFY    // 退出验证（连续 exitFusedBearingFixCount 次 bearing 变化 < 20° 才退出）
    }

    // ─── 参数 ───

    public static final float ACCURACY_GATE_M = 50f;
    private static final float B_DRIFT_DELTA_MIN_DEG = 5f;
    private static final int B_DRIFT_THRESHOLD = 2;
    /**
     * Used twice: in STABLE a bearing step under this ends the turn at once, and in EXIT_VERIFY
     * each step under it counts toward exitFusedBearingFixCount.
     */
    public static final float EXIT_BEARING_DEG = 20f;
    /**
     * Wall-clock gap between processed fixes beyond which vehicle ENTER_VERIFY treats the bearing
     * as stale and carries the last accumulated angle over instead of recomputing it.
     */
    private static final long FUSED_FIX_MAX_AGE_MS = 2000L;
    /**
     * Minimum recent turning rate in deg/s once the accumulated angle has reached 20°; example:
     * accum rising from 22° to 24° over 1000 ms is 2°/s, below 2.5, so verification ends.
     */
    private static final float RECENT_DELTA_MIN_DEG_PER_S = 2.5f;
    /**
     * Late promotion requires an average rate of at least LATE_PROMOTION_MIN_RATE_DEG_PER_S only
     * once the accumulated angle is this large.
     */
    private static final float LATE_PROMOTION_RATE_CHECK_MIN_DEG = 15f;
    /**
     * Together with the next constant, blocks the first late promotion of a turn when the pre-turn
     * speed was above 0.5 m/s and the accumulated angle has already reached 80°.
     */
    private static final float LATE_PROMOTION_FAST_WALK_MAX_TURN_DEG = 80f;
    private static final float LATE_PROMOTION_FAST_WALK_MIN_MPS = 0.5f;
    private static final float AZIMUTH_DELTA_MIN_DEG = 10f;
    public static final float PERSON_AZIMUTH_DEGENERATE_PITCH_DEG = 75f;
    public static final float PERSON_COURSE_TURN_THRESHOLD_DEG = 25f;
    /**
     * Person verification waits for this much time since the trigger and for
     * PERSON_COURSE_VERIFY_MIN_FRESH_FIXES fresh fixes; the same pair also gates the straight
     * baseline as window span and sample count.
     */
    public static final long PERSON_COURSE_VERIFY_MIN_ELAPSED_MS = 2500L;
    public static final int PERSON_COURSE_VERIFY_MIN_FRESH_FIXES = 3;
    /**
     * Hard limit measured from personVerifyStartMs; it is checked before the fix itself is
     * examined, so stale or inaccurate fixes still end verification after 6 s.
     */
    public static final long PERSON_COURSE_VERIFY_TIMEOUT_MS = 6000L;
    public static final int PERSON_COURSE_WARMUP_MIN_VALID_BASELINES = 1;
    /**
     * If a warmup runs this long with no valid baseline, person turn triggers are blocked until
     * the next valid baseline.
     */
    public static final long PERSON_COURSE_WARMUP_TIMEOUT_MS = 15_000L;
    public static final long PERSON_DEVICE_MOTION_BLOCK_MS = 2000L;
    public static final float PERSON_DEVICE_MOTION_MAX_RATE_DEG_PER_S = 500f;
    public static final float PERSON_ENTER_BEARING_ACCUM_DEG = 25f;
    /**
     * Minimum bearing step between two consecutive processed fixes to start a person turn;
     * vehicles use VEHICLE_ENTER_BEARING_DEG.
     */
    public static final float PERSON_ENTER_BEARING_DEG = 60f;
    public static final float PERSON_ENTER_BEARING_MAX_DEG = 180f;
    public static final float PERSON_ENTER_ROTATION_DEG_PER_S = 10f;
    public static final float PERSON_ENTER_VERIFY_DEVICE_ROTATION_DEG = 20f;
    public static final float PERSON_ENTER_VERIFY_EARLY_EXIT_DEG = 2f;
    public static final long PERSON_ENTER_VERIFY_EARLY_MS = 2500L;
    public static final float PERSON_ENTER_VERIFY_EARLY_RATE_DEG_PER_S = 5f;
    public static final float PERSON_ENTER_VERIFY_EARLY_STABLE_DEG = 10f;
    public static final int PERSON_ENTER_VERIFY_NOISE_FLIPS_THRESHOLD = 3;
    public static final long PERSON_ENTER_VERIFY_TIMEOUT_MS = 5000L;
    public static final int PERSON_ENTER_WINDOW_MS = 600;
    public static final int PERSON_EXIT_BEARING_FIX_COUNT = 2;
    public static final float PERSON_EXIT_ROTATION_DEG_PER_S = 18f;
    public static final int PERSON_EXIT_WINDOW_MS = 500;
    /**
     * Cap on the straight-course window; adding a 13th sample drops the oldest.
     */
    public static final int PERSON_STABLE_COURSE_WINDOW_MAX = 12;
    /**
     * Used both to prune window samples by fix time and to discard a baseline whose fix time is
     * older than this.
     */
    public static final long PERSON_STRAIGHT_BASELINE_MAX_AGE_MS = 120_000L;
    /**
     * After a confirmed person turn, no new person turn can be triggered for this long.
     */
    public static final long PERSON_TURN_CONFIRMED_COOLDOWN_MS = 15_000L;
    /**
     * Lower bound on speed when predicting travel in vehicle ENTER_VERIFY, so a reported speed of
     * 0 still expects 0.2 m per second.
     */
    public static final float ROTATION_SPEED_FLOOR_MPS = 0.2f;
    private static final long ROTATION_TRIGGER_COOLDOWN_MS = 2000L;
    /**
     * STATIONARY is left once the satellite count has stayed below 4 for more than this long,
     * measured across setSatelliteCount calls.
     */
    public static final long SAT_COUNT_BELOW_4_EXIT_THRESHOLD_MS = 30_000L;
    public static final int SENSOR_HZ = 50;
    /**
     * 20 ms per frame at 50 Hz; the frame-count windows derive from it, e.g. 600 ms / 20 = 30
     * frames.
     */
    public static final int SENSOR_FRAME_MS = 1000 / SENSOR_HZ;
    public static final float SPEED_THRESHOLD_PERSON_MPS = 1.5f;
    public static final float SPEED_THRESHOLD_VEHICLE_MPS = 8.0f;
    public static final long STATIONARY_INTERVAL_MS = 300_000L; // 5 分钟
    /**
     * Minimum gap between two late promotions; lastLatePromotionMs is 0 at the start of each turn,
     * so the first one always passes this check.
     */
    private static final long LATE_PROMOTION_COOLDOWN_MS = 5000L;
    private static final float LATE_PROMOTION_MIN_RATE_DEG_PER_S = 8.0f;
    public static final long TURNING_INTERVAL_MS = 1_000L;   // 转向状态 1 秒
    public static final long TURNING_SIGNAL_LOST_TIMEOUT_MS = 60_000L;
    public static final long TURNING_SIGNAL_LOST_TIMEOUT_MS_VEHICLE = 60_000L;
    /**
     * Speed below which a turn is abandoned once 3 s have passed since the trigger; setDeviceType
     * picks the person or vehicle value.
     */
    public static final float TURNING_SPEED_EXIT_MPS_PERSON = 0.3f;
    public static final float TURNING_SPEED_EXIT_MPS_VEHICLE = 1.0f;
    /**
     * A vehicle enters turn verification on a bearing step of only 10° between consecutive fixes.
     */
    public static final float VEHICLE_ENTER_BEARING_DEG = 10f;
    public static final float VEHICLE_ENTER_ROTATION_DEG_PER_S = 12f;
    public static final int VEHICLE_ENTER_WINDOW_MS = 500;
    public static final int VEHICLE_EXIT_BEARING_FIX_COUNT = 2;
    public static final float VEHICLE_EXIT_ROTATION_DEG_PER_S = 6f;
    public static final int VEHICLE_EXIT_WINDOW_MS = 1000;

    // ─── 当前状态（默认直接为 MOVING_STRAIGHT） ───

    private State state = State.MOVING_STRAIGHT;
    private TurningPhase turningPhase = TurningPhase.NONE;

    // ─── GPS 信号 ───

    private Location lastAccurateLoc = null;
    /** 上次精度达标时间（SystemClock） */
    private long lastAccurateFixTime = 0;
    /**
     * Last value passed to setSatelliteCount; it starts at 0, so onLocation discards every fix
     * until a count of at least 4 has been reported.
     */
    private int lastSatelliteCount = 0;
    /**
     * elapsedRealtime when the count first dropped below 4 while stationary; 0 means no low-count
     * run is being timed.
     */
    private long satCountBelow4SinceMs  = 0;

    // ─── 转向检测 ───

    private int enterRotationConfirmCount = 0;

    private int   exitRotationConfirmCount = 0;
    /**
     * Consecutive EXIT_VERIFY fixes whose bearing step stayed under EXIT_BEARING_DEG.
     */
    private int   stableBearingCount  = 0;
    /**
     * NaN until the first fix handled in vehicle ENTER_VERIFY; that first fix only records the
     * start location, time and bearing, and later fixes do the checks. Straight transitions reset
     * it, so each verification starts fresh.
     */
    private float enterBearingLastFix = Float.NaN;

    /** 上次融合航向角（NaN 表示无历史） */
    private float lastFusedBearing = Float.NaN;

    /** STABLE 进入时间戳（SystemClock） */
    private long stableEnterMs = 0;

    /** STABLE 阶段上一次的 bearing 基准 */
    private float lastFusedBearingInStable = Float.NaN;

    /** 转向前 bearing */
    private float  preTurnBearing = Float.NaN;

    /** 转向前速度（-1 表示未知） */
    private float preTurnSpeed = -1f;

    /**
     * Previous bearing inside ENTER_VERIFY and the two latest single-step changes (absolute) with
     * their directions (±1, or 0 within 0.5°); two steps over 5° in the same direction mean the
     * turn is still swinging, which postpones a decision.
     */
    private float lastBearingInTurn = Float.NaN;
    private float lastBearingDelta1 = 0f;
    private float lastBearingDelta2 = 0f;
    private int   lastBearingSign1  = 0;
    private int   lastBearingSign2  = 0;

    /**
     * Time a turn was triggered; the low-speed exit waits 3 s after it, and leaving a turn does
     * not clear it.
     */
    private long lastRotationTriggerMs = 0;

    /** 方向翻转次数 */
    private int   turnDirectionFlipCount = 0;

    /** 上一次非零方向 sign（+1/-1，0 表示尚未记录） */
    private float lastTurnSign           = 0f;

    /** 上次累计转角 */
    private float lastAccumDelta          = 0f;

    /** 上次累计转角的记录时间 */
    private long  lastAccumDeltaTimeMs    = 0;

    /**
     * Reference location and time for the displacement check in vehicle ENTER_VERIFY; the location
     * is replaced by each handled fix while the time stays at the first one.
     */
    private Location rotationCheckStartLoc = null;
    private long rotationCheckStartMs = 0;

    /**
     * Time of the last late promotion in this turn; 0, which leaving a turn restores, relaxes the
     * fast-walk guard and satisfies the cooldown.
     */
    private long lastLatePromotionMs        = 0;

    /** 上一次 bearing 融合时间（用于检测 bearing 断档） */
    private long lastFusedFixTimeMs    = 0;

    // ─── 直行 course 基线 / 转向 course 校验（person） ───

    /** 直行 course 基线角度（0–360），NaN = 无效 */
    private float stableCourseDeg = Float.NaN;

    /** stableCourseDeg 对应 fix 时间（ms） */
    private long stableCourseFixTimeMs = 0;

    /** stableCourseDeg 生成时间（SystemClock） */
    private long stableCourseGeneratedAtMs = 0;

    /** stableCourseDeg 对应样本数 */
    private int  stableCourseSampleCount = 0;

    /**
     * Baseline course and its fix time captured at the trigger; verification compares the
     * post-turn course against it and drops the turn if it is NaN.
     */
    private float preTurnCourseDeg = Float.NaN;
    private long preTurnCourseFixTimeMs = 0L;
    /**
     * Fresh fixes collected during person verification; after a confirmed turn they seed
     * stableCourseWindow.
     */
    private final ArrayList<CourseEstimator.Sample> personVerifySamples = new ArrayList<>();
    private int personVerifyFreshFixCount = 0;
    private long personVerifyStartMs = 0L;
    /**
     * elapsedRealtime of the last confirmed person turn, for the 15 s trigger cooldown; none of
     * the transition helpers reset it.
     */
    private long lastConfirmedPersonTurnMs = 0;
    /**
     * True while a new straight baseline is being built; it shortens suggestIntervalMs to 1 s and
     * ends after the required valid baselines, a confirmed turn or the timeout.
     */
    private boolean personCourseWarmupActive = false;
    private long personCourseWarmupStartMs = 0L;
    private int personCourseWarmupBaselineCount = 0;
    /**
     * Set when a warmup times out with no baseline; blocks person turn triggers until any valid
     * baseline clears it.
     */
    private boolean personCourseVerifyDisabledUntilBaseline = false;
    private long personDeviceMotionBlockUntilMs = 0L;

    // ─── 设备类型相关参数 ───

    private float speedThresholdMps      = SPEED_THRESHOLD_PERSON_MPS;
    private boolean motionDetectionEnabled = true;
    private float enterRotationDegPerS = PERSON_ENTER_ROTATION_DEG_PER_S;
    private int   enterRotationWindowFrames = PERSON_ENTER_WINDOW_MS / SENSOR_FRAME_MS;
    private float exitRotationDegPerS = PERSON_EXIT_ROTATION_DEG_PER_S;
    private int   exitRotationWindowFrames = PERSON_EXIT_WINDOW_MS / SENSOR_FRAME_MS;
    /**
     * Number of consecutive small-step fixes EXIT_VERIFY needs; 2 for both device types.
     */
    private int exitFusedBearingFixCount = PERSON_EXIT_BEARING_FIX_COUNT;
    private float turningSpeedExitMps = TURNING_SPEED_EXIT_MPS_PERSON;
    /**
     * How long a turn survives while every incoming fix fails the accuracy gate before it is
     * forced back to straight.
     */
    private long turningSignalLostTimeoutMs = TURNING_SIGNAL_LOST_TIMEOUT_MS;

    /** 当前类型 */
    private String deviceType = "person";

    /** 基线失败记录时间（限频用） */
    private long lastBaselineFailureLogMs = 0;

    /**
     * Recent fresh, accurate fixes taken in MOVING_STRAIGHT for estimating the straight baseline;
     * bounded both by count and by fix age.
     */
    private final ArrayList<CourseEstimator.Sample> stableCourseWindow = new ArrayList<>();
    /**
     * Last invalid-course reason logged during verification, with its time, so the same reason is
     * logged at most once per 1.5 s.
     */
    private String lastCourseVerifyRejectReason = "";
    private long lastCourseVerifyRejectLogMs = 0;

    // ─── Public API ───

    public void setSatelliteCount(int count) {
        // Always stored first: onLocation rejects fixes while this is below 4, in every state.
        this.lastSatelliteCount = count;
        // Only STATIONARY runs the low-count timer; any other state clears it at once.
        if (state == State.STATIONARY) {
            long nowMs = SystemClock.elapsedRealtime();
            if (count < 4) {
                // The timer starts on the first low report and is checked only on later calls, so
                // reports at 0 s and 31 s, both below 4, leave stationary on the second; a report
                // of 4 or more in between restarts the timer.
                if (satCountBelow4SinceMs == 0) {
                    satCountBelow4SinceMs = nowMs;
                } else if (nowMs - satCountBelow4SinceMs > SAT_COUNT_BELOW_4_EXIT_THRESHOLD_MS) {
                    // Reached only from STATIONARY, so for a person this also starts a baseline
                    // warmup.
                    transitionToStraight();
                    satCountBelow4SinceMs = 0;
                }
            } else {
                satCountBelow4SinceMs = 0;
            }
        } else {
            satCountBelow4SinceMs = 0;
        }
    }

    public void setMotionDetectionEnabled(boolean enabled) {
        // Repeating the current setting does nothing, so enabling twice does not restart a warmup.
        if (motionDetectionEnabled == enabled) return;
        motionDetectionEnabled = enabled;
        if (!enabled) {
            // Forces straight from any state and then drops all person course data, including any
            // warmup that transitionToStraight has just started.
            transitionToStraight();
            clearPersonCourseVerifierFields();
            enterRotationConfirmCount = 0;
            lastRotationTriggerMs = 0;
            return;
        }
        if ("person".equals(deviceType)) {
            // Re-enabling a person starts a fresh baseline, because fixes were ignored while
            // detection was off.
            beginPersonStraightCourseWarmup("setMotionDetectionEnabled(true)");
        }
    }

    public boolean isMotionDetectionEnabled() {
        return motionDetectionEnabled;
    }

    public void beginPersonStraightCourseWarmup(String reason) {
        // Does nothing while a warmup runs, so a second call keeps the first start time and does
        // not extend the 15 s timeout.
        if (personCourseWarmupActive) return;
        personCourseWarmupActive = true;
        personCourseWarmupStartMs = SystemClock.elapsedRealtime();
        personCourseWarmupBaselineCount = 0;
        stableCourseWindow.clear();
        stableCourseDeg = Float.NaN;
        stableCourseFixTimeMs = 0;
        stableCourseGeneratedAtMs = 0;
        stableCourseSampleCount = 0;
        // Clears the block so turn triggers are blocked again only if this warmup also times out.
        personCourseVerifyDisabledUntilBaseline = false;
    }

    public void setDeviceType(String type) {
        // 未知类型一律按 person 处理
        if (type == null || type.isEmpty() || (!"person".equals(type) && !"vehicle".equals(type))) {
            type = "person";
        }
        // Read before the field is overwritten so the resets below run only on a real
        // person/vehicle switch; setting the same type again only rewrites the thresholds.
        boolean wasVehicle = "vehicle".equals(this.deviceType);
        this.deviceType = type;
        boolean isVehicle = "vehicle".equals(type);

        if (isVehicle) {
            speedThresholdMps     = SPEED_THRESHOLD_VEHICLE_MPS;
            enterRotationDegPerS  = VEHICLE_ENTER_ROTATION_DEG_PER_S;
            // Frame counts divide by SENSOR_FRAME_MS (20): vehicle enter 500/20 = 25 and exit
            // 1000/20 = 50; person enter 600/20 = 30 and exit 500/20 = 25.
            enterRotationWindowFrames = VEHICLE_ENTER_WINDOW_MS / SENSOR_FRAME_MS;
            exitRotationDegPerS   = VEHICLE_EXIT_ROTATION_DEG_PER_S;
            exitRotationWindowFrames  = VEHICLE_EXIT_WINDOW_MS / SENSOR_FRAME_MS;
            exitFusedBearingFixCount  = VEHICLE_EXIT_BEARING_FIX_COUNT;
            turningSpeedExitMps   = TURNING_SPEED_EXIT_MPS_VEHICLE;
            turningSignalLostTimeoutMs = TURNING_SIGNAL_LOST_TIMEOUT_MS_VEHICLE;
        } else {
            speedThresholdMps     = SPEED_THRESHOLD_PERSON_MPS;
            enterRotationDegPerS = PERSON_ENTER_ROTATION_DEG_PER_S;
            enterRotationWindowFrames = PERSON_ENTER_WINDOW_MS / SENSOR_FRAME_MS;
            exitRotationDegPerS   = PERSON_EXIT_ROTATION_DEG_PER_S;
            exitRotationWindowFrames  = PERSON_EXIT_WINDOW_MS / SENSOR_FRAME_MS;
            exitFusedBearingFixCount  = PERSON_EXIT_BEARING_FIX_COUNT;
            turningSpeedExitMps   = TURNING_SPEED_EXIT_MPS_PERSON;
            turningSignalLostTimeoutMs = TURNING_SIGNAL_LOST_TIMEOUT_MS;
        }

        // 仅在类型真变化时重置
        if (state == State.STATIONARY && wasVehicle != isVehicle) {
            transitionToStraight();
        }
        if (wasVehicle != isVehicle) {
            // Course samples and baselines built under one type are not carried into the other.
            clearPersonCourseVerifierFields();
        }
    }

    /**
     * Drops every person course baseline, verification sample and warmup flag; unlike the
     * transition helpers it changes neither state nor turningPhase.
     */
    private void clearPersonCourseVerifierFields() {
        stableCourseDeg = Float.NaN;
        stableCourseFixTimeMs = 0;
        stableCourseGeneratedAtMs = 0;
        stableCourseSampleCount = 0;
        stableCourseWindow.clear();
        preTurnCourseDeg = Float.NaN;
        preTurnCourseFixTimeMs = 0;
        personVerifySamples.clear();
        personVerifyFreshFixCount = 0;
        personVerifyStartMs = 0;
        personCourseWarmupActive = false;
        personCourseWarmupStartMs = 0;
        personCourseWarmupBaselineCount = 0;
        personCourseVerifyDisabledUntilBaseline = false;
        personDeviceMotionBlockUntilMs = 0;
    }

    /**
     * The person baseline is updated before the turn state machine runs, so a trigger on this fix
     * captures a baseline that already includes it.
     */
    public void onLocation(Location loc) {
        if (!motionDetectionEnabled) return;
        // A rejected fix does not refresh lastAccurateFixTime, so the signal-lost timeout counts
        // from the last good fix. A value of 0 means no fix has been accepted yet, so there is no
        // timeout.
        if (loc.getAccuracy() >= ACCURACY_GATE_M) {
            // 精度不达标：转向中长时间无可用 fix 时强制回退直行
            long primaryAge = SystemClock.elapsedRealtime() - lastAccurateFixTime;
            if (state == State.MOVING_TURNING && lastAccurateFixTime > 0
                    && primaryAge > turningSignalLostTimeoutMs) {
                transitionToStraightFromTurning();
            }
            return;
        }
        // Absolute difference, so a fix time more than 30 s ahead of the device clock is dropped
        // too; stale and low-satellite fixes still refresh lastAccurateFixTime, which holds off
        // the signal-lost timeout, but they are neither stored nor used.
        long elapsedMs = Math.abs(System.currentTimeMillis() - loc.getTime());
        if (elapsedMs > 30000) {
            lastAccurateFixTime = SystemClock.elapsedRealtime();
            return;
        }
        if (lastSatelliteCount < 4) {
            lastAccurateFixTime = SystemClock.elapsedRealtime();
            return;
        }
        lastAccurateFixTime = SystemClock.elapsedRealtime();
        // Stored before handleTurningPhase, whose ENTER_VERIFY wait reads its fix time.
        lastAccurateLoc = loc;
        if ("person".equals(deviceType)) {
            handlePersonStraightCourse(loc);
        }
        handleTurningPhase(loc);
    }

    /**
     * Maintains the person straight-course baseline from fresh fixes while in MOVING_STRAIGHT:
     * prunes and caps the window, replaces a baseline older than 120 s with a new warmup,
     * re-estimates once at least 3 samples span 2.5 s, and handles warmup completion or timeout.
     */
    private void handlePersonStraightCourse(Location loc) {
        if (state != State.MOVING_STRAIGHT) return;
        // Stricter than onLocation: the fix must be within 2 s of the wall clock and at most 30 m
        // accurate.
        if (Math.abs(System.currentTimeMillis() - loc.getTime()) > 2000 || loc.getAccuracy() > 30) return;

        long nowWall = System.currentTimeMillis();
        long cutoffMs = nowWall - PERSON_STRAIGHT_BASELINE_MAX_AGE_MS;
        // Window times are fix times, so pruning uses the wall clock; a sample whose fix time is
        // 121 s old is dropped here.
        while (!stableCourseWindow.isEmpty() && stableCourseWindow.get(0).timeMs < cutoffMs) {
            stableCourseWindow.remove(0);
        }
        long nowElapsed = SystemClock.elapsedRealtime();
        // 基线已超过 PERSON_STRAIGHT_BASELINE_MAX_AGE_MS → 作废并清窗口、启动 warmup 重建
        if (!personCourseWarmupActive
                && !Float.isNaN(stableCourseDeg)
                && stableCourseFixTimeMs > 0
                && (nowWall - stableCourseFixTimeMs) > PERSON_STRAIGHT_BASELINE_MAX_AGE_MS
                && "person".equals(deviceType)) {
            LogUtil.w(TAG, "COURSE_WARMUP: baseline 太陈旧 (age=" + ((nowWall - stableCourseFixTimeMs) / 1000)
                    + "s > " + (PERSON_STRAIGHT_BASELINE_MAX_AGE_MS / 1000)
                    + "s), 清空窗口 + 启动 warmup 重建");
            personCourseWarmupActive = true;
            personCourseWarmupStartMs = nowElapsed;
            personCourseWarmupBaselineCount = 0;
            stableCourseWindow.clear();
            stableCourseDeg = Float.NaN;
            stableCourseFixTimeMs = 0;
            stableCourseGeneratedAtMs = 0;
            stableCourseSampleCount = 0;
            personCourseVerifyDisabledUntilBaseline = false;
        }
        CourseEstimator.Sample sample = new CourseEstimator.Sample(
                loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getSpeed(), loc.getTime());
        // Keeps at most 12 samples; with the 3-sample minimum below, a baseline needs at least
        // three fresh fixes spanning 2.5 s.
        if (stableCourseWindow.size() >= PERSON_STABLE_COURSE_WINDOW_MAX) stableCourseWindow.remove(0);
        stableCourseWindow.add(sample);

        if (stableCourseWindow.size() >= PERSON_COURSE_VERIFY_MIN_FRESH_FIXES) {
            long spanMs = stableCourseWindow.get(stableCourseWindow.size() - 1).timeMs
                    - stableCourseWindow.get(0).timeMs;
            // Example: fix times 0, 1000 and 2600 ms give a 2600 ms span, enough; 0, 1000 and 2000
            // ms wait for another fix.
            if (spanMs >= PERSON_COURSE_VERIFY_MIN_ELAPSED_MS) {
                CourseEstimator.Result baseline = CourseEstimator.estimate(stableCourseWindow);
                // Every valid estimate replaces the baseline, so it follows the latest window of
                // up to 12 samples.
                if (baseline.valid) {
                    stableCourseDeg = baseline.courseDeg;
                    stableCourseFixTimeMs = loc.getTime();
                    stableCourseGeneratedAtMs = nowElapsed;
                    stableCourseSampleCount = baseline.sampleCount;
                    if (personCourseWarmupActive) {
                        personCourseWarmupBaselineCount++;
                        // With a minimum of 1, the first valid baseline ends the warmup.
                        if (personCourseWarmupBaselineCount >= PERSON_COURSE_WARMUP_MIN_VALID_BASELINES) {
                            personCourseWarmupActive = false;
                            personCourseVerifyDisabledUntilBaseline = false;
                        }
                    } else {
                        LogUtil.d(TAG, "STRAIGHT course 基线 建立/更新 (samples=" + baseline.sampleCount
                                + ", course=" + String.format("%.1f", baseline.courseDeg) + "\u00b0, disp="
                                + String.format("%.1f", baseline.displacementM) + "m, linearity="
                                + String.format("%.1f", baseline.linearityDeviationDeg) + "\u00b0)");
                    }
                    // Any valid baseline lifts the block set by a warmup timeout.
                    personCourseVerifyDisabledUntilBaseline = false;
                } else if (personCourseWarmupActive || nowElapsed - lastBaselineFailureLogMs > 5_000) {
                    lastBaselineFailureLogMs = nowElapsed;
                }
            }
        }
        // warmup 超时仍无有效基线 → 退出 warmup，转弯检测禁用到下次基线建立
        if (personCourseWarmupActive
                && SystemClock.elapsedRealtime() - personCourseWarmupStartMs
                        > PERSON_COURSE_WARMUP_TIMEOUT_MS
                && personCourseWarmupBaselineCount == 0) {
            LogUtil.w(TAG, "COURSE_WARMUP: 超时 " + PERSON_COURSE_WARMUP_TIMEOUT_MS
                    + "ms 仍无 valid baseline, 退出 warmup, 转弯检测禁用直到下次 baseline");
            personCourseWarmupActive = false;
            personCourseVerifyDisabledUntilBaseline = true;
        }
    }

    /**
     * Person ENTER_VERIFY: collects fresh fixes after a trigger and, once there are at least 3 and
     * 2.5 s have passed, compares the estimated post-turn course with the baseline captured at the
     * trigger. A difference of at least 25° confirms the turn and moves to STABLE; a smaller one,
     * a missing baseline or 6 s without a decision returns to straight.
     */
    private void handlePersonCourseVerify(Location loc) {
        long now = SystemClock.elapsedRealtime();
        long nowWall = System.currentTimeMillis();
        long verifyAge = now - personVerifyStartMs;
        // Checked first so verification ends even while fixes are stale, but it is evaluated only
        // when an accepted fix arrives.
        if (verifyAge >= PERSON_COURSE_VERIFY_TIMEOUT_MS) {
            transitionToStraightFromTurning();
            return;
        }
        long fixAge = Math.abs(nowWall - loc.getTime());
        // Skipped fixes are not counted, so the fresh count holds only recent, accurate fixes.
        if (fixAge > 2000 || loc.getAccuracy() > 30) {
            LogUtil.d(TAG, "COURSE_VERIFY: 陈旧/不准确 fix 跳过 (age=" + fixAge + "ms, accuracy="
                    + loc.getAccuracy() + "m), 等待下一 fresh fix");
            return;
        }
        CourseEstimator.Sample sample = new CourseEstimator.Sample(
                loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getSpeed(), loc.getTime());
        personVerifySamples.add(sample);
        personVerifyFreshFixCount++;
        // fresh fix 数量与经过时间都达标后才判定
        if (personVerifyFreshFixCount < PERSON_COURSE_VERIFY_MIN_FRESH_FIXES) {
            LogUtil.d(TAG, "COURSE_VERIFY: 累积中 (fresh=" + personVerifyFreshFixCount + "/"
                    + PERSON_COURSE_VERIFY_MIN_FRESH_FIXES + ", elapsed=" + verifyAge
                    + "ms/" + PERSON_COURSE_VERIFY_MIN_ELAPSED_MS + "ms, 等待 STABLE 判据)");
            return;
        }
        // Example: three fresh fixes within 2000 ms of the trigger keep waiting; a fourth at 2600
        // ms runs the estimate over all four.
        if (verifyAge < PERSON_COURSE_VERIFY_MIN_ELAPSED_MS) {
            LogUtil.d(TAG, "COURSE_VERIFY: 累积中 (fresh=" + personVerifyFreshFixCount + "/"
                    + PERSON_COURSE_VERIFY_MIN_FRESH_FIXES + ", elapsed=" + verifyAge
                    + "ms/" + PERSON_COURSE_VERIFY_MIN_ELAPSED_MS + "ms, 等待 STABLE 判据)");
            return;
        }
        // 当前窗口估计转向后 course
        CourseEstimator.Result post = CourseEstimator.estimate(personVerifySamples);
        // An invalid estimate keeps the samples and waits for more fresh fixes or the timeout.
        if (!post.valid) {
            String rejectName = post.rejectReason.name();
            // Logs at most once per 1.5 s unless the reason changes.
            if (!rejectName.equals(lastCourseVerifyRejectReason)
                    || now - lastCourseVerifyRejectLogMs > 1_500) {
                LogUtil.d(TAG, "COURSE_VERIFY: post-course invalid (reason=" + rejectName
                        + ", samples=" + post.sampleCount
                        + ", elapsed=" + verifyAge + "ms/" + PERSON_COURSE_VERIFY_TIMEOUT_MS
                        + "ms, disp=" + String.format("%.1f", post.displacementM) + "m/2.0m, linearity="
                        + String.format("%.1f", post.linearityDeviationDeg) + "\u00b0/150.0\u00b0"
                        + ", 继续收集, 等下一 fresh fix 或绝对超时)");
                lastCourseVerifyRejectReason = rejectName;
                lastCourseVerifyRejectLogMs = now;
            }
            return;
        }
        // With no baseline at trigger time the turn cannot be judged, so it is dropped rather than
        // assumed.
        if (Float.isNaN(preTurnCourseDeg)) {
            transitionToStraightFromTurning();
            return;
        }
        float courseDelta = CourseEstimator.absoluteAngleDelta(post.courseDeg, preTurnCourseDeg);
        // Example: a courseDelta of 40° confirms the turn; 15° sends it back to straight.
        if (courseDelta < PERSON_COURSE_TURN_THRESHOLD_DEG) {
            // 转向前后 course 偏差不足 → 非真转弯，回退直行
            transitionToStraightFromTurning();
            return;
        }
        // 确认转向：以转向后 course 作为新基线
        turningPhase = TurningPhase.STABLE;
        stableEnterMs = SystemClock.elapsedRealtime();
        // The current bearing becomes the reference for the STABLE step check on the next fix.
        lastFusedBearingInStable = loc.getBearing();
        // Starts the 15 s cooldown during which handleTurningPhase will not trigger another person
        // turn.
        lastConfirmedPersonTurnMs = SystemClock.elapsedRealtime();
        stableCourseDeg = post.courseDeg;
        stableCourseFixTimeMs = loc.getTime();
        stableCourseGeneratedAtMs = SystemClock.elapsedRealtime();
        stableCourseSampleCount = post.sampleCount;
        // Seeds the straight window with the post-turn samples; leaving the turn clears the window
        // again but keeps stableCourseDeg.
        stableCourseWindow.clear();
        stableCourseWindow.addAll(personVerifySamples);
        personVerifySamples.clear();
        // A confirmed turn also supplies a baseline, so it ends any warmup.
        if (personCourseWarmupActive) {
            personCourseWarmupActive = false;
            personCourseVerifyDisabledUntilBaseline = false;
        }
    }

    /**
     * Runs the turn state machine on one accepted fix. Person ENTER_VERIFY is handed to
     * handlePersonCourseVerify and returns early, so the ENTER_VERIFY branch here serves vehicles
     * only and lastFusedBearing is not updated during person verification. On paths that do not
     * return early, lastFusedBearing is set to this fix's bearing at the end for the next step
     * comparison.
     */
    private void handleTurningPhase(Location loc) {
        if ("person".equals(deviceType)
                && state == State.MOVING_TURNING && turningPhase == TurningPhase.ENTER_VERIFY) {
            handlePersonCourseVerify(loc);
            return;
        }

        float fusedBearing = loc.getBearing();
        long now        = SystemClock.elapsedRealtime();
        // Wall-clock gap since the previous fix that reached this point, or 0 for the very first;
        // it is measured before the timestamp is overwritten.
        long fusedAge = lastFusedFixTimeMs > 0
                ? (System.currentTimeMillis() - lastFusedFixTimeMs) : 0;
        lastFusedFixTimeMs = System.currentTimeMillis();

        // 转向中速度过低且距上次触发足够久 → 回退直行
        if (state == State.MOVING_TURNING
                && loc.getSpeed() < turningSpeedExitMps
                && now - lastRotationTriggerMs > 3000L) {
            transitionToStraightFromTurning();
            return;
        }

        // Vehicle turn verification; the first fix after the trigger takes the NaN branch, later
        // fixes take the else branch.
        if (state == State.MOVING_TURNING && turningPhase == TurningPhase.ENTER_VERIFY) {
            if (Float.isNaN(enterBearingLastFix)) {
                // 实际位移明显小于按速度推算的距离 → 视为原地误判
                if (rotationCheckStartLoc != null) {
                    float rotDistM = rotationCheckStartLoc.distanceTo(loc);
                    long rotElapsedMs = SystemClock.elapsedRealtime() - rotationCheckStartMs;
                    if (rotElapsedMs >= 100) {
                        float rotDurationSec = rotElapsedMs / 1000f;
                        float effectiveSpeed = Math.max(loc.getSpeed(), ROTATION_SPEED_FLOOR_MPS);
                        float expectedDistM = effectiveSpeed * rotDurationSec;
                        if (rotDistM < expectedDistM * 0.5f) {
                            transitionToStraightFromTurning();
                            return;
                        }
                    }
                }
                enterBearingLastFix = fusedBearing;
                rotationCheckStartLoc = loc;
                rotationCheckStartMs = SystemClock.elapsedRealtime();
            } else {
                if (rotationCheckStartLoc != null) {
                    float rotDistM = rotationCheckStartLoc.distanceTo(loc);
                    long rotElapsedMs = SystemClock.elapsedRealtime() - rotationCheckStartMs;
                    float effectiveSpeed = Math.max(loc.getSpeed(), ROTATION_SPEED_FLOOR_MPS);
                    float expectedDistM = effectiveSpeed * (rotElapsedMs / 1000f);
                    // Expected travel is the floored speed times the time since verification
                    // began; covering under 15% of it ends the turn. Example: 10 m/s after 2 s
                    // expects 20 m, so less than 3 m from rotationCheckStartLoc aborts.
                    if (rotElapsedMs > 0 && rotDistM < expectedDistM * 0.15f) {
                        transitionToStraightFromTurning();
                        return;
                    }
                }
                long rotElapsedMs = SystemClock.elapsedRealtime() - rotationCheckStartMs;
                float deltaBearing;
                float accumDelta;
                float currentSign = 0f;
                if (fusedAge > FUSED_FIX_MAX_AGE_MS) {
                    // bearing 断档：沿用上次累计转角
                    if (lastAccumDeltaTimeMs > 0 && System.currentTimeMillis() - lastAccumDeltaTimeMs > 0) {
                        accumDelta = lastAccumDelta;
                    } else {
                        accumDelta = 0f;
                    }
                    deltaBearing = 0f;
                } else {
                    // 相对转向前 bearing 的转角，归一化到 [-180, 180)
                    deltaBearing = ((fusedBearing - preTurnBearing + 540f) % 360f) - 180f;
                    // Example: preTurnBearing 350° and bearing 10° give (10 - 350 + 540) % 360 -
                    // 180 = 20°, so accumDelta is 20 and the sign is +1; within ±2° the sign stays
                    // 0 and does not count toward flips.
                    accumDelta = Math.abs(deltaBearing);
                    if (deltaBearing > 2f) currentSign = +1f;
                    else if (deltaBearing < -2f) currentSign = -1f;
                }
                // 方向翻转计数
                if (lastTurnSign != 0f && currentSign != 0f && currentSign != lastTurnSign)
                    turnDirectionFlipCount++;
                // Only non-zero signs are remembered, so a run of +1, 0, -1 still counts as one
                // flip.
                if (currentSign != 0f) lastTurnSign = currentSign;
                // 记录最近两次单步 bearing 变化及方向
                if (fusedAge <= FUSED_FIX_MAX_AGE_MS && turningPhase == TurningPhase.ENTER_VERIFY) {
                    if (!Float.isNaN(lastBearingInTurn)) {
                        float delta = ((fusedBearing - lastBearingInTurn + 540f) % 360f) - 180f;
                        float absDelta = Math.abs(delta);
                        int sign = 0;
                        if (delta > 0.5f) sign = 1;
                        else if (delta < -0.5f) sign = -1;
                        lastBearingDelta2 = lastBearingDelta1;
                        lastBearingSign2  = lastBearingSign1;
                        lastBearingDelta1 = absDelta;
                        lastBearingSign1  = sign;
                    }
                    lastBearingInTurn = fusedBearing;
                }
                // The checks in this block start only 2.5 s after verification began.
                if (rotElapsedMs >= 2500) {
                    // Three or more direction reversals are treated as bearing noise rather than a
                    // turn.
                    if (turnDirectionFlipCount >= 3) {
                        transitionToStraightFromTurning();
                        return;
                    }
                    if (accumDelta < 2f) {
                        transitionToStraightFromTurning();
                        return;
                    }
                    long nowMs = SystemClock.elapsedRealtime();
                    // Rate since the previous check; it needs a prior record, so the first check
                    // after 2.5 s only records. Example: 22° recorded 1000 ms ago and 23° now is
                    // 1°/s, under 2.5, and with accum at least 20 the turn is abandoned.
                    if (lastAccumDeltaTimeMs > 0 && (nowMs - lastAccumDeltaTimeMs) > 0) {
                        float increment = (accumDelta - lastAccumDelta) * 1000f / (nowMs - lastAccumDeltaTimeMs);
                        if (increment < RECENT_DELTA_MIN_DEG_PER_S
                            && accumDelta >= 20f) {
                            transitionToStraightFromTurning();
                            return;
                        }
                    }
                    // Recorded on every check after 2.5 s, before the waits below, so the next
                    // rate is measured from here.
                    lastAccumDelta = accumDelta;
                    lastAccumDeltaTimeMs = nowMs;
                    // Average rate over the whole verification: 15° after 3000 ms is 5°/s.
                    float recentDeltaPerS = accumDelta * 1000f / rotElapsedMs;
                    // A recent accurate fix with less than 25° turned defers the decision to a
                    // later fix.
                    if (lastAccurateLoc != null
                        && (System.currentTimeMillis() - lastAccurateLoc.getTime()) < 10000L
                        && accumDelta < 25f) {
                        return;
                    }
                    // Two consecutive same-direction steps over 5° mean the bearing is still
                    // swinging, so promotion waits.
                    if (lastBearingDelta1 > 5f && lastBearingDelta2 > 5f
                        && lastBearingSign1 == lastBearingSign2 && lastBearingSign1 != 0) {
                        return;
                    }
                    // Needs 10° at an average of 5°/s; example: 30° after 4000 ms is 7.5°/s and
                    // promotes to STABLE.
                    if (accumDelta >= 10f && recentDeltaPerS >= 5f) {
                        turningPhase = TurningPhase.STABLE;
                        stableEnterMs = SystemClock.elapsedRealtime();
                        // lastFusedBearing still holds the previous fix's bearing here, because it
                        // is updated only at the end of the method.
                        lastFusedBearingInStable = lastFusedBearing;
                        rotationCheckStartLoc = loc;
                        return;
                    }
                }
                // Late promotion, which can act before 2.5 s too: it needs 25° with fewer than 3
                // flips, a bearing no longer swinging, the fast-walk guard, at least 8°/s average
                // once past 15°, and 5 s since the last late promotion. Example: 30° after 3000 ms
                // is 10°/s and passes the rate check; 30° after 5000 ms is 6°/s and fails.
                if (accumDelta >= 25f && turnDirectionFlipCount < 3) {
                    if ((!(lastBearingDelta1 > 5f && lastBearingDelta2 > 5f && lastBearingSign1 == lastBearingSign2 && lastBearingSign1 != 0)) &&
                        (lastLatePromotionMs != 0 || !(preTurnSpeed > LATE_PROMOTION_FAST_WALK_MIN_MPS && accumDelta >= LATE_PROMOTION_FAST_WALK_MAX_TURN_DEG)) &&
                        (!(accumDelta * 1000f / rotElapsedMs < LATE_PROMOTION_MIN_RATE_DEG_PER_S && accumDelta >= LATE_PROMOTION_RATE_CHECK_MIN_DEG)) &&
                        (SystemClock.elapsedRealtime() - lastLatePromotionMs) >= LATE_PROMOTION_COOLDOWN_MS) {
                        long fixDtMs;
                        long nowMs = SystemClock.elapsedRealtime();
                        // With a prior record the angle must still be rising by at least 2.5°/s
                        // once past 20°; without one the turn is promoted directly, and both
                        // promotion paths record the angle and time.
                        if (lastAccumDeltaTimeMs > 0 && (fixDtMs = nowMs - lastAccumDeltaTimeMs) > 0) {
                            float delta = (accumDelta - lastAccumDelta) * 1000f / fixDtMs;
                            if (!(delta < RECENT_DELTA_MIN_DEG_PER_S
                                && accumDelta >= 20f)) {
                                turningPhase = TurningPhase.STABLE;
                                stableEnterMs         = SystemClock.elapsedRealtime();
                                lastFusedBearingInStable = lastFusedBearing;
                                lastLatePromotionMs        = SystemClock.elapsedRealtime();
                                lastAccumDelta       = accumDelta;
                                lastAccumDeltaTimeMs  = nowMs;
                            }
                        } else {
                            turningPhase = TurningPhase.STABLE;
                            stableEnterMs         = SystemClock.elapsedRealtime();
                            lastFusedBearingInStable = lastFusedBearing;
                            lastLatePromotionMs        = SystemClock.elapsedRealtime();
                            lastAccumDelta       = accumDelta;
                            lastAccumDeltaTimeMs  = nowMs;
                        }
                    }
                } else {
                    // Below 25° or with 3 or more flips, verification gets 5 s in total; past that
                    // the turn ends.
                    if (rotElapsedMs > 5000 && accumDelta < 20f) {
                        transitionToStraightFromTurning();
                        return;
                    }
                    if (rotElapsedMs > 5000) {
                        transitionToStraightFromTurning();
                        return;
                    }
                }
            }
            // Every handled fix becomes the displacement reference for the next one.
            rotationCheckStartLoc = loc;
        } else if (state == State.MOVING_TURNING && turningPhase == TurningPhase.STABLE) {
            // After EXIT_VERIFY falls back to STABLE the reference is NaN, so the first fix only
            // sets it.
            if (!Float.isNaN(lastFusedBearingInStable)) {
                // Bearing change since the previous STABLE fix, folded to the range 0–180°.
                float dev = Math.abs(((fusedBearing - lastFusedBearingInStable + 540f) % 360f) - 180f);
                float cwDelta = Math.abs(((fusedBearing - preTurnBearing + 540f) % 360f) - 180f);
                if (cwDelta > 180f) {
                    transitionToStraightFromTurning();
                    return;
                }
                float speed = loc.getSpeed();
                // 方向趋于稳定且仍在移动 → 退出转向或进入退出验证
                if (dev < 30f && speed > 0.3f) {
                    // Example at a speed above 0.3 m/s: a 15° step leaves turning at once, a 25°
                    // step goes to EXIT_VERIFY, and a 40° step stays in STABLE.
                    if (dev < EXIT_BEARING_DEG) {
                        transitionToStraightFromTurning();
                        return;
                    }
                    // No return here, so the references below are still updated and EXIT_VERIFY
                    // compares the next fix against this one.
                    transitionToTurningExitVerify();
                }
            }
            lastFusedBearingInStable = fusedBearing;

        // EXIT_VERIFY: 连续 exitFusedBearingFixCount 次 bearing 变化 < 20° 才退出转向
        } else if (state == State.MOVING_TURNING && turningPhase == TurningPhase.EXIT_VERIFY) {
            // Compared with the previous fix's bearing, which every fix that reaches the end of
            // this method leaves in lastFusedBearing.
            float bearingDelta = ((fusedBearing - lastFusedBearing + 540f) % 360f) - 180f;
            if (Math.abs(bearingDelta) < EXIT_BEARING_DEG) {
                stableBearingCount++;
                // Example with a count of 2: steps of 8° and then 12° leave turning on the second
                // fix.
                if (stableBearingCount >= exitFusedBearingFixCount) {
                    transitionToStraightFromTurning();
                }
            } else {
                // One large step sends the turn back to STABLE and restarts the small-step count.
                turningPhase = TurningPhase.STABLE;
                stableEnterMs            = SystemClock.elapsedRealtime();
                lastFusedBearingInStable = Float.NaN;
                stableBearingCount       = 0;
            }

        // 直行: 相邻 fix 航向变化达到进入阈值 → 进入转向验证 (person 在基线失效或确认转向冷却期内不进入)
        } else if (state == State.MOVING_STRAIGHT && !Float.isNaN(lastFusedBearing)) {
            boolean person = "person".equals(deviceType);
            // Step between consecutive processed fixes; the first fix ever only seeds the
            // reference. Example: 80° then 150° is a 70° step, enough for a person (60°); a
            // vehicle needs only 10°.
            float step = Math.abs(((fusedBearing - lastFusedBearing + 540f) % 360f) - 180f);
            // A person trigger is suppressed while the baseline block is set or within 15 s of the
            // last confirmed turn; vehicles have no such gate.
            if (step >= (person ? PERSON_ENTER_BEARING_DEG : VEHICLE_ENTER_BEARING_DEG)
                    && !(person && (personCourseVerifyDisabledUntilBaseline
                            || now - lastConfirmedPersonTurnMs < PERSON_TURN_CONFIRMED_COOLDOWN_MS))) {
                // Verification measures the turn against these: the bearing, speed and course before
                // it, and the time it began.
                preTurnBearing = lastFusedBearing;
                preTurnSpeed = loc.getSpeed();
                // The person baseline may be NaN here; verification then drops the turn once it
                // has a valid post-turn course.
                preTurnCourseDeg = stableCourseDeg;
                preTurnCourseFixTimeMs = stableCourseFixTimeMs;
                lastRotationTriggerMs = now;
                // Shared start point for the person 6 s timeout and the 2.5 s minimum wait.
                personVerifyStartMs = now;
                transitionToTurningVerify();
            }
        }
        // Also runs in STATIONARY, so the reference stays current for the first step after moving
        // again.
        lastFusedBearing = fusedBearing;
    }

    /**
     * Interval per state: 5 minutes when stationary, 1 s while turning or during a person baseline
     * warmup, and 0 otherwise.
     */
    public long suggestIntervalMs() {
        if (state == State.STATIONARY) return STATIONARY_INTERVAL_MS;
        if (state == State.MOVING_TURNING) return TURNING_INTERVAL_MS;
        if ("person".equals(deviceType) && personCourseWarmupActive) return TURNING_INTERVAL_MS;
        return 0;
    }

    public boolean isStationary() {
        return state == State.STATIONARY;
    }

    public State getState() {
        return state;
    }

    public TurningPhase getTurningPhase() {
        return turningPhase;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Ignored while turning or already stationary; only MOVING_STRAIGHT can become stationary.
     */
    public void onStationaryDetected() {
        if (state == State.MOVING_STRAIGHT) {
            transitionToStationary();
        }
    }

    /**
     * Acts only in STATIONARY; for a person, transitionToStraight then restarts the baseline
     * warmup.
     */
    public void onSignificantMotion() {
        if (state == State.STATIONARY) {
            transitionToStraight();
        }
    }

    /**
     * Clears all turn bookkeeping and every person course baseline, sample and warmup flag, so no
     * course data survives a stop. turningPhase is left alone: this is called only from
     * MOVING_STRAIGHT, where it is already NONE.
     */
    private void transitionToStationary() {
        state = State.STATIONARY;
        enterBearingLastFix = Float.NaN;
        preTurnBearing = Float.NaN;
        preTurnSpeed   = -1f;
        rotationCheckStartLoc = null;
        rotationCheckStartMs  = 0;
        turnDirectionFlipCount = 0;
        lastTurnSign = 0f;
        lastBearingInTurn = Float.NaN;
        lastBearingDelta1 = 0f;
        lastBearingDelta2 = 0f;
        lastBearingSign1  = 0;
        lastBearingSign2  = 0;
        stableEnterMs            = 0;
        lastFusedBearingInStable = Float.NaN;
        lastLatePromotionMs           = 0;
        stableCourseDeg = Float.NaN;
        stableCourseFixTimeMs = 0;
        stableCourseGeneratedAtMs = 0;
        stableCourseSampleCount = 0;
        stableCourseWindow.clear();
        preTurnCourseDeg = Float.NaN;
        preTurnCourseFixTimeMs = 0;
        personVerifySamples.clear();
        personVerifyFreshFixCount = 0;
        personVerifyStartMs = 0;
        personCourseWarmupActive = false;
        personCourseWarmupStartMs = 0;
        personCourseWarmupBaselineCount = 0;
        personCourseVerifyDisabledUntilBaseline = false;
        personDeviceMotionBlockUntilMs = 0;
    }

    /**
     * Enters MOVING_STRAIGHT from any state, resetting turn bookkeeping and person verification
     * data. The straight baseline is kept, except that a person coming from STATIONARY starts a
     * warmup with an empty window.
     */
    private void transitionToStraight() {
        State prevState = state;
        state = State.MOVING_STRAIGHT;
        turningPhase = TurningPhase.NONE;
        enterRotationConfirmCount = 0;
        exitRotationConfirmCount = 0;
        stableBearingCount = 0;
        enterBearingLastFix = Float.NaN;
        preTurnBearing = Float.NaN;
        preTurnSpeed   = -1f;
        rotationCheckStartLoc = null;
        rotationCheckStartMs  = 0;
        turnDirectionFlipCount = 0;
        lastTurnSign = 0f;
        lastBearingInTurn = Float.NaN;
        lastBearingDelta1 = 0f;
        lastBearingDelta2 = 0f;
        lastBearingSign1  = 0;
        lastBearingSign2  = 0;
        stableEnterMs            = 0;
        lastFusedBearingInStable = Float.NaN;
        lastAccumDelta           = 0f;
        lastAccumDeltaTimeMs     = 0;

        // 从静止恢复时重新建立直行 course 基线
        if (prevState == State.STATIONARY && "person".equals(deviceType)) {
            personCourseWarmupActive = true;
            personCourseWarmupStartMs = SystemClock.elapsedRealtime();
            personCourseWarmupBaselineCount = 0;
            stableCourseWindow.clear();
        }

        preTurnCourseDeg = Float.NaN;
        preTurnCourseFixTimeMs = 0;
        personVerifySamples.clear();
        personVerifyFreshFixCount = 0;
        personVerifyStartMs = 0;
        personDeviceMotionBlockUntilMs = 0;
    }

    /**
     * Leaves a turn: resets the same turn bookkeeping as transitionToStraight plus the
     * late-promotion time, and clears the straight window so new straight samples rebuild it,
     * while stableCourseDeg survives as the last baseline. Warmup flags, lastConfirmedPersonTurnMs
     * and lastRotationTriggerMs are not touched.
     */
    private void transitionToStraightFromTurning() {
        state = State.MOVING_STRAIGHT;
        turningPhase = TurningPhase.NONE;
        enterRotationConfirmCount = 0;
        exitRotationConfirmCount = 0;
        stableBearingCount = 0;
        enterBearingLastFix = Float.NaN;
        preTurnBearing = Float.NaN;
        preTurnSpeed   = -1f;
        rotationCheckStartLoc = null;
        rotationCheckStartMs  = 0;
        lastBearingInTurn = Float.NaN;
        lastBearingDelta1 = 0f;
        lastBearingDelta2 = 0f;
        lastBearingSign1  = 0;
        lastBearingSign2  = 0;
        lastLatePromotionMs            = 0;
        lastAccumDelta            = 0f;
        lastAccumDeltaTimeMs      = 0;
        turnDirectionFlipCount     = 0;
        lastTurnSign               = 0f;
        stableEnterMs                      = 0;
        lastFusedBearingInStable       = Float.NaN;

        personVerifySamples.clear();
        personVerifyFreshFixCount = 0;
        personVerifyStartMs        = 0;
        preTurnCourseDeg         = Float.NaN;
        preTurnCourseFixTimeMs   = 0;
        stableCourseWindow.clear();
    }

    /**
     * Starts ENTER_VERIFY; the other per-turn fields rely on the straight transition before it
     * having already cleared them.
     */
    private void transitionToTurningVerify() {
        state = State.MOVING_TURNING;
        turningPhase = TurningPhase.ENTER_VERIFY;
        enterRotationConfirmCount = 0;
        turnDirectionFlipCount = 0;
        lastTurnSign = 0f;
    }

    /**
     * Moves from STABLE to EXIT_VERIFY within MOVING_TURNING and restarts the small-step count.
     */
    private void transitionToTurningExitVerify() {
        turningPhase = TurningPhase.EXIT_VERIFY;
        stableBearingCount = 0;
        exitRotationConfirmCount = 0;
    }
}
