/*
 * Holds the length, weight, capacity and temperature units for one baby and turns them into a JSON
 * object. Values are taken from the Localizer singleton or decoded from integer codes. If neither
 * loader runs first, the field defaults of CM, KG, ML and Celsius are what toJson emits.
 */
package app.image

import app.common.Localizer
import app.common.Localizer.CapacityUnit
import app.common.Localizer.LengthUnit
import app.common.Localizer.TemperatureUnit
import app.common.Localizer.WeightUnit
import org.json.JSONObject

class LegacyBabyUnitSettings(val babyId: String) {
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
     * Only the code 2 picks INCH, LBS, OZ or FAHRENHEIT. Any other integer, such as 0, 1 or 3,
     * picks the metric or Celsius unit.
     */
    fun setUnits(lengthUnit: Int, weightUnit: Int, capacityUnit: Int, temperatureUnit: Int) {
        this.lengthUnit = if (lengthUnit == 2) LengthUnit.INCH else LengthUnit.CM
        this.weightUnit = if (weightUnit == 2) WeightUnit.LBS else WeightUnit.KG
        this.capacityUnit = if (capacityUnit == 2) CapacityUnit.OZ else CapacityUnit.ML
        this.temperatureUnit = if (temperatureUnit == 2) TemperatureUnit.FAHRENHEIT else TemperatureUnit.CELCIUS
    }

    /**
     * Each value is the enum's ordinal plus one, so the constant declared first becomes 1 and the
     * one declared second becomes 2.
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
