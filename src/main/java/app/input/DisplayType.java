/*
 * Maps each meal-summary entry to its event type and keeps, for each of the three lists, one
 * boolean per entry in the "PiyoLogData" preferences. The public getters pass a fixed type array
 * and a key prefix to enabled(), which uses the array itself to choose each entry's default. The
 * save methods write through the application context from AppController, not a caller's context.
 * The list getters return copies, so no caller ever holds the arrays that enabled() checks by
 * identity.
 */
package app.input;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model.EventType;
import jp.co.mivavio.piyolog.AppController;

/**
 * A feeding or meal type shown in the meal summary. The summary has three lists, each with its own
 * switches in "PiyoLogData": amounts ("meal_summary_amount_enable_<name>"), times
 * ("meal_summary_time_enable_<name>") and the graph ("meal_summary_graph_enable_<name>", read
 * directly by MilkGraphView). Enabled lists keep the enum order and are new mutable lists.
 */
public enum DisplayType {
    MOTHERS_MILK(EventType.MOTHERS_MILK),
    MILK(EventType.MILK),
    MILKING(EventType.MILKING),
    PUMPING(EventType.PUMPING),
    DRINK(EventType.DRINK),
    MEAL(EventType.MEAL),
    MEAL2(EventType.MEAL2),
    SNACK(EventType.SNACK);

    private static final String PREFS = "PiyoLogData";

    private final EventType eventType;

    DisplayType(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Lower-casing uses Locale.US so a key stays the same on every device locale; under a Turkish
     * locale "MILK" would lose its dotted i. Example: MEAL2 in the time list reads
     * "meal_summary_time_enable_meal2".
     */
    private String keyName() {
        return name().toLowerCase(Locale.US);
    }

    private static final DisplayType[] AMOUNT_TYPES = {MOTHERS_MILK, MILK, MILKING, PUMPING, DRINK, MEAL, MEAL2, SNACK};
    private static final DisplayType[] TIME_TYPES = {MOTHERS_MILK, MILK, MILKING, PUMPING, DRINK, MEAL, MEAL2, SNACK};
    /**
     * The graph list has four entries, so PUMPING, MEAL, MEAL2 and SNACK never appear in it,
     * whatever is stored.
     */
    private static final DisplayType[] GRAPH_TYPES = {MOTHERS_MILK, MILK, MILKING, DRINK};

    /**
     * A clone is returned so callers cannot reorder or replace entries in the arrays that
     * enabled() compares by reference.
     */
    public static DisplayType[] getAmountTypes() {
        return AMOUNT_TYPES.clone();
    }

    public static DisplayType[] getTimeTypes() {
        return TIME_TYPES.clone();
    }

    public static DisplayType[] getGraphTypes() {
        return GRAPH_TYPES.clone();
    }

    /**
     * The amount list starts with breast milk, formula, expressed milk, drinks and meals shown;
     * the time list with breast milk, formula and meals; the graph list with all of its types.
     */
    private boolean defaultAmount() {
        return this == MOTHERS_MILK || this == MILK || this == MILKING || this == DRINK || this == MEAL;
    }

    private boolean defaultTime() {
        return this == MOTHERS_MILK || this == MILK || this == MEAL;
    }

    private static List<DisplayType> enabled(Context context, DisplayType[] types, String prefix) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<DisplayType> list = new ArrayList<>();
        for (DisplayType type : types) {
            boolean def;
            // This is a reference check, not a content check. AMOUNT_TYPES and TIME_TYPES hold the
            // same entries, so comparing contents would give the time list the amount defaults.
            // Any other array, including a clone, takes the default true.
            if (types == AMOUNT_TYPES) {
                def = type.defaultAmount();
            } else if (types == TIME_TYPES) {
                def = type.defaultTime();
            } else {
                def = true;
            }
            // A stored value always wins, and a missing key falls back to the default. Example: on
            // a fresh install the time list is MOTHERS_MILK, MILK and MEAL.
            if (prefs.getBoolean(prefix + type.keyName(), def)) {
                list.add(type);
            }
        }
        return list;
    }

    /**
     * Only keys for entries in the map are written, and every other entry keeps its stored value
     * or its default. A null value is stored as false.
     */
    private static void save(Map<DisplayType, Boolean> checked, String prefix) {
        Context context = AppController.getInstance().getApplicationContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (Map.Entry<DisplayType, Boolean> entry : checked.entrySet()) {
            editor.putBoolean(prefix + entry.getKey().keyName(), Boolean.TRUE.equals(entry.getValue()));
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an enabled() call made right afterwards already sees the new values.
        editor.apply();
    }

    public static List<DisplayType> getEnabledAmountTypes(Context context) {
        return enabled(context, AMOUNT_TYPES, "meal_summary_amount_enable_");
    }

    public static List<DisplayType> getEnabledTimeTypes(Context context) {
        return enabled(context, TIME_TYPES, "meal_summary_time_enable_");
    }

    public static List<DisplayType> getEnabledGraphTypes(Context context) {
        return enabled(context, GRAPH_TYPES, "meal_summary_graph_enable_");
    }

    public static void saveAmountTypes(Map<DisplayType, Boolean> checked) {
        save(checked, "meal_summary_amount_enable_");
    }

    public static void saveTimeTypes(Map<DisplayType, Boolean> checked) {
        save(checked, "meal_summary_time_enable_");
    }

    public static void saveGraphTypes(Map<DisplayType, Boolean> checked) {
        save(checked, "meal_summary_graph_enable_");
    }
}
