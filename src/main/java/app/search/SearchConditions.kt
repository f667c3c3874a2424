/*
 * Holds the search settings (query text, an integer scope, selected event types, an active flag
 * and a start/end range) and persists the query, scope and event types in the "PiyoLogData" shared
 * preferences. load reads those three back and save writes them; active, rangeStart and rangeEnd
 * are kept in memory only and neither method touches them. Event types are stored as their raw
 * integer values joined by commas, so types with raw values 2 and 5 become "2,5".
 */
package app.search

import android.content.Context
import android.util.Log
import app.model.EventType

class SearchConditions {

    private val queryKey = "search_condition_query"
    private val scopeKey = "search_condition_scope"
    private val filterTypesKey = "search_condition_filter_types"

    var query: String = ""
    var scope: Int = 0
    var active: Boolean = false
    var filterTypes: ArrayList<EventType> = arrayListOf()
    var rangeStart: Int = 0
    var rangeEnd: Int = 0

    fun load(context: Context) {
        Log.d("load", "search")
        val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        query = prefs.getString(queryKey, "") ?: ""
        scope = prefs.getInt(scopeKey, 0)

        Log.d("load", prefs.getString(filterTypesKey, "") ?: "")
        // Filter types are stored as a comma separated list of event type ids
        val typesIn = (prefs.getString(filterTypesKey, "") ?: "").split(",")

        val types = mutableListOf<EventType>()
        for (type in typesIn) {
            Log.d("load", type)
            // Splitting an empty stored string yields one empty segment, so this skip turns ""
            // into an empty type list instead of parsing it.
            if(type.length <= 0){
                continue
            }
            val eventType = EventType.fromRawValue(type.toInt())
            Log.d("load add", type)
            types.add(eventType)
        }
        // Replaces the whole list, so types set before load are discarded.
        filterTypes = ArrayList(types)
    }

    fun save(context: Context) {
        val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(queryKey, query)
        editor.putInt(scopeKey, scope)
        val out = mutableListOf<String>()
        for(type in filterTypes){
            out.add(type.rawValue.toString())
        }
        Log.d("save", out.joinToString(","))
        // An empty filter list is written as "", which load reads back as no types.
        editor.putString(filterTypesKey, out.joinToString(","))
        // apply queues the write asynchronously rather than blocking the caller.
        editor.apply()
    }
}
