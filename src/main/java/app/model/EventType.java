/*
 * Maps each kind of baby event to the int code that records and payloads carry, and converts that
 * code back. It also derives the type's display resources. fromRawValue and getRawValue convert in
 * both directions, and isCustom and isMilkEvent classify a type by its code or by identity.
 * getLabel prefers a user-given custom title from DataManager's custom events and otherwise falls
 * back to getLabelResId. iconName and the colour getters supply the drawing resources. Built-in
 * types use codes 0 to 27, and the ten custom slots use 101 to 110.
 */
package app.model;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

/**
 * Kind of a BabyEvent. The raw value is what BabyEvent stores in typeRawValue and what the sync and
 * export payloads carry as "type".
 */
public enum EventType {
    /**
     * Built-in types take the contiguous codes 0 to 27. These numbers are persisted, so
     * renumbering or reusing one would change the type of events already stored.
     */
    MOTHERS_MILK(0),
    MILK(1),
    MILKING(2),
    PUMPING(3),
    DRINK(4),
    MEAL(5),
    MEAL2(6),
    SNACK(7),
    SLEEP_BEGIN(8),
    SLEEP_END(9),
    PEE(10),
    POO(11),
    BODY_TEMPERATURE(12),
    BODY_HEIGHT(13),
    BODY_WEIGHT(14),
    HEAD(15),
    CHEST(16),
    WALKING(17),
    BATH(18),
    VOMITING(19),
    COUGH(20),
    RASH(21),
    INJURY(22),
    HOSPITAL(23),
    MEDICINE(24),
    VACCINE(25),
    MEMO(26),
    OTHER(27),
    /**
     * Custom slots start at 101, leaving a gap after 27. isCustom relies on CUSTOM1 and CUSTOM10
     * being the lowest and highest codes of one unbroken run.
     */
    CUSTOM1(101),
    CUSTOM2(102),
    CUSTOM3(103),
    CUSTOM4(104),
    CUSTOM5(105),
    CUSTOM6(106),
    CUSTOM7(107),
    CUSTOM8(108),
    CUSTOM9(109),
    CUSTOM10(110);

    private final int rawValue;

