/*
 * Parses server timestamp strings by trying three formats in turn, all read in the fixed
 * Asia/Shanghai zone, and builds display formatting and online/expiry checks on that parser. The
 * three public format helpers route through formatWithPattern, which falls back to the raw text
 * when parsing fails. The third parse attempt first title-cases the first two words and removes a
 * time-zone token. A further group of helpers formats date-only values and finds month boundaries
 * in the device's default zone. Every call creates its own SimpleDateFormat or Calendar, so no
 * formatter instance is shared between threads.
 */
package com.lanvomex.rycldw.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class DateUtils {

    public static final String PATTERN_ISO            = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String PATTERN_DATE_MINUTE    = "yyyy-MM-dd HH:mm";
    public static final String PATTERN_DATE_SECOND    = "yyyy-MM-dd HH:mm:ss";
    /**
     * Matches the shape of Date.toString() output once stripTimezone has removed the zone token.
     */
    public static final String PATTERN_CHINESE        = "EEE MMM dd HH:mm:ss yyyy";
    /**
     * Same pattern string as PATTERN_DATE_SECOND.
     */
    public static final String PATTERN_DATETIME_SPACE = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTERN_DATE_DAY       = "yyyy-MM-dd";
    public static final String PATTERN_SHORT_DATE     = "MM-dd";
    public static final String PATTERN_YEAR_MONTH_EN  = "yyyy-MM";
    public static final String PATTERN_YEAR_MONTH_CN  = "yyyy年MM月";

    public static final String PLACEHOLDER_EMPTY = "--";

    /**
     * Only parsing uses this zone. The formatters below leave the zone unset, so output appears in
     * the device's default zone.
     */
    private static final TimeZone SERVER_TIMEZONE =
            TimeZone.getTimeZone("Asia/Shanghai");

    /**
     * Group 1 is the time, group 2 a zone token (three or four letters, or GMT with an offset such
     * as GMT+8 or GMT+08:00), and group 3 a four-digit year. Replacing with "$1 $3" turns
     * "10:20:30 GMT+8 " followed by a year into "10:20:30 " followed by the year.
     */
    private static final Pattern TIMEZONE_PATTERN =
            Pattern.compile(
                    "(\\d{1,2}:\\d{2}:\\d{2})\\s+([A-Z]{3,4}|GMT[+\\-]\\d{1,2}(?::\\d{2})?)\\s+(\\d{4})",
                    Pattern.CASE_INSENSITIVE
            );

    private DateUtils() {}

    public static Date parseServerDateTime(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            return null;
        }
        // DateFormat.parse(String) does not need to consume the whole string, so trailing text
        // after the seconds, such as a fraction or zone suffix, is ignored by this first attempt.
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat(PATTERN_ISO, Locale.US);
            sdf1.setTimeZone(SERVER_TIMEZONE);
            return sdf1.parse(dateStr);
        } catch (ParseException ignored) {
            // fall through
        }
        try {
            SimpleDateFormat sdf2 = new SimpleDateFormat(PATTERN_DATE_SECOND, Locale.US);
            sdf2.setTimeZone(SERVER_TIMEZONE);
            return sdf2.parse(dateStr);
        } catch (ParseException ignored) {
            // fall through
        }
        // Tried only after both numeric patterns fail. Any zone named in the text is dropped, and
        // the value is read as Shanghai time.
        try {
            String normalized = normalizeDayMonth(dateStr);
            normalized = stripTimezone(normalized);
            SimpleDateFormat sdf3 = new SimpleDateFormat(PATTERN_CHINESE, Locale.US);
            sdf3.setTimeZone(SERVER_TIMEZONE);
            return sdf3.parse(normalized);
        } catch (ParseException ignored) {
            // fall through
        }
        return null;
    }

    public static String formatLastActivity(String dateStr) {
        return formatWithPattern(dateStr, PATTERN_DATE_MINUTE);
    }

    public static String formatDetailTime(String dateStr) {
        return formatWithPattern(dateStr, PATTERN_DATE_SECOND);
    }

    public static String formatExpirationDate(String dateStr) {
        return formatWithPattern(dateStr, PATTERN_DATE_DAY);
    }

    public static boolean isOnline(String lastActivity, int onlineThresholdMinutes) {
        Date date = parseServerDateTime(lastActivity);
        if (date == null) {
            return false;
        }
        // Integer division truncates, so 5 min 59 s ago counts as 5. A timestamp in the future
        // gives a negative difference and counts as online.
        long diffMinutes = (new Date().getTime() - date.getTime()) / 60_000L;
        return diffMinutes <= onlineThresholdMinutes;
    }

    public static boolean isExpiringSoon(String expirationTime, int warningDays) {
        Date date = parseServerDateTime(expirationTime);
        if (date == null) {
            return false;
        }
        Date now = new Date();
        // An expiry that has already passed, or that equals now, is not "expiring soon".
        if (!date.after(now)) {
            return false;
        }
        // Truncated to whole days: 1 day 23 h remaining counts as 1.
        long diffDays = (date.getTime() - now.getTime()) / (1_000L * 60 * 60 * 24);
        return diffDays <= warningDays;
    }

    public static String formatYearMonthEN(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(PATTERN_YEAR_MONTH_EN, Locale.US).format(date);
    }

    public static String formatYearMonthCN(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(PATTERN_YEAR_MONTH_CN, Locale.CHINA).format(date);
    }

    public static String formatShortDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(PATTERN_SHORT_DATE, Locale.US).format(date);
    }

    public static String nowYearMonth() {
        return formatYearMonthEN(new Date());
    }

    /**
     * Parses at midnight in the device's default zone, not the server zone; trailing text after
     * the day is ignored.
     */
    public static Date parseShortDateString(String yyyyMMdd) {
        if (yyyyMMdd == null || yyyyMMdd.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(PATTERN_DATE_DAY, Locale.US).parse(yyyyMMdd);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDayString(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(PATTERN_DATE_DAY, Locale.US).format(date);
    }

    /**
     * Calendar.getInstance uses the device's default zone, so "midnight" is local midnight.
     */
    public static Date firstDayOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Resetting to day 1 before adding a month means any day in a month yields the 1st of the
     * following month; December rolls into January of the next year.
     */
    public static Date firstDayOfNextMonth(Date monthFirstDay) {
        if (monthFirstDay == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(monthFirstDay);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, 1);
        return cal.getTime();
    }

    private static String formatWithPattern(String dateStr, String pattern) {
        // Empty input shows "--". Unparseable input is returned unchanged, so the user sees the
        // raw server text rather than nothing.
        if (dateStr == null || dateStr.isEmpty()) {
            return PLACEHOLDER_EMPTY;
        }
        Date date = parseServerDateTime(dateStr);
        if (date == null) {
            return dateStr;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    private static String normalizeDayMonth(String dateStr) {
        // The limit of 3 keeps everything after the second word intact in parts[2]; "TUE MAR rest"
        // becomes "Tue Mar rest". Input with fewer than three words passes through as is.
        String[] parts = dateStr.split("\\s+", 3);
        if (parts.length < 3) {
            return dateStr;
        }
        return titleCase(parts[0]) + " " + titleCase(parts[1]) + " " + parts[2];
    }

    private static String stripTimezone(String dateStr) {
        // Needed because PATTERN_CHINESE has no zone field, so a remaining zone token would make
        // that parse fail.
        return TIMEZONE_PATTERN.matcher(dateStr).replaceAll("$1 $3");
    }

    private static String titleCase(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
    }
}
