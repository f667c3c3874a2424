/*
 * Builds the JSON body of an impression report, with the same keys as a click report: app_id,
 * unit_id, ad_id and IDFA.
 */
package ads

import org.json.JSONObject

class ImpressionData (val appId:String, val unitId:String, val adId:String, val idfa: String){
    fun toJson() :JSONObject {
        val json = JSONObject()
        json.put("app_id", this.appId)
        json.put("unit_id", this.unitId)
        json.put("ad_id", this.adId)
        json.put("IDFA", this.idfa)
        return json
    }
}
