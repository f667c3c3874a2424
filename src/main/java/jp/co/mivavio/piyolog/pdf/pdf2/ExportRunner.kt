/*
 * Generates the report from the owner's content and the title, reporting back through a new
 * ExportCallback.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import app.pdf.PdfReport

suspend fun ExportRunner(report: PdfReport, activity: Pdf2MenuActivity, owner: Pdf2MenuActivity, title: String, fileName: String) =
    report.generate(
        activity,
        owner.content,
        title,
        ExportCallback(activity, owner, fileName, title)
    )
