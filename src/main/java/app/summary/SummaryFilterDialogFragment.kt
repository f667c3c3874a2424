/*
 * Shows a dialog listing event types as checkable rows so the user can choose which ones to filter
 * on. newInstance stores the starting selection as raw integer values. onCreate turns them back
 * into a list, and that same list is handed to FilterAdapter. Row taps and the two bulk buttons
 * change that list in place and then redraw the rows. Done passes the list to the listener set
 * through setListener and closes the dialog, and onDetach clears the listener, so setListener has
 * to be called again after reattaching.
 */
package app.summary

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.common.IconThemeManager
import app.input.InputType
import app.model.DataManager
import app.model.EventType
import jp.co.mivavio.piyolog.R

class SummaryFilterDialogFragment : DialogFragment() {

    private var listener: FilterListener? = null
    /**
     * Null when the fragment has no arguments; FilterAdapter then gets null, every ?. edit below
     * does nothing, and all rows stay unchecked.
     */
    private var selectedTypes: ArrayList<EventType>? = null

    // UIs
    lateinit var listView: ListView
    lateinit var deselectAllButton: Button
    lateinit var selectAllButton: Button
    lateinit var doneButton: Button
    lateinit var filterAdapter: FilterAdapter

    val stateMap: MutableMap<*, *> = mutableMapOf<Any, Any>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Reverses newInstance: each stored raw value goes through EventType.fromRawValue. The
            // !! means the arguments must contain the ARG_PARAM1 list.
            val items = requireArguments().getIntegerArrayList(ARG_PARAM1)?.map { EventType.fromRawValue(it) }
            selectedTypes = items!!.toCollection(ArrayList())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_summary_filter_dialog, container, false)

        // UIs
        listView = root.findViewById(R.id.filter_list_view)
        deselectAllButton = root.findViewById(R.id.filter_deselect_all_button)
        selectAllButton = root.findViewById(R.id.filter_select_all_button)
        doneButton = root.findViewById(R.id.search_button)

        val baby = DataManager.getInstance().getSelectedBaby(context)
        val babyId = baby.babyIdValue
        // The rows depend on the baby selected when the view is built, so rebuilding the view can
        // produce a different list.
        val inputTypes = InputType.loadInputTypes(requireContext().applicationContext, babyId)

        // Input types without a filterable event type of their own are left out
        val filteredEventTypes = inputTypes.mapNotNull { inputType ->
            if (
                InputType.PEE_POO == inputType ||
                InputType.SLEEP_BEGIN == inputType ||
                InputType.SLEEP_END == inputType ||
                InputType.MEMO == inputType
            ) {
                null
            } else {
                inputType.toEventType()
            }
        }.toCollection(ArrayList())

        filterAdapter = FilterAdapter(selectedTypes, filteredEventTypes)

        listView.adapter = filterAdapter
        // Toggles the tapped type by position. For example, with selection [A, B], tapping B
        // leaves [A] and tapping C gives [A, B, C]. Redrawing afterwards updates the check marks.
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                val eventType = filterAdapter.getItem(position) as EventType
                val currentSelection = filterAdapter.selected

                if (currentSelection?.contains(eventType) == true) {
                    currentSelection?.remove(eventType)
                } else {
                    currentSelection?.add(eventType)
                }

                filterAdapter.notifyDataSetChanged()
            }

        deselectAllButton.setOnClickListener {
            val currentSelection = filterAdapter.selected
            currentSelection?.clear()
            filterAdapter.notifyDataSetChanged()
        }
        // Clearing before addAll leaves no duplicates and drops types that aren't rows. For
        // example, a selection of [A, X], where X has no row, becomes exactly filteredEventTypes.
        selectAllButton.setOnClickListener {
            val currentSelection = filterAdapter.selected
            currentSelection?.clear()
            currentSelection?.addAll(filteredEventTypes)
            filterAdapter.notifyDataSetChanged()
        }
        doneButton.setOnClickListener {
            // Passes the adapter's own list, the one the edits above changed, and the call does
            // nothing if no listener is set.
            listener?.onSelectionConfirmed(filterAdapter.selected)
            dismiss()
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearStates()
    }

    fun clearStates() {
        stateMap.clear()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun setListener(listener: FilterListener) {
        this.listener = listener
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        return dialog
    }

    /**
     * Selection state lives only in selected and is checked with contains, so rows at different
     * positions that hold the same type show the same check state.
     */
    class FilterAdapter(val selected: ArrayList<EventType>?, private val eventTypes: List<EventType>) :
        BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val view: View
            val viewHolder: ViewHolder

            // Recycling: a new row is inflated only when convertView is null, and its ViewHolder
            // is kept in the view tag so later reuse skips findViewById.
            if (convertView == null) {
                view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.cell_search_filter, parent, false)
                viewHolder = ViewHolder()

                viewHolder.checkImageView = view.findViewById(R.id.check_image_view)
                viewHolder.detailImageView = view.findViewById(R.id.detail_image_view)
                viewHolder.titleTextView = view.findViewById(R.id.title_text_view)

                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as ViewHolder
            }

            val eventType = eventTypes[position]
            // A null selection shows every row unchecked.
            val isSelected = selected?.contains(eventType) ?: false
            // With a null parent, bind is skipped and a recycled row keeps what it showed before.
            if (parent != null) {
                viewHolder.bind(parent.context, eventType, isSelected)
            }

            return view
        }

        override fun getCount(): Int {
            return eventTypes.size
        }

        override fun getItem(position: Int): Any {
            return eventTypes[position]
        }

        /**
         * Uses the position as the id, so ids follow the order of eventTypes rather than the event
         * type.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        class ViewHolder {
            var checkImageView: ImageView? = null
            var detailImageView: ImageView? = null
            var titleTextView: TextView? = null

            fun bind(context: Context, eventType: EventType, selected: Boolean) {
                if (selected) {
                    checkImageView?.visibility = View.VISIBLE
                } else {
                    // INVISIBLE, unlike GONE, keeps the check mark's space, so the icon and title
                    // stay in place when a row is toggled.
                    checkImageView?.visibility = View.INVISIBLE
                }
                detailImageView?.setImageResource(IconThemeManager.instance.getEventDrawableId(context, eventType))

                titleTextView?.setText(eventType.label)
            }
        }
    }

    fun interface FilterListener {
        fun onSelectionConfirmed(selected: ArrayList<EventType>?)
    }

    companion object {
        private const val ARG_PARAM1 = "param1"

        /**
         * EventType values are stored as their rawValue integers in an integer array list, which
         * onCreate maps back; the caller's list itself is not kept.
         */
        fun newInstance(param1: ArrayList<EventType>): SummaryFilterDialogFragment {
            val fragment = SummaryFilterDialogFragment()
            val args = Bundle()
            args.putIntegerArrayList(ARG_PARAM1, ArrayList(param1.map { it.rawValue }))
            fragment.arguments = args

            return fragment
        }
    }
}
