/*
 * Immutable trace record that can hold a session marker, a location fix, a sensor sample, a
 * state-machine transition or a course-estimator result. All fields share one flat class, and each
 * factory fills only its own group, leaving the rest at 0, false or null. toJson writes one
 * compact JSON object per event with short keys and skips default values. fromJson reads that form
 * back, so a missing key returns to its default.
 */
package com.lanvomex.rycldw.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 轨迹回放事件：原始 fix 流与航向估计/状态产物共用同一时间轴，回放时可一边"喂入"一边"逐步重放"。
 */
public final class TraceEvent {

    /**
     * The type's name is written to JSON and read back with Type.valueOf, so renaming a constant
     * breaks parsing of traces already written.
     */
    public enum Type {
        SESSION_START,
        SESSION_END,
        FUSED_FIX,      // 融合层输出的原始 fix
        SENSOR_DELTA,   // 传感器角速度及姿态
        STATE_CHANGE,   // 检测器状态机转换
        COURSE_RESULT,  // 航向估计器产出
    }

    public final Type type;
    public final long wallMs;          // 事件墙钟时间（毫秒）
    /**
     * toJson writes this only when it is positive, so 0 and negative values both read back as 0.
     */
    public final long elapsedMs;       // 单调时钟时间（毫秒），回放用保持帧间间隔

    // --- FUSED_FIX ---
    public final double lat;
    public final double lon;
    public final float accuracy;
    public final float speed;
    public final float bearing;
    public final boolean hasSpeed;
    public final long fixTimeMs;
    public final int satCount;

    // --- FUSED_FIX ---
    public final String state;
    public final String phase;

    // --- SENSOR_DELTA ---
    public final float deltaDegPerS;
    public final float pitchDeg;
    public final float rollDeg;

    // --- STATE_CHANGE ---
    public final String fromState;
    public final String toState;
    public final String tag;

    // --- COURSE_RESULT ---
    public final float courseDeg;
    public final double displacementM;
    public final float perpRmsM;
    public final float linearityRatio;
    public final int outlierCount;
    public final boolean courseValid;
    public final String rejectReason;

    // --- SESSION ---
    public final String sessionId;
    public final String deviceType;

    /**
     * Positional constructor with 28 parameters. Factories and fromJson must keep this exact
     * order, because neighbouring parameters often share a type and a swap would still compile.
     */
    private TraceEvent(Type type, long wallMs, long elapsedMs,
                       double lat, double lon, float accuracy, float speed, float bearing,
                       boolean hasSpeed, long fixTimeMs, int satCount, String state, String phase,
                       float deltaDegPerS, float pitchDeg, float rollDeg,
                       String fromState, String toState, String tag,
                       float courseDeg, double displacementM, float perpRmsM, float linearityRatio,
                       int outlierCount, boolean courseValid, String rejectReason,
                       String sessionId, String deviceType) {
        this.type = type;
        this.wallMs = wallMs;
        this.elapsedMs = elapsedMs;
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.hasSpeed = hasSpeed;
        this.fixTimeMs = fixTimeMs;
        this.satCount = satCount;
        this.state = state;
        this.phase = phase;
        this.deltaDegPerS = deltaDegPerS;
        this.pitchDeg = pitchDeg;
        this.rollDeg = rollDeg;
        this.fromState = fromState;
        this.toState = toState;
        this.tag = tag;
        this.courseDeg = courseDeg;
        this.displacementM = displacementM;
        this.perpRmsM = perpRmsM;
        this.linearityRatio = linearityRatio;
        this.outlierCount = outlierCount;
        this.courseValid = courseValid;
        this.rejectReason = rejectReason;
        this.sessionId = sessionId;
        this.deviceType = deviceType;
    }

