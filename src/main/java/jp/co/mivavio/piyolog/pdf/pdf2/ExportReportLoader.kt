/*
 * Renders baby-log pages for the undeleted baby with the given id, limited to the owner's content
 * store and start and end dates, inside a Realm instance closed in finally.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import app.model.Baby
import app.pdf.BabyLogPage
import app.pdf.PdfPageRenderer
import io.realm.Realm

suspend fun ExportReportLoader(babyId: String, activity: Pdf2MenuActivity, owner: Pdf2MenuActivity) = run {
    val realm = Realm.getDefaultInstance()
    try {
        realm.refresh()

        val baby = realm.where(Baby::class.java).equalTo("babyId", babyId).equalTo("deleted", false).findFirst()!!
        PdfPageRenderer(activity, BabyLogPage(activity, baby, owner.content.store, owner.content.startDate, owner.content.endDate)).generatePages()
    } finally {
        realm.close()
    }
}
