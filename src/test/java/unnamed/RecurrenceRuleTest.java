/*
 * Tests RecurrenceRule.occurs(start, day) for each Frequency, using the setters for interval, end
 * date, weekdays, month days and months, the applyResult Intent path, and the JSON round trip
 * through Companion.fromJson. Each rule is changed in place, so every assertion depends on the
 * setters called before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.common.DateUtils.Weekday;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calendar's recurrence rule: which days a repeating item falls on. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceRuleTest {
    private static final LocalDate START = LocalDate.of(2026, 1, 5); // a Monday

    @Test
    public void dailyAndWeeklyFollowTheIntervalFromTheStartUntilTheEndDate() {
        RecurrenceRule daily = new RecurrenceRule(Frequency.DAILY);
        daily.setInterval(2);
        // Days before the start never match.
        assertFalse(daily.occurs(START, START.minusDays(2)));
        assertTrue(daily.occurs(START, START.plusDays(2)));
        // With interval 2, start+2 matches and start+3 falls between occurrences.
        assertFalse(daily.occurs(START, START.plusDays(3)));
        daily.setEndDate(Date.from(START.plusDays(4).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        // The end date is local midnight of start+4, and start+4 still matches, so the end day is
        // included; start+6 is past it.
        assertTrue(daily.occurs(START, START.plusDays(4)));
        assertFalse(daily.occurs(START, START.plusDays(6)));

        RecurrenceRule weekly = new RecurrenceRule(Frequency.WEEKLY);
        assertTrue(weekly.occurs(START, START.plusWeeks(3)));
        // Without weekdays a weekly rule keeps the start's Monday, so start+9, a Wednesday, does
        // not match.
        assertFalse(weekly.occurs(START, START.plusDays(9)));
        weekly.setInterval(2);
        weekly.setWeekdays(Arrays.asList(new WeekdayItem(Weekday.MONDAY, 0), new WeekdayItem(Weekday.WEDNESDAY, 0)));
        assertTrue(weekly.occurs(START, START.plusDays(2)));
        // With interval 2, Wednesday start+2 is in week 0 and matches, start+9 is in week 1 and is
        // skipped, and start+16 is in week 2 and matches.
        assertFalse(weekly.occurs(START, START.plusDays(9)));
        assertTrue(weekly.occurs(START, START.plusDays(16)));
    }

    @Test
    public void monthlyAndYearlyMatchDaysWeekPositionsAndMonths() {
        RecurrenceRule monthly = new RecurrenceRule(Frequency.MONTHLY);
        // Without month days a monthly rule keeps the start's day of the month, the 5th.
        assertTrue(monthly.occurs(START, LocalDate.of(2026, 2, 5)));
        monthly.setMonthDays(Collections.singletonList(31));
        assertTrue(monthly.occurs(START, LocalDate.of(2026, 3, 31)));
        // Setting day 31 replaces the default day 5.
        assertFalse(monthly.occurs(START, LocalDate.of(2026, 2, 5)));

        // Chosen on the week screen: the last Friday of the month, which replaces the days.
        monthly.applyResult(new Intent().putExtra("week", WeekdayOption.FRIDAY.getValue()).putExtra("position", -1));
        // The last Friday of January 2026 is the 30th, and the 23rd is the one before it.
        assertTrue(monthly.occurs(START, LocalDate.of(2026, 1, 30)));
        assertFalse(monthly.occurs(START, LocalDate.of(2026, 1, 23)));
        // March 31 no longer matches, because the chosen week position replaced the month days.
        assertFalse(monthly.occurs(START, LocalDate.of(2026, 3, 31)));
        monthly.setWeekdays(Collections.singletonList(new WeekdayItem(Weekday.TUESDAY, 2)));
        // February 2026 starts on a Sunday, so its second Tuesday is the 10th and the 17th is the
        // third.
        assertTrue(monthly.occurs(START, LocalDate.of(2026, 2, 10)));
        assertFalse(monthly.occurs(START, LocalDate.of(2026, 2, 17)));

        RecurrenceRule yearly = new RecurrenceRule(Frequency.YEARLY);
        // A yearly rule by default repeats on the start's month and day.
        assertTrue(yearly.occurs(START, LocalDate.of(2027, 1, 5)));
        yearly.setMonths(Arrays.asList(3, 9));
        // Listing March and September keeps the start's day 5, so September 5 matches.
        assertTrue(yearly.occurs(START, LocalDate.of(2026, 9, 5)));
        assertFalse(yearly.occurs(START, LocalDate.of(2026, 1, 6)));

        // The rule survives the trip through the store's JSON.
        RecurrenceRule copy = RecurrenceRule.Companion.fromJson(monthly.toJson());
        // Equality is checked on the serialized JSON strings.
        assertEquals(monthly.toJson().toString(), copy.toJson().toString());
    }
}
