/*
 * Holds a member's profile and converts it to and from JSON, storing role.value and status.code as
 * numbers. fromJson returns null when any key is missing or has the wrong type, while an unknown
 * status code becomes ACTIVE.
 */
package app.model

import org.json.JSONException
import org.json.JSONObject

class UserProfile(
	val clientId: Int,
	var name: String,
	val supportName: String,
	var role: MemberRole,
	var status: UserStatus
)
{
	enum class UserStatus(val code: Int) {
		ACTIVE(0),
		SUSPEND(1),
		DELETED(2);

		companion object {
			/**
			 * An unknown code such as 7 falls back to ACTIVE instead of failing.
			 */
			fun fromCode(code: Int) : UserStatus {
				for (type in values()) {
					if (type.code == code) {
						return type
					}
				}
				return ACTIVE
			}
		}
	}

	/**
	 * For example, name "a" and supportName "b" give "a [b]".
	 */
	val displayName: String get() {
		return "${name} [${supportName}]"
	}

	fun toJson() : JSONObject {
		return JSONObject().apply {
			put("client_id", clientId)
			put("name", name)
			put("support_name", supportName)
			put("role", role.value)
			put("status", status.code)
		}
	}

	companion object {
		@JvmStatic
		fun fromJson(json: JSONObject) : UserProfile? {
			var instance: UserProfile? = null

			// Any single getInt or getString failure throws JSONException, so a partly valid
			// object yields null.
			try {
				val clientId = json.getInt("client_id")
				val name = json.getString("name")
				val supportName = json.getString("support_name")
				val role = MemberRole.fromValue(json.getInt("role"))
				val userStatus = json.getInt("status")
				val status = UserStatus.fromCode(userStatus)

				instance = UserProfile(clientId, name, supportName, role, status)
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
