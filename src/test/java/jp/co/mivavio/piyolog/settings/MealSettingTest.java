/*
 * Builds MealSettingActivity, taps the graph mode button, then builds a second instance and
 * expects the graph button selected and the graph list visible.
 */
package jp.co.mivavio.piyolog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings > Meal summary: the chosen Graph mode is kept when the screen opens again. */
@RunWith(RobolectricTestRunner.class)
public class MealSettingTest {

    @Test
    public void graphModeIsKept() {
        Robolectric.buildActivity(MealSettingActivity.class).setup().get()
                .findViewById(R.id.meal_summary_mode_graph_button).performClick();
        // The second instance gets no Intent extras, so the selected mode can only come from state
        // the first instance stored.
        MealSettingActivity again = Robolectric.buildActivity(MealSettingActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.meal_summary_mode_graph_button).isSelected());
        assertEquals(View.VISIBLE, again.findViewById(R.id.graph_list_view).getVisibility());
    }
}
