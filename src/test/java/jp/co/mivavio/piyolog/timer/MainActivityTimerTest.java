package jp.co.mivavio.piyolog.timer;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import jp.co.mivavio.piyolog.MainActivity;
import jp.co.mivavio.piyolog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Main screen (jobs 3 and 6): four tabs, switching tabs, and the feeding timer opened from the
 * timer label: a side started in the dialog keeps running after it closes and shows on the label.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTimerTest {
    /** The timer views redraw every 200 ms, so the looper never runs dry: idle for a bounded time. */
    private static void idle(long ms) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    @Test
    public void fourTabsAndTheFeedingTimerDialog() {
        // The host's part: bindService hands over the real service's binder, as the system would.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        MilkTimerService service = Robolectric.buildService(MilkTimerService.class).create().get();
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, MilkTimerService.class), service.onBind(null));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("Growth"));
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        TextView timer = a.findViewById(R.id.timer_text_view);
        assertEquals(View.GONE, timer.getVisibility());
        // Some animator started with the timer dialog never ends on a looper whose clock only moves
        // when told to; with animations off the dialog settles as it would for a user.
        android.animation.ValueAnimator.setDurationScale(0f);
        try {
            openTimerAndStartLeft(a, service, timer);
        } finally {
            android.animation.ValueAnimator.setDurationScale(1f);
        }
        c.pause().stop().destroy();
    }

    private void openTimerAndStartLeft(MainActivity a, MilkTimerService service, TextView timer) {
        timer.performClick();
        idle(300);
        MilkTimerFragment f = (MilkTimerFragment) a.getSupportFragmentManager().findFragmentByTag("MilkTimer");
        assertNotNull(f);
        assertTrue(f.getDialog().isShowing());
        android.app.Dialog d = f.getDialog();
        d.findViewById(R.id.left_timer_button).performClick();
        assertTrue(service.isLeftRunning());
        idle(400);
        d.findViewById(R.id.close_button).performClick();
        // MainActivity's label shows the running timer once the dialog is closed.
        idle(400);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("L 00:00"));
    }
}
