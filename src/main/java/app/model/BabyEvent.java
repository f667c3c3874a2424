/*
 * Stores one logged baby event as a Realm object and turns groups of such events into daily
 * figures: counts, volume totals, intake lists and seconds asleep. The static helpers each run a
 * sub-query on a RealmResults passed in and skip rows whose deleted flag is set. Instance methods
 * build display text from the type-dependent fields, and sync the record with JSON, where
 * modifiedAt decides whether incoming data overwrites local data. Sleep pairing and JSON export go
 * through the owning Baby, found lazily and cached in a weak reference. A vaccination record is
 * parsed from the meta JSON on first use and cached; changes to it are written back to meta only
 * by updateMeta.
 */
package app.model;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import app.common.DateUtils;
import app.common.HashUtil;
import app.common.Localizer;
import app.common.RealmQueries;
import app.image.ImageFiles;
import app.widget.WidgetEvent;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meaning of the numeric fields depends on the type: for POO, amount is a PooAmount code,
 * value a PooHardness and leftTime a PooColor value; for breast feeding, leftTime and rightTime
 * are shown as seconds divided by 60 and value picks the separator; for walking, value is seconds;
 * for weight, amount equal to 1 is passed as a flag to the weight formatter.
 */
public class BabyEvent extends RealmObject {

    /**
     * Matched by findOwner's "eventId" query and compared in updateFromJson; the string field
     * names used in Realm queries must match these field names.
     */
    private String eventId;
    private String babyId;
    /**
     * Whole-day number; setTimeParts joins it with the time text to build the datetime string.
     */
    private int date;
    private String time;
    /**
     * Text form of the moment, parsed by RealmQueries.parseDateTime into datetime2 in setTimeParts
     * and fillDateTime2.
     */
    private String datetime;
    private String memo;
    private double leftTime;
    private double rightTime;
    private int amount;
    /**
     * Multi-purpose number: hardness for poo, side order for breast feeding, seconds for walking,
     * and the measurement for temperature, length and weight.
     */
    private double value;
    /**
     * Empty means no image; getImageUrlParts treats the text as comma-separated parts.
     */
    private String imageUrl;
    /**
     * Raw EventType value; every aggregate query filters on the field name "typeRawValue".
     */
    private int typeRawValue;
    private long createdAt;
    /**
     * Epoch milliseconds from Date.getTime; updateFromJson compares it with the incoming
     * modified_at to decide which side wins.
     */
    private long modifiedAt;
    /**
     * Soft-delete flag; each aggregate query requires it to be false.
     */
    private boolean deleted;
    private int mainVersion;
    private int minorVersion;
    /**
     * Epoch milliseconds; the year, month, day, hour and minute getters, the sort key and
     * secondsSince all derive from it. Zero is treated as unset by toJson and updateFromJson.
     */
    private long datetime2;
    /**
     * JSON text whose optional "vaccine" key holds the vaccination record.
     */
    private String meta;

    /**
     * Not persisted; caches the owning Baby without keeping it in memory, so getEventManager may
     * need to look it up again.
     */
    @Ignore
    private WeakReference eventManagerRef;

