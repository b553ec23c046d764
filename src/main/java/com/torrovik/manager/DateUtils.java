/*
 * Static helpers that convert between Date objects and the compact forms used elsewhere: an
 * eight-digit year-month-day integer and a count of minutes. They also do calendar arithmetic and
 * text formatting. Most conversions default to UTC. The system zone comes from a static override
 * set through setSystemTimeZone and falls back to the JVM default while unset. The time and date
 * formatters are created lazily once and then shared through static fields, and no call order is
 * required.
 */
package com.torrovik.manager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final String TAG = "Torrovik::" + DateUtils.class.getSimpleName();
    /**
     * Built on first use by timeFormatter() and dateFormatter() and reused afterwards; both are
     * fixed to UTC and use the default locale as it was at the moment they were built.
     */
    private static DateFormat timeFormat = null;
    private static DateFormat dateFormat = null;
    /**
     * Optional override of the system zone; while null, getSystemTimeZone() falls back to
     * TimeZone.getDefault(), looked up on every call, so a changed JVM default is seen at once.
     */
    private static TimeZone mSystemTimeZone = null;

    public static void setSystemTimeZone(TimeZone systemTimeZone) {
        mSystemTimeZone = systemTimeZone;
    }

    public static TimeZone getSystemTimeZone() {
        return (mSystemTimeZone != null) ? mSystemTimeZone : TimeZone.getDefault();
    }

    public static TimeZone getUTCTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Copies only year, month and day from the first calendar into a second one in the same zone;
     * set() leaves hour, minute and second from when that calendar was built, so the result is
     * close to now rather than midnight.
     */
    public static Date todayInSystemTimeZone() {
        GregorianCalendar now = new GregorianCalendar(getSystemTimeZone());
        now.setTime(new Date());
        GregorianCalendar today = new GregorianCalendar(getSystemTimeZone());
        today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return today.getTime();
    }

    /**
     * Takes the calendar date as seen in getSystemTimeZone() and rebuilds it in UTC. At 09:00 on day
     * 5 in UTC+10 it is still day 4 in UTC, but this returns day 5. The time of day is the current
     * UTC time.
     */
    public static Date todayInUTCTimeZone() {
        GregorianCalendar now = new GregorianCalendar(getSystemTimeZone());
        now.setTime(new Date());
        GregorianCalendar today = new GregorianCalendar(getUTCTimeZone());
        today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return today.getTime();
    }

    public static Integer dateToYMD(Date date) {
        return dateToYMD(date, getUTCTimeZone());
    }

    /**
     * Packs the date as seen in timeZone into one integer: the year, then month and day each
     * padded to two digits, with +1 because Calendar months start at 0. Day 5 of March becomes the
     * year followed by 0305. A null date gives null.
     */
    public static Integer dateToYMD(Date date, TimeZone timeZone) {
        if (date == null) return null;
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTime(date);
        return Integer.parseInt(calendar.get(Calendar.YEAR) +
                DateUtils.zeroPad(calendar.get(Calendar.MONTH) + 1) +
                DateUtils.zeroPad(calendar.get(Calendar.DATE)));
    }

    /**
     * Returns year, zero-based month and day of month as seen in UTC, so the middle element for
     * January is 0.
     */
    public static int[] dateToDateParts(Date date) {
        Calendar calendar = new GregorianCalendar(getUTCTimeZone());
        calendar.setTime(date);
        return new int[]{
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        };
    }

    public static int[] dateToTimeParts(Date date) {
        return dateToTimeParts(date, getUTCTimeZone());
    }

    /**
     * Returns hour of day (0 to 23) and minute for the date in timeZone; dateToMinuteTime combines
     * the two.
     */
    public static int[] dateToTimeParts(Date date, TimeZone timeZone) {
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTime(date);
        return new int[]{
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
        };
    }

    public static Date dateFromYMD(Integer ymd) {
        return dateFromYMD(ymd, getUTCTimeZone());
    }

    /**
     * Reverse of dateToYMD: the decimal text needs at least eight digits, read as four for the
     * year, two for the month and two for the day, or substring throws. Null and 0 both mean no
     * date and give null. set() leaves hour, minute, second and millisecond at the time the
     * calendar was built, so the result is not midnight.
     */
    public static Date dateFromYMD(Integer ymd, TimeZone timeZone) {
        if ((ymd == null) || (ymd == 0)) return null;
        String str = ymd.toString();
        Integer year = Integer.parseInt(str.substring(0, 4));
        Integer month = Integer.parseInt(str.substring(4, 6)) - 1;
        Integer day = Integer.parseInt(str.substring(6, 8));
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public static Date dateFromYMDMinuteTime(Integer ymd, Integer minuteTime) {
        return dateFromYMDMinuteTime(ymd, minuteTime, getUTCTimeZone());
    }

    /**
     * Parses ymd as dateFromYMD does, then splits minuteTime into hour and minute, so 570 gives 9
     * and 30. minuteTime must be non-null whenever ymd is non-zero. Seconds and milliseconds stay
     * at their values from when the calendar was built.
     */
    public static Date dateFromYMDMinuteTime(Integer ymd, Integer minuteTime, TimeZone timeZone) {
        if ((ymd == null) || (ymd == 0)) return null;
        String str = ymd.toString();
        Integer year = Integer.parseInt(str.substring(0, 4));
        Integer month = Integer.parseInt(str.substring(4, 6)) - 1;
        Integer day = Integer.parseInt(str.substring(6, 8));
        Integer hour = minuteTime / 60;
        Integer minute = minuteTime % 60;
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }

    public static Date startOfDay(Date date) {
        return startOfDay(date, getUTCTimeZone());
    }

    /**
     * set() with six arguments clears hour, minute and second but not MILLISECOND, so that field
     * is cleared separately.
     */
    public static Date startOfDay(Date date, TimeZone timeZone) {
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTime(date);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Adds one leading zero below 10: 7 gives 07, while 12 stays 12.
     */
    public static String zeroPad(Integer num) {
        return (num < 10) ? "0" + num : num + "";
    }

    /**
     * Treats minuteTime as minutes since the epoch: 90 gives 5,400,000 milliseconds, which reads
     * back as 90 through dateToMinuteTime in UTC.
     */
    public static Date dateFromMinuteTime(Integer minuteTime) {
        if (minuteTime == null) return null;
        return new Date((minuteTime * 60) * 1000);
    }

    public static Integer dateToMinuteTime(Date date) {
        return dateToMinuteTime(date, getUTCTimeZone());
    }

    /**
     * Minutes since midnight in timeZone: 14:05 gives 14 * 60 + 5 = 845, and seconds are dropped.
     */
    public static Integer dateToMinuteTime(Date date, TimeZone timeZone) {
        int[] time = dateToTimeParts(date, timeZone);
        return (time[0] * 60) + time[1];
    }

    /**
     * Splits a minute count into hours and padded minutes: 125 gives 2:05, and hours are not
     * capped at 24.
     */
    public static String formatDuration(Integer minutes) {
        Integer hours = minutes / 60;
        Integer mins = (minutes % 60);
        return hours + ":" + zeroPad(mins);
    }

    /**
     * Uses the cached formatter, so the text shows the UTC wall clock in the default locale's
     * short time style, whatever setSystemTimeZone holds.
     */
    public static String formatTime(Date date) {
        return timeFormatter().format(date);
    }

    public static String formatDate(Date date) {
        return dateFormatter().format(date);
    }

    public static String formatDateTime(Date date) {
        return dateFormatter().format(date) + " " + timeFormatter().format(date);
    }

    /**
     * Builds a new formatter on each call. The US locale keeps day and month names in English, and
     * output is always in GMT, the form used by HTTP date headers.
     */
    public static String formatHTTPDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(date);
    }

    /**
     * The first call builds and stores the formatter, and later calls reuse that same instance.
     */
    private static DateFormat timeFormatter() {
        if (timeFormat == null) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            timeFormat.setTimeZone(DateUtils.getUTCTimeZone());
        }
        return timeFormat;
    }

    private static DateFormat dateFormatter() {
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.setTimeZone(DateUtils.getUTCTimeZone());
        }
        return dateFormat;
    }

    /**
     * Adding seconds moves the instant by the same amount whichever zone the calendar uses.
     */
    public static Date addSeconds(Date date, Integer seconds) {
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTime();
    }

    public static Date addMinutes(Date date, Integer minutes) {
        Calendar calendar = new GregorianCalendar(getUTCTimeZone());
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    public static Date addHours(Date date, Integer hours) {
        Calendar calendar = new GregorianCalendar(getUTCTimeZone());
        calendar.setTime(date);
        calendar.add(Calendar.HOUR, hours);
        return calendar.getTime();
    }

    /**
     * Days are counted on the UTC calendar, where there are no daylight-saving shifts, so each day
     * added is exactly 24 hours.
     */
    public static Date addDays(Date date, Integer days) {
        Calendar calendar = new GregorianCalendar(getUTCTimeZone());
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Calendar.add keeps the day of month when it can and otherwise clamps to the last day: day 31
     * plus one month into a 30-day month gives day 30.
     */
    public static Date addMonths(Date date, Integer months) {
        Calendar calendar = new GregorianCalendar(getUTCTimeZone());
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
