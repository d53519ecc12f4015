/*
 * Turns a time-ordered list of position samples into a course estimate. estimate applies its gates
 * in a fixed order (sample count, per-point accuracy, elapsed time, displacement, linearity) and
 * returns a Result carrying the first failing RejectReason, or a valid Result. Positions are
 * projected onto a flat east/north metre grid with the first sample as origin. The course comes
 * from the first-to-last vector, and each adjacent segment is compared with it through
 * absoluteAngleDelta, which wraps signedAngleDelta. The class holds no state, so concurrent calls
 * do not interact.
 */
package com.lanvomex.rycldw.util;

import java.util.List;
import java.util.Locale;

/**
 * 「推算航向小车」航向估计纯函数（无 Android 依赖）。
 *
 * <p><b>算法</b>：
 * <ol>
 *   <li>样本数 / 精度 / 总时长门槛校验</li>
 *   <li>首末点位移 D，≥ {@code MIN_DISPLACEMENT_M} 才输出航向</li>
 *   <li>航向 = atan2(Δx, Δy) （东 X、北 Y，北=0°，顺时针 0~360°），其中
 *       Δx = (lon-lon₀)·cos(lat₀)·111320，Δy = (lat-lat₀)·111320</li>
 *   <li>直线性保护：各相邻段航向与首末航向之夹角，最大值 ≤ {@code MAX_LINEARITY_DEVIATION_DEG}</li>
 * </ol>
 */
public final class CourseEstimator {

    // <editor-fold desc="配置常量">
    /** 最少样本点数 */
    public static final int  MIN_SAMPLES                    = 3;
    /** 首末点最短时间跨度（毫秒） */
    public static final long MIN_ELAPSED_MS                 = 2500L;
    /** 单点精度上限（米），任一点超过即拒绝 */
    public static final float MAX_ACCURACY_M                = 30f;
    /** 位移小于此值视为静止，航向无意义 */
    public static final float MIN_DISPLACEMENT_M            = 2f;
    /** 直线性保护：各相邻段航向与首末航向之夹角最大值阈值（度）。 */
    public static final float MAX_LINEARITY_DEVIATION_DEG   = 150f;
    // </editor-fold>

    private static final float FULL_CIRCLE_DEG = 360f;

    /** 拒绝原因。 */
    public enum RejectReason {
        NONE,
        TOO_FEW_SAMPLES,
        ACCURACY_TOO_HIGH,
        ELAPSED_TOO_SHORT,
        DISPLACEMENT_TOO_SMALL,
        NON_LINEAR;
    }

    /** 报文点的纯值对象快照。 */
    public static final class Sample {
        public final double latDeg;
        public final double lonDeg;
        public final float  accuracyM;
        public final float  speedMps;
        /**
         * estimate reads timeMs only from the first and last samples; middle samples affect only
         * the segment directions.
         */
        public final long   timeMs;
        public Sample(double latDeg, double lonDeg, float accuracyM, float speedMps, long timeMs) {
            this.latDeg   = latDeg;
            this.lonDeg   = lonDeg;
            this.accuracyM = accuracyM;
            this.speedMps = speedMps;
            this.timeMs   = timeMs;
        }
    }

    /** 估计结果（不可变值对象） */
    public static final class Result {
        /**
         * true only on the final branch of estimate, where rejectReason is NONE.
         */
        public final boolean      valid;
        /** 航向 0~360°，未计算时为 NaN */
        public final float        courseDeg;
        /** 首末点位移（米） */
        public final double       displacementM;
        /** 各相邻段航向与首末航向的最大夹角（度），未计算时为 NaN */
        public final float        linearityDeviationDeg;
        /** 末点-首点窗口时长（毫秒） */
        public final long         elapsedMs;
        /** 参与估计的报文点数 */
        public final int          sampleCount;
        /** 拒绝原因，正常返回时为 {@link RejectReason#NONE} */
        public final RejectReason rejectReason;

