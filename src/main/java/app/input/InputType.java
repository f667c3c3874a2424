package app.input;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.EventType;
import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

/**
 * One button of the record menu. Each event type has its button, and PEE_POO records a poo and a
 * pee at once. The id is the event type's raw value (PEE_POO has its own), and it is what intents
 * ("RequestInputType"), fragment arguments and widget settings carry.
 * The order and the hidden flags of the buttons are kept per baby in "PiyoLogData"; the global
 * values (no baby id) are the ones older versions kept, copied to every baby by the migration.
 */
public enum InputType {
    MOTHERS_MILK(EventType.MOTHERS_MILK),
    MILK(EventType.MILK),
    MILKING(EventType.MILKING),
    PUMPING(EventType.PUMPING),
    DRINK(EventType.DRINK),
    MEAL(EventType.MEAL),
    MEAL2(EventType.MEAL2),
    SNACK(EventType.SNACK),
    SLEEP_BEGIN(EventType.SLEEP_BEGIN),
    SLEEP_END(EventType.SLEEP_END),
    PEE(EventType.PEE),
    POO(EventType.POO),
    PEE_POO(EventType.POO, 100),
    BODY_TEMPERATURE(EventType.BODY_TEMPERATURE),
    BODY_HEIGHT(EventType.BODY_HEIGHT),
    BODY_WEIGHT(EventType.BODY_WEIGHT),
    HEAD(EventType.HEAD),
    CHEST(EventType.CHEST),
    WALKING(EventType.WALKING),
    BATH(EventType.BATH),
    VOMITING(EventType.VOMITING),
    COUGH(EventType.COUGH),
    RASH(EventType.RASH),
    INJURY(EventType.INJURY),
    HOSPITAL(EventType.HOSPITAL),
    MEDICINE(EventType.MEDICINE),
    VACCINE(EventType.VACCINE),
    MEMO(EventType.MEMO),
    OTHER(EventType.OTHER),
    CUSTOM1(EventType.CUSTOM1),
    CUSTOM2(EventType.CUSTOM2),
    CUSTOM3(EventType.CUSTOM3),
    CUSTOM4(EventType.CUSTOM4),
    CUSTOM5(EventType.CUSTOM5),
    CUSTOM6(EventType.CUSTOM6),
    CUSTOM7(EventType.CUSTOM7),
    CUSTOM8(EventType.CUSTOM8),
    CUSTOM9(EventType.CUSTOM9),
    CUSTOM10(EventType.CUSTOM10);

    private static final String PREFS = "PiyoLogData";
    private static final String ORDER_KEY = "input_type_order";
    private static final String HIDDEN_KEY = "input_type_hidden";

    private final EventType eventType;
    private final int id;

    InputType(EventType eventType) {
        this(eventType, eventType.getRawValue());
    }

    InputType(EventType eventType, int id) {
        this.eventType = eventType;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The event type a record made with this button gets; PEE_POO makes a POO event.
     */
    public EventType toEventType() {
        return eventType;
    }

    public String getLabel() {
        if (this == PEE_POO) {
            return AppController.getInstance().getApplicationContext().getString(R.string.pee_poo);
        }
        return eventType.getLabel();
    }

    /**
     * Stem of the menu icon names, e.g. "pee_poo" for menu_cute_pee_poo.
     */
    public String menuIconName() {
        if (this == PEE_POO) {
            return "pee_poo";
        }
        return eventType.iconName();
    }

    /**
     * Unknown ids give OTHER.
     */
    public static InputType fromId(int id) {
        for (InputType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return OTHER;
    }

    /**
     * The button that records this event type (POO gives POO, not PEE_POO).
     */
    public static InputType fromEventType(EventType eventType) {
        for (InputType type : values()) {
            if (type != PEE_POO && type.eventType == eventType) {
                return type;
            }
        }
        return OTHER;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String orderKey(String babyId) {
        return babyId == null ? ORDER_KEY : ORDER_KEY + "_" + babyId;
    }

    private String hiddenKey(String babyId) {
        return babyId == null ? HIDDEN_KEY + "_" + id : HIDDEN_KEY + "_" + babyId + "_" + id;
    }

    /**
     * Reads a stored order ("id,id,..."). Types missing from it (added later) follow in enum
     * order; unknown or repeated ids are dropped.
     */
    private static List<InputType> parseOrder(String stored) {
        List<InputType> list = new ArrayList<>();
        if (stored != null && !stored.isEmpty()) {
            for (String part : stored.split(",")) {
                try {
                    int id = Integer.parseInt(part.trim());
                    for (InputType type : values()) {
                        if (type.id == id && !list.contains(type)) {
                            list.add(type);
                        }
                    }
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
        }
        for (InputType type : values()) {
            if (!list.contains(type)) {
                list.add(type);
            }
        }
        return list;
    }

    /**
     * The global order of the menu buttons (the one older versions kept).
     */
    public static List<InputType> getList(Context context) {
        return parseOrder(prefs(context).getString(ORDER_KEY, null));
    }

    /**
     * The order of the menu buttons for one baby; the global order while none is stored.
     */
    public static List<InputType> loadInputTypes(Context context, String babyId) {
        String stored = prefs(context).getString(orderKey(babyId), null);
        if (stored == null) {
            return getList(context);
        }
        return parseOrder(stored);
    }

    public static void saveOrder(Context context, String babyId, List<InputType> inputTypes) {
        StringBuilder builder = new StringBuilder();
        for (InputType type : inputTypes) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(type.id);
        }
        prefs(context).edit().putString(orderKey(babyId), builder.toString()).apply();
    }

    /**
     * Global visibility. Custom buttons start hidden, every other button starts shown.
     */
    public boolean isVisible(Context context) {
        return !prefs(context).getBoolean(hiddenKey(null), eventType.isCustom());
    }

    /**
     * Hidden for this baby; the global setting while none is stored for the baby.
     */
    public boolean isHidden(Context context, String babyId) {
        SharedPreferences sp = prefs(context);
        String key = hiddenKey(babyId);
        if (!sp.contains(key)) {
            return !isVisible(context);
        }
        return sp.getBoolean(key, false);
    }

    /**
     * Stores the hidden flag (true = hidden) of each type in the map for one baby.
     */
    public static void saveHidden(Context context, String babyId, Map<InputType, Boolean> hidden) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<InputType, Boolean> entry : hidden.entrySet()) {
            editor.putBoolean(entry.getKey().hiddenKey(babyId), Boolean.TRUE.equals(entry.getValue()));
        }
        editor.apply();
    }

    /**
     * Stores the visibility (true = shown) of each type in the map for one baby.
     */
    public static void saveVisibility(Context context, String babyId, Map<InputType, Boolean> visibility) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<InputType, Boolean> entry : visibility.entrySet()) {
            editor.putBoolean(entry.getKey().hiddenKey(babyId), !Boolean.TRUE.equals(entry.getValue()));
        }
        editor.apply();
    }
}
