/*
 * Lists the notices for the current language, each row showing a title and a formatted start date,
 * and opens a tapped notice. onCreate fetches the items from the shared InfoHistory instance and
 * keeps them in infoList, so the adapter rows and the click listener use the same index order.
 * Opening a notice first marks it read in InfoHistory, then picks the target by its link type.
 */
package jp.co.mivavio.piyolog.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.common.InfoHistory
import app.common.Localizer
import app.common.ScheduleEvent
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.article.ArticleBrowseActivity
import java.util.ArrayList
import java.util.HashMap

class InfoListActivity : BaseActivity() {

    lateinit var toolbar: Toolbar
    lateinit var listView: ListView
    lateinit var noInfoTextView: TextView
    /**
     * Holds the items shown in the list; a tapped row's position indexes straight into this list.
     */
    private var infoList: ArrayList<ScheduleEvent>? = null

    private fun openInfo(event: ScheduleEvent) {
        // The notice is marked read before either branch runs, so the read mark is recorded
        // whichever viewer is chosen.
        InfoHistory.instance.markRead(event.eventId)
        val intent: Intent
        // EMBED links open in ArticleBrowseActivity with title and url extras; any other link type
        // goes to ACTION_VIEW and an external app.
        if (event.type == ScheduleEvent.LinkType.EMBED) {
            intent = Intent(this, ArticleBrowseActivity::class.java)
            intent.putExtra("title", event.title)
            intent.putExtra("url", event.link)
        } else {
            val uri = Uri.parse(event.link)
            intent = Intent(Intent.ACTION_VIEW, uri)
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_list)
        toolbar = findViewById(R.id.top_bar)
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        setTitle(getString(R.string.notice))

        listView = findViewById(R.id.list_view)
        noInfoTextView = findViewById(R.id.no_notification_label)

        val history = InfoHistory.instance
        val lang = Localizer.getInstance().getLanguage(this)
        infoList = history.getItemsForLang(lang)
        // With no items only the placeholder label is shown and no adapter is set, so the listener
        // attached below has no rows to fire for.
        if (infoList!!.size == 0) {
            noInfoTextView.visibility = View.VISIBLE
        } else {
            val result: MutableList<HashMap<String, String>> = mutableListOf()
            for (info in infoList!!) {
                val item: HashMap<String, String> = hashMapOf()
                item["title"] = info!!.title
                // The row's date text is the notice's begin value formatted by Localizer.
                item["date"] = Localizer.getInstance().formatDate(info.begin, false)
                result.add(item)
            }
            // The keys title and date fill text1 and text2 of simple_list_item_2, so each row
            // shows the title above the date.
            val from = arrayOf("title", "date")
            val to = intArrayOf(android.R.id.text1, android.R.id.text2)
            val sa = SimpleAdapter(this, result, android.R.layout.simple_list_item_2, from, to)
            listView.adapter = sa
        }
        // The tapped position indexes infoList, and ?.let skips the call when infoList is null.
        listView.setOnItemClickListener { _, _, position, _ ->
            infoList?.get(position)?.let { openInfo(it) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow closes the list and returns true to mark the event handled.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