        /**
         * Package-private, so Results are only built inside this package; callers read the public
         * final fields.
         */
        Result(boolean valid, float courseDeg, double displacementM,
               float linearityDeviationDeg, long elapsedMs,
               int sampleCount, RejectReason rejectReason) {
            this.valid                 = valid;
            this.courseDeg             = courseDeg;
            this.displacementM         = displacementM;
            this.linearityDeviationDeg = linearityDeviationDeg;
            this.elapsedMs             = elapsedMs;
            this.sampleCount           = sampleCount;
            this.rejectReason          = rejectReason;
        }

        /** 静态无效结果：sampleCount=0，TOO_FEW_SAMPLES */
        public static final Result INVALID =
                new Result(false, Float.NaN, 0D, Float.NaN,
                        0L, 0, RejectReason.TOO_FEW_SAMPLES);
    }

    private CourseEstimator() {
        // 工具类
    }

    /**
     * 估算航向。
     *
     * @param samples 报文点，按时间升序
     * @return 估计结果。无效时 {@code valid=false}。
     */
    public static Result estimate(List<Sample> samples) {
        // A null list reports sampleCount 0. Elapsed time stays 0 because no endpoints are read
        // before this check.
        if (samples == null || samples.size() < MIN_SAMPLES) {
            return new Result(false, Float.NaN, 0, Float.NaN, 0L,
                    samples == null ? 0 : samples.size(), RejectReason.TOO_FEW_SAMPLES);
        }

        Sample first = samples.get(0);
        Sample last  = samples.get(samples.size() - 1);
        // Computed before the accuracy check so that later rejections still report it. A list that
        // is not time-ascending gives a negative value, which then fails the elapsed gate.
        long elapsedMs = last.timeMs - first.timeMs;

        // A single point worse than 30 m rejects the whole window, and an accuracy of exactly 30
        // passes. This check runs before the elapsed check, so a list that fails both reports
        // ACCURACY_TOO_HIGH.
        for (Sample s : samples) {
            if (s.accuracyM > MAX_ACCURACY_M) {
                return new Result(false, Float.NaN, 0, Float.NaN, elapsedMs, samples.size(),
                        RejectReason.ACCURACY_TOO_HIGH);
            }
        }

        // For example, first at 1000 ms and last at 3400 ms gives 2400, which is rejected; a last
        // time of 3500 ms passes.
        if (elapsedMs < MIN_ELAPSED_MS) {
            return new Result(false, Float.NaN, 0, Float.NaN, elapsedMs, samples.size(),
                    RejectReason.ELAPSED_TOO_SHORT);
        }

        // 位移用「首点为原点」的纯平面近似：东 X、北 Y，米。
        // 航向用 atan2(Δx, Δy) 直接得到北=0° 顺时针 0~360°。
        double[] xM = new double[samples.size()];
        double[] yM = new double[samples.size()];
        // Holds the cosine of the first latitude, used to shrink longitude degrees. At latitude
        // 60° the cosine is 0.5, so 0.001° of longitude is 0.001·0.5·111320 ≈ 55.66 m east, while
        // 0.001° of latitude is 111.32 m north.
        double latRefRad = Math.cos(Math.toRadians(first.latDeg));
        for (int i = 0; i < samples.size(); i++) {
            Sample s = samples.get(i);
            double dLat = s.latDeg - first.latDeg;
            xM[i] = (s.lonDeg - first.lonDeg) * latRefRad * 111320.0;
            yM[i] = dLat * 111320.0;
        }

        int lastIdx = samples.size() - 1;
        // xM[0] and yM[0] are always 0 because the first sample is the origin, so these equal the
        // last point's coordinates.
        double dxTotal = xM[lastIdx] - xM[0];
        double dyTotal = yM[lastIdx] - yM[0];
        double displacementM = Math.sqrt(dxTotal * dxTotal + dyTotal * dyTotal);

        // Below 2 m the course is still computed and returned for inspection, but valid is false
        // and the linearity field is NaN.
        if (displacementM < MIN_DISPLACEMENT_M) {
            float courseDeg = (float) Math.toDegrees(Math.atan2(dxTotal, dyTotal));
            // atan2 yields −180..180, so negatives get 360 added; Δx=−1, Δy=0 gives −90, which
            // becomes 270 (west). A tiny negative value plus 360f can round to exactly 360f in
            // float, which the next line folds back to 0.
            if (courseDeg < 0) courseDeg += 360f;
            if (courseDeg >= FULL_CIRCLE_DEG) courseDeg -= FULL_CIRCLE_DEG;
            return new Result(false, courseDeg, displacementM, Float.NaN, elapsedMs,
                    samples.size(), RejectReason.DISPLACEMENT_TOO_SMALL);
        }

        // Example: Δx=10, Δy=10 gives atan2 = 45°, meaning north-east.
        float courseDeg = (float) Math.toDegrees(Math.atan2(dxTotal, dyTotal));
        if (courseDeg < 0) courseDeg += 360f;
        if (courseDeg >= FULL_CIRCLE_DEG) courseDeg -= FULL_CIRCLE_DEG;

        // 各相邻段航向与首末航向的夹角，取最大值与阈值比较
        float maxDev = 0f;
        // If every segment is shorter than 0.1 m and is skipped, maxDev stays 0 and the window
        // passes. A segment course of 360 is not folded here, but signedAngleDelta reduces it
        // modulo 360.
        for (int i = 1; i < samples.size(); i++) {
            double segDx = xM[i] - xM[i - 1];
            double segDy = yM[i] - yM[i - 1];
            // 长度 < 0.1m 的重合点无法定义方向，跳过
            if (Math.sqrt(segDx * segDx + segDy * segDy) < 0.1) continue;
            float segCourseDeg = (float) Math.toDegrees(Math.atan2(segDx, segDy));
            if (segCourseDeg < 0) segCourseDeg += 360f;
            float dev = absoluteAngleDelta(segCourseDeg, courseDeg);
            if (dev > maxDev) maxDev = dev;
        }

        // With a 150° threshold, only segments that nearly reverse the overall direction reject.
        // With an overall course of 0°, a segment at 170° rejects, while one at 140° passes;
        // exactly 150 passes.
        if (maxDev > MAX_LINEARITY_DEVIATION_DEG) {
            return new Result(false, courseDeg, displacementM, maxDev, elapsedMs,
                    samples.size(), RejectReason.NON_LINEAR);
        }
        return new Result(true, courseDeg, displacementM, maxDev, elapsedMs,
                samples.size(), RejectReason.NONE);
    }

    /** 两个航向之间的最小夹角（度），0~180 */
    public static float absoluteAngleDelta(float a, float b) {
        return Math.abs(signedAngleDelta(a, b));
    }

    /** 航向格式化为一位小数并带「°」后缀，NaN 时返回 "NaN"。 */
    public static String formatDeg(float deg) {
        // Locale.US keeps '.' as the decimal separator on any device locale, so 45.04 renders as
        // "45.0°".
        return Float.isNaN(deg) ? "NaN" : String.format(Locale.US, "%.1f°", deg);
    }

    /**
     * 航向夹角（度）。有符号 -180~+180：正=a 比 b 顺时针，负=a 比 b 逆时针。
     */
    public static float signedAngleDelta(float a, float b) {
        // Adding 540 keeps the dividend non-negative for inputs in 0..360, so the result lies in
        // [−180, 180). For a=10, b=350: (10−350+540)%360 = 200, minus 180 gives +20. For a=350,
        // b=10 the result is −20. Exactly opposite headings give −180, never +180.
        float delta = (a - b + 540f) % 360f - 180f;
        if (delta == -180f && a == b) delta = 0f;
        return delta;
    }
}
