package app.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

/**
 * Calendar maths in the device's time zone. A day as an int is yyyymmdd (20240105), as stored in
 * Baby birthdays, event dates and day logs; 0 there means unset.
 */
public class DateUtils {

    /**
     * Day of the week; the value is Calendar's DAY_OF_WEEK (SUNDAY 1 to SATURDAY 7), which is also
     * what the "week_start_at" preference stores.
     */
    public enum Weekday {
        SUNDAY(Calendar.SUNDAY, R.string.sunday, R.string.sunday_short),
        MONDAY(Calendar.MONDAY, R.string.monday, R.string.monday_short),
        TUESDAY(Calendar.TUESDAY, R.string.tuesday, R.string.tuesday_short),
        WEDNESDAY(Calendar.WEDNESDAY, R.string.wednesday, R.string.wednesday_short),
        THURSDAY(Calendar.THURSDAY, R.string.thursday, R.string.thursday_short),
        FRIDAY(Calendar.FRIDAY, R.string.friday, R.string.friday_short),
        SATURDAY(Calendar.SATURDAY, R.string.saturday, R.string.saturday_short);

        private final int value;
        private final int titleResId;
        private final int labelRes;

        Weekday(int value, int titleResId, int labelRes) {
            this.value = value;
            this.titleResId = titleResId;
            this.labelRes = labelRes;
        }

        public int getValue() {
            return value;
        }

        /**
         * 0 for SUNDAY to 6 for SATURDAY.
         */
        public int getIndex() {
            return value - 1;
        }

        /**
         * Full name, e.g. "Sunday".
         */
        public int getTitleResId() {
            return titleResId;
        }

        /**
         * Short name, e.g. "Sun".
         */
        public int getLabelRes() {
            return labelRes;
        }

        /**
         * From Calendar's DAY_OF_WEEK. Values outside 1..7 give SUNDAY.
         */
        public static Weekday fromCalendarDay(int dayOfWeek) {
            for (Weekday weekday : values()) {
                if (weekday.value == dayOfWeek) {
                    return weekday;
                }
            }
            return SUNDAY;
        }

        public static Weekday fromDate(Date date) {
            return fromCalendarDay(calendar(date).get(Calendar.DAY_OF_WEEK));
        }

        public String title(Context context) {
            return context.getString(titleResId);
        }

        /**
         * Text colour of a date label on this day: Sunday red, Saturday blue, other days the normal
         * text colour.
         */
        public int getColor(Context context) {
            int res = this == SUNDAY ? R.color.weekday_sunday : this == SATURDAY ? R.color.weekday_saturday : R.color.black_white;
            return context.getColor(res);
        }

        /**
         * The following day; SATURDAY is followed by SUNDAY.
         */
        public Weekday next() {
            return fromCalendarDay(value % 7 + 1);
        }
    }

    // region arithmetic

