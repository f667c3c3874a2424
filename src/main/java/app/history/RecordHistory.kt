/*
 * Holds one saved version of a baby event record, with the client, app and time that produced it,
 * and turns it into display lines for a change history. fromJson builds an instance from a JSON
 * object whose snapshot field is itself a JSON string. computeDiffs compares this snapshot with
 * the preceding version's snapshot. Each field has a diff method that decides whether it changed
 * and a build method that renders a localized title and detail. Lines come out in a fixed order:
 * date and time first, then event-type-specific fields, then memo, then photo. When no previous
 * snapshot is given, every field is rendered as it stands, except where a builder skips empty or
 * default values.
 */
package app.history

import android.content.Context
import app.common.Localizer
import app.model.BabyEvent
import app.model.EventType
import app.model.PooAmount
import app.model.PooHardness
import app.model.TextDirection
import app.model.Vaccination
import jp.co.mivavio.piyolog.R
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * The string fields and date come straight from the JSON keys read in fromJson, and snapshot is
 * the event as it stood in this version.
 */
class RecordHistory(
    val clientName: String,
    val clientSupportName: String,
    val app: String,
    val date: Date,
    private val action: Action,
    val snapshot: BabyEvent
) {
    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(obj: JSONObject): RecordHistory {
            // getString throws JSONException when a key is absent, so a missing field fails the
            // whole parse rather than yielding a partial record.
            val clientName = obj.getString("client_name")
            val clientSupportName = obj.getString("client_support_name")
            val app = obj.getString("app")
            // The timestamp is read as milliseconds since the epoch, because that is how
            // Date(Long) interprets it.
            val date = Date(obj.getLong("timestamp"))
            val actionCode = obj.getInt("action")
            // Maps the numeric code to an Action, for example 1 to EDIT; an unknown code makes
            // first throw NoSuchElementException, not JSONException.
            val action = Action.values().first { it.code == actionCode }
            // The snapshot arrives as a string holding JSON, so it is parsed a second time;
            // malformed text throws JSONException from the JSONObject constructor.
            val snapshotStr = obj.getString("snapshot")
            val snapshot = BabyEvent.fromJson(JSONObject(snapshotStr))
            return RecordHistory(clientName, clientSupportName, app, date, action, snapshot)
        }
    }

    /**
     * Pass null as prevSnapshot for the first version of a record; otherwise pass the snapshot of
     * the version just before this one.
     */
    fun computeDiffs(ctx: Context, prevSnapshot: BabyEvent?): ArrayList<RecordHistoryDiff> {
        // The list is nullable so each helper's "unchanged or nothing to show" result can be added
        // unconditionally and dropped by the filter at the end.
        val diffs = ArrayList<RecordHistoryDiff?>()
        diffs.add(diffDateTime(ctx, prevSnapshot))

        // Event types not listed here get only the date and time, memo and photo lines.
        when (snapshot.eventType) {
            EventType.MOTHERS_MILK -> {
                diffs.addAll(diffBreastMilk(ctx, prevSnapshot))
            }

            // These four types all keep their quantity in amountInt and share the plain volume
            // line.
            EventType.DRINK, EventType.MILK, EventType.PUMPING, EventType.MILKING -> {
                diffs.add(diffVolume(ctx, prevSnapshot))
            }

            EventType.POO -> {
                diffs.addAll(diffAmountAndHardness(ctx, prevSnapshot))
            }

            EventType.BODY_HEIGHT -> {
                diffs.add(diffHeight(ctx, prevSnapshot))
            }

            EventType.BODY_WEIGHT -> {
                diffs.add(diffWeight(ctx, prevSnapshot))
            }

            EventType.HEAD -> {
                diffs.add(diffHead(ctx, prevSnapshot))
            }

            EventType.VACCINE -> {
                diffs.add(diffVaccine(ctx, prevSnapshot))
            }

            EventType.BODY_TEMPERATURE -> {
                diffs.add(diffTemperature(ctx, prevSnapshot))
            }

            else -> {}
        }
        diffs.add(diffMemo(ctx, prevSnapshot))
        diffs.add(diffPhoto(ctx, prevSnapshot))

        return diffs
            .filterNotNull()
            .toCollection(ArrayList())
    }

    /**
     * Only dateTime2Value is compared, but the rendered text is built from the separate year,
     * month, day, hour and minute parts.
     */
    private fun diffDateTime(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildDateTime(ctx)
        }

        if (prevSnapshot.dateTime2Value != snapshot.dateTime2Value) {
            return buildDateTime(ctx)
        }

        return null
    }

    private fun buildDateTime(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.fragment_edit_event_dialog_datetime_title)
        // The detail is the localized full date, one space, then the localized time.
        val detail: String = Localizer.getInstance().formatFullDate(snapshot.yearPart, snapshot.monthPart, snapshot.dayPart) + " " +
                Localizer.getInstance().formatTime(snapshot.hourPart, snapshot.minutePart)
        return RecordHistoryDiff(title, detail, false)
    }

    private fun diffVolume(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildVolume(ctx)
        }

        if (prevSnapshot.amountInt != snapshot.amountInt) {
            return buildVolume(ctx)
        }

        return null
    }

    private fun buildVolume(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.fragment_edit_event_dialog_amount_title)
        val detail: String = Localizer.getInstance().formatCapacity(snapshot.amountInt)
        return RecordHistoryDiff(title, detail, false)
    }

    private fun diffWeight(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildWeight(ctx)
        }

        // Both fields are compared because amountInt acts as the unit flag read in buildWeight, so
        // a unit switch alone still counts as a change.
        if ((prevSnapshot.valueAmount != snapshot.valueAmount) ||
            (prevSnapshot.amountInt != snapshot.amountInt)
        ) {
            return buildWeight(ctx)
        }

        return null
    }

    private fun buildWeight(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.weight)
        // Only amountInt equal to 1 selects grams; 0 or any other value is passed as false.
        val inGram = snapshot.amountInt == 1
        val detail: String =
            Localizer.getInstance().formatWeightOrGrams(snapshot.valueAmount, inGram)
        return RecordHistoryDiff(title, detail, false)
    }

    private fun diffTemperature(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildTemperature(ctx)
        }

        if (prevSnapshot.valueAmount != snapshot.valueAmount) {
            return buildTemperature(ctx)
        }

        return null
    }

    private fun buildTemperature(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.temperature)
        val detail: String = Localizer.getInstance().formatTemperature(snapshot.valueAmount)
        return RecordHistoryDiff(title, detail, false)
    }

    /**
     * The feeding order is stored in valueAmount, the same field other event types use for their
     * measurement.
     */
    private fun diffMilkDirection(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildMilkDirection(ctx)
        }

        if (prevSnapshot.valueAmount != snapshot.valueAmount) {
            return buildMilkDirection(ctx)
        }

        return null
    }

    private fun buildMilkDirection(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.fragment_edit_event_dialog_milk_order_title)
        val detail: String =
            when (TextDirection.fromValue(snapshot.valueAmount)) {
                TextDirection.LEFT_TO_RIGHT -> ctx.getString(R.string.fragment_input_mothers_milk_dialog_ltor)
                TextDirection.RIGHT_TO_LEFT -> ctx.getString(R.string.fragment_input_mothers_milk_dialog_rtol)
                else -> ctx.getString(R.string.fragment_input_mothers_milk_dialog_no_order)
            }

        return RecordHistoryDiff(title, detail, false)
    }

    private fun diffLeftMilk(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildLeftMilk(ctx)
        }

        if (prevSnapshot.leftDuration != snapshot.leftDuration) {
            return buildLeftMilk(ctx)
        }

        return null
    }

    private fun buildLeftMilk(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.fragment_edit_event_dialog_left_milk_title)
        // A duration above zero is converted with toInt() and put into the minute format; zero or
        // below shows the "none" label.
        val detail: String =
            if (snapshot.leftDuration > 0) String.format(
                ctx.getString(R.string.format_minute),
                snapshot.leftDuration.toInt()
            ) else ctx.getString(R.string.none)
        return RecordHistoryDiff(title, detail, false)
    }

    private fun diffRightMilk(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildRightMilk(ctx)
        }

        if (prevSnapshot.rightDuration != snapshot.rightDuration) {
            return buildRightMilk(ctx)
        }

        return null
    }

    private fun buildRightMilk(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.fragment_edit_event_dialog_right_milk_title)
        val detail: String =
            if (snapshot.rightDuration > 0) String.format(
                ctx.getString(R.string.format_minute),
                snapshot.rightDuration.toInt()
            ) else ctx.getString(R.string.none)
        return RecordHistoryDiff(title, detail, false)
    }

    /**
     * Height and head circumference both live in valueAmount and are rendered with the same length
     * formatter.
     */
    private fun diffHeight(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildHeight(ctx)
        }
        if (prevSnapshot.valueAmount != snapshot.valueAmount) {
            return buildHeight(ctx)
        }
        return null
    }

    private fun buildHeight(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.height)
        val detail: String = Localizer.getInstance().formatLength(snapshot.valueAmount)
        return RecordHistoryDiff(title, detail, false)
    }

    private fun diffHead(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildHead(ctx)
        }
        if (prevSnapshot.valueAmount != snapshot.valueAmount) {
            return buildHead(ctx)
        }
        return null
    }

    private fun buildHead(ctx: Context): RecordHistoryDiff {
        val title: String = ctx.getString(R.string.head)
        val detail: String = Localizer.getInstance().formatLength(snapshot.valueAmount)
        return RecordHistoryDiff(title, detail, false)
    }

    /**
     * On a first version a zero amount is left out. On a later version a changed amount is shown,
     * and prevNonZero lets a change down to zero still appear.
     */
    private fun diffVolumeIfNonZero(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildVolumeIfNonZero(ctx, false)
        }

        if (prevSnapshot.amountInt != snapshot.amountInt) {
            val prevNonZero = prevSnapshot.amountInt != 0
            return buildVolumeIfNonZero(ctx, prevNonZero)
        }

        return null
    }

    private fun buildVolumeIfNonZero(
        ctx: Context,
        prevNonZero: Boolean
    ): RecordHistoryDiff? {
        // Example: previous 50 and now 0 gives prevNonZero true, so the formatted zero is shown.
        // With no previous snapshot and amount 0, the result is null.
        if ((snapshot.amountInt != 0) || prevNonZero) {
            val title: String = ctx.getString(R.string.fragment_edit_event_dialog_amount_title)
            val detail: String = Localizer.getInstance().formatCapacity(snapshot.amountInt)
            return RecordHistoryDiff(title, detail, false)
        }
        return null
    }

    /**
     * Photos are compared by imageUrlValue, and prevPhoto records whether the previous version had
     * an image, not merely whether the URL changed.
     */
    private fun diffPhoto(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        val prevPhoto: Boolean = if (prevSnapshot == null) {
            false
        } else {
            if (prevSnapshot.imageUrlValue != snapshot.imageUrlValue) {
                prevSnapshot.hasImage()
            } else {
                return null
            }
        }

        return buildPhoto(ctx, prevPhoto)
    }

    /**
     * Image now and before shows "change". Image now only shows "add". Image before only shows
     * "delete". No image on either side gives no line.
     */
    private fun buildPhoto(ctx: Context, prevPhoto: Boolean): RecordHistoryDiff? {
        val title: String = ctx.getString(R.string.fragment_edit_event_dialog_photo_title)
        if (snapshot.hasImage()) {
            return if (prevPhoto) {
                RecordHistoryDiff(title, ctx.getString(R.string.history_change), false)
            } else {
                RecordHistoryDiff(title, ctx.getString(R.string.history_add), false)
            }
        }
        return if (prevPhoto) {
            RecordHistoryDiff(title, ctx.getString(R.string.menu_title_delete), false)
        } else {
            null
        }
    }

    /**
     * Unlike diffPhoto, prevMemo here means only that the memo text changed from the previous
     * version; it is false when there is no previous snapshot.
     */
    private fun diffMemo(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        val prevMemo = if (prevSnapshot == null) {
            false
        } else {
            if (prevSnapshot.memoValue != snapshot.memoValue) {
                true
            } else {
                return null
            }
        }

        return buildMemo(ctx, prevMemo)
    }

    private fun buildMemo(ctx: Context, prevMemo: Boolean): RecordHistoryDiff? {
        val title: String = ctx.getString(R.string.memo)
        // An emptied memo after a change shows the delete label; an empty memo on a first version
        // produces nothing.
        if (snapshot.memoValue.isEmpty()) {
            return if (prevMemo) {
                RecordHistoryDiff(title, ctx.getString(R.string.menu_title_delete), false)
            } else {
                null
            }
        }
        // This memo line is the only one in the class built with isHighlighted set to true, and
        // its detail is the raw memo text.
        return RecordHistoryDiff(title, snapshot.memoValue, true)
    }

    /**
     * The change test uses metaValue, while the rendered detail comes from the parsed
     * snapshot.vaccine.
     */
    private fun diffVaccine(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        val prevVaccine = if (prevSnapshot == null) {
            false
        } else {
            if (prevSnapshot.metaValue != snapshot.metaValue) {
                true
            } else {
                return null
            }
        }

        return buildVaccine(ctx, prevVaccine)
    }

    private fun buildVaccine(ctx: Context, prevVaccine: Boolean): RecordHistoryDiff? {
        val title: String = ctx.getString(R.string.vaccine)
        val vaccinations: List<Vaccination>? = snapshot.vaccine?.vaccinations
        // A null list and an empty list are treated alike: "delete" if the value changed,
        // otherwise no line.
        if (vaccinations == null) {
            return if (prevVaccine) {
                RecordHistoryDiff(title, ctx.getString(R.string.menu_title_delete), false)
            } else {
                null
            }
        } else if (vaccinations.isEmpty()) {
            return if (prevVaccine) {
                RecordHistoryDiff(title, ctx.getString(R.string.menu_title_delete), false)
            } else {
                null
            }
        }

        // Each vaccination contributes its group's display name on its own line, so two
        // vaccinations in one group repeat that name.
        val array = ArrayList<String>()
        for (vaccination in vaccinations) {
            array.add(vaccination.group.displayName)
        }
        val detail: String = array.joinToString("\n")
        return RecordHistoryDiff(title, detail, false)
    }

    /**
     * Returns four entries in the order left duration, right duration, feeding order, volume;
     * computeDiffs drops the nulls later.
     */
    private fun diffBreastMilk(
        ctx: Context,
        prevSnapshot: BabyEvent?
    ): ArrayList<RecordHistoryDiff?> {
        val items = ArrayList<RecordHistoryDiff?>()
        items.add(diffLeftMilk(ctx, prevSnapshot))
        items.add(diffRightMilk(ctx, prevSnapshot))
        items.add(diffMilkDirection(ctx, prevSnapshot))
        items.add(diffVolumeIfNonZero(ctx, prevSnapshot))
        return items
    }

    private fun diffAmountAndHardness(
        ctx: Context,
        prevSnapshot: BabyEvent?
    ): ArrayList<RecordHistoryDiff?> {
        val items = ArrayList<RecordHistoryDiff?>()
        items.add(diffAmountLevel(ctx, prevSnapshot))
        items.add(diffHardness(ctx, prevSnapshot))
        return items
    }

    private fun diffAmountLevel(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildAmountLevel(ctx)
        }

        if (prevSnapshot.amountInt != snapshot.amountInt) {
            return buildAmountLevel(ctx)
        }

        return null
    }

    /**
     * The amount level is stored in amountInt. A Default level yields no line even when it differs
     * from the previous version, so a change back to Default is not reported.
     */
    private fun buildAmountLevel(ctx: Context): RecordHistoryDiff? {
        val level = PooAmount.fromCode(snapshot.amountInt)
        if (level == PooAmount.Default) {
            return null
        }

        val title: String = ctx.getString(R.string.fragment_edit_event_dialog_amount_title)
        val detail: String = level.displayName
        return RecordHistoryDiff(title, detail, false)
    }

    private fun diffHardness(ctx: Context, prevSnapshot: BabyEvent?): RecordHistoryDiff? {
        if (prevSnapshot == null) {
            return buildHardness(ctx)
        }

        // Hardness is kept in valueAmount, while the amount level uses amountInt.
        if (prevSnapshot.valueAmount != snapshot.valueAmount) {
            return buildHardness(ctx)
        }

        return null
    }

    /**
     * As with the amount level, a Default hardness produces no line, whether or not it changed.
     */
    private fun buildHardness(ctx: Context): RecordHistoryDiff? {
        val hardness = PooHardness.fromValue(snapshot.valueAmount)
        if (hardness == PooHardness.Default) {
            return null
        }

        val title: String = ctx.getString(R.string.fragment_edit_event_dialog_hardness_title)
        val detail: String = hardness.label
        return RecordHistoryDiff(title, detail, false)
    }

    /**
     * Sorts by date ascending, oldest version first, so each entry can be diffed against the one
     * before it.
     */
    class ByDateComparator : Comparator<RecordHistory> {
        override fun compare(p0: RecordHistory, p1: RecordHistory): Int {
            return p0.date.compareTo(p1.date)
        }
    }

    /**
     * These codes are what fromJson matches against the JSON "action" value.
     */
    enum class Action(val code: Int) {
        ADD(0),
        EDIT(1)
    }
}
