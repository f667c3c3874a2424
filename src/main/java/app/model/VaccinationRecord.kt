/*
 * Holds a done flag and a list of vaccinations, stored as a JSON object with a done boolean and a
 * vaccinations array. fromJson rebuilds each entry through Vaccination.fromJson and skips entries
 * that fail, while a missing done or vaccinations key makes the whole record null.
 */
package app.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VaccinationRecord
{
	var isDone : Boolean = false
	var vaccinations : List<Vaccination> = ArrayList()

	val summary: String get() {
		// One group display name per line, so two entries give "A\nB" and an empty list gives an
		// empty string.
		return vaccinations.map { it.group.displayName }.joinToString("\n")
	}

	fun toJson(): JSONObject {
		return JSONObject().apply {
			put("done", isDone)
			put("vaccinations", JSONArray().apply {
				for (vaccination in vaccinations) {
					put(vaccination.toJson())
				}
			})
		}
	}

	companion object {
		@JvmStatic
		fun createDone() : VaccinationRecord {
			return VaccinationRecord().also {
				it.isDone = true
			}
		}

		@JvmStatic
		fun fromJson(jsonObject: JSONObject) : VaccinationRecord? {
			var instance : VaccinationRecord? = null

			try {
				val done = jsonObject.getBoolean("done")
				val jsonArray = jsonObject.getJSONArray("vaccinations")

				val list : MutableList<Vaccination> = ArrayList()
				// A non-object array element throws here and nulls the whole record, whereas a
				// malformed object only drops that entry.
				for (i in 0 until jsonArray.length()) {
					val jo = jsonArray.getJSONObject(i)
					val vaccination = Vaccination.fromJson(jo)
					if (vaccination != null) {
						list.add(vaccination)
					}
				}

				instance = VaccinationRecord().also {
					it.isDone = done
					it.vaccinations = list
				}
			}
			catch (ex: JSONException)
			{
				ex.printStackTrace()
				instance = null
			}

			return instance
		}
	}
}
