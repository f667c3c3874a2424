/*
 * Same order as RefreshSequence: toggles are disabled before the cover, daily-record preview,
 * event preview action and all sections refresh.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

suspend fun ReloadSequence(activity: Pdf2MenuActivity) {
    Pdf2MenuActivity.disableTogglesForUpdate(activity)
    Pdf2MenuActivity.refreshCoverImage(activity)
    Pdf2MenuActivity.refreshDailyRecordPreview(activity)
    Pdf2MenuActivity.refreshEventPreviewAction(activity)
    Pdf2MenuActivity.refreshAllSections(activity)
}