    public static Date addDays(Date date, int days) {
        Calendar cal = calendar(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * Jan 31 plus one month gives the last day of February.
     */
    public static Date addMonths(Date date, int months) {
        Calendar cal = calendar(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    public static Date addMinutes(Date date, int minutes) {
        Calendar cal = calendar(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    /**
     * 00:00:00.000 of the date's day.
     */
    public static Date startOfDay(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 23:59:59.999 of the date's day.
     */
    public static Date endOfDay(Date date) {
        return new Date(addDays(startOfDay(date), 1).getTime() - 1);
    }

    /**
     * 00:00 of the first day of the date's month.
     */
    public static Date startOfMonth(Date date) {
        Calendar cal = calendar(startOfDay(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * 00:00 of the first day of the date's week, the week starting on the day set in the
     * "week_start_at" preference (Sunday when unset).
     */
    public static Date startOfWeek(Context context, Date date) {
        int weekStart = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getInt("week_start_at", Calendar.SUNDAY);
        Calendar cal = calendar(startOfDay(date));
        int back = (cal.get(Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -back);
        return cal.getTime();
    }

    /**
     * month is 1 to 12.
     */
    public static Date createDate(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, 0);
        return cal.getTime();
    }

    /**
     * Seconds and milliseconds set to 0, the form in which events are recorded.
     */
    public static Date roundToMinute(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    // endregion

    // region conversions

    /**
     * The day as yyyymmdd, e.g. 20240105.
     */
    public static int toDateInt(Date date) {
        Calendar cal = calendar(date);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 00:00 of the yyyymmdd day; null for 0 (unset).
     */
    public static Date dateFromInt(int dateInt) {
        if (dateInt == 0) {
            return null;
        }
        return createDate(dateInt / 10000, (dateInt / 100) % 100, dateInt % 100, 0, 0);
    }

    /**
     * The value stored in an event's datetime2 for this time (epoch milliseconds), for
     * RealmQueries.betweenDates.
     */
    public static long toRealmDate(Date date) {
        return date.getTime();
    }

    /**
     * Local time for file names, e.g. "20240105_073005".
     */
    public static String fileDateString(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    // endregion

    // region parts

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /**
     * 1 to 12.
     */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfMonth(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour(Date date) {
        return calendar(date).get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        return calendar(date).get(Calendar.MINUTE);
    }

    /**
     * Number of days in the date's month, 28 to 31.
     */
    public static int daysInMonth(Date date) {
        return calendar(date).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Seconds since the day's midnight, milliseconds included: 07:30:15.500 gives 27015.5.
     */
    public static double secondsOfDay(Date date) {
        return (date.getTime() - startOfDay(date).getTime()) / 1000.0;
    }

    // endregion

    // region comparisons

    public static boolean isToday(Date date) {
        return toDateInt(date) == toDateInt(new Date());
    }

    /**
     * The date's day is after today.
     */
    public static boolean isFuture(Date date) {
        return toDateInt(date) > toDateInt(new Date());
    }

    /**
     * The date's day is before today.
     */
    public static boolean isPast(Date date) {
        return toDateInt(date) < toDateInt(new Date());
    }

    public static boolean isSunday(Date date) {
        return calendar(date).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * Japanese public holiday (national holidays, equinoxes and substitute holidays, current
     * rules).
     */
    public static boolean isHoliday(Date date) {
        Calendar cal = calendar(date);
        if (isNationalHoliday(cal)) {
            return true;
        }
        // Substitute holiday: the first non-holiday after a holiday that fell on a Sunday.
        Calendar prev = (Calendar) cal.clone();
        while (true) {
            prev.add(Calendar.DAY_OF_MONTH, -1);
            if (!isNationalHoliday(prev)) {
                return false;
            }
            if (prev.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                return true;
            }
        }
    }

    private static boolean isNationalHoliday(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        int nthWeek = (day - 1) / 7 + 1;
        boolean monday = weekday == Calendar.MONDAY;
        switch (month) {
            case 1:
                return day == 1 || (monday && nthWeek == 2);
            case 2:
                return day == 11 || (day == 23 && year >= 2020);
            case 3:
                return day == equinoxDay(year, 20.8431);
            case 4:
                return day == 29;
            case 5:
                return day == 3 || day == 4 || day == 5;
            case 7:
                return monday && nthWeek == 3;
            case 8:
                return day == 11 && year >= 2016;
            case 9:
                if (day == equinoxDay(year, 23.2488) || (monday && nthWeek == 3)) {
                    return true;
                }
                // A day between Respect for the Aged Day and the equinox becomes a holiday.
                if (weekday == Calendar.TUESDAY) {
                    int respectDay = day - 1;
                    return (respectDay - 1) / 7 + 1 == 3 && day + 1 == equinoxDay(year, 23.2488);
                }
                return false;
            case 10:
                return monday && nthWeek == 2;
            case 11:
                return day == 3 || day == 23;
            default:
                return false;
        }
    }

    private static int equinoxDay(int year, double base) {
        return (int) Math.floor(base + 0.242194 * (year - 1980) - Math.floor((year - 1980) / 4.0));
    }

    // endregion

    // region differences and ages

    /**
     * Calendar days from the first date's day to the second's; negative when to is earlier.
     */
    public static int daysBetween(Date from, Date to) {
        long start = startOfDay(from).getTime();
        long end = startOfDay(to).getTime();
        // Rounded, so a daylight-saving day of 23 or 25 hours still counts as one day.
        return (int) Math.round((end - start) / 86400000.0);
    }

    /**
     * Whole months from from to to, e.g. Jan 31 to Mar 1 is 1. Negative when to is earlier.
     */
    public static int monthsBetween(Date from, Date to) {
        if (to.before(from)) {
            return -monthsBetween(to, from);
        }
        Calendar a = calendar(from);
        Calendar b = calendar(to);
        int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + (b.get(Calendar.MONTH) - a.get(Calendar.MONTH));
        if (addMonths(startOfDay(from), months).after(startOfDay(to))) {
            months -= 1;
        }
        return months;
    }

    /**
     * Age on date as years, months and days ("1y 2m 3d" in the app's language). Before the
     * birthday, the days left until it.
     */
    public static String formatAge(Date birthday, Date date) {
        Context context = AppController.getInstance().getApplicationContext();
        if (startOfDay(date).before(startOfDay(birthday))) {
            return context.getString(R.string.format_date_util_before_born, daysBetween(date, birthday));
        }
        int months = monthsBetween(birthday, date);
        int days = daysBetween(addMonths(birthday, months), date);
        return context.getString(R.string.format_date_util_age, months / 12, months % 12, days);
    }

    /**
     * Age on date as weeks and days (the "week" age notation). Before the birthday, the days left
     * until it.
     */
    public static String formatAgeAlternate(Date birthday, Date date) {
        Context context = AppController.getInstance().getApplicationContext();
        int days = daysBetween(birthday, date);
        if (days < 0) {
            return context.getString(R.string.format_date_util_before_born, -days);
        }
        return context.getString(R.string.format_date_util_age_week, days / 7, days % 7);
    }

    // endregion

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
