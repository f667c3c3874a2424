package unnamed

import android.util.Log
import jp.co.mivavio.piyolog.sync.GovProcedureSummary
import jp.co.mivavio.piyolog.sync.GovRegistryChild
import org.json.JSONObject

/** What PiyoLogGovApi.getMyProcedureList answers: success, the stored children and their procedures. */
data class GovProcedureListResult(
    val success: Boolean,
    val children: List<GovRegistryChild?>?,
    val procedures: List<GovProcedureSummary>?,
)

object CommonUtils {
    /** The int under [key], or null when it is missing or not a number. */
    fun getInteger(json: JSONObject, key: String): Int? =
        if (json.isNull(key)) null else (json.opt(key) as? Number)?.toInt()
}

object LogUtils {
    fun logFailure(status: Int, message: String, tag: String) {
        Log.d(tag, "$message$status")
    }
}

/** The int under [key]; null for a missing key or a JSON null. */
fun JSONObject.getOrNullInt(key: String): Int? = if (isNull(key)) null else getInt(key)

/** The string under [key]; null for a missing key or a JSON null. */
fun JSONObject.getOrNullString(key: String): String? = if (isNull(key)) null else getString(key)
