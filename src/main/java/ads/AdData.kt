/*
 * Parses an ad-request response body into typed fields; getInt and getString throw JSONException
 * when a key is missing or unconvertible, and unknown type codes become BANNER through
 * AdType.fromValue.
 */
package ads

import org.json.JSONObject

class AdData {
    private var status: Int
    val id: Int
    val adType: AdApi.AdUnit.AdType
    val imageUrl: String
    val actionUrl: String
    val title: String
    val description: String
    val callToAction: String

    constructor(json: JSONObject) {
        status = json.getInt("status")
        id = json.getInt("id")
        adType = AdApi.AdUnit.AdType.fromValue(json.getInt("type"))
        imageUrl = json.getString("image_url")
        actionUrl = json.getString("action_url")
        title = json.getString("title")
        description = json.getString("description")
        callToAction = json.getString("call_to_action")
    }
}
