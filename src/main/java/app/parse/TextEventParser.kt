/*
 * Converts a plain-text export into BabyEvent objects with a line-by-line state machine driven by
 * parseEvents. A line starting with ■ seen in TagSearch picks the next state. The period header
 * makes later lines set the start and end year, month and day. A symptom header makes each dated
 * line an event of that header's mapped type. A section header makes each dated "label:text" line
 * an event typed by its label, and an empty line returns the machine to TagSearch. Events are
 * sorted by dateTime2Value and handed to the inherited callback, with a second pass over the text
 * with doubled newlines collapsed when the first pass finds nothing.
 */
package app.parse

import android.util.Log
import app.importer.ParserBase
import app.model.BabyEvent
import app.model.EventType
import lazy.BreastTimes

/**
 * source holds the whole export; all parsing state lives in fields, so events keep accumulating in
 * this instance.
 */
class TextEventParser(private val source: String) : ParserBase() {
    /**
     * Stays 0 until a period line is parsed; both event parsers treat 0 as "no period seen" and
     * fail the line.
     */
    private var startYear = 0
    private var startMonth = 0
    private var startDay = 0
    private var endYear = 0
    private var endMonth = 0
    private var endDay = 0
    /**
     * The period fields are not reset between the two passes in parseEvents, while the state is
     * reset to TagSearch before the retry.
     */
    private var state = ParseState.TagSearch
    /**
     * Set by each symptom header; currentTag is only replaced for headers mapped to OTHER, because
     * only that type copies the header into the memo.
     */
    private var currentType = EventType.OTHER
    private var currentTag = ""
    /**
     * Events from both passes land here; the retry pass starts with it empty, since it only runs
     * when the first pass added nothing.
     */
    private val events: MutableList<BabyEvent> = mutableListOf()
    private enum class ParseState {
        TagSearch,
        Duration,
        SpecificEvent,
        GeneralEvent
    }
    /**
     * Header lines must equal a key exactly; several headers share OTHER, and their text is then
     * kept in the memo to tell them apart.
     */
    private val tagTypes: Map<String, EventType> = mapOf(
        Pair("■たいおん", EventType.BODY_TEMPERATURE),
        Pair("■せき", EventType.COUGH),
        Pair("■鼻", EventType.OTHER),
        Pair("■吐く", EventType.VOMITING),
        Pair("■うんち", EventType.POO),
        Pair("■発疹", EventType.RASH),
        Pair("■耳", EventType.OTHER),
        Pair("■ケガ", EventType.INJURY),
        Pair("■痛み", EventType.OTHER),
        Pair("■病気", EventType.OTHER),
        Pair("■薬の投与歴", EventType.MEDICINE),
        Pair("■ワクチン接種歴", EventType.OTHER)
    )
    /**
     * Keys are compared against everything before the last colon of a general line; unknown labels
     * fall back to OTHER.
     */
    private val generalTypes: Map<String, EventType> = mapOf(
        Pair("母乳", EventType.MOTHERS_MILK),
        Pair("ミルク", EventType.MILK),
        Pair("搾母乳", EventType.MILKING),
        Pair("搾乳", EventType.PUMPING),
        Pair("離乳食", EventType.MEAL),
        Pair("ごはん", EventType.MEAL2),
        Pair("のみもの", EventType.DRINK),
        Pair("おやつ", EventType.SNACK),
        Pair("寝る", EventType.SLEEP_BEGIN),
        Pair("起きる", EventType.SLEEP_END),
        Pair("おしっこ", EventType.PEE),
        Pair("機嫌", EventType.OTHER),
        Pair("おふろ", EventType.BATH),
        Pair("はみがき", EventType.OTHER),
        Pair("泣く", EventType.OTHER),
        Pair("夜泣き", EventType.OTHER),
        Pair("通院", EventType.HOSPITAL),
        Pair("散歩", EventType.WALKING),
        Pair("公園", EventType.OTHER),
        Pair("登園", EventType.OTHER),
        Pair("降園", EventType.OTHER)
    )
    /**
     * Headers here switch to GeneralEvent, not SpecificEvent, despite the list's name.
     */
    private val specificTags: List<String> = listOf(
        "■飲食",
        "■その他家での様子"
    )
    /**
     * Groups are month, day, hour and minute, then the free text, which may be empty.
     */
    private val specificLinePattern: Regex = Regex("^([0-9]+)月([0-9]+)日 ([0-9]+):([0-9]+)\\s+(.*)$")
    /**
     * The greedy label group ends at the last colon, so "a:b:c" after the time gives label "a:b"
     * and text "c".
     */
    private val generalLinePattern: Regex = Regex("^([0-9]+)月([0-9]+)日 ([0-9]+):([0-9]+)\\s+(.+):(.*)$")

