package app.common;

import app.model.BabyEvent;

import io.realm.RealmQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.mivavio.piyolog.AppController;

/**
 * Date handling for stored events. An event's datetime2 is epoch milliseconds, its date field the
 * local calendar day as yyyymmdd, and its datetime string "yyyymmdd HH:mm" in local time.
 */
public class RealmQueries {

    /**
     * While set, BabyEvent does not rebuild datetime2 from its datetime string.
     */
    public boolean skipFill = false;

    /**
     * Set while MigrationActivity rewrites datetime2. Day filters then go by the date field, which
     * the migration does not touch.
     */
    public boolean migrating = false;

    public static RealmQueries getInstance() {
        return AppController.getRealmQueries();
    }

    // region parts of a datetime2 value (local time)

    public int yearOf(long millis) {
        return calendar(millis).get(Calendar.YEAR);
    }

    /**
     * 1 to 12.
     */
    public int monthOf(long millis) {
        return calendar(millis).get(Calendar.MONTH) + 1;
    }

    public int dayOf(long millis) {
        return calendar(millis).get(Calendar.DAY_OF_MONTH);
    }

    public int hourOf(long millis) {
        return calendar(millis).get(Calendar.HOUR_OF_DAY);
    }

    public int minuteOf(long millis) {
        return calendar(millis).get(Calendar.MINUTE);
    }

    /**
     * The local calendar day as yyyymmdd, e.g. 20240105. Equal for two times of the same day, and
     * ordered like the days.
     */
    public int toDateInt(long millis) {
        Calendar cal = calendar(millis);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    // endregion

    // region datetime strings

    /**
     * Parses "yyyymmdd HH:mm" in the device's time zone. 0 when the text does not parse.
     */
    public long parseDateTime(String datetime) {
        return convertToZone(datetime, TimeZone.getDefault());
    }

    /**
     * Parses "yyyymmdd HH:mm" as a time in the given zone. 0 when the text does not parse.
     */
    public long convertToZone(String datetime, TimeZone zone) {
        if (datetime == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US);
        format.setTimeZone(zone);
        format.setLenient(false);
        try {
            return format.parse(datetime.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // endregion

    // region event queries

    /**
     * Events of the local day dateInt (yyyymmdd).
     */
    public RealmQuery<BabyEvent> queryEqualDate(RealmQuery<BabyEvent> query, int dateInt) {
        if (migrating) {
            return query.equalTo("date", dateInt);
        }
        long start = startOfDateInt(dateInt);
        return query.greaterThanOrEqualTo("datetime2", start)
                .lessThan("datetime2", nextDay(start));
    }

    /**
     * Events before the local day dateInt (yyyymmdd).
     */
    public RealmQuery<BabyEvent> queryLessThanDate(RealmQuery<BabyEvent> query, int dateInt) {
        if (migrating) {
            return query.lessThan("date", dateInt);
        }
        return query.lessThan("datetime2", startOfDateInt(dateInt));
    }

    /**
     * Events from fromMillis up to, not including, toMillis (datetime2 values, see
     * DateUtils.toRealmDate).
     */
    public RealmQuery<BabyEvent> betweenDates(RealmQuery<BabyEvent> query, long fromMillis, long toMillis) {
        return query.greaterThanOrEqualTo("datetime2", fromMillis)
                .lessThan("datetime2", toMillis);
    }

    // endregion

    private static Calendar calendar(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    private static long startOfDateInt(int dateInt) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(dateInt / 10000, (dateInt / 100) % 100 - 1, dateInt % 100, 0, 0, 0);
        return cal.getTimeInMillis();
    }

    private static long nextDay(long startMillis) {
        Calendar cal = calendar(startMillis);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }
}
