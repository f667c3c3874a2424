/*
 * Renders event pages for the undeleted baby matching babyId, using a Realm instance opened and
 * closed around the work.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import app.model.Baby
import event.EventPage
import app.pdf.PdfPageRenderer
import io.realm.Realm

suspend fun EventLoader(babyId: String, activity: Pdf2MenuActivity) = run {
    val realm = Realm.getDefaultInstance()
    try {
        realm.refresh()

        // The !! throws when no undeleted baby matches, and the finally block still closes the
        // realm.
        val baby = realm.where(Baby::class.java).equalTo("babyId", babyId).equalTo("deleted", false).findFirst()!!

        PdfPageRenderer(activity, EventPage(activity, baby)).generatePages()
    } finally {
        realm.close()
    }
}