    EventType(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    /**
     * Unknown raw values are read as OTHER.
     */
    public static EventType fromRawValue(int rawValue) {
        // Linear scan over all 38 constants. For example, 11 returns POO, while 28 or 100, which
        // no constant uses, fall through to OTHER.
        for (EventType type : values()) {
            if (type.rawValue == rawValue) {
                return type;
            }
        }
        return OTHER;
    }

    public boolean isCustom() {
        // Range test rather than a list: 105 is CUSTOM5 and gives true, while 27 and 111 give
        // false.
        return rawValue >= CUSTOM1.rawValue && rawValue <= CUSTOM10.rawValue;
    }

    /**
     * Feeds that carry a milk amount or a breastfeeding time.
     */
    public boolean isMilkEvent() {
        return this == MOTHERS_MILK || this == MILK || this == MILKING;
    }

    /**
     * Stem of the icon file names, e.g. "mothers_milk" for detail_cute_mothers_milk.
     */
    public String iconName() {
        // Locale.US keeps the lowercasing independent of the device language, so BODY_TEMPERATURE
        // yields "body_temperature" and CUSTOM1 yields "custom1".
        return name().toLowerCase(Locale.US);
    }

    /**
     * Localized display name. A custom type shows the title the user gave it, when there is one.
     */
    public String getLabel() {
        // The application context lets this run without an Activity. It is only needed for the
        // resource fallback at the end.
        Context context = AppController.getInstance().getApplicationContext();
        if (isCustom()) {
            Map<Object, Object> customEvents = DataManager.getInstance().getCustomEvents();
            // The map is looked up with the enum constant itself as the key.
            Object memo = customEvents.get(this);
            // instanceof also rejects a missing entry (null). A custom slot with no entry or an
            // empty title therefore falls through to its generic customN_short string.
            if (memo instanceof EventMemo && !((EventMemo) memo).getDisplayText().isEmpty()) {
                return ((EventMemo) memo).getDisplayText();
            }
        }
        return context.getString(getLabelResId());
    }

    public int getLabelResId() {
        switch (this) {
            case MOTHERS_MILK: return R.string.mothers_milk;
            case MILK: return R.string.milk;
            case MILKING: return R.string.milking;
            case PUMPING: return R.string.pumping;
            case DRINK: return R.string.drink;
            case MEAL: return R.string.meal;
            case MEAL2: return R.string.meal2;
            case SNACK: return R.string.snack;
            case SLEEP_BEGIN: return R.string.sleep_begin;
            case SLEEP_END: return R.string.sleep_end;
            case PEE: return R.string.pee;
            case POO: return R.string.poo;
            case BODY_TEMPERATURE: return R.string.temperature;
            case BODY_HEIGHT: return R.string.height;
            case BODY_WEIGHT: return R.string.weight;
            case HEAD: return R.string.head;
            case CHEST: return R.string.chest;
            case WALKING: return R.string.walking;
            case BATH: return R.string.bath;
            case VOMITING: return R.string.vomiting;
            case COUGH: return R.string.cough;
            case RASH: return R.string.rash;
            case INJURY: return R.string.injury;
            case HOSPITAL: return R.string.hospital;
            case MEDICINE: return R.string.medicine;
            case VACCINE: return R.string.vaccine;
            case MEMO: return R.string.memo;
            case CUSTOM1: return R.string.custom1_short;
            case CUSTOM2: return R.string.custom2_short;
            case CUSTOM3: return R.string.custom3_short;
            case CUSTOM4: return R.string.custom4_short;
            case CUSTOM5: return R.string.custom5_short;
            case CUSTOM6: return R.string.custom6_short;
            case CUSTOM7: return R.string.custom7_short;
            case CUSTOM8: return R.string.custom8_short;
            case CUSTOM9: return R.string.custom9_short;
            case CUSTOM10: return R.string.custom10_short;
            // Only OTHER reaches the default, since every other constant has its own case.
            default: return R.string.other;
        }
    }

    /**
     * Fill colour of the type's marks in graphs and timelines.
     */
    public int getFillColorRes() {
        switch (this) {
            case MOTHERS_MILK: return R.color.mothers_milk2;
            case MILK: return R.color.milk2;
            case MILKING: return R.color.milking2;
            case PUMPING: return R.color.widget_color_pumping;
            case DRINK: return R.color.drink_graph;
            // Fall-through cases share one colour each: meals and snacks, both sleep marks, the
            // three body-size measures, and the medical types.
            case MEAL:
            case MEAL2:
            case SNACK: return R.color.widget_color_meal;
            case SLEEP_BEGIN:
            case SLEEP_END: return R.color.sleep;
            case PEE: return R.color.pee;
            case POO: return R.color.poo;
            case BODY_TEMPERATURE: return R.color.temperature_graph;
            case BODY_HEIGHT:
            case HEAD:
            case CHEST: return R.color.growth_height;
            case BODY_WEIGHT: return R.color.growth_weight;
            case MEDICINE:
            case HOSPITAL:
            case VACCINE: return R.color.widget_color_medicine;
            // Everything else falls to light gray, including MEMO, OTHER, walking, bath, the
            // symptom types and all custom types.
            default: return R.color.light_gray;
        }
    }

    /**
     * Outline colour of the type's marks, drawn over getFillColorRes.
     */
    public int getStrokeColorRes() {
        switch (this) {
            // Only PEE and POO get their own outlines. Every other type uses the event text
            // colour.
            case PEE: return R.color.pee_stroke;
            case POO: return R.color.poo_stroke;
            default: return R.color.event_text;
        }
    }
}
