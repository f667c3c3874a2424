/*
 * Lists every EventCategory label in enum order and returns the tapped category's code together
 * with the slot index it was launched with. RecentEventWidgetConfigureActivity2 stores the pair in
 * onActivityResult and refreshes its slot list. Backing out leaves the default canceled result,
 * which the caller ignores.
 */
package jp.co.mivavio.piyolog.widget

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import jp.co.mivavio.piyolog.R
import app.widget.EventCategory

class SelectWidgetEventCategoryActivity : AppCompatActivity() {

    private var listIndex = 0
    lateinit var allEventCategories: List<EventCategory>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_widget_event_category)

        // Without an "index" extra the result targets slot 0.
        listIndex = intent.getIntExtra("index", 0)

        val listView = findViewById<ListView>(R.id.list_view)

        val labels = mutableListOf<String>()
        allEventCategories = EventCategory.values().toList()
        allEventCategories.forEach { eventCategory ->
            labels.add(eventCategory.getLabel(this))
        }

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels)
        listView.adapter = adapter
        listView.setOnItemClickListener { parent, view, position, id ->
            val eventCategory = allEventCategories[position]
            val intent = Intent()
            intent.putExtra("index", listIndex)
            intent.putExtra("eventCategory", eventCategory.code)
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
