/*
 * Shows three two-row lists of help topics and opens the matching web page for each tap. onCreate
 * sets up the toolbar, binds the three ListViews and then calls setupLists. setupLists gives each
 * list its titles and a listener whose position maps to one of six open helpers. Each helper reads
 * one URL string resource, parses it and starts an ACTION_VIEW intent, so every page opens outside
 * the app. The row titles are literal strings, while the toolbar title comes from a resource.
 */
package jp.co.mivavio.piyolog.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

class HelpMenuActivity : BaseActivity() {

    /**
     * Assigned in onCreate just before setupLists runs; setupLists relies on all three being set.
     */
    lateinit var firstListView: ListView
    lateinit var secondListView: ListView
    lateinit var thirdListView: ListView

    /**
     * The six open helpers differ only in the string resource they read; each builds a Uri from it
     * and passes it to ACTION_VIEW.
     */
    private fun openUsefulUrl(){
        val url = getString(R.string.useful_url)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openQandaUrl(){
        val url = getString(R.string.qanda_url)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openTakeoverHelpUrl(){
        val url = getString(R.string.takeover_help_url)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openShareHelpUrl(){
        val url = getString(R.string.share_help_url)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openPdfUrl(){
        val url = getString(R.string.pdf_url)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openPrintHelpUrl(){
        val url = getString(R.string.print_help_url)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun setupLists() {
        val useTitles = mutableListOf<String>()
        // The order of these adds fixes the positions the listener below checks, so reordering
        // titles means reordering the when branches to match.
        useTitles.add("便利な操作方法")
        useTitles.add("よくある質問")
        val firstArrayAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, useTitles.toTypedArray())
        firstListView.adapter = firstArrayAdapter
        // Position 0 opens useful_url and position 1 opens qanda_url; no other positions exist in
        // this two-row list.
        firstListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> openUsefulUrl()
                1 -> openQandaUrl()
            }
        }

        val serviceTitles = mutableListOf<String>()
        serviceTitles.add("データ共有の手順")
        // In this list, row 0 opens share_help_url and row 1 opens takeover_help_url, following
        // the order of the adds.
        serviceTitles.add("引き継ぎの手順")
        val secondArrayAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, serviceTitles.toTypedArray())
        secondListView.adapter = secondArrayAdapter
        secondListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> openShareHelpUrl()
                1 -> openTakeoverHelpUrl()
            }
        }

        val reportTitles = mutableListOf<String>()
        // These two rows open pdf_url and print_help_url, the same resources ExportMenuActivity
        // opens from its first list.
        reportTitles.add("電子書籍の作成と印刷について")
        reportTitles.add("製本サービスについて")
        val thirdArrayAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, reportTitles.toTypedArray())
        thirdListView.adapter = thirdArrayAdapter
        thirdListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> openPdfUrl()
                1 -> openPrintHelpUrl()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_menu)
        val topBar = findViewById<Toolbar>(R.id.top_bar).also {
            it.setTitle(R.string.fragment_menu_function_help)
        }
        setSupportActionBar(topBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        firstListView = findViewById(R.id.first_list_view)
        secondListView = findViewById(R.id.second_list_view)
        thirdListView = findViewById(R.id.third_list_view)
        // Runs after the findViewById calls above so that no lateinit list is read before it is
        // assigned.
        setupLists()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow arrives as android.R.id.home; it closes this screen and returns true so
            // no further handling takes place.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