    /**
     * Orders events by ascending dateTime2Value; Long.compare avoids the overflow a subtraction of
     * two longs could hit.
     */
    class EventTimeComparator: Comparator<BabyEvent> {
        override fun compare(o1: BabyEvent, o2: BabyEvent): Int {
            return java.lang.Long.compare(o1.dateTime2Value, o2.dateTime2Value)
        }
    }

    class EventTimeOrderComparator : Comparator<BabyEvent> {
        override fun compare(o1: BabyEvent, o2: BabyEvent): Int {
            return java.lang.Long.compare(o1.dateTime2Value, o2.dateTime2Value)
        }
    }

    /**
     * Any line in an event state that yields false aborts the whole parse with onError, and
     * nothing is delivered.
     */
    fun parseEvents() {
        for (l in source.split("\n")) {
            when (state) {
                ParseState.TagSearch -> {
                    handleTag(l)
                }
                ParseState.Duration -> {
                    parseDuration(l)
                }
                ParseState.SpecificEvent -> {
                    if (!parseSpecificLine(l)) {
                        callback?.onError("データの解析に失敗しました")
                        return
                    }
                }
                ParseState.GeneralEvent -> {
                    if (!parseGeneralLine(l)) {
                        callback?.onError("データの解析に失敗しました")
                        return
                    }
                }
            }
        }
        if (events.size > 1) {
            events.sortWith(EventTimeComparator())
        }
        // A non-empty first pass is final and skips the retry.
        if (events.size > 0) {
            callback?.onEventsParsed(events)
            return
        }
        // Nothing found: retry with blank lines collapsed
        state = ParseState.TagSearch
        // replace works on non-overlapping pairs, so "\n\n\n" becomes "\n\n" and a run of three
        // newlines still leaves one empty line.
        for (l in source.replace("\n\n", "\n").split("\n")) {
            when (state) {
                ParseState.TagSearch -> {
                    handleTag(l)
                }
                ParseState.Duration -> {
                    parseDuration(l)
                }
                ParseState.SpecificEvent -> {
                    if (!parseSpecificLine(l)) {
                        callback?.onError("データの解析に失敗しました")
                        return
                    }
                }
                ParseState.GeneralEvent -> {
                    if (!parseGeneralLine(l)) {
                        callback?.onError("データの解析に失敗しました")
                        return
                    }
                }
            }
        }
        if (events.size > 1) {
            events.sortWith(EventTimeOrderComparator())
        }
        // Unlike the first pass, this delivers the list even when it is empty.
        callback?.onEventsParsed(events)
    }

    /**
     * Called only in TagSearch; lines without the ■ prefix, including empty ones, are ignored and
     * the state stays TagSearch.
     */
    private fun handleTag(tag: String) {
        if (!tag.startsWith("■")) {
            Log.d("Parse", "not find tag:" + tag)
            return
        } else {
            Log.d("Parse", "find tag:" + tag)
        }
        // The period header is checked first, and matching is exact, so a header with trailing
        // spaces matches nothing.
        if (tag == "■期間") {
            Log.d("Parse", "change state to duration")
            state = ParseState.Duration
            return
        }
        if (tagTypes.keys.contains(tag)) {
            Log.d("Parse", "change state to specific event")
            currentType = tagTypes[tag] ?: EventType.OTHER
            if (currentType == EventType.OTHER) {
                currentTag = tag
            }
            state = ParseState.SpecificEvent
            return
        }
        // A ■ line found in no table leaves the machine in TagSearch.
        if (specificTags.contains(tag)) {
            Log.d("Parse", "change state to general event")
            state = ParseState.GeneralEvent
            return
        }
        Log.d("Parse", "not change state")
        return
    }

