/*
 * Lists every InputType label in enum order and returns the tapped type together with the slot
 * index it was launched with. RecentEventWidgetConfigureActivity2 saves the pair for that slot and
 * rebuilds its input-type list. Backing out leaves the default canceled result, which the caller
 * ignores.
 */
package jp.co.mivavio.piyolog.widget

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.input.InputType
import jp.co.mivavio.piyolog.R

class SelectWidgetInputTypeActivity : AppCompatActivity() {

    private var listIndex = 0
    lateinit var allInputTypes: List<InputType>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_widget_input_type)

        // Without an "index" extra the result targets slot 0.
        listIndex = intent.getIntExtra("index", 0)

        val listView = findViewById<ListView>(R.id.list_view)

        val labels = mutableListOf<String>()
        allInputTypes = InputType.values().toList()
        allInputTypes.forEach { inputType ->
            labels.add(inputType.getLabel())
        }

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels)
        listView.adapter = adapter
        listView.setOnItemClickListener { parent, view, position, id ->
            val inputType = allInputTypes[position]
            val intent = Intent()
            intent.putExtra("index", listIndex)
            // The id is sent because the caller decodes it with InputType.fromId.
            intent.putExtra("inputType", inputType.id)
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
