/*
 * Moves the report export onto the Default dispatcher, so generation runs off the caller's thread.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import app.pdf.PdfReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ExportLauncher(report: PdfReport, activity: Pdf2MenuActivity, owner: Pdf2MenuActivity, title: String, fileName: String) =
    withContext(Dispatchers.Default) {
        ExportRunner(report, activity, owner, title, fileName)
    }
