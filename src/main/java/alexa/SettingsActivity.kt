/*
 * Provides an abstract base screen for settings pages. onCreate loads a layout holding a toolbar
 * and a list view, makes the toolbar the action bar with an up arrow, and attaches an ItemAdapter
 * that starts with an empty list. Each row comes from a map with a "Title" key and an optional
 * "SubTitle" key. A non-empty subtitle selects the platform two-line row with gray second text;
 * otherwise a one-line row is used. onDestroy calls the adapter's release before the activity's
 * own teardown.
 */
package alexa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

public abstract class SettingsActivity : BaseActivity() {

    lateinit var toolbar: Toolbar
    lateinit var listView: ListView

    @Override
    override protected fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_sub_setting)

// ViewIDs取得
        this.toolbar = findViewById(R.id.top_bar)
        // Both ids must exist in activity_sub_setting; the lateinit fields throw if read before
        // this point.
        this.listView = findViewById(R.id.list_view)


// Toolbarを設定する
        this.setSupportActionBar(this.toolbar)

        val actionBar: ActionBar? = this.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        val ab: ActionBar? = this.supportActionBar
        ab?.setDisplayShowHomeEnabled(true)

// アダプタ初期化
        adapter = ItemAdapter()
        // Starts empty, so getCount returns 0 and getView is not called until items are set.
        adapter!!.setItems(ArrayList())
        this.listView.setAdapter(adapter);
    }

    @Override
    override protected fun onDestroy() {
        // The ?. covers the case where onCreate never reached the adapter assignment.
        adapter?.release()
        super.onDestroy();
    }


    inner class ItemAdapter : BaseAdapter() {
        /**
         * Null until setItems runs. getCount reports 0 for null, while getItem uses !!, so it
         * throws if called in that state.
         */
        private var items: List<Map<String, Any?>>? = null


        public fun release() {}

        @Override
        public override fun getItem(position: Int): Map<String, Any?> {
            // Expects position in 0 until getCount; any other value throws.
            return items!!.get(position)
        }

        public fun setItems(itemList: List<Map<String, Any?>>) {
            items = itemList
        }

        @Override
        public override fun getCount(): Int {
            val count: Int = items?.size ?: 0
            return count
        }

        @Override
        public override fun getItemId(position: Int): Long {
            // Ids are just positions, so an item's id changes if the list is reordered.
            return position.toLong()
        }

        @Override
        public override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item: Map<String, Any?> = getItem(position)
            // A missing key yields null, but a non-String value under "Title" or "SubTitle" throws
            // ClassCastException.
            val title: String? = item.get("Title") as String?
            val subtitle: String? = item.get("SubTitle") as String?
            val inflater: LayoutInflater = LayoutInflater.from(parent?.context)
            // An empty subtitle counts as absent. For example, "SubTitle" to "" produces a
            // one-line row.
            if (subtitle != null && !subtitle.isEmpty()) {
                // convertView is ignored, so each call inflates a fresh row.
                val view: View = inflater.inflate(android.R.layout.simple_list_item_2, parent, false)
                val text1: TextView = view.findViewById(android.R.id.text1)
                val text2: TextView = view.findViewById(android.R.id.text2)
                text1.setText(title)
                text2.setText(subtitle)
                text2.setTextColor(ResourcesCompat.getColor(resources, R.color.gray, null))
                return view
            } else {
                val view: View = inflater.inflate(android.R.layout.simple_list_item_1, parent, false)
                val text1: TextView = view.findViewById(android.R.id.text1)
                text1.setText(title)
                return view
            }
        }
    }

    /**
     * Only this class can assign it, which happens in onCreate; outside code reads it to call
     * setItems.
     */
    var adapter: ItemAdapter? = null
        private set

    val cache: MutableMap<Any, Any> = mutableMapOf<Any, Any>()


}
