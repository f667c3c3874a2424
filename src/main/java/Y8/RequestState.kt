package Y8

import app.model.Baby
import java.util.Date

/** The answers of the supporter request wizard, as request_add_supporter sends them. */
class RequestState {
    var supporterId: String? = null
    var code: String? = null
    var baby: Baby? = null
    var screenName: String = ""
    var birthDate: Date? = null
    var birthDateSelected = false
    var role: Int = 0
    var roleSelected = false
}
