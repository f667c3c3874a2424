package app.common;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "weeks and days" age notation fills its string's slots, before and after the birthday. */
@RunWith(RobolectricTestRunner.class)
public class AgeTextTest {

    @Test
    public void weeksAndDays() {
        Date birthday = DateUtils.createDate(2026, 10, 1, 0, 0);
        assertEquals("2w 3d", DateUtils.formatAgeAlternate(birthday, DateUtils.addDays(birthday, 17)));
        assertEquals("5 days before birth", DateUtils.formatAgeAlternate(birthday, DateUtils.addDays(birthday, -5)));
    }
}
