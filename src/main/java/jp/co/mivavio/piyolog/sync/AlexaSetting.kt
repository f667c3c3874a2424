/*
 * Holds the length, weight, capacity and temperature units sent for one baby's Alexa link. Units
 * start metric and can be copied from the app's current formatter or set from numeric codes.
 * hasDifferentUnitTypeWithLocal checks them against that formatter, and toParams turns them into a
 * JSON body.
 */
package jp.co.mivavio.piyolog.sync

import org.json.JSONObject
import unnamed.CalendarFormatterHolder
import unnamed.CapacityUnit
import unnamed.LengthUnit
import unnamed.TemperatureUnit
import unnamed.WeightUnit

class AlexaSetting(babyId: String) {
    var unitLength: LengthUnit
    var unitWeight: WeightUnit
    var unitCapacity: CapacityUnit
    var unitTemperature: TemperatureUnit
    var babyId: String

    /**
     * True when any one of the four units differs from the current formatter; identity comparison
     * is enough since these are enum constants.
     */
    fun hasDifferentUnitTypeWithLocal(): Boolean =
        unitLength !== CalendarFormatterHolder.current().lengthUnit ||
            unitWeight !== CalendarFormatterHolder.current().weightUnit ||
            unitCapacity !== CalendarFormatterHolder.current().capacityUnit ||
            unitTemperature !== CalendarFormatterHolder.current().temperatureUnit

    /**
     * Metric defaults until loadUnitSystems or setUnitSystems is called.
     */
    init {
        this.babyId = babyId
        this.unitLength = LengthUnit.CM
        this.unitWeight = WeightUnit.KG
        this.unitCapacity = CapacityUnit.ML
        this.unitTemperature = TemperatureUnit.CELCIUS
    }

    /**
     * Right after this call, hasDifferentUnitTypeWithLocal returns false unless the formatter
     * changes.
     */
    fun loadUnitSystems() {
        this.unitLength = CalendarFormatterHolder.current().lengthUnit
        this.unitWeight = CalendarFormatterHolder.current().weightUnit
        this.unitCapacity = CalendarFormatterHolder.current().capacityUnit
        this.unitTemperature = CalendarFormatterHolder.current().temperatureUnit
    }

    /**
     * Code 2 selects the imperial unit; every other value, including 0 or 3, falls back to metric.
     */
    fun setUnitSystems(length: Int, weight: Int, capacity: Int, temperature: Int) {
        this.unitLength = if (length == 2) {
            LengthUnit.INCH
        } else {
            LengthUnit.CM
        }

        this.unitWeight = if (weight == 2) {
            WeightUnit.LBS
        } else {
            WeightUnit.KG
        }

        this.unitCapacity = if (capacity == 2) {
            CapacityUnit.OZ
        } else {
            CapacityUnit.ML
        }

        this.unitTemperature = if (temperature == 2) {
            TemperatureUnit.FAHRENHEIT
        } else {
            TemperatureUnit.CELCIUS
        }
    }

    /**
     * Units are sent as ordinal plus one, so the code 2 read by setUnitSystems matches only when
     * the imperial constant is declared second in its enum.
     */
    fun toParams(): JSONObject {
        val params = JSONObject()
        params.put("baby_id", babyId)
        params.put("unit_length", unitLength.ordinal + 1)
        params.put("unit_weight", unitWeight.ordinal + 1)
        params.put("unit_capacity", unitCapacity.ordinal + 1)
        params.put("unit_temperature", unitTemperature.ordinal + 1)
        return params
    }
}
