/*
 * Renders growth-curve pages for an undeleted baby: its undeleted events are loaded in time order,
 * a curve type is picked from the activity's growth flags, and unit settings plus the localizer's
 * weight and length units are passed to the page. The Realm instance is closed in finally.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import app.common.Localizer
import app.growth.chart.GrowthCurvePage3
import app.model.Baby
import app.pdf.PdfPageRenderer
import io.realm.Realm
import io.realm.Sort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

suspend fun GraphLoader(babyId: String, activity: Pdf2MenuActivity, owner: Pdf2MenuActivity) = run {
    val realm = Realm.getDefaultInstance()
    try {
    realm.refresh()

    val baby = realm.where(Baby::class.java).equalTo("babyId", babyId).equalTo("deleted", false).findFirst()!!
    // Ties on datetime2 are ordered by createdAt, both ascending.
    val events = baby.eventList
        .where()
        .equalTo("deleted", false)
        .sort(
            arrayOf("datetime2", "createdAt"),
            arrayOf(Sort.ASCENDING, Sort.ASCENDING)
        )
        .findAll()

    // The first enabled flag wins: with growth1 and growth2 both on, HEIGHT_WEIGHT2 is chosen, and
    // with none on, HEAD is used.
    val curveType = when {
        activity.content.isGrowth0Enabled -> GrowthCurvePage3.CurveType.HEIGHT_WEIGHT1
        activity.content.isGrowth1Enabled -> GrowthCurvePage3.CurveType.HEIGHT_WEIGHT2
        activity.content.isGrowth2Enabled -> GrowthCurvePage3.CurveType.HEIGHT_WEIGHT4
        activity.content.isGrowth3Enabled -> GrowthCurvePage3.CurveType.HEIGHT_WEIGHT12
        else -> GrowthCurvePage3.CurveType.HEAD
    }

    PdfPageRenderer(
        owner,
        GrowthCurvePage3(
            owner,
            baby,
            events,
            curveType,
            // The unit settings are loaded on the main thread and awaited here
            runBlocking(Dispatchers.Main) { LoadUnitSettings(owner) },
            Localizer.getInstance().weightUnit,
            Localizer.getInstance().lengthUnit,
            false
        )
    ).generatePages()
    } finally {
        realm.close()
    }
}
