/*
 * Builds an export screen of three single-purpose lists and sends each tapped row to another
 * activity or to an external web page. onCreate inflates the layout, installs the toolbar with an
 * up arrow and binds the three ListViews, and only then calls setupLists. setupLists fills each
 * list through an ArrayAdapter and attaches click listeners that map row positions to the private
 * open helpers. The up arrow is handled in onOptionsItemSelected, which finishes the activity.
 */
package jp.co.mivavio.piyolog.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import app.common.Localizer
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfMenuActivity
import jp.co.mivavio.piyolog.pdf.pdf2.Pdf2MenuActivity
import jp.co.mivavio.piyolog.settings.ExportActivity

class ExportMenuActivity : BaseActivity() {

    /**
     * The three lists are assigned in onCreate before setupLists reads them; reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var firstListView: ListView
    lateinit var secondListView: ListView
    lateinit var thirdListView: ListView

    private fun openExportActivity(){
        startActivity(Intent(applicationContext!!, ExportActivity::class.java))
    }

    private fun openPdfMenuActivity(){
        startActivity(Intent(applicationContext!!, PdfMenuActivity::class.java))
    }

    private fun openPdf2MenuActivity(){
        startActivity(Intent(applicationContext!!, Pdf2MenuActivity::class.java))
    }

    /**
     * The URL comes from a string resource and is handed to ACTION_VIEW, so an external app such
     * as a browser shows it, not this activity.
     */
    private fun openPdfUrl(){
        val uri = Uri.parse(getString(R.string.pdf_url))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openPrintHelpUrl(){
        val uri = Uri.parse(getString(R.string.print_help_url))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun setupLists() {
        val pdfTitles = mutableListOf<String>()
        pdfTitles.add(getString(R.string.activity_pdf_menu_title))
        // Other locales get only the first row, so positions 1 and 2 in the listener below can
        // only be tapped when this branch has added them.
        if (Localizer.getInstance().isJapanese) {
            pdfTitles.add(getString(R.string.activity_web_pdf_page_title))
            pdfTitles.add(getString(R.string.activity_web_print_help_page_title))
        }
        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, pdfTitles.toTypedArray())
        firstListView.adapter = arrayAdapter
        // Positions follow insertion order: row 0 carries the plain PDF menu title but launches
        // Pdf2MenuActivity, while PdfMenuActivity is reached from the second list.
        firstListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> openPdf2MenuActivity()
                1 -> openPdfUrl()
                2 -> openPrintHelpUrl()
            }
        }

        // Reuses the same menu title with the pdf_old_version string appended after a space,
        // giving the single row of the second list.
        val exportTitle = getString(R.string.activity_pdf_menu_title) + " " + getString(R.string.pdf_old_version)
        val array = arrayOf(exportTitle)
        val arrayAdapter2 = ArrayAdapter(this, android.R.layout.simple_list_item_1, array)
        secondListView.adapter = arrayAdapter2
        // The list has exactly one row, so the position is ignored and any tap opens
        // PdfMenuActivity.
        secondListView.setOnItemClickListener { _, _, _, _ ->
            openPdfMenuActivity()
        }

        val exportTitle2 = getString(R.string.activity_export_title)
        val array2 = arrayOf(exportTitle2)
        val arrayAdapter3 = ArrayAdapter(this, android.R.layout.simple_list_item_1, array2)
        thirdListView.adapter = arrayAdapter3
        thirdListView.setOnItemClickListener { _, _, _, _ ->
            openExportActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_menu)
        val topBar = findViewById<Toolbar>(R.id.top_bar).also {
            it.setTitle(R.string.fragment_menu_function_export_title)
        }
        setSupportActionBar(topBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        firstListView = findViewById(R.id.first_list_view)
        secondListView = findViewById(R.id.second_list_view)
        thirdListView = findViewById(R.id.third_list_view)
        // Must follow the three findViewById calls, because setupLists dereferences all three
        // lateinit lists.
        setupLists()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow arrives as android.R.id.home; finishing returns to whatever
            // screen is below instead of starting a parent activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