    /**
     * Lines that don't match are skipped without leaving Duration, so only an empty line ends the
     * section, and a later matching line overwrites the period.
     */
    private fun parseDuration(s: String): Unit {
        if (s.isEmpty()) {
            Log.d("Parse", "change state to tag search")
            state = ParseState.TagSearch
            return
        }
        // The line must consist entirely of two year/month/day dates joined by " - "; digit runs
        // too long for Int make toInt throw.
        val pattern = Regex("^([0-9]+)年([0-9]+)月([0-9]+)日 - ([0-9]+)年([0-9]+)月([0-9]+)日$")
        val matches = pattern.findAll(s)
        if (matches.count() == 0) {
            Log.d("Parse", "not match : " + s)
            return
        }
        val results = matches.first().groupValues
        startYear = results[1].toInt()
        startMonth = results[2].toInt()
        startDay = results[3].toInt()
        endYear = results[4].toInt()
        endMonth = results[5].toInt()
        endDay = results[6].toInt()
        Log.d("Parse", "duration = " + startYear + "/" + startMonth + "/" + startDay + " - " + endYear + "/" + endMonth + "/" + endDay)
    }

    /**
     * Returns false only when a dated line appears before any period; empty lines end the section,
     * and undated lines are skipped with true.
     */
    private fun parseGeneralLine(s: String): Boolean {
        if (s.isEmpty()) {
            Log.d("Parse", "change state to tag search")
            state = ParseState.TagSearch
            return true
        }
        val matches = generalLinePattern.findAll(s)
        if (matches.count() == 0) {
            Log.d("Parse", "not match : " + s)
            return true
        }
        val results = matches.first().groupValues
        val month = results[1].toInt()
        val day = results[2].toInt()
        val hour = results[3].toInt()
        val minute = results[4].toInt()
        val typeString = results[5]
        var nextString = results[6]
        // The year comes only from the period, so a dated line read without one cannot be placed.
        if (startYear == 0) {
            return false
        }
        val type = generalTypes[typeString] ?: EventType.OTHER
        val event = BabyEvent()
        event.assignEventId(event.generateId())
        event.setTypeEnum(type)
        // Months before the start month belong to the end year of the period
        val y = if (month < startMonth) endYear else startYear
        // The date is packed as year*10000 + month*100 + day, so year Y, month 3, day 4 becomes
        // Y*10000 + 304.
        event.setTimeParts(y * 10000 + month * 100 + day, hour, minute)
        when (type) {
            EventType.MILK -> {
                val r = parseVolume(nextString)
                event.assignAmount(r.first)
                nextString = r.second
                event.assignMemo(nextString)
            }
            EventType.DRINK -> {
                val r = parseVolume(nextString)
                event.assignAmount(r.first)
                nextString = r.second
                event.assignMemo(nextString)
            }
            EventType.MILKING -> {
                val r = parseVolume(nextString)
                event.assignAmount(r.first)
                nextString = r.second
                event.assignMemo(nextString)
            }
            EventType.PUMPING -> {
                val r = parseVolume(nextString)
                event.assignAmount(r.first)
                nextString = r.second
                event.assignMemo(nextString)
            }
            EventType.MOTHERS_MILK -> {
                val r = parseBreastAppendix(nextString)
                event.assignLeftTime(r.left)
                event.assignRightTime(r.right)
                nextString = r.memo
                event.assignMemo(nextString)
            }
            // Any text after the label is dropped for this type.
            EventType.SLEEP_END -> {}
            // Unknown labels keep the label in the memo, giving "label\ntext" or just "label" when
            // the text is empty.
            EventType.OTHER -> {
                if (nextString.isNotEmpty()) {
                    nextString = typeString + "\n" + nextString
                    event.assignMemo(nextString)
                } else {
                    event.assignMemo(typeString)
                }
            }
            else -> {
                event.assignMemo(nextString)
            }
        }
        events.add(event)
        return true
    }

