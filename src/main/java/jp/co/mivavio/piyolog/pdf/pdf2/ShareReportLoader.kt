/*
 * Renders food-list pages for the undeleted baby with the given id, honouring the owner's
 * only-did-eat setting, and closes its Realm instance in finally.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import app.model.Baby
import foodlist.FoodListPage
import app.pdf.PdfPageRenderer
import io.realm.Realm

suspend fun ShareReportLoader(babyId: String, activity: Pdf2MenuActivity, owner: Pdf2MenuActivity) = run {
    val realm = Realm.getDefaultInstance()
    try {
    realm.refresh()

    val baby = realm.where(Baby::class.java).equalTo("babyId", babyId).equalTo("deleted", false).findFirst()!!
    PdfPageRenderer(activity, FoodListPage(activity, baby, owner.content.isFoodListOnlyDidEat, false)).generatePages(true)
    } finally {
        realm.close()
    }
}