    // 辅助工厂：各 type 字段只填相关部分
    public static TraceEvent sessionStart(long wallMs, long elapsedMs, String sessionId, String deviceType) {
        // Session events carry only timing, the session id and, for a start, the device type.
        return new TraceEvent(Type.SESSION_START, wallMs, elapsedMs, 0, 0, 0, 0, 0, false, 0, 0,
                null, null, 0, 0, 0, null, null, null, 0, 0, 0, 0, 0, false, null,
                sessionId, deviceType);
    }

    public static TraceEvent sessionEnd(long wallMs, long elapsedMs, String sessionId) {
        return new TraceEvent(Type.SESSION_END, wallMs, elapsedMs, 0, 0, 0, 0, 0, false, 0, 0,
                null, null, 0, 0, 0, null, null, null, 0, 0, 0, 0, 0, false, null,
                sessionId, null);
    }

    public static TraceEvent fusedFix(long wallMs, long elapsedMs, double lat, double lon,
                                      float accuracy, float speed, float bearing, boolean hasSpeed,
                                      long fixTimeMs, int satCount, String state, String phase) {
        return new TraceEvent(Type.FUSED_FIX, wallMs, elapsedMs, lat, lon, accuracy, speed, bearing,
                hasSpeed, fixTimeMs, satCount, state, phase,
                0, 0, 0, null, null, null, 0, 0, 0, 0, 0, false, null, null, null);
    }

    public static TraceEvent sensorDelta(long wallMs, long elapsedMs,
                                         float deltaDegPerS, float pitchDeg, float rollDeg) {
        return new TraceEvent(Type.SENSOR_DELTA, wallMs, elapsedMs, 0, 0, 0, 0, 0, false, 0, 0,
                null, null, deltaDegPerS, pitchDeg, rollDeg, null, null, null, 0, 0, 0, 0, 0, false, null, null, null);
    }

    public static TraceEvent stateChange(long wallMs, long elapsedMs,
                                         String fromState, String toState, String tag) {
        return new TraceEvent(Type.STATE_CHANGE, wallMs, elapsedMs, 0, 0, 0, 0, 0, false, 0, 0,
                null, null, 0, 0, 0, fromState, toState, tag, 0, 0, 0, 0, 0, false, null, null, null);
    }

    public static TraceEvent courseResult(long wallMs, long elapsedMs, CourseEstimator.Result r) {
        // perpRms, linearity ratio and outlier count are set to 0 here, so toJson leaves them out.
        // The reject reason is stored by enum name, or null when there is none.
        return new TraceEvent(Type.COURSE_RESULT, wallMs, elapsedMs, 0, 0, 0, 0, 0, false, 0, 0,
                null, null, 0, 0, 0, null, null, null,
                r.courseDeg, r.displacementM, 0, 0,
                0, r.valid,
                r.rejectReason == null ? null : r.rejectReason.name(),
                null, null);
    }

    // --- JSON 序列化：手写最小实现，不引依赖 ---

    private void putNum(StringBuilder s, String k, double v) {
        // Zero, NaN and infinite values are left out, so each of them reads back through fromJson
        // as 0.
        if (v == 0 || Double.isNaN(v) || Double.isInfinite(v)) return;
        // Uses Locale.US so the decimal separator is always a dot. %.10g keeps ten significant
        // digits, for example 31.2304 becomes 31.23040000.
        s.append(',').append('"').append(k).append("\":").append(String.format(Locale.US, "%.10g", v));
    }

    private void putBool(StringBuilder s, String k, boolean v) {
        // Only true is written; an absent key reads back as false.
        if (!v) return;
        s.append(',').append('"').append(k).append("\":true");
    }

    private void putStr(StringBuilder s, String k, String v) {
        if (v == null || v.isEmpty()) return;
        // The value is written between quotes as it is, with no escaping, and null or empty
        // strings are left out.
        s.append(',').append('"').append(k).append("\":\"").append(v).append('"');
    }

