/*
 * Folds a day's baby events into summary figures: event counts and summed amounts for each feeding
 * category, the largest reading for each body measurement, a flag for any sleep event, and
 * per-type counts for all remaining event types. The constructor runs one of two passes, chosen by
 * capacity unit. The ML pass adds integer amounts directly. The other pass converts each amount to
 * ounces, sums the results as doubles and converts each total back once at the end. Callers read
 * the results through properties, the counts map and countOf, and `hasData` is set last in either
 * pass.
 */
package app.brabetia

import app.common.Localizer
import app.common.Localizer.CapacityUnit
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import kotlin.math.max

/**
 * 單日事件摘要
 */
class DailySummary(events: RealmResults<BabyEvent>, unitType: CapacityUnit) {
    /**
     * `left` and `right` are sums of each event's leftDuration and rightDuration, while `amount`
     * is an integer total.
     */
    data class MothersMilk(var count: Int, var left: Double, var right: Double, var amount: Int)
    data class Liquid(var count: Int, var amount: Int)
    data class Duration(val hour: Int, val minute: Int)
    
    /**
     * Each summary object starts at zero and is mutated in place by the passes; the private setter
     * only blocks replacing the object.
     */
    var mothersMilk = MothersMilk(0, 0.0, 0.0, 0)
        private set
    var milk = Liquid(0, 0)
        private set
    var milking = Liquid(0, 0)
        private set
    var drink = Liquid(0, 0)
        private set
    var pumping = Liquid(0, 0)
        private set
    /**
     * Receives every MILK and MILKING event a second time, in addition to its own category, so its
     * count equals milk.count plus milking.count.
     */
    var other = Liquid(0, 0) // 不包括 mothers_milk
        private set
    /**
     * Only holds types that reach the `else` branch, such as PEE or POO; types with their own
     * branch are never stored here.
     */
    val counts = HashMap<EventType, Int>()

    /**
     * Becomes true if any SLEEP_BEGIN or SLEEP_END event is present, whichever kind it is.
     */
    var isSleeping = false
        private set
    
    // 體溫、身高、體重、頭圍
    var temperature: Double? = null
        private set
    var height: Double? = null
        private set
    var weight: Double? = null
        private set
    var head: Double? = null
        private set
    
    // 睡眠時間
    var sleepStart: Duration? = null
    var sleepStop: Duration? = null
    
    /**
     * False unless the last pass found milk, sleep, PEE or POO data; see the check at the end of
     * each pass.
     */
    var hasData = false
        private set

    /**
     * Exactly one pass runs, so every total reflects a single unit path.
     */
    init {
        if (unitType == CapacityUnit.ML) {
            summarizeMetric(events)
        } else {
            summarizeOtherUnits(events)
        }
    }

    /**
     * Adds getAmountInt() straight into the integer totals, with no unit conversion.
     */
    private fun summarizeMetric(events: RealmResults<BabyEvent>) {
        for (event in events) {
            val babyEvents: BabyEvent = event
            when (babyEvents.eventType) {
                EventType.MOTHERS_MILK -> {
                    mothersMilk.count++
                    mothersMilk.left += babyEvents.leftDuration
                    mothersMilk.right += babyEvents.rightDuration
                    mothersMilk.amount += babyEvents.getAmountInt()
                }
                EventType.DRINK -> {
                    drink.count++
                    drink.amount += babyEvents.getAmountInt()
                }
                EventType.MILK -> {
                    milk.count++
                    milk.amount += babyEvents.getAmountInt()
                    // 也算入 other
                    other.count++
                    other.amount += babyEvents.getAmountInt()
                }
                EventType.MILKING -> {
                    milking.count++
                    milking.amount += babyEvents.getAmountInt()
                    // 也算入 other
                    other.count++
                    other.amount += babyEvents.getAmountInt()
                }
                EventType.PUMPING -> {
                    pumping.count++
                    pumping.amount += babyEvents.getAmountInt()
                }

                // 體溫
                EventType.BODY_TEMPERATURE -> {
                    // For readings of 36.8 and then 37.5, the value goes null → max(0.0, 36.8) =
                    // 36.8 → max(36.8, 37.5) = 37.5.
                    temperature = max(temperature ?: 0.0, babyEvents.getValueAmount())
                }
                
                // 身高
                EventType.BODY_HEIGHT -> {
                    height = max(height ?: 0.0, babyEvents.getValueAmount())
                }
                
                // 體重
                EventType.BODY_WEIGHT -> {
                    weight = max(weight ?: 0.0, babyEvents.getValueAmount())
                }
                
                // 頭圍
                EventType.HEAD -> {
                    head = max(head ?: 0.0, babyEvents.getValueAmount())
                }
                
                // 睡眠
                EventType.SLEEP_BEGIN, EventType.SLEEP_END -> {
                    isSleeping = true
                }

                else -> {
                    // A type seen for the first time starts from 0, so its first event stores 1.
                    val count = counts[babyEvents.eventType] ?: 0
                    counts[babyEvents.eventType] = count + 1
                }
            }
        }

        // DRINK, PUMPING and measurement events alone leave this false; other.count covers both
        // MILK and MILKING.
        hasData = mothersMilk.count > 0 || other.count > 0 || isSleeping ||
                counts.containsKey(EventType.PEE) || counts.containsKey(EventType.POO)
    }

