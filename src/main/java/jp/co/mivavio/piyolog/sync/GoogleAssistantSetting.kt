/*
 * Keeps the four measurement units sent when linking one baby to the Google Assistant. They
 * default to metric, can be taken from the app's current formatter or from numeric codes, can be
 * compared with that formatter, and are serialised as a JSON body.
 */
package jp.co.mivavio.piyolog.sync

import org.json.JSONObject
import unnamed.CalendarFormatterHolder
import unnamed.CapacityUnit
import unnamed.LengthUnit
import unnamed.TemperatureUnit
import unnamed.WeightUnit

class GoogleAssistantSetting(babyId: String) {
    var unitLength: LengthUnit
    var unitWeight: WeightUnit
    var unitCapacity: CapacityUnit
    var unitTemperature: TemperatureUnit
    var babyId: String

    /**
     * Each unit starts metric; babyId comes from the constructor.
     */
    init {
        this.babyId = babyId
        this.unitLength = LengthUnit.CM
        this.unitWeight = WeightUnit.KG
        this.unitCapacity = CapacityUnit.ML
        this.unitTemperature = TemperatureUnit.CELCIUS
    }

    /**
     * Checks length, weight, capacity and temperature in turn and stops at the first unit that
     * differs from the current formatter.
     */
    fun hasDifferentUnitTypeWithLocal(): Boolean {
        if (unitLength !== CalendarFormatterHolder.current().lengthUnit) {
            return true
        }
        if (unitWeight !== CalendarFormatterHolder.current().weightUnit) {
            return true
        }
        if (unitCapacity !== CalendarFormatterHolder.current().capacityUnit) {
            return true
        }
        return unitTemperature !== CalendarFormatterHolder.current().temperatureUnit
    }

    /**
     * Afterwards every unit matches the formatter, so the comparison above returns false until the
     * formatter changes.
     */
    fun loadUnitSystems() {
        unitLength = CalendarFormatterHolder.current().lengthUnit
        unitWeight = CalendarFormatterHolder.current().weightUnit
        unitCapacity = CalendarFormatterHolder.current().capacityUnit
        unitTemperature = CalendarFormatterHolder.current().temperatureUnit
    }

    /**
     * Only the value 2 switches a unit to inch, pound, ounce or Fahrenheit; 1 and any unexpected
     * code give the metric unit.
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
     * Each unit is written as its ordinal plus one, so the first declared constant becomes 1;
     * reading the result back through setUnitSystems relies on that order.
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