    public String toJson() {
        StringBuilder s = new StringBuilder(160);
        // Every object begins with the wall time as "t". Each later field adds its own leading
        // comma, so the object never ends with a trailing comma.
        s.append("{\"t\":").append(wallMs);
        // "e" is left out when elapsedMs is 0 or negative, so the reader gets 0.
        if (elapsedMs > 0) s.append(",\"e\":").append(elapsedMs);
        s.append(",\"type\":\"").append(type.name()).append('"');

        putStr(s, "sid", sessionId);
        putStr(s, "dev", deviceType);

        putNum(s, "lat", lat);
        putNum(s, "lon", lon);
        putNum(s, "acc", accuracy);
        putNum(s, "sp", speed);
        putNum(s, "brg", bearing);
        putBool(s, "hs", hasSpeed);
        if (fixTimeMs != 0) s.append(",\"ft\":").append(fixTimeMs);
        if (satCount != 0) s.append(",\"sat\":").append(satCount);

        putStr(s, "state", state);
        putStr(s, "phase", phase);

        putNum(s, "delta", deltaDegPerS);
        putNum(s, "pitch", pitchDeg);
        putNum(s, "roll", rollDeg);

        putStr(s, "from", fromState);
        putStr(s, "to", toState);
        putStr(s, "tag", tag);

        putNum(s, "course", courseDeg);
        putNum(s, "disp", displacementM);
        putNum(s, "perpRms", perpRmsM);
        putNum(s, "ratio", linearityRatio);
        if (outlierCount != 0) s.append(",\"outliers\":").append(outlierCount);
        putBool(s, "cValid", courseValid);
        putStr(s, "reject", rejectReason);

        s.append('}');
        return s.toString();
    }

    /** 反序列化：只认自己的 toJson 产物，遇字段缺失就按默认值。 */
    public static TraceEvent fromJson(String json) {
        // 最小 KV 解析：值为字符串或数字/true/false/null
        Map<String, String> kv = new LinkedHashMap<>();
        // Every "key": value pair in the text is found, whatever its nesting. A repeated key keeps
        // its last value because put overwrites the map entry.
        Matcher m = KV.matcher(json);
        while (m.find()) kv.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));

        // A missing "type" defaults to FUSED_FIX. A name that is not a constant makes valueOf
        // throw IllegalArgumentException.
        Type t = Type.valueOf(kv.getOrDefault("type", "FUSED_FIX"));
        return new TraceEvent(
                t,
                lng(kv, "t"), lng(kv, "e"),
                dbl(kv, "lat"), dbl(kv, "lon"),
                (float) dbl(kv, "acc"), (float) dbl(kv, "sp"), (float) dbl(kv, "brg"),
                bool(kv, "hs"), lng(kv, "ft"), (int) lng(kv, "sat"),
                kv.get("state"), kv.get("phase"),
                (float) dbl(kv, "delta"), (float) dbl(kv, "pitch"), (float) dbl(kv, "roll"),
                kv.get("from"), kv.get("to"), kv.get("tag"),
                (float) dbl(kv, "course"), dbl(kv, "disp"),
                (float) dbl(kv, "perpRms"), (float) dbl(kv, "ratio"),
                (int) lng(kv, "outliers"), bool(kv, "cValid"),
                kv.get("reject"),
                kv.get("sid"), kv.get("dev")
        );
    }

    /**
     * Group 1 is the key. Group 2 is a quoted string, which cannot contain a quote. Group 3 is a
     * bare number token, true, false or null.
     */
    private static final Pattern KV = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?[0-9.eE+-]+|true|false|null))");

    private static double dbl(Map<String, String> kv, String k) {
        String v = kv.get(k);
        return (v == null || v.equals("null")) ? 0 : Double.parseDouble(v);
    }

    private static long lng(Map<String, String> kv, String k) {
        String v = kv.get(k);
        // Longs are parsed through double, which also accepts exponent forms such as 1.5e3 and
        // drops any fractional part.
        return (v == null || v.equals("null")) ? 0 : (long) Double.parseDouble(v);
    }

    private static boolean bool(Map<String, String> kv, String k) {
        return "true".equals(kv.get(k));
    }
}
