package unnamed

import android.content.Context
import android.util.Log
import app.image.SyncApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/** Sends allergy risk judgments to the app's server, which keeps them as survey answers. */
object AllergyRiskSurveyRepository {

    private val client = OkHttpClient()

    /**
     * Posts [params] for [babyId] to the "allergy_risk_survey" endpoint. Blocking: callers run it
     * off the main thread. A failure is only logged, since the result screen does not wait for it.
     * The baby is named only by [consentKey] (empty without trace consent); its id is not sent.
     */
    fun submit(params: JudgmentParams, context: Context, babyId: String, consentKey: String) {
        val body = JSONObject()
            .put("birthday_year", params.birthdayYear ?: JSONObject.NULL)
            .put("birthday_month", params.birthdayMonth ?: JSONObject.NULL)
            .put("is_first_child", params.isFirstChild)
            .put("father_has_atopic", params.hasFatherHasAtopic)
            .put("mother_has_atopic", params.hasMotherHasAtopic)
            .put("mother_has_allergy", params.hasMotherHasAllergy)
            .put("siblings_have_allergy", params.hasSiblingsHaveAllergy)
            .put("has_rash", params.hasHasRash)
            .put("itchy_rash", params.hasItchyRash)
            .put("score", params.score)
            .put("consent_key", consentKey)
        val request = Request.Builder()
            .url(SyncApiClient.serverUrl("https://api.service.example/") + "allergy_risk_survey")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) Log.d("AllergyRiskSurvey", "http status " + response.code)
            }
        } catch (e: IOException) {
            Log.d("AllergyRiskSurvey", "not sent: " + e.message)
        }
    }
}
