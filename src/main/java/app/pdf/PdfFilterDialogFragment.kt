/*
 * Shows a checklist of event types and reports the chosen set back through SelectionListener.
 * newInstance stores the initial selection in the arguments, onCreate rebuilds it, and
 * onCreateView builds the rows from the selected baby's input types. The adapter holds the same
 * ArrayList as selectedEventTypes, so row taps and the select and deselect buttons change that one
 * list in place and then redraw. Done hands that list to the listener, which is set through
 * setSelectionListener and cleared on detach.
 */
package app.pdf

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

class PdfFilterDialogFragment : DialogFragment() {
    /**
     * Null until onCreate reads the arguments; after that the adapter shares and mutates this same
     * list.
     */
    private var selectedEventTypes: ArrayList<EventType>? = null
    private var listener: SelectionListener? = null
    lateinit var listView: ListView
    
    lateinit var filterAdapter: FilterAdapter

    companion object {
        fun newInstance(param1: ArrayList<EventType>): PdfFilterDialogFragment {
            return PdfFilterDialogFragment().apply {
                arguments = Bundle().apply {
                    // Event types are stored as their rawValue integers, which onCreate maps back
                    // through EventType.fromRawValue.
                    putIntegerArrayList("param1", ArrayList(param1.map { it.rawValue }))
                }
            }
        }
    }

    lateinit var deselectAllButton: Button
    lateinit var selectAllButton: Button
    lateinit var doneButton: Button

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.arguments?.let {
            val eventTypeIds = it.getIntegerArrayList("param1")
            // The !! throws if the arguments lack the param1 list, so the fragment must be built
            // through newInstance.
            this.selectedEventTypes = ArrayList(eventTypeIds?.map { id -> EventType.fromRawValue(id) }!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_summary_filter_dialog, container, false)
        
        this.listView = view.findViewById(R.id.filter_list_view)
        this.deselectAllButton = view.findViewById(R.id.filter_deselect_all_button)
        this.selectAllButton = view.findViewById(R.id.filter_select_all_button)
        this.doneButton = view.findViewById(R.id.search_button)

        // The rows come from the input types loaded for the currently selected baby, so the list
        // can differ per baby.
        val baby = DataManager.getInstance().getSelectedBaby(requireContext())
        val allInputTypes = InputType.loadInputTypes(requireContext().applicationContext, baby.getBabyIdValue())
        // Pee/poo has no event type of its own and is left out of the filter
        val allEventTypes = allInputTypes.mapNotNull { inputType ->
            if (inputType == InputType.PEE_POO) null else inputType.toEventType()
        }.toMutableList()
        
        // Selected types missing from allEventTypes stay in the list but get no row.
        this.filterAdapter = FilterAdapter(this.selectedEventTypes, allEventTypes)
        listView.adapter = filterAdapter

        // Tapping a row toggles its type in the shared list, then redraws so the check mark
        // follows.
        listView.setOnItemClickListener { parent, view, position, id ->
            val eventType = filterAdapter.getItem(position) as EventType
            if (filterAdapter.selected?.contains(eventType) == true) {
                filterAdapter.selected?.remove(eventType)
            } else {
                filterAdapter.selected?.add(eventType)
            }
            filterAdapter.notifyDataSetChanged()
        }

        deselectAllButton.setOnClickListener {
            filterAdapter.selected?.clear()
            filterAdapter.notifyDataSetChanged()
        }

        selectAllButton.setOnClickListener {
            // Clearing first keeps addAll from adding duplicates, and drops any selected type that
            // has no row.
            filterAdapter.selected?.clear()
            filterAdapter.selected?.addAll(allEventTypes)
            filterAdapter.notifyDataSetChanged()
        }

        // The listener receives the mutated list itself; with no listener set, the dialog just
        // closes.
        doneButton.setOnClickListener {
            listener?.onSelectionConfirmed(filterAdapter.selected)
            dismiss()
        }

        return view
    }

    override fun onDetach() {
        super.onDetach()
        // After this, the dialog reports nothing until setSelectionListener is called again.
        this.listener = null
    }

    fun setSelectionListener(listener: SelectionListener) {
        this.listener = listener
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    interface SelectionListener {
        fun onSelectionConfirmed(selected: ArrayList<EventType>?)
    }

    /**
     * When selected is null, every row shows unchecked and the toggle and button handlers leave it
     * untouched.
     */
    class FilterAdapter(val selected: ArrayList<EventType>?, private val eventTypes: List<EventType>) : BaseAdapter() {
        override fun getCount(): Int = eventTypes.size

        override fun getItem(position: Int): Any = eventTypes[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            val holder: ViewHolder
            // Rows are recycled: a new view gets a ViewHolder stored in its tag, and a reused view
            // hands that holder back, avoiding repeated findViewById lookups.
            if (convertView == null) {
                view = LayoutInflater.from(parent?.context).inflate(R.layout.cell_search_filter, parent, false)
                holder = ViewHolder().apply {
                    checkImage = view.findViewById(R.id.check_image_view)
                    detailImage = view.findViewById(R.id.detail_image_view)
                    titleText = view.findViewById(R.id.title_text_view)
                }
                view.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            val item = getItem(position) as EventType
            val isSelected = selected?.contains(item) == true
            // Binding needs the parent's context for the icon lookup, so with no parent the row is
            // returned unbound.
            if (parent != null) {
                holder.bind(parent.context, item, isSelected)
            }
            return view!!
        }

        class ViewHolder {
            var checkImage: ImageView? = null
            var detailImage: ImageView? = null
            var titleText: TextView? = null

            fun bind(context: Context, eventType: EventType, isSelected: Boolean) {
                // INVISIBLE keeps the check mark's space in the layout, unlike GONE.
                checkImage?.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                detailImage?.setImageResource(
                    IconThemeManager.instance.getMiniDetailDrawableId(context, eventType)
                )
                titleText?.text = eventType.getLabel()
            }
        }
    }
}
