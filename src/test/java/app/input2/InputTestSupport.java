package app.input2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.input.InputType;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;


import org.robolectric.Robolectric;

/**
 * Shared steps of the input tests: one baby in the store, a host activity, the record flow started
 * the way the home tab's menu buttons start it, and taps on the dialogs' own views.
 */
class InputTestSupport {
    final FragmentActivity activity;
    final Baby baby;
    final List<BabyEvent> recorded = new ArrayList<>();

    InputTestSupport() {
        baby = host.AppHost.storeBaby(120);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** What a home menu button does for inputType on today's page. */
    void record(InputType inputType) {
        EventRecorder.start(activity, activity.getSupportFragmentManager(), inputType, new Date(), baby.getBabyIdValue(), new EventRecorder.Listener() {
            @Override
            public void onEventsRecorded(List<BabyEvent> events) {
                recorded.addAll(events);
            }

            @Override
            public void onSonicThermoSelected() {
            }
        });
        idle();
    }

    void idle() {
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T extends DialogFragment> T dialog(String tag) {
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the view with that id in the dialog shown under tag. */
    void click(String tag, int id) {
        DialogFragment f = dialog(tag);
        f.requireView().findViewById(id).performClick();
        idle();
    }

    /** Confirms the time dialog as shown (its default time). */
    void confirmTime() {
        click("InputTime", jp.co.mivavio.piyolog.R.id.ok_button);
    }

    void clickRow(String tag, int listId, int position) {
        ListView list = dialog(tag).requireView().findViewById(listId);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    /** The selected baby's stored, non-deleted events. */
    List<BabyEvent> storedEvents() {
        return new ArrayList<>(DataManager.getInstance().getSelectedBaby(activity).getEvents().where().equalTo("deleted", false).findAll());
    }
}
