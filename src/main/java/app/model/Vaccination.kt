/*
 * Records how many times a vaccine type and sub-type was given, using the JSON keys type, sub_type
 * and times. Both constructors build a matching VaccineGroup, and the group's age is used as
 * subType.
 */
package app.model

import org.json.JSONException
import org.json.JSONObject

class Vaccination
{
	val type: VaccineType
	private val subType: Int
	var times: Int = 0
	val group: VaccineGroup

	constructor(type: VaccineType, subType: Int) {
		this.type = type
		this.subType = subType
		this.group = VaccineGroup(type, subType)
	}

	// subType takes the group's age, so toJson writes that age as sub_type.
	constructor(group: VaccineGroup) {
		this.type = group.type
		this.subType = group.age
		this.group = group
	}

	fun toJson(): JSONObject {
		return JSONObject().apply {
			put("type", type.code)
			put("sub_type", subType)
			put("times", times)
		}
	}

	companion object {
		fun fromJson(jsonObject: JSONObject): Vaccination? {
			var instance: Vaccination? = null

			try {
				val type = VaccineType.fromCode(jsonObject.getInt("type"))
				val subType = jsonObject.getInt("sub_type")
				val times = jsonObject.getInt("times")

				// times is set after construction because no constructor accepts it.
				instance = Vaccination(type, subType)
				instance.times = times
			}
			catch (ex: JSONException) {
				// On a parse failure this returns null without printing the stack trace.
				instance = null
			}

			return instance
		}
	}
}