    /**
     * Same contract as parseGeneralLine, but the type comes from the last symptom header rather
     * than from the line.
     */
    private fun parseSpecificLine(s: String): Boolean {
        if (s.isEmpty()) {
            Log.d("Parse", "change state to tag search")
            state = ParseState.TagSearch
            return true
        }
        val matches = specificLinePattern.findAll(s)
        if (matches.count() == 0) {
            Log.d("Parse", "not match specific : " + s)
            return true
        }
        val results = matches.first().groupValues
        val month = results[1].toInt()
        val day = results[2].toInt()
        val hour = results[3].toInt()
        val minute = results[4].toInt()
        var nextString = results[5]
        if (startYear == 0) {
            return false
        }
        val event = BabyEvent()
        event.assignEventId(event.generateId())
        event.setTypeEnum(currentType)
        // Months before the start month belong to the end year of the period
        val y = if (month < startMonth) endYear else startYear
        event.setTimeParts(y * 10000 + month * 100 + day, hour, minute)
        // Headers mapped to OTHER prefix their own header text so the memo still tells which
        // section the line came from.
        if (currentType == EventType.OTHER) {
            if (nextString.isNotEmpty()) {
                nextString = currentTag + "\n" + nextString
            } else {
                nextString = currentTag
            }
        }
        // A parsed temperature empties the memo; an unparsed one keeps the raw text there and
        // leaves the value 0.0.
        if (currentType == EventType.BODY_TEMPERATURE) {
            val r = parseTemperature(nextString)
            event.assignValue(r.first)
            nextString = r.second
        }
        event.assignMemo(nextString)
        events.add(event)
        Log.d("Parse", "add event : " + event.displayText)
        return true
    }

    /**
     * Returns the volume and the leftover memo; the text must start with digits and "ml".
     */
    private fun parseVolume(s: String): Pair<Int, String> {
        if (s.isBlank()) {
            return Pair(0, "")
        }
        val pattern = Regex("^([0-9]+)ml")
        val matches = pattern.find(s) ?: return Pair(0, s)
        val rs = matches.groupValues[1].toInt()
        // A positive volume discards any text after it, e.g. "120ml extra" gives (120, "");
        // "0ml..." keeps the whole text as memo.
        if (rs > 0) {
            return Pair(rs, "")
        }
        return Pair(0, s)
    }

    /**
     * Returns left and right times in seconds and the leftover memo; a side is only recorded when
     * the text starts with minutes.
     */
    private fun parseBreastAppendix(s: String) : BreastTimes {
        Log.d("Parse", "mothers milk appendix:" + s)
        if (s.isBlank()) {
            return BreastTimes(0.0, 0.0, "")
        }
        // Both-sides text is checked before the minutes, so it is kept whole as memo with both
        // times 0.0.
        if (s.contains("（左＆右）")) {
            return BreastTimes(0.0, 0.0, s)
        }
        val pattern = Regex("^([0-9]+)分")
        val matches = pattern.find(s) ?: return BreastTimes(0.0, 0.0, s)
        // minutes to seconds
        val rs = matches.groupValues[1].toInt() * 60.0
        // Left wins if both side markers appear; e.g. "15分（左）" gives 900.0 seconds left and an
        // empty memo.
        if (s.contains("（左）")) {
            return BreastTimes(rs, 0.0, "")
        }
        if (s.contains("（右）")) {
            return BreastTimes(0.0, rs, "")
        }
        return BreastTimes(0.0, 0.0, s)
    }

    /**
     * Returns the reading and the leftover memo; a match empties the memo even if text follows the
     * unit.
     */
    private fun parseTemperature(s: String): Pair<Double, String> {
        if (s.isBlank()) {
            return Pair(0.0, "")
        }
        // Exactly one decimal digit is required, so "36.5℃" matches while "37℃" and "36.55℃" do
        // not.
        val pattern = Regex("^([0-9]+\\.[0-9])℃")
        val matches = pattern.findAll(s)
        if (matches.count() == 0) {
            Log.d("Parse", "not match temperature : " + s)
            return Pair(0.0, s)
        }
        val rs = matches.first().groupValues[1].toDouble()
        return Pair(rs, "")
    }
}
