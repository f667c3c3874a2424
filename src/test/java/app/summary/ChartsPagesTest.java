/*
 * setUp stores one baby with growth records months back and today's nappy, milk, temperature and
 * sleep records. It hosts a bare FragmentActivity whose 1080x1600 container every page replaces in
 * turn. show() mounts a page and pumps the main looper until the page's layout has arrived, then
 * forces a full draw. The tests read visible texts, tap at coordinates derived from the graph
 * scales, or only require drawing to finish without throwing.
 */
package app.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.common.DateUtils;
import app.growth.GrowthGraphFragment;
import app.input2.SelectDateDialog;
import app.growth.GrowthGraphFragment2;
import app.growth.GrowthScale;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;
import app.model.RecordCategory;
import app.model.Sex;
import io.realm.Realm;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.growth.GrowthCurvePopupView;
import jp.co.mivavio.piyolog.settings.MealSettingActivity;
import jp.co.mivavio.piyolog.summary.SummaryNapkinFragment;
import jp.co.mivavio.piyolog.summary.SummarySleepFragment;
import jp.co.mivavio.piyolog.summary.SummaryTemperatureFragment;
import jp.co.mivavio.piyolog.summary.TemperaturePopupView;

/**
 * The summary pages (meal, sleep, napkin, temperature, all) and the growth graph pages, each hosted
 * on its own, show a baby's records of this week: texts of the day columns, the tap popups of the
 * temperature and growth graphs, and a full draw of every page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsPagesTest {
    /**
     * The activity built in setUp; each show() replaces what its container holds.
     */
    private FragmentActivity activity;
    /**
     * Fixed at 1080x1600, the same size draw() measures and lays out to.
     */
    private FrameLayout container;

    /**
     * Every date is relative to now, so the day-0 records always fall in this week and the growth
     * records at fixed ages: birthday 200 days ago puts the -180 day height 20 days after birth.
     */
    @Before
    public void setUp() {
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        Realm realm = DataManager.getInstance().getRealm();
        Baby baby = new Baby();
        baby.setBabyId("baby-1");
        baby.setNickname("Hana");
        baby.setSex(Sex.WOMAN.getCode());
        baby.setBirthday(DateUtils.toDateInt(DateUtils.addDays(new Date(), -200)));
        realm.beginTransaction();
        // The returned managed copy, not the unmanaged object, is what addEvent attaches records
        // to, inside the open transaction.
        baby = realm.copyToRealm(baby);
        addEvent(baby, EventType.BODY_HEIGHT, -180, 9, 55.0);
        addEvent(baby, EventType.BODY_HEIGHT, -30, 9, 66.0);
        addEvent(baby, EventType.BODY_WEIGHT, -180, 9, 4.5);
        addEvent(baby, EventType.BODY_WEIGHT, -30, 9, 7.4);
        addEvent(baby, EventType.HEAD, -30, 9, 42.0);
        addEvent(baby, EventType.CHEST, -30, 9, 43.0);
        // Two pees and one poo today are what the napkin page shows as "2 times" and "1 times".
        addEvent(baby, EventType.PEE, 0, 8, 0);
        addEvent(baby, EventType.PEE, 0, 11, 0);
        addEvent(baby, EventType.POO, 0, 12, 0);
        // The single milk record of 120 is the whole weekly milk total the meal test expects.
        addEvent(baby, EventType.MILK, 0, 7, 120);
        // The 9:00 reading of 36.8 is the point the temperature test taps.
        addEvent(baby, EventType.BODY_TEMPERATURE, 0, 9, 36.8);
        // Sleep from 1:00 to 5:30 (addEvent gives SLEEP_END minute 30) is the 4 h 30 min the sleep
        // page shows.
        addEvent(baby, EventType.SLEEP_BEGIN, 0, 1, 0);
        addEvent(baby, EventType.SLEEP_END, 0, 5, 30);
        realm.commitTransaction();

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // Set on the unstarted activity so the theme is in place before setup() runs onCreate and
        // views inflate.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container, new FrameLayout.LayoutParams(1080, 1600));
    }

    /**
     * Builds one event dayOffset days from today at the given hour, minute 30 for SLEEP_END and 0
     * otherwise. The value goes in twice: as a double and truncated to int, e.g. 36.8 gives amount
     * 36, 120 gives 120.
     */
    private void addEvent(Baby baby, EventType type, int dayOffset, int hour, double value) {
        BabyEvent event = new BabyEvent();
        event.setTypeEnum(type);
        event.setTimeParts(DateUtils.toDateInt(DateUtils.addDays(new Date(), dayOffset)), hour, type == EventType.SLEEP_END ? 30 : 0);
        event.assignValue(value);
        event.assignAmount((int) value);
        event.assignBabyId(baby.getBabyIdValue());
        event.assignEventId(event.generateId());
        baby.addDailyRecord(event);
    }

    /**
     * Runs pending fragment transactions, then 20 rounds of main-looper idle with a 20 ms sleep
     * each, about 400 ms, so background work can post back. The final idle runs what arrived
     * during the last sleep.
     */
    private void idle() {
        activity.getSupportFragmentManager().executePendingTransactions();
        // The pages inflate their layouts on a background thread and bind them on the main one.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it; the loop then simply
                // continues.
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * commitNow attaches the page synchronously, so requireView below has a view. Summary pages
     * are then given today's date before the looper is pumped.
     */
    private View show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();
        if (fragment instanceof BaseSummaryFragment) {
            ((BaseSummaryFragment) fragment).onDateChanged(new Date());
        }
        idle();
        // Wait until the page's layout has been inflated into its loading placeholder.
        View root = fragment.requireView();
        // Up to 50 more idle rounds while the root is an empty ViewGroup; a non-ViewGroup root
        // skips the wait.
        for (int i = 0; i < 50 && root instanceof ViewGroup && ((ViewGroup) root).getChildCount() == 0; i++) {
            idle();
        }
        idle();
        // A final draw runs the page's drawing code, so a drawing failure fails the test.
        return draw(root);
    }

    /**
     * Measures exactly 1080x1600, lays out at the origin and draws into an ARGB bitmap, which
     * under the NATIVE graphics mode runs real drawing. The same root comes back for chaining.
     */
    private View draw(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1600);
        root.draw(new Canvas(Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888)));
        return root;
    }

    /**
     * A down and an up at one point, sharing the down time and 50 ms apart, read as a tap.
     * Coordinates are relative to v; idle lets the popup be shown.
     */
    private void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Depth-first collection of texts of TextViews that are themselves VISIBLE. A parent's
     * visibility is not checked, so text under a hidden group still counts.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Returns the first match in depth-first pre-order, root included, or null when none exists.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void napkinPageCountsToday() {
        List<String> shown = texts(show(SummaryNapkinFragment.newInstance()));
        // The full text list is the failure message, so a miss shows everything the page
        // displayed.
        assertTrue(shown.toString(), shown.contains("2 times"));
        assertTrue(shown.toString(), shown.contains("1 times"));
    }

    @Test
    public void dateDialogShowsEveryDayOfTheMonth() throws Exception {
        // The same year and month go to the dialog and to the expected day count below, so the
        // check holds whatever month numbering both use.
        SelectDateDialog dialog = SelectDateDialog.newInstance(2026, 3, "baby-1", false, RecordCategory.ALL);
        dialog.show(activity.getSupportFragmentManager(), "SelectDate");
        idle();
        // The calendar is inflated on a background thread.
        for (int i = 0; i < 50 && dialog.requireView().findViewById(R.id.day_view0) == null; i++) {
            idle();
        }
        int shown = 0;
        // The calendar has 42 day cells (six rows of seven); only those for days of the month are
        // expected visible.
        for (int i = 0; i < 42; i++) {
            // Looks up the generated R.id field by name; a missing field throws, which the method
            // declares.
            int id = R.id.class.getField("day_view" + i).getInt(null);
            if (dialog.requireView().findViewById(id).getVisibility() == View.VISIBLE) shown++;
        }
        assertEquals(DateUtils.daysInMonth(DateUtils.createDate(2026, 3, 1, 0, 0)), shown);
    }

    @Test
    public void sleepPageShowsTheNightsLength() {
        List<String> shown = texts(show(SummarySleepFragment.newInstance()));
        // Hours and minutes of the 1:00–5:30 sleep are separate texts.
        assertTrue(shown.toString(), shown.contains("4 h"));
        assertTrue(shown.toString(), shown.contains("30 min"));
    }

    @Test
    public void temperatureTapShowsThePopup() {
        SummaryTemperatureFragment page = SummaryTemperatureFragment.newInstance();
        View root = show(page);
        View graph = root.findViewById(R.id.temperature_graph_view);
        // Today's 9:00 reading: x from the day within the week, y from 36.8 on the 35..41 scale.
        Date weekStart = DateUtils.startOfDay(DateUtils.startOfWeek(activity, new Date()));
        // Seconds from the week's start to today at 9:00; on the week's third day that is 2×86400
        // + 32400 = 205200.
        long seconds = (DateUtils.startOfDay(new Date()).getTime() - weekStart.getTime()) / 1000 + 9 * 3600;
        // Pixels per second over a seven-day week (604800 s); on a 1080-wide graph, 205200 s maps
        // to about 366.4.
        float x = seconds * (graph.getWidth() / (60f * 60 * 24 * 7));
        // Measured from the top: (41 − 36.8) / 6 = 0.7 of the graph's height.
        float y = (float) ((41 - 36.8) * graph.getHeight() / 6);
        tap(graph, x, y);
        // The popup is searched for anywhere in the page after the tap.
        TemperaturePopupView popup = find(page.requireView(), TemperaturePopupView.class);
        assertNotNull("popup", popup);
        assertTrue(texts(popup).toString(), texts(popup).toString().contains("36.8"));
    }

    @Test
    public void mealPageFollowsTheMealSettings() {
        // Each mode button is clicked in a fresh settings activity before a fresh meal page is
        // shown, so the page must pick up the stored setting.
        int[] buttons = {R.id.meal_summary_mode_amount_button, R.id.meal_summary_mode_time_button, R.id.meal_summary_mode_graph_button};
        for (int button : buttons) {
            Robolectric.buildActivity(MealSettingActivity.class).setup().get().findViewById(button).performClick();
            View root = show(SummaryMealFragment.newInstance());
            // Amount and graph modes show the milk day views; time mode shows the meal day views
            // instead.
            boolean amounts = button != R.id.meal_summary_mode_time_button;
            assertEquals(amounts ? View.VISIBLE : View.INVISIBLE, root.findViewById(R.id.milk_day_view0).getVisibility());
            assertEquals(amounts ? View.INVISIBLE : View.VISIBLE, root.findViewById(R.id.meal_day_view0).getVisibility());
            int total = 0;
            // Sums the seven day views' milk totals, only in amount modes; the lone milk record
            // makes it 120.
            for (int id : new int[]{R.id.milk_day_view0, R.id.milk_day_view1, R.id.milk_day_view2, R.id.milk_day_view3, R.id.milk_day_view4, R.id.milk_day_view5, R.id.milk_day_view6}) {
                if (amounts) total += ((jp.co.mivavio.piyolog.summary.SummaryMilkDayView) root.findViewById(id)).getMilkTotalAmount();
            }
            assertEquals(amounts ? 120 : 0, total);
            // A newly built settings activity must show the chosen button selected, so the choice
            // outlived its activity.
            android.app.Activity reopened = Robolectric.buildActivity(MealSettingActivity.class).setup().get();
            assertTrue(reopened.findViewById(button).isSelected());
            // The chosen button shows in a colour of its own.
            int other = button == buttons[0] ? buttons[1] : buttons[0];
            assertTrue(colour(reopened.findViewById(button)) != colour(reopened.findViewById(other)));
        }
    }

    /**
     * Reads the fill colour of the drawable for the view's current state. It throws if the
     * background is not a GradientDrawable.
     */
    private static int colour(View v) {
        return ((android.graphics.drawable.GradientDrawable) v.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void otherPagesDraw() {
        SummaryMealFragment meal = SummaryMealFragment.newInstance();
        show(meal);
        meal.toggleMode();
        idle();
        draw(meal.requireView());
        show(SummaryAllFragment.newInstance());
        show(new GrowthGraphFragment2());
        GrowthGraphFragment twelve = new GrowthGraphFragment();
        twelve.setScale(GrowthScale.TWELVE_YEARS);
        show(twelve);
    }

    @Test
    public void growthTapShowsTheRecord() {
        GrowthGraphFragment page = new GrowthGraphFragment();
        page.setScale(GrowthScale.ONE_YEAR);
        View root = show(page);
        View curve = root.findViewById(R.id.growth_curve_view);
        // The 55.0 cm record, 20 days after birth: one month spans width / 12, heights 10..85 cm.
        float x = curve.getWidth() / 12f * 20f / 30.5f;
        // 55.0 cm is (55 − 10) / 75 = 0.6 of the height up from the bottom, i.e. 0.4 of it from
        // the top.
        float y = curve.getHeight() - (float) ((55.0 - 10.0) * curve.getHeight() / 75.0);
        tap(curve, x, y);
        GrowthCurvePopupView popup = find(page.requireView(), GrowthCurvePopupView.class);
        assertNotNull("popup", popup);
        // The popup must show the height with one decimal and its unit, exactly "55.0cm".
        assertTrue(texts(popup).toString(), texts(popup).contains("55.0cm"));
        assertEquals(View.VISIBLE, popup.getVisibility());
    }
}
