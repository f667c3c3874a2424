/*
 * Holds one baby's four measurement units and serializes them to JSON. The units come either from
 * the shared Localizer settings via loadSharedUnits or from integer codes via setUnits. Calling
 * toJson before either one reports the CM, KG, ML and Celsius defaults set on the fields.
 */
package app.image

import app.common.Localizer
import app.common.Localizer.CapacityUnit
import app.common.Localizer.LengthUnit
import app.common.Localizer.TemperatureUnit
import app.common.Localizer.WeightUnit
import org.json.JSONObject

class BabyUnitSettings(val babyId: String) {
    private var lengthUnit: LengthUnit = LengthUnit.CM
    private var weightUnit: WeightUnit = WeightUnit.KG
    private var capacityUnit: CapacityUnit = CapacityUnit.ML
    private var temperatureUnit: TemperatureUnit = TemperatureUnit.CELCIUS

    fun loadSharedUnits() {
        lengthUnit = Localizer.getInstance().lengthUnit
        weightUnit = Localizer.getInstance().weightUnit
        capacityUnit = Localizer.getInstance().capacityUnit
        temperatureUnit = Localizer.getInstance().temperatureUnit
    }

    /**
     * Code 2 selects the imperial or Fahrenheit unit. Every other value, including 0 and codes out
     * of range, falls back to the metric or Celsius choice.
     */
    fun setUnits(lengthUnit: Int, weightUnit: Int, capacityUnit: Int, temperatureUnit: Int) {
        this.lengthUnit = if (lengthUnit == 2) LengthUnit.INCH else LengthUnit.CM
        this.weightUnit = if (weightUnit == 2) WeightUnit.LBS else WeightUnit.KG
        this.capacityUnit = if (capacityUnit == 2) CapacityUnit.OZ else CapacityUnit.ML
        this.temperatureUnit = if (temperatureUnit == 2) TemperatureUnit.FAHRENHEIT else TemperatureUnit.CELCIUS
    }

    /**
     * Each unit is written as its enum ordinal plus one, so the first declared constant encodes as
     * 1 and the second as 2.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("baby_id", babyId)
            put("unit_length", lengthUnit.ordinal + 1)
            put("unit_weight", weightUnit.ordinal + 1)
            put("unit_capacity", capacityUnit.ordinal + 1)
            put("unit_temperature", temperatureUnit.ordinal + 1)
        }
    }
}
