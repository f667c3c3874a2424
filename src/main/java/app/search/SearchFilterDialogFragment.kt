/*
 * Presents a dialog listing the selected baby's event types, each with a check mark, and lets the
 * user toggle which types filter the search. The selection arrives as raw ints in the arguments
 * bundle written by newInstance, and onCreate turns it back into EventType values. FilterAdapter
 * holds that same list and edits it on each tap. The search button passes the list to the host
 * activity, which must implement OnFilterChangedListener, and then dismisses the dialog.
 */
package app.search

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

/**
 * The bundle key under which newInstance stores the selected types as raw ints.
 */
private const val ARG_PARAM1 = "param1"

class SearchFilterDialogFragment : DialogFragment() {
    /**
     * Restored in onCreate; this same instance goes to FilterAdapter, is mutated by taps, and is
     * passed to the listener.
     */
    private var selectedTypes: ArrayList<EventType>? = null
    private var listener: OnFilterChangedListener? = null

    lateinit var listView: ListView
    lateinit var clearButton: Button
    lateinit var searchButton: Button
    lateinit var filterAdapter: FilterAdapter

    private val entries = mutableMapOf<Any, Any>()

    private fun clearEntries() {
        entries.clear()
    }

    // region DialogFragment

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any context that does not implement OnFilterChangedListener makes attach throw a
        // RuntimeException.
        if(context is OnFilterChangedListener) { listener = context; return }
        throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Each raw int maps back through EventType.fromRawValue; if the key is absent the
            // non-null assertion throws. Without arguments, selectedTypes stays null.
            val arrayInt = it.getIntegerArrayList(ARG_PARAM1)
            val arrayEvent = arrayInt?.map { it2 -> EventType.fromRawValue(it2) }
            selectedTypes = ArrayList(arrayEvent!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_filter_dialog, container, false)

        listView = view.findViewById(R.id.filter_list_view)
        clearButton = view.findViewById(R.id.filter_reset_button)
        searchButton = view.findViewById(R.id.search_button)

        val baby = DataManager.getInstance().getSelectedBaby(context)
        // The rows follow the input types configured for the currently selected baby, in their
        // loaded order.
        val allInputTypes = InputType.loadInputTypes(requireActivity().applicationContext, baby.getBabyIdValue())

        // PEE_POO はイベント種類に対応しないため除外する
        val eventTypes = allInputTypes.map { inputType -> if(inputType == InputType.PEE_POO) null else inputType.toEventType() }.filterNotNull()
        // Passing selectedTypes itself, not a copy, means every toggle below edits selectedTypes
        // directly.
        filterAdapter = FilterAdapter(selectedTypes, eventTypes)
        listView.adapter = filterAdapter
        // A tap adds or removes the type; when the selection is null nothing changes.
        listView.setOnItemClickListener { _, _, position, _ ->
            val eventType = filterAdapter.getItem(position) as EventType
            val selected = filterAdapter.selected?.contains(eventType) ?: false
            if (selected) {
                filterAdapter.selected?.remove(eventType)
            } else {
                filterAdapter.selected?.add(eventType)
            }
            filterAdapter.notifyDataSetChanged()
        }
        // Clears the selection but keeps the dialog open; only the search button reports to the
        // listener.
        clearButton.setOnClickListener {
            filterAdapter.selected?.clear()
            filterAdapter.notifyDataSetChanged()
        }
        // The listener gets the edited list, which may be empty or null; cancelling the dialog
        // reports nothing.
        searchButton.setOnClickListener {
            listener?.onFilterChanged(filterAdapter.selected)
            dismiss()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearEntries()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        return dialog
    }

    // endregion DialogFragment

    // region interface

    interface OnFilterChangedListener {
        /**
         * Receives the checked types; the value is null when the dialog was created without
         * arguments.
         */
        fun onFilterChanged(selectedTypes: ArrayList<EventType>?)
    }

    // endregion interface

    // region FilterAdapter

    class FilterAdapter(val selected: ArrayList<EventType>?, private val eventTypes: List<EventType>): BaseAdapter() {
        override fun getCount(): Int = eventTypes.count()

        override fun getItem(position: Int): Any? = eventTypes[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val view: View?
            val holder: ViewHolder
            if (convertView == null) {
                val layoutInflater = LayoutInflater.from(parent?.context)
                view = layoutInflater.inflate(R.layout.cell_search_filter, parent, false)
                holder = ViewHolder()
                holder.checkImageView = view.findViewById(R.id.check_image_view)
                holder.detailImageView = view.findViewById(R.id.detail_image_view)
                holder.titleView = view.findViewById(R.id.title_text_view)
                view.tag = holder
            } else {
                view = convertView
                // A recycled row takes its holder from the tag that was set when it was inflated.
                holder = view!!.tag as ViewHolder
            }
            val eventType = eventTypes[position]
            val isSelected = selected?.contains(eventType) ?: false
            if(parent != null) {
                holder.bind(parent.context, eventType, isSelected)
            }
            return view
        }

        class ViewHolder {
            var checkImageView: ImageView? = null
            var detailImageView: ImageView? = null
            var titleView: TextView? = null

            fun bind(context: Context, eventType: EventType, selected: Boolean) {
                // INVISIBLE rather than GONE keeps the check mark's space, so icons and titles
                // stay aligned.
                if(selected) {
                    checkImageView?.visibility = View.VISIBLE
                } else {
                    checkImageView?.visibility = View.INVISIBLE
                }
                detailImageView?.setImageResource(IconThemeManager.instance.getMiniDetailDrawableId(context, eventType))
                titleView?.text = eventType.label
            }
        }
    }

    // endregion FilterAdapter

    companion object {
        /**
         * EventType values are stored as rawValue ints for the bundle and converted back in
         * onCreate.
         */
        fun newInstance(param1: ArrayList<EventType>): SearchFilterDialogFragment {
            val fragment = SearchFilterDialogFragment()
            val args = Bundle()
            val arrayInt = param1.map { value -> value.rawValue }
            args.putIntegerArrayList(ARG_PARAM1, ArrayList(arrayInt))
            fragment.arguments = args
            return fragment
        }
    }
}
