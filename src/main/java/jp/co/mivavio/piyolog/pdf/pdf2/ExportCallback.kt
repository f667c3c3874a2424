/*
 * Listener handed to a PDF report: progress updates the owner's progress text, each added page
 * starts document creation with the stored file name and title, and errors show a long toast and
 * hide the progress layout.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import android.view.View
import android.widget.Toast
import app.pdf.PdfReport
import jp.co.mivavio.piyolog.R

class ExportCallback(private val activity: Pdf2MenuActivity, val owner: Pdf2MenuActivity, val fileName: String, val title: String) : PdfReport.ReportListener {

    override fun onProgress(progress: Int) {
        owner.binding.progressTextView.text = activity.getString(R.string.activity_pdf_menu_progress_format, progress)
    }

    override fun onPageAdded(path: String, page: Int) {
        Pdf2MenuActivity.launchDocumentCreation(owner, fileName, title)
    }

    override fun onError(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        owner.binding.progressLayout.visibility = View.GONE
    }
}
