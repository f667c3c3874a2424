/*
 * Lets the user pick a weekday from a plain list. The choice is saved as week_start_at in the
 * PiyoLogData preferences, and the screen then closes.
 */
package jp.co.mivavio.piyolog.settings

import android.os.Bundle
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.common.DateUtils
import jp.co.mivavio.piyolog.R

class WeekdayActivity : AppCompatActivity() {

    lateinit var toolbar:Toolbar
    lateinit var listView:ListView

    // MARK: - Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekday)
        toolbar = findViewById(R.id.top_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.activity_weekday_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        listView = this.findViewById(R.id.list_view)
        // Rows follow DateUtils.Weekday.values() order, with one title string per enum constant.
        listView.adapter = ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1,
            DateUtils.Weekday.values().map{ getString(it.titleResId) }.toTypedArray()
        )

        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val weeksPreference = DateUtils.Weekday.fromCalendarDay(position + 1)
            val prefs = this@WeekdayActivity.getSharedPreferences("PiyoLogData", MODE_PRIVATE)
            // apply writes in the background, and finish does not wait for the write to complete.
            prefs.edit().putInt("week_start_at", weeksPreference.value).apply()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            else -> {}
        }
        // Home finishes the activity but still falls through to the superclass, whose return value
        // is passed back.
        return super.onOptionsItemSelected(item)
    }

}