    /**
     * Converts each event's millilitres with mlToOz and accumulates the converted values in local
     * doubles, so the integer amount fields stay 0 until the loop ends.
     */
    private fun summarizeOtherUnits(events: RealmResults<BabyEvent>) {
        // Accumulators in order: mothers milk, milk, milking, other, drink and pumping.
        var mml = 0.0
        var mlm = 0.0
        var mlg = 0.0
        var mlo = 0.0
        var mld = 0.0
        var mli = 0.0
        
        for (event in events) {
            val babyEvents: BabyEvent = event
            when (babyEvents.eventType) {
                EventType.MOTHERS_MILK -> {
                    mothersMilk.count++
                    mothersMilk.left += babyEvents.leftDuration
                    mothersMilk.right += babyEvents.rightDuration
                    mml += Localizer.getInstance().mlToOz(babyEvents.getAmountInt())
                }
                EventType.DRINK -> {
                    drink.count++
                    mld += Localizer.getInstance().mlToOz(babyEvents.getAmountInt())
                }
                EventType.MILK -> {
                    milk.count++
                    mlm += Localizer.getInstance().mlToOz(babyEvents.getAmountInt())
                    // 也算入 other
                    other.count++
                    mlo += Localizer.getInstance().mlToOz(babyEvents.getAmountInt())
                }
                EventType.MILKING -> {
                    milking.count++
                    mlg += Localizer.getInstance().mlToOz(babyEvents.getAmountInt())
                    // 也算入 other
                    other.count++
                    mlo += Localizer.getInstance().mlToOz(babyEvents.getAmountInt())
                }
                EventType.PUMPING -> {
                    pumping.count++
                    mli += Localizer.getInstance().mlToOz(babyEvents.getAmountInt())
                }
                
                // 體溫
                EventType.BODY_TEMPERATURE -> {
                    temperature = max(temperature ?: 0.0, babyEvents.getValueAmount())
                }
                
                // 身高
                EventType.BODY_HEIGHT -> {
                    height = max(height ?: 0.0, babyEvents.getValueAmount())
                }
                
                // 體重
                EventType.BODY_WEIGHT -> {
                    weight = max(weight ?: 0.0, babyEvents.getValueAmount())
                }
                
                // 頭圍
                EventType.HEAD -> {
                    head = max(head ?: 0.0, babyEvents.getValueAmount())
                }
                
                // 睡眠
                EventType.SLEEP_BEGIN, EventType.SLEEP_END -> {
                    isSleeping = true
                }

                else -> {
                    val count = counts[babyEvents.eventType] ?: 0
                    counts[babyEvents.eventType] = count + 1
                }
            }
        }

        // Runs after the loop, turning each summed ounce total back through ozToMl into the
        // integer amount fields.
        mothersMilk.amount = Localizer.getInstance().ozToMl(mml)
        milk.amount = Localizer.getInstance().ozToMl(mlm)
        milking.amount = Localizer.getInstance().ozToMl(mlg)
        other.amount = Localizer.getInstance().ozToMl(mlo)
        drink.amount = Localizer.getInstance().ozToMl(mld)
        pumping.amount = Localizer.getInstance().ozToMl(mli)

        hasData = mothersMilk.count > 0 || other.count > 0 || isSleeping ||
                counts.containsKey(EventType.PEE) || counts.containsKey(EventType.POO)
    }

    /**
     * Returns 0 for types never seen, and also for any type handled by its own branch above.
     */
    fun countOf(type: EventType): Int {
        return counts[type] ?: 0
    }
}