    /**
     * Counts non-deleted MEAL2 events within the given results; zero when none match.
     */
    public static int countMeal2(RealmResults<BabyEvent> events){
        RealmResults<BabyEvent> mealEvents = events.where()
                .equalTo("typeRawValue", EventType.MEAL2.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        return mealEvents.size();
    }

    public static int countSnack(RealmResults<BabyEvent> events){
        RealmResults<BabyEvent> snackEvents = events.where()
                .equalTo("typeRawValue", EventType.SNACK.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        return snackEvents.size();
    }

    public static int countMeal(RealmResults<BabyEvent> events){
        RealmResults<BabyEvent> mealEvents = events.where()
                .equalTo("typeRawValue", EventType.MEAL.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        return mealEvents.size();
    }

    /**
     * Returns a raw SimpleEntry whose key is the event count and whose value is the total in ml,
     * so callers must cast both. Zero-amount events still add to the count.
     */
    public static AbstractMap.SimpleEntry milkTotals(RealmResults<BabyEvent> events, Localizer.CapacityUnit unit) {
        RealmResults<BabyEvent> milkEvents = events.where()
                .equalTo("typeRawValue", EventType.MILK.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        int count = 0;
        int totalMl = 0;
        double totalOz = 0;

        if (unit == Localizer.CapacityUnit.ML) {
            for (BabyEvent e : milkEvents) {
                count += 1;
                totalMl += e.getAmount();
            }
        } else {
            for (BabyEvent e : milkEvents) {
                count += 1;
                totalOz += Localizer.getInstance().mlToOz(e.getAmount());
            }
            totalMl = Localizer.getInstance().ozToMl(totalOz);
        }

        return new AbstractMap.SimpleEntry(count, totalMl);
    }

    /**
     * Same shape and unit handling as milkTotals, for MILKING events.
     */
    public static AbstractMap.SimpleEntry milkingTotals(RealmResults<BabyEvent> events, Localizer.CapacityUnit unit) {
        RealmResults<BabyEvent> milkingEvents = events.where()
                .equalTo("typeRawValue", EventType.MILKING.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        int count = 0;
        int totalMl = 0;
        double totalOz = 0;

        if (unit == Localizer.CapacityUnit.ML) {
            for (BabyEvent e : milkingEvents) {
                count += 1;
                totalMl += e.getAmount();
            }
        } else {
            for (BabyEvent e : milkingEvents) {
                count += 1;
                totalOz += Localizer.getInstance().mlToOz(e.getAmount());
            }
            totalMl = Localizer.getInstance().ozToMl(totalOz);
        }

        return new AbstractMap.SimpleEntry(count, totalMl);
    }

    /**
     * Counts non-deleted MOTHERS_MILK events and sums their left and right times in the stored
     * units. The amount total uses the same ml or oz round trip as milkTotals.
     */
    public static MilkTotals breastMilkSummary(RealmResults<BabyEvent> events, Localizer.CapacityUnit unit){
        RealmResults<BabyEvent> breastEvents = events.where()
                .equalTo("typeRawValue", EventType.MOTHERS_MILK.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        // The count is taken from the result size here, not counted inside a loop.
        int count = breastEvents.size();
        double leftSum = 0;
        double rightSum = 0;
        double totalOz = 0;
        int totalMl = 0;

        for( BabyEvent e : breastEvents){
            leftSum += e.getLeftTime();
            rightSum += e.getRightTime();
        }

        if ( unit == Localizer.CapacityUnit.ML){
            for(BabyEvent e: breastEvents) {
                totalMl += e.getAmount();
            }
        } else {
            for( BabyEvent e : breastEvents){
                totalOz += Localizer.getInstance().mlToOz(e.getAmount());
            }
            totalMl = Localizer.getInstance().ozToMl(totalOz);
        }

        return new MilkTotals(count, leftSum, rightSum, totalMl);
    }

    /**
     * The entry's key is the pee count and its value is the poo count; each comes from its own
     * sub-query.
     */
    public static AbstractMap.SimpleEntry peeAndPooCounts(RealmResults<BabyEvent> events){
        RealmResults<BabyEvent> peeEvents = events.where()
                .equalTo("typeRawValue", EventType.PEE.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        RealmResults<BabyEvent> pooEvents = events.where()
                .equalTo("typeRawValue", EventType.POO.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        return new AbstractMap.SimpleEntry(peeEvents.size(), pooEvents.size());
    }

    /**
     * Seconds asleep within one day, where events holds that day's events and
     * recentOutOfRangeEvent is the sleep event just before the range. Only sleep events that the
     * owning Baby confirms as paired, via isEventAt, add time. A null events list yields zero.
     */
    public static double sleepSeconds(RealmResults<BabyEvent> events, BabyEvent recentOutOfRangeEvent, Date date) {
        if(events == null) {
            return 0;
        }

        // Begin and end events together, in result order, so a begin can be matched to the end
        // that follows it.
        RealmResults<BabyEvent> sleepEvents = events.where()
                .beginGroup()
                .equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.SLEEP_END.getRawValue())
                .endGroup()
                .equalTo("deleted", false)
                .findAll();

        // Set once any in-range sleep event passes the pairing check; this decides at the end
        // whether sleep carried over from the day before.
        boolean isSleeping = false;
        double total = 0;

        if(sleepEvents.size() > 0) {
            BabyEvent first = sleepEvents.first();
            Baby manager = first.getEventManager();

            // Position of the first in-range sleep event in the owner's full sleep list, so
            // startIndex + i is the owner-wide index of the i-th event here. It is -1 when the
            // first event has no owner.
            int startIndex = manager == null ? -1 : manager.indexOfEvent(first, manager.querySleepEvents());

            // Finds the first paired event. If that event is an end, the sleep began before this
            // day, so the time from midnight to waking is counted: an end at 06:30 adds 23400
            // seconds.
            for(int i = 0; i < sleepEvents.size(); i++) {
                BabyEvent e = sleepEvents.get(i);

                if (e.isEventAt(startIndex + i)) {
                    isSleeping = true;

                    if(e.getEventType() == EventType.SLEEP_END) {
                        total += e.getSecondsOfDay();
                    }

                    break;
                }
            }

            // Second pass: every paired begin is matched with an end and adds its sleep time.
            for (int i = 0; i < sleepEvents.size(); i++) {
                BabyEvent e = sleepEvents.get(i);

                if ( isSleeping == false && e.isEventAt(startIndex + i)){
                    isSleeping = true;
                }

                if (e.getEventType() == EventType.SLEEP_BEGIN && e.isEventAt(startIndex + i)) {
                    BabyEvent pairedSleepEnd = null;

                    // The next event in the range is used as the partner when it is an end;
                    // otherwise the owner is asked via findSleepBeginAt with the same owner-wide
                    // index.
                    if(i < sleepEvents.size() - 1) {
                        BabyEvent nextEvent = sleepEvents.get(i + 1);

                        if(nextEvent.getEventType() == EventType.SLEEP_END) {
                            pairedSleepEnd = nextEvent;
                        }
                    }

                    if(pairedSleepEnd == null) {
                        pairedSleepEnd = e.findSleepBeginAt(startIndex + i);
                    }

                    if(pairedSleepEnd != null) {
                        // An equal sort key means both events fall on the same calendar day, so
                        // the gap between them counts. Otherwise only the rest of this day counts:
                        // a begin at 21:00 (75600 s) adds 86400 − 75600 = 10800.
                        if (e.getSortKey() == pairedSleepEnd.getSortKey()) {
                            // 同日中
                            total += pairedSleepEnd.secondsSince(e);
                        } else {
                            // 翌日以降
                            total += (60 * 60 * 24) - e.getSecondsOfDay();
                        }
                    }
                }
            }

            // A paired begin at the end of the range with no partner from findNextSleepBegin is a
            // sleep still going on. For today it adds the time up to now, and only if now is
            // later: now 23:00 and begin 22:15 add 2700 seconds. For a past day it adds the rest
            // of that day.
            BabyEvent lastSleepEvent = sleepEvents.last();
            if (lastSleepEvent.getEventType() == EventType.SLEEP_BEGIN && lastSleepEvent.isSleepPaired()) {
                if (lastSleepEvent.findNextSleepBegin() == null) {
                    // 最後の就寝からの経過時間を加算
                    if(DateUtils.isToday(date)) {
                        double seconds = DateUtils.secondsOfDay(new Date());

                        if(seconds > lastSleepEvent.getSecondsOfDay()) {
                            total += (seconds - lastSleepEvent.getSecondsOfDay());
                        }
                    }
                    else {
                        total += (60 * 60 * 24) - lastSleepEvent.getSecondsOfDay();
                    }
                }
            }
        }

        // 前日から就寝が続いている場合
        if(isSleeping == false && recentOutOfRangeEvent != null && recentOutOfRangeEvent.getEventType() == EventType.SLEEP_BEGIN) {
            // Reached only when no in-range sleep event passed the pairing check and the event
            // before the range is a begin. The whole day counts, or for today only the time since
            // midnight: at 08:00 that is 28800 seconds.
            if(DateUtils.isToday(date)) {
                total += DateUtils.secondsOfDay(new Date());
            }
            else {
                total += 60 * 60 * 24;
            }
        }

        return total;
    }

    /**
     * Same shape and unit handling as milkTotals, for PUMPING events.
     */
    public static AbstractMap.SimpleEntry pumpingTotals(RealmResults<BabyEvent> events, Localizer.CapacityUnit unit) {
        RealmResults<BabyEvent> pumpingEvents = events.where()
                .equalTo("typeRawValue", EventType.PUMPING.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        int count = 0;
        int totalMl = 0;
        double totalOz = 0;

        if (unit == Localizer.CapacityUnit.ML) {
            for (BabyEvent e : pumpingEvents) {
                count += 1;
                totalMl += e.getAmount();
            }
        } else {
            for (BabyEvent e : pumpingEvents) {
                count += 1;
                totalOz += Localizer.getInstance().mlToOz(e.getAmount());
            }
            totalMl = Localizer.getInstance().ozToMl(totalOz);
        }

        return new AbstractMap.SimpleEntry(count, totalMl);
    }

    /**
     * Builds one entry for each non-deleted breast, milk, milking or drink event with an amount
     * above zero, in query order. Amounts stay in stored ml with no unit conversion, and the array
     * is empty when nothing matches.
     */
    public static IntakeEntry[] intakeEntries(RealmResults<BabyEvent> events) {
        RealmResults<BabyEvent> intakeEvents = events.where()
                .beginGroup()
                .equalTo("typeRawValue", EventType.MOTHERS_MILK.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.MILK.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.MILKING.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.DRINK.getRawValue())
                .endGroup()
                .greaterThan("amount", 0)
                .equalTo("deleted", false)
                .findAll();

        // The array is sized from the result, so entry i always matches result row i.
        IntakeEntry[] entries = new IntakeEntry[intakeEvents.size()];

        for (int i = 0; i < intakeEvents.size(); i++) {
            BabyEvent e = intakeEvents.get(i);

            IntakeEntry entry = new IntakeEntry();
            entry.amount = e.getAmount();
            entry.type = e.getEventType();

            entries[i] = entry;
        }

        return entries;
    }

    /**
     * Covers the same four types as intakeEntries, and its amount > 0 filter means zero-amount
     * events are left out of the count, unlike milkTotals and bottleTotals.
     */
    public static AbstractMap.SimpleEntry intakeTotals(RealmResults<BabyEvent> events, Localizer.CapacityUnit unit) {
        RealmResults<BabyEvent> intakeEvents = events.where()
                .beginGroup()
                .equalTo("typeRawValue", EventType.MOTHERS_MILK.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.MILK.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.MILKING.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.DRINK.getRawValue())
                .endGroup()
                .greaterThan("amount", 0)
                .equalTo("deleted", false)
                .findAll();

        int count = 0;
        int totalMl = 0;
        double totalOz = 0;

        if (unit == Localizer.CapacityUnit.ML) {
            for (BabyEvent e : intakeEvents) {
                count += 1;
                totalMl += e.getAmount();
            }
        } else {
            for (BabyEvent e : intakeEvents) {
                count += 1;
                totalOz += Localizer.getInstance().mlToOz(e.getAmount());
            }
            totalMl = Localizer.getInstance().ozToMl(totalOz);
        }

        return new AbstractMap.SimpleEntry(count, totalMl);
    }

    /**
     * Covers MILK and MILKING together, with no amount filter, so events with no amount still add
     * to the count.
     */
    public static AbstractMap.SimpleEntry bottleTotals(RealmResults<BabyEvent> events, Localizer.CapacityUnit unit) {
        RealmResults<BabyEvent> bottleEvents = events.where()
                .beginGroup()
                .equalTo("typeRawValue", EventType.MILK.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.MILKING.getRawValue())
                .endGroup()
                .equalTo("deleted", false)
                .findAll();

        int count = 0;
        int totalMl = 0;
        double totalOz = 0;

        if (unit == Localizer.CapacityUnit.ML) {
            for (BabyEvent e : bottleEvents) {
                count += 1;
                totalMl += e.getAmount();
            }
        } else {
            for (BabyEvent e : bottleEvents) {
                count += 1;
                totalOz += Localizer.getInstance().mlToOz(e.getAmount());
            }
            totalMl = Localizer.getInstance().ozToMl(totalOz);
        }

        return new AbstractMap.SimpleEntry(count, totalMl);
    }


    /**
     * Same shape and unit handling as milkTotals, for DRINK events.
     */
    public static AbstractMap.SimpleEntry drinkTotals(RealmResults<BabyEvent> events, Localizer.CapacityUnit unit){
        RealmResults<BabyEvent> drinkEvents = events.where()
                .equalTo("typeRawValue", EventType.DRINK.getRawValue())
                .equalTo("deleted", false)
                .findAll();

        int count = 0;
        int totalMl = 0;
        double totalOz = 0;

        if (unit == Localizer.CapacityUnit.ML) {
            for (BabyEvent e : drinkEvents) {
                count += 1;
                totalMl += e.getAmount();
            }
        } else {
            for (BabyEvent e : drinkEvents) {
                count += 1;
                totalOz += Localizer.getInstance().mlToOz(e.getAmount());
            }
            totalMl = Localizer.getInstance().ozToMl(totalOz);
        }

        return new AbstractMap.SimpleEntry(count, totalMl);
    }

    //region fromJSON

    public static BabyEvent fromJson(JSONObject json) {
        BabyEvent e = new BabyEvent();
        // Zeroing modifiedAt first means the "local is newer" check in updateFromJson cannot stop
        // any incoming modified_at of zero or more, so every field gets applied.
        e.setModifiedAt(0);
        e.updateFromJson(json);

        return e;
    }

    //endregion


    public BabyEvent() {
        // Gives new objects non-null defaults, so the equals and length calls in updateFromJson
        // and hasImage have values to work on. createdAt and modifiedAt both start at the current
        // time.
        setId("");
        setBabyId("");
        setDate(0);
        setTime("");
        setDatetime("");
        setMemo("");
        setLeftTime(0);
        setRightTime(0);
        setAmount(0);
        setValue(0);
        setImageUrl("");
        setType(0);
        setCreatedAt(new Date().getTime());
        setModifiedAt(new Date().getTime());
        setDeleted(false);
        setMainVersion(0);
        setMinorVersion(0);
        setDatetime2(0);
        setMeta("");

        eventManagerRef = null;
        // With the cache empty, the first getVaccine call parses meta.
        vaccine = null;
    }

    /**
     * Keeps modifiedAt strictly increasing. With a current value of 1000, a newTime of 1000 gives
     * 1001 and a newTime of 1500 gives 1500.
     */
    public void bumpModifiedAt(long newTime){
        if ( getModifiedAt() >= newTime){
            setModifiedAt( getModifiedAt() + 1);
        } else {
            setModifiedAt( newTime);
        }
    }

    /////////////////////////////////////////
    // 計算プロパティ
    /////////////////////////////////////////
    public int getAmountInt() {
        return getAmount();
    }

    /**
     * The day of the month, taken from datetime2 by RealmQueries; the sort key uses it.
     */
    public int getDayPart() {
        return RealmQueries.getInstance().dayOf( getDatetime2() );
    }

    public boolean isDeletedFlag() {
        return isDeleted();
    }

    public boolean hasImage() {
        return getImageUrl().length() > 0;
    }

    public double getLeftDuration() {
        return getLeftTime();
    }

    public long getModifiedTime() {
        return getModifiedAt();
    }

    public int getMinutePart() {
        return RealmQueries.getInstance().minuteOf( getDatetime2() );
    }

    public long getCreatedTime() {
        return getCreatedAt();
    }

    /**
     * Packs the date into one comparable number, year·10000 + month·100 + day. Month 4, day 9 adds
     * 409, so two events share a key only on the same calendar day.
     */
    public int getSortKey() {
        return (getYearPart() * 10000) + (getMonthPart() * 100) + getDayPart();
    }

    /**
     * Index -1 is passed through to the owner as the index argument.
     */
    public BabyEvent findNextSleepBegin() {
        return findSleepBeginAt(-1);
    }

    /**
     * Answers only for SLEEP_BEGIN events and returns null when no owner is found. Otherwise it
     * returns the result of the owner's findNextSleepEnd for this event at the given index.
     */
    public BabyEvent findSleepBeginAt(int index) {
        if(getEventType() != EventType.SLEEP_BEGIN) {
            return null;
        }

        Baby eventManager = getEventManager();

        if(eventManager == null) {
            return null;
        }

        return eventManager.findNextSleepEnd(this, index);
    }

    public BabyEvent findNextSleepEnd() {
        return findSleepEndAt(-1);
    }

    /**
     * Mirrors findSleepBeginAt for SLEEP_END events, using the owner's findPreviousSleepBegin.
     */
    public BabyEvent findSleepEndAt(int index) {
        if (getEventType() != EventType.SLEEP_END) {
            return null;
        }

        Baby eventManager = getEventManager();

        if(eventManager == null) {
            return null;
        }

        return eventManager.findPreviousSleepBegin(this, index);
    }

    /**
     * The lookup runs again whenever the cached reference is unset or cleared. Null when no baby
     * holds this event, so callers must handle null.
     */
    public Baby getEventManager() {
        Baby manager = eventManagerRef == null ? null : (Baby) eventManagerRef.get();
        if(manager == null) {
            manager = findOwner();
            eventManagerRef = new WeakReference(manager);
        }

        return manager;
    }

    /**
     * The baby whose event list holds this event: looked up by babyId, or by scanning the babies
     * when the id does not lead to it. Null when no baby holds it.
     */
    private Baby findOwner() {
        // A direct lookup by babyId comes first. The fallback runs one count query for each Baby
        // in the realm and returns the first Baby whose event list contains this eventId.
        Baby baby = DataManager.getInstance().getBaby(null, getBabyId());
        if (baby != null) {
            return baby;
        }
        for (Baby candidate : DataManager.getInstance().getRealm().where(Baby.class).findAll()) {
            if (candidate.getEventList().where().equalTo("eventId", getId()).count() > 0) {
                return candidate;
            }
        }
        return null;
    }

    public Date getDateTime2Date() {
        return new Date(getDatetime2());
    }

    public int getHourPart() {
        return RealmQueries.getInstance().hourOf(getDatetime2());
    }

    public double getRightDuration() {
        return getRightTime();
    }

    public EventType getEventType() {
        return EventType.fromRawValue(getType());
    }

    /**
     * Whole minutes only; seconds within the minute are dropped. For example, 07:45 gives 7·3600 +
     * 45·60 = 27900.
     */
    public double getSecondsOfDay() {
        return (double) ((getHourPart() * 60 * 60) + (getMinutePart() * 60));
    }

    /**
     * Joins time, headline and memo with three and then two spaces.
     */
    public String toDisplayString() {
        return new StringBuilder()
                .append(getTime())
                .append("   ")
                .append(getHeadline())
                .append("  ")
                .append(getMemo())
                .toString();
    }

    private String getTimeText() {
        return getTime();
    }

    /**
     * Puts the type label in front of the display text for volume and measurement types;
     * getDisplayText for these types carries no label of its own.
     */
    private String getHeadline() {
        EventType eventType = getEventType();
        switch (eventType) {
            case MOTHERS_MILK:
                // With no side times, the breast-feeding display text already starts with the type
                // label, so breaking here keeps the label from appearing twice. With a side time,
                // control falls through to the labelled group.
                if (getLeftDuration() == 0 && getRightDuration() == 0) {
                    break;
                }
            case MILK:
            case MILKING:
            case DRINK:
            case PUMPING:
            case BODY_TEMPERATURE:
            case BODY_HEIGHT:
            case BODY_WEIGHT:
            case HEAD:
            case CHEST:
                return eventType.getLabel() + " " + getDisplayText();
            default:
                break;
        }

        return getDisplayText();
    }

    /**
     * For POO, the colour name within the display text is drawn in the colour's resource colour;
     * every other type, and a Default colour, gets plain text.
     */
    public SpannableString buildSpannable(Context context) {
        if (getEventType() == EventType.POO) {
            // 色付きテキストを作る
            String text = formatDisplayText();
            SpannableString spanText = new SpannableString(text);

            // 色を取得
            PooColor pooColor = PooColor.fromValue(getLeftTime());

            if (pooColor == PooColor.Default) {
                // Default の場合は、テキストそのままをセット
                return spanText;
            }

            // 色を設定
            ForegroundColorSpan span = new ForegroundColorSpan(context.getColor(pooColor.getColor()));

            // 色名のラベルを取得
            String colorName = pooColor.getLabel(context);

            // The span starts at the first occurrence of the colour label in the text; every
            // non-default colour branch of formatDisplayText appends that label.
            int start = text.indexOf(colorName);
            spanText.setSpan(span, start, start + colorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spanText;
        } else {
            // 単に設定
            return new SpannableString(formatDisplayText());
        }
    }

    /**
     * Matches formatDisplayText for every case except the one with amount, hardness and colour,
     * where a line break follows the amount.
     */
    public String getSummaryText() {
        String text = "";

        if (getEventType() == EventType.POO) {
            Context context = AppController.getInstance().getApplicationContext();

            // Default counts as unselected. The amount is shown alone only when the hardness is
            // unselected and the amount is not Normal. The hardness is shown alone only when the
            // amount is unselected and the hardness is not Normal. Otherwise both are joined:
            // Normal amount with Default hardness shows both labels.
            PooAmount amount = PooAmount.fromCode(getAmount());
            PooHardness hardness = PooHardness.fromValue(getValue());
            PooColor color = PooColor.fromValue(getLeftTime());

            // 色付きのテキストが設定されているか？
            if (color == PooColor.Default) {
                // 量も固さも未選択
                if (amount == PooAmount.Default && hardness == PooHardness.Default) {
                    text = "";
                } else {
                    // 量か固さのどちらかが未選択

                    // 固さ未選択時は量だけを表示
                    if (hardness == PooHardness.Default &&
                            amount != PooAmount.Normal) {
                        text = amount.getDisplayName();
                    } else {
                        if (amount == PooAmount.Default &&
                                hardness != PooHardness.Normal) {
                            text = hardness.getLabel();
                        } else {
                            text = amount.getDisplayName() + " / " + hardness.getLabel();
                        }
                    }
                }
            } else {
                // 色を設定

                // 量も固さも未選択
                if (amount == PooAmount.Default && hardness == PooHardness.Default) {
                    text = color.getLabel(context);
                } else {
                    // 量か固さのどちらかが未選択

                    // 固さ未選択時は量だけを表示
                    if (hardness == PooHardness.Default &&
                            amount != PooAmount.Normal) {
                        text = amount.getDisplayName() + " / " + color.getLabel(context);
                    } else {
                        // 量未選択時は固さだけを表示
                        if (amount == PooAmount.Default &&
                                hardness != PooHardness.Normal) {
                            text = hardness.getLabel() + " / " + color.getLabel(context);
                        } else {
                            text = amount.getDisplayName() + " /\n" + hardness.getLabel() + " / " + color.getLabel(context);
                        }
                    }
                }
            }
        } else {
            text = formatDisplayText();
        }

        return text;
    }

    /**
     * The label-led form of the text, used by the headline; formatDisplayText is the form without
     * the label, used by the spannable and summary.
     */
    public String getDisplayText() {
        switch (getEventType()) {
            case MOTHERS_MILK: {
                String str;

                if (getLeftDuration() == 0 &&
                        getRightDuration() == 0) {
                    str = getEventType().getLabel();
                } else {
                    List<String> durationStrList = new ArrayList<>();

                    // Durations are shown in rounded minutes: 450 seconds gives round(7.5) = 8.
                    if (getLeftDuration() > 0) {
                        durationStrList.add(
                                AppController.getInstance().getApplicationContext().getString(R.string.format_time_duration_left_minute,
                                        (int) Math.round(getLeftDuration() / 60.0)
                                )
                        );
                    }

                    if (getRightDuration() > 0) {
                        durationStrList.add(
                                AppController.getInstance().getApplicationContext().getString(R.string.format_time_duration_right_minute,
                                        (int) Math.round(getRightDuration() / 60.0)
                                )
                        );
                    }

                    str = "";

                    for (String item : durationStrList) {
                        // A separator is placed only before the second item, so it appears only
                        // when both sides were recorded. Value 1 gives a right-pointing triangle,
                        // value 2 a left-pointing one, and anything else a slash.
                        if (str.length() > 0) {
                            if (getValue() == 1) {
                                str = str + " " + "\u25B6" + " ";
                            } else if (getValue() == 2) {
                                str = str + " " + "\u25C0" + " ";
                            } else {
                                str = str + " / ";
                            }
                        }

                        str = str + item;
                    }
                }

                // The amount is appended in parentheses after the duration text or after the
                // label.
                if (getAmountInt() > 0) {
                    str = str + " " + "(" + Localizer.getInstance().formatCapacity(getAmountInt()) + ")";
                }
                return str;
            }
            case MILK:
            case MILKING:
            case DRINK:
            case PUMPING:
                return Localizer.getInstance().formatCapacity(getAmountInt());
            case SLEEP_BEGIN:
                // An unpaired begin is marked with " ( ! )".
                if (!isSleepPaired()) {
                    return getEventType().getLabel() + " ( ! )";
                }
                return getEventType().getLabel();
            case SLEEP_END: {
                if (!isSleepPaired()) {
                    return getEventType().getLabel() + " ( ! )";
                }

                // On an end event, findNextSleepEnd goes through findSleepEndAt to the owner's
                // findPreviousSleepBegin, so this holds the begin of the same sleep.
                BabyEvent pairedSleepBegin = findNextSleepEnd();

                if (pairedSleepBegin == null) {
                    return getEventType().getLabel() + " ( ! )";
                }

                // Both hours and minutes are floored: 9000 seconds gives 2 hours and 30 minutes.
                double seconds = secondsSince(pairedSleepBegin);
                int hour = (int) Math.floor(seconds / 3600.0);
                int minute = (int) Math.floor((seconds - (hour * 3600)) / 60.0);

                return String.format("%s (%s)", getEventType().getLabel(),
                        AppController.getInstance().getApplicationContext().getString(R.string.format_time,
                                hour,
                                minute));
            }
            case POO: {
                Context context = AppController.getInstance().getApplicationContext();

                PooAmount amount = PooAmount.fromCode(getAmount());
                PooHardness hardness = PooHardness.fromValue(getValue());
                PooColor color = PooColor.fromValue(getLeftTime());

                // In this method a Normal value is never shown, unlike in formatDisplayText. The
                // parts shown appear in the order amount, hardness, colour.
                boolean hasAmount = amount != PooAmount.Normal && amount != PooAmount.Default;
                boolean hasHardness = hardness != PooHardness.Normal && hardness != PooHardness.Default;

                if (color == PooColor.Default) {
                    if (hasAmount && hasHardness) {
                        return getEventType().getLabel() + " (" + amount.getDisplayName() + "/" + hardness.getLabel() + ")";
                    }
                    if (hasHardness) {
                        return getEventType().getLabel() + " (" + hardness.getLabel() + ")";
                    }
                    if (hasAmount) {
                        return getEventType().getLabel() + " (" + amount.getDisplayName() + ")";
                    }
                    return getEventType().getLabel();
                }

                if (hasAmount && hasHardness) {
                    return getEventType().getLabel() + " (" + amount.getDisplayName() + "/" + hardness.getLabel() + "/" + color.getLabel(context) + ")";
                }
                if (hasHardness) {
                    return getEventType().getLabel() + " (" + hardness.getLabel() + "/" + color.getLabel(context) + ")";
                }
                if (hasAmount) {
                    return getEventType().getLabel() + " (" + amount.getDisplayName() + "/" + color.getLabel(context) + ")";
                }
                return getEventType().getLabel() + " (" + color.getLabel(context) + ")";
            }
            case BODY_TEMPERATURE:
                return Localizer.getInstance().formatTemperature( getValueAmount() );
            case BODY_HEIGHT:
            case HEAD:
            case CHEST:
                return Localizer.getInstance().formatLength( getValueAmount() );
            case BODY_WEIGHT:
                // Passes amount equal to 1 as the flag argument to formatWeightOrGrams.
                return Localizer.getInstance().formatWeightOrGrams( getValueAmount() , getAmount() == 1 );
            case WALKING: {
                // Value is in seconds; zero shows the label alone.
                if (getValueAmount() == 0) {
                    return getEventType().getLabel();
                }

                int hour = (int) (getValueAmount() / 3600);
                // Integer division drops leftover seconds. 5400 gives 1 h 30 min, 7200 uses the
                // hour-only format and 900 uses the minute-only format.
                int minute = (int) (getValueAmount() - (hour  * 3600 )) / 60;

                if (minute == 0) {
                    return getEventType().getLabel() + " (" + AppController.getInstance().getApplicationContext().getString(R.string.format_time_duration_hour,
                            hour) + ")";
                }

                if (hour == 0) {
                    return getEventType().getLabel() + " (" + AppController.getInstance().getApplicationContext().getString(R.string.format_time_duration_minute,
                            minute) + ")";
                }

                return getEventType().getLabel() + " (" + AppController.getInstance().getApplicationContext().getString(R.string.format_time,
                        hour,
                        minute) + ")";
            }
            case VACCINE:
                // The scheduled marker appears only in the Japanese locale and only for a record
                // that exists and is not done; in all other cases the label is shown alone.
                if (Localizer.getInstance().isJapanese) {
                    VaccinationRecord record = getVaccine();

                    if (record == null) {
                        return getEventType().getLabel();
                    }

                    if (!record.isDone()) {
                        return getEventType().getLabel() + " (予定)";
                    }
                }
                return getEventType().getLabel();
            default:
                return getEventType().getLabel();
        }
    }

    public double getValueAmount() {
        return getValue();
    }

    /**
     * The result is this event's datetime2 minus the other event's, in seconds as a double. It is
     * negative when the other event is later: a gap of 90000 ms gives 90.0.
     */
    public double secondsSince(BabyEvent event) {
        Date date = event.getDateTime2Date();

        return (getDateTime2Date().getTime() - date.getTime()) / 1000.0;
    }

    /**
     * Passes index -1 to the owner's pairing check.
     */
    public boolean isSleepPaired() {
        return isEventAt(-1);
    }

    /**
     * Returns false whenever no owner is found, so every pairing result depends on the owner
     * lookup succeeding.
     */
    public boolean isEventAt(int eventIndex) {
        Baby eventManager = getEventManager();

        if(eventManager == null) {
            return false;
        }

        return eventManager.isSleepBoundaryPair(this, eventIndex);
    }

    public String formatDisplayText() {
        String str = "";

        switch (getEventType()) {
            case MILK:
                str = Localizer.getInstance().formatCapacity(getAmountInt());
                break;
            case WALKING:
                // A walking event with no duration leaves the text empty.
                if (getValueAmount() == 0) {
                    break;
                } else {
                    int hour = (int) (getValueAmount() / 3600);
                    int minute = (int) (getValueAmount() - (hour  * 3600 )) / 60;

                    if (minute == 0) {
                        str = AppController.getInstance().getApplicationContext().getString(R.string.format_time_duration_hour,
                                hour);
                        break;
                    }

                    if (hour == 0) {
                        str = AppController.getInstance().getApplicationContext().getString(R.string.format_time_duration_minute,
                                minute);
                        break;
                    }

                    str = AppController.getInstance().getApplicationContext().getString(R.string.format_time,
                            hour,
                            minute);
                }

                break;
            case POO:

                Context context = AppController.getInstance().getApplicationContext();

                PooAmount amount = PooAmount.fromCode(getAmount());
                PooHardness hardness = PooHardness.fromValue(getValue());
                PooColor color = PooColor.fromValue(getLeftTime());

                // 色付きのテキストが設定されているか？
                if (color == PooColor.Default) {
                    // 量も固さも未選択
                    if (amount == PooAmount.Default && hardness == PooHardness.Default) {
                        str = "";
                    } else {
                        // 量か固さのどちらかが未選択

                        // 固さ未選択時は量だけを表示
                        if (hardness == PooHardness.Default &&
                                amount != PooAmount.Normal) {
                            str = amount.getDisplayName();
                        } else {
                            if (amount == PooAmount.Default &&
                                    hardness != PooHardness.Normal) {
                                str = hardness.getLabel();
                            } else {
                                str = amount.getDisplayName() + " / " + hardness.getLabel();
                            }
                        }
                    }
                } else {
                    // 色を設定

                    // 量も固さも未選択
                    if (amount == PooAmount.Default && hardness == PooHardness.Default) {
                        str = color.getLabel(context);
                    } else {
                        // 量か固さのどちらかが未選択

                        // 固さ未選択時は量だけを表示
                        if (hardness == PooHardness.Default &&
                                amount != PooAmount.Normal) {
                            str = amount.getDisplayName() + " / " + color.getLabel(context);
                        } else {
                            // 量未選択時は固さだけを表示
                            if (amount == PooAmount.Default &&
                                    hardness != PooHardness.Normal) {
                                str = hardness.getLabel() + " / " + color.getLabel(context);
                            } else {
                                str = amount.getDisplayName() + " / " + hardness.getLabel() + " / " + color.getLabel(context);
                            }
                        }
                    }
                }

                break;
            case DRINK:

                str = Localizer.getInstance().formatCapacity(getAmountInt());

                break;
            case PUMPING:

                str = Localizer.getInstance().formatCapacity(getAmountInt());

                break;
            case SLEEP_BEGIN:

                // A paired begin gets empty text; an unpaired one gets only the marker, with a
                // leading space.
                if (!isSleepPaired()) {
                    str = " ( ! )";
                }

                break;
            case SLEEP_END:

                if (!isSleepPaired()) {
                    str = " ( ! )";
                } else {
                    BabyEvent pairedSleepBegin = findNextSleepEnd();

                    if (pairedSleepBegin == null) {
                        str = " ( ! )";
                    } else {
                        double seconds = secondsSince(pairedSleepBegin);
                        int hour = (int) Math.floor(seconds / 3600.0);
                        int minute = (int) Math.floor((seconds - (hour * 3600)) / 60.0);

                        str = AppController.getInstance().getApplicationContext().getString(R.string.format_time,
                                hour,
                                minute);
                    }
                }
                break;
            case MOTHERS_MILK:

                // With both sides at zero the text stays empty, so only the amount can fill it.
                if (getLeftDuration() == 0 &&
                        getRightDuration() == 0) {
                } else {
                    List<String> durationStrList = new ArrayList<>();

                    if (getLeftDuration() > 0) {
                        durationStrList.add(
                                AppController.getInstance().getApplicationContext().getString(R.string.format_time_duration_left_minute,
                                        (int) Math.round(getLeftDuration() / 60.0)
                                )
                        );
                    }

                    if (getRightDuration() > 0) {
                        durationStrList.add(
                                AppController.getInstance().getApplicationContext().getString(R.string.format_time_duration_right_minute,
                                        (int) Math.round(getRightDuration() / 60.0)
                                )
                        );
                    }

                    for (String item : durationStrList) {
                        if (str.length() > 0) {
                            if (getValue() == 1) {
                                str = str + " " + "\u25B6" + " ";
                            } else if (getValue() == 2) {
                                str = str + " " + "\u25C0" + " ";
                            } else {
                                str = str + " / ";
                            }
                        }

                        str = str + item;
                    }
                }

                // After durations the amount goes in parentheses; on its own it is shown bare.
                if (getAmountInt() > 0) {
                    if (str.length() > 0) {
                        str = str + " " + "(" + Localizer.getInstance().formatCapacity(getAmountInt()) + ")";
                    } else {
                        str = Localizer.getInstance().formatCapacity(getAmountInt());
                    }
                }

                break;
            case MILKING:

                str = Localizer.getInstance().formatCapacity(getAmountInt());

                break;
            case BODY_TEMPERATURE:
                str = Localizer.getInstance().formatTemperature( getValueAmount() );
                break;
            case BODY_HEIGHT:
                str = Localizer.getInstance().formatLength( getValueAmount() );
                break;
            case BODY_WEIGHT:

                str = Localizer.getInstance().formatWeightOrGrams( getValueAmount() , getAmount() == 1 );

                break;
            case HEAD:
                str = Localizer.getInstance().formatLength( getValueAmount() );
                break;
            case CHEST:
                str = Localizer.getInstance().formatLength( getValueAmount() );
                break;
            case VACCINE:
                // Only the scheduled marker, and only in the Japanese locale for a record that
                // exists and is not done; otherwise the text is empty.
                if (Localizer.getInstance().isJapanese == true) {
                    VaccinationRecord record = getVaccine();

                    if (record == null) {
                    } else {
                        if (record.isDone()) {
                        } else {
                            str = "予定";
                        }
                    }
                }

                break;
            default:
                break;
        }

        return str;
    }

    /**
     * Rebuilds datetime2 from the datetime string unless the event is deleted or
     * RealmQueries.skipFill is set. It also zeroes minorVersion and stamps modifiedAt with the
     * current time.
     */
    private void fillDateTime2() {
        if ( isDeleted()) {
            return;
        }

        if(RealmQueries.getInstance().skipFill == true) {
            return;
        }

        setDatetime2( RealmQueries.getInstance().parseDateTime(getDatetime()));

        setMinorVersion(0);
        setModifiedAt(new Date().getTime());
    }

    /**
     * Carries only type, side times, amount, value and datetime2 into the widget model; memo and
     * image are not copied.
     */
    public WidgetEvent toSummary() {
        WidgetEvent summary = new WidgetEvent();

        summary.setType(getEventType());
        summary.setLeftTime(getLeftDuration());
        summary.setRightTime(getRightDuration());
        summary.setAmount(getAmountInt());
        summary.setValue(getValueAmount());
        summary.setDate(getDateTime2Value());

        return summary;
    }


    //region JSON へ変換する

    public JSONObject toJson() {
        Log.d("BabyEvent", "baby_id :" + getBabyId());

        JSONObject json = new JSONObject();

        // user_id and baby_id are taken from the owner's values, not from this record's babyId
        // field.
        Baby eventManager = getEventManager();

        try {
            json.put("user_id", eventManager.getUserIdValue() );
            json.put("baby_id", eventManager.getBabyIdValue() );
            json.put("event_id", getId());
            json.put("date", getDate());
            json.put("time", getTime());
            json.put("datetime", getDatetime());
            json.put("memo", getMemo());
            json.put("left_time", getLeftTime());
            json.put("right_time", getRightTime());
            json.put("amount", getAmount());
            json.put("value", getValue());
            json.put("image_url", getImageUrl());
            json.put("type", getType());
            json.put("created_at", getCreatedAt());
            json.put("modified_at", getModifiedAt());
            json.put("deleted", isDeleted());
            json.put("main_version", getMainVersion());
            json.put("minor_version", getMinorVersion());
            json.put("meta", getMeta());

            // datetime2 is written only when set. On the reading side, a missing key makes
            // updateFromJson rebuild the value from datetime.
            if (getDatetime2() > 0 ){
                json.put("datetime2", getDatetime2());
            }
        } catch (JSONException e) {
            // A JSONException is caught and printed, and the object built so far is still
            // returned.
            e.printStackTrace();
        }

        return json;
    }

    //endregion JSON へ変換する

    //region JSON から変換する

    public void updateFromJson(JSONObject json) {
        try {
            // baby_id, event_id and main_version are applied before the freshness check, so they
            // change even when the local copy wins.
            String newBabyId = json.getString("baby_id");
            // Here and below, a field is written only when the incoming value differs.
            if (getBabyId().equals(newBabyId) == false) setBabyId(newBabyId);

            String newEventId = json.getString("event_id");
            if (getId().equals(newEventId) == false) setId(newEventId);

            int newMainVersion = json.getInt("main_version");
            if (getMainVersion() != newMainVersion) setMainVersion(newMainVersion);

            long newModifiedAt = json.getLong("modified_at");

            // 自分の方が新しい場合は、更新しない
            if (getModifiedAt() > newModifiedAt) {
                // The local copy is newer, so minorVersion is zeroed and the other fields keep
                // their local values. Equal timestamps go on to apply the incoming data.
                setMinorVersion(0);
                return;
            }

            int newMinorVersion = json.getInt("minor_version");
            if (getMinorVersion() != newMinorVersion) setMinorVersion(newMinorVersion);

            int newDate = json.getInt("date");
            if (getDate() != newDate) setDate(newDate);

            String newTime = json.getString("time");
            if (getTime().equals(newTime) == false) setTime(newTime);

            String newDatetime = json.getString("datetime");
            if (getDatetime().equals(newDatetime) == false) setDatetime(newDatetime);

            String newMemo = json.getString("memo");
            if (getMemo().equals(newMemo) == false) setMemo(newMemo);

            double newLeftTime = json.getDouble("left_time");
            if (getLeftTime() != newLeftTime) setLeftTime(newLeftTime);

            double newRightTime = json.getDouble("right_time");
            if (getRightTime() != newRightTime) setRightTime(newRightTime);

            int newAmount = json.getInt("amount");
            if (getAmount() != newAmount) setAmount(newAmount);

            double newValue = json.getDouble("value");
            if (getValue() != newValue) setValue(newValue);

            String newImageUrl = json.getString("image_url");
            // When the URL changes, the old local image file is deleted through ImageFiles, if
            // there was one, before the new URL is stored.
            if (getImageUrl().equals(newImageUrl) == false) {
                if (getImageUrl().length() > 0) {
                    ImageFiles.deleteImage(AppController.getInstance(), getImageUrl());
                }

                setImageUrl(newImageUrl);
            }

            int newType = json.getInt("type");
            if(getType() != newType) setType(newType);

            boolean newDeleted = json.getBoolean("deleted");
            if (isDeleted() != newDeleted) setDeleted(newDeleted);

            long newCreatedAt = json.getLong("created_at");
            if (getCreatedAt() != newCreatedAt) setCreatedAt(newCreatedAt);
            // This runs before the datetime2 step, and a fillDateTime2 call there stamps
            // modifiedAt with the current time again.
            if (getModifiedAt() != newModifiedAt) setModifiedAt(newModifiedAt);

            // A present, non-null, non-zero datetime2 is taken as is; in every other case the
            // value is rebuilt from the datetime string.
            if (json.has("datetime2") == true &&
                    json.isNull("datetime2") == false) {
                long newDateTime2 = json.getLong("datetime2");
                if (newDateTime2 != 0) {
                    if (getDatetime2() != newDateTime2) setDatetime2(newDateTime2);
                } else {
                    fillDateTime2();
                }
            } else {
                fillDateTime2();
            }

            // Meta is replaced only when the key is present.
            if (json.has("meta") == true){
                setMeta(json.getString("meta"));
            }
        } catch (JSONException e) {
            // A missing key or wrong type throws part-way through, so fields applied earlier stay
            // changed and later ones keep their old values.
            e.printStackTrace();
        }
    }

    //endregion JSON から変換する

    public static class DayStats {
        public double totalSeconds = 0;
        public List events = new ArrayList();
        public List sleepEvents = new ArrayList();
        public double averageSeconds;
    }

    public String generateId() {
        // The random integer gives different ids to events that share the same type and createdAt.
        // The three numbers are joined without a separator before MD5 hashing.
        return HashUtil.md5(String.format("%d%d%d", getType(), getCreatedAt(), (int) (Math.random() * Integer.MAX_VALUE)));
    }

    /**
     * Produces an unmanaged copy with a new id and the given babyId. Content, both timestamps and
     * datetime2 are copied, while both versions restart at 0. The cached owner and vaccine are not
     * copied, though the vaccine survives inside meta.
     */
    public BabyEvent copyWithId(String newBabyId) {
        BabyEvent copied = new BabyEvent();

        copied.assignEventId(generateId());
        copied.assignBabyId(newBabyId);
        copied.setDate(getDate());
        copied.setTime(getTime());
        copied.setDatetime(getDatetime());
        copied.setMemo(getMemo());
        copied.setLeftTime(getLeftTime());
        copied.setRightTime(getRightTime());
        copied.setAmount(getAmount());
        copied.setValue(getValue());
        copied.setImageUrl(getImageUrl());
        copied.setType(getType());
        copied.setCreatedAt(getCreatedAt());
        copied.setModifiedAt(getModifiedAt());
        copied.setDeleted(isDeleted());
        copied.setMainVersion(0);
        copied.setMinorVersion(0);
        copied.setDatetime2(getDatetime2());
        copied.setMeta(getMeta());

        return copied;
    }

    public void setTypeEnum(EventType eventType) {
        setType(eventType.getRawValue());
    }

    /**
     * The order matters: the time must be set before getTimeText reads it, and datetime before it
     * is parsed. For hour 7 and minute 5 the time is "07:05". Unlike fillDateTime2, this leaves
     * modifiedAt and minorVersion unchanged.
     */
    public void setTimeParts(int dateInt, int hour, int minute) {
        setDate(dateInt);
        setTime(String.format("%02d:%02d", hour, minute));
        assignDateTime(String.valueOf(dateInt) + " " + getTimeText());
        assignDateTime2(RealmQueries.getInstance().parseDateTime(getDatetime()));
    }

    public void updateMeta(){
        // Keeps every other meta key and adds or replaces "vaccine" only when a record is cached;
        // call it after setVaccine to persist the change.
        JSONObject json = parseMetaJson();

        try {
            if ( vaccine != null){
                json.put("vaccine",vaccine.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setMeta(json.toString());
    }

    /**
     * Not listed in the JSON export directly; null means either not parsed yet or absent from
     * meta, and in both cases getVaccine parses again.
     */
    private VaccinationRecord vaccine;

    /**
     * The early return keeps an already parsed or assigned record from being replaced by the meta
     * content.
     */
    private void parseVaccine(){
        if ( vaccine != null){
            return; // already parsed
        }

        Log.d("vaccine","parse meta");
        JSONObject json = parseMetaJson();

        try {
            if (json.has("vaccine")){
                vaccine = VaccinationRecord.fromJson( json.getJSONObject("vaccine") );
            } else {
                Log.d("vaccine","not have vaccine");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public VaccinationRecord getVaccine() {
        if ( vaccine == null) {
            parseVaccine();
        }

        return vaccine;
    }

    /**
     * Changes only the cached record; meta stays the same until updateMeta runs.
     */
    public void setVaccine(VaccinationRecord newValue){
        vaccine = newValue;
    }

    /**
     * Any parse failure yields a fresh empty object, so callers always receive an object they can
     * read or extend.
     */
    private JSONObject parseMetaJson() {
        JSONObject json;

        try {
            json = new JSONObject(getMeta());
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }

        return json;
    }

    public void assignRightTime(double right) {
        setRightTime(right);
    }

    public void assignValue(double value){
        setValue(value);
    }

    /**
     * Amount is in stored ml, not converted for display.
     */
    public static class IntakeEntry {
        public int amount;
        public EventType type;
    }

    /**
     * amountSum is the int ml total after any oz round trip; the side sums use the same units as
     * leftTime and rightTime.
     */
    public static class MilkTotals {
        public int count = 0;
        public double leftSum = 0.0;
        public double rightSum = 0.0;
        public int amountSum = 0;

        public MilkTotals( int c, double l, double r, int a) {
            count = c;
            leftSum = l;
            rightSum = r;
            amountSum = a;
        }
    }

    public String getBabyIdCopy() {
        return getBabyId();
    }

    /////////////////////////////////////////
    // Getter / Setter
    /////////////////////////////////////////

    public String getId() {
        return eventId;
    }

    public void setId(String id) {
        this.eventId = id;
    }

    public String getBabyId() {
        return babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public double getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(double leftTime) {
        this.leftTime = leftTime;
    }

    public double getRightTime() {
        return rightTime;
    }

    public void setRightTime(double rightTime) {
        this.rightTime = rightTime;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getType() {
        return typeRawValue;
    }

    public void setType(int type) {
        this.typeRawValue = type;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(int mainVersion) {
        this.mainVersion = mainVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public long getDatetime2() {
        return datetime2;
    }

    public void setDatetime2(long datetime2) {
        this.datetime2 = datetime2;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getDateTimeValue(){return getDatetime();}

    public String getEventIdValue() { return getId(); }

    public void assignEventId(String newEventId){ setId(newEventId); }

    public void assignBabyId(String newBabyId){ setBabyId(newBabyId); }

    public void assignAmount(int newAmount) {
        setAmount(newAmount);
    }

    public void assignCreatedAt(long newValue){setCreatedAt(newValue);}

    public void assignDeleted(boolean newValue){setDeleted(newValue);}

    public void assignMainVersion(int newValue){setMainVersion(newValue);}

    public int getMinorVersionValue() {
        return getMinorVersion();
    }

    public void assignMinorVersion(int newValue){setMinorVersion(newValue);}

    /**
     * Year from datetime2, used by getSortKey.
     */
    public int getYearPart() {
        return RealmQueries.getInstance().yearOf(getDatetime2());
    }

    /**
     * Month from datetime2, used by getSortKey.
     */
    public int getMonthPart() {
        return RealmQueries.getInstance().monthOf( getDatetime2() );
    }

    public long getDateTime2Value() {
        return getDatetime2();
    }

    public String getMemoValue() {
        return getMemo();
    }

    public String getMetaValue(){return getMeta();}

    public String getImageUrlValue() { return getImageUrl(); }

    public void assignImageUrl(String newImageUrl) {
        setImageUrl(newImageUrl);
    }

    public void assignMemo(String newMemo) {
        setMemo(newMemo);
    }

    public void assignDateTime(String stringValue) {
        setDatetime(stringValue);
    }

    public void assignDateTime2(long longValue) {
        setDatetime2(longValue);
    }

    /**
     * Returns the fill colour resource of the event's type.
     */
    public int getTypeCategory() {
        return getEventType().getFillColorRes();
    }

    /**
     * Returns the stroke colour resource of the event's type.
     */
    public int getTypeGroup() {
        return getEventType().getStrokeColorRes();
    }

    /**
     * Splits the image URL text on commas.
     */
    public String[] getImageUrlParts() {
        return getImageUrl().split(",");
    }

    public void assignLeftTime(double newValue) {
        setLeftTime(newValue);
    }
}
