/*
 * Lets the user pick vaccines from a fixed list in a dialog and hands the picks to a listener.
 * newInstance packs an event id, year and month into the arguments. onCreate reads them, loads the
 * matching BabyEvent from Realm when an id is given, and builds the vaccine list. onCreateView
 * preselects the groups already recorded on that event and wires taps to toggle entries in the
 * adapter's selection. The OK button sends that selection to the listener and closes the dialog.
 */
package app.input2

import android.content.Context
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.R
import app.model.BabyEvent
import app.model.DataManager
import app.model.VaccineGroup
import app.model.VaccineType

/**
 * ワクチン入力ダイアログ
 */
class InputVaccineDialogFragment : DialogFragment() {

  /**
   * Implemented by whoever needs the chosen groups; it may be the host context, which onAttach
   * picks up.
   */
  interface OnVaccinesSelectedListener {
    /**
     * リストからアイテムが選択された
     */
    fun onVaccinesSelected(selectedVaccines: List<VaccineGroup>)
  }

  /**
   * Comes from setListener or from a host context that implements the interface, and is cleared in
   * onDetach().
   */
  private var listener: OnVaccinesSelectedListener? = null

  /**
   * When null, no event is queried, event stays null and the list opens with nothing selected.
   */
  private var eventId: String? = null
  private var event: BabyEvent? = null

  // パラメータ
  private var year = 2020
  /**
   * year and month are overwritten from the arguments in onCreate and feed the age values of the
   * influenza and palivizumab groups.
   */
  private var month = 1

  lateinit var listView: ListView
  lateinit var okButton: Button
  lateinit var vaccineAdapter: VaccineAdapter

  /**
   * Defines the row order; the click handler indexes it by the same position the adapter uses, so
   * both must refer to this one list.
   */
  private var vaccineGroups: ArrayList<VaccineGroup> = ArrayList()

  /**
   * 受け取りリスナーをセットする
   *
   * @param listener 受信者
   */
  fun setListener(listener: OnVaccinesSelectedListener) {
    this.listener = listener
  }

  /**
   * ワクチングループのリストが格納されたAdapterに表示するワクチンを読み込む
   */
  private fun loadVaccineGroups() {
    // A new list replaces the old one, so this must run before onCreateView hands vaccineGroups to
    // the adapter; onCreate calls it first.
    vaccineGroups = ArrayList<VaccineGroup>()

    vaccineGroups.add(VaccineGroup(VaccineType.HEPATITIS_B, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.ROTA_VIRUS_1, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.ROTA_VIRUS_5, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.HIB, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.PNEUMOCOCCI, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.DPT_IPV_HIB, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.DPT_IPV, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.DPT, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.IPV, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.DT, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.BCG, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.MR, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.CHICKEN_POX, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.MUMPS, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.ENCEPHALITIS, 0))
    // Only the influenza entry and the two palivizumab entries take an age from year and month;
    // every other entry uses 0. The two palivizumab entries differ by one, and the first takes
    // keepAge minus 1.
    vaccineGroups.add(
        VaccineGroup(
            VaccineType.INFLUENZA,
            VaccineGroup.adjustAge(year, month)
        )
    )
    vaccineGroups.add(VaccineGroup(VaccineType.HEPATITIS_A, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.HPV, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.MENINGITIS, 0))
    vaccineGroups.add(VaccineGroup(VaccineType.COVID19, 0))
    vaccineGroups.add(
        VaccineGroup(
            VaccineType.PALIVIZUMAB,
            VaccineGroup.keepAge(year, month) - 1
        )
    )
    vaccineGroups.add(
        VaccineGroup(
            VaccineType.PALIVIZUMAB,
            VaccineGroup.keepAge(year, month)
        )
    )
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // A host that implements the interface replaces any listener that setListener stored earlier.
    if (context is OnVaccinesSelectedListener) {
      listener = context
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // パラメータから値を取り出してインスタンス変数にセットする
    arguments?.let {
      eventId = it.getString("event_id")
      year = it.getInt("year")
      month = it.getInt("month")
    }

    if (eventId != null) {
      // findFirst returns null when no event has this id, which leaves the list with no
      // preselection.
      event = DataManager.getInstance().realm.where(BabyEvent::class.java)
          .equalTo("eventId", eventId)
          .findFirst()
    }

    loadVaccineGroups()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_input_vaccine_dialog, container, false)

    listView = view.findViewById(R.id.list_view)
    okButton = view.findViewById(R.id.ok_button)

    val vaccine = event?.vaccine
    // Takes the group of each vaccination already stored on the event. A null anywhere in the
    // chain falls back to an empty list, so the adapter always receives a non-null selection.
    var presetVaccineGroups = vaccine?.vaccinations?.map { it.group }?.let { ArrayList(it) }
    if (presetVaccineGroups == null) {
      presetVaccineGroups = arrayListOf()
    }

    vaccineAdapter = VaccineAdapter(presetVaccineGroups, vaccineGroups)
    listView.adapter = vaccineAdapter
    // A tap toggles the group in the adapter's selection, then notifyDataSetChanged redraws the
    // check marks. Membership is tested with contains, so it depends on VaccineGroup equality.
    listView.onItemClickListener =
      AdapterView.OnItemClickListener { parent, view, position, id ->
        val vaccineGroup = vaccineGroups[position]
        if (vaccineAdapter.selectedVaccine.contains(vaccineGroup)) {
          vaccineAdapter.selectedVaccine.remove(vaccineGroup)
        } else {
          vaccineAdapter.selectedVaccine.add(vaccineGroup)
        }
        vaccineAdapter.notifyDataSetChanged()
      }

    okButton.setOnClickListener {
      // Passes the adapter's own selection list. If no listener is set, nothing is delivered but
      // dismiss() still runs.
      listener?.onVaccinesSelected(vaccineAdapter.selectedVaccine)
      dismiss()
    }

    return view
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onDetach() {
    super.onDetach()
    // Drops the reference so the detached host is no longer held.
    listener = null
  }

  /**
   * Uses vaccineGroups for the rows and treats selectedVaccine as the set of checked rows. The
   * fragment edits that same list directly and then asks the adapter to redraw.
   */
  class VaccineAdapter(
    val selectedVaccine: ArrayList<VaccineGroup>,
    private val vaccineGroups: ArrayList<VaccineGroup>
  ) : BaseAdapter() {
    /**
     * アダプターが保持しているデータ項目の数を返します。
     *
     * @return ビューアダプターが保持するデータ項目の数
     */
    override fun getCount(): Int {
      return vaccineGroups.size
    }

    /**
     * 指定したデータ項目を返します。
     *
     * @param position 取得するデータ項目の表示位置
     * @return データ項目
     */
    override fun getItem(position: Int): Any {
      return vaccineGroups[position]
    }

    /**
     * データの ID を返します。
     *
     * @param position ID を取得するデータ項目の表示位置
     * @return データ項目 ID
     */
    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
      var view: View
      val holder: ViewHolder

      // On first use it inflates a cell and caches its views in a ViewHolder stored as the tag;
      // recycled views reuse the cached holder.
      if (convertView == null) {
        view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.cell_select_vaccine, parent, false)
        holder = ViewHolder()

        holder.checkImageView = view.findViewById(R.id.check_image_view)
        holder.iconImageView = view.findViewById(R.id.icon_image_view)
        holder.titleTextView = view.findViewById(R.id.title_text_view)

        view.tag = holder
      } else {
        view = convertView
        holder = view.tag as ViewHolder
      }

      val vaccineGroup = vaccineGroups[position]
      val checked = selectedVaccine.contains(vaccineGroup)

      // With a null parent, the row is returned without being bound.
      if (parent != null) {
        holder.bind(parent.context, vaccineGroup, checked)
      }

      return view
    }

    class ViewHolder {
      var checkImageView: ImageView? = null
      var iconImageView: ImageView? = null
      var titleTextView: TextView? = null

      fun bind(
        context: Context,
        vaccineGroup: VaccineGroup,
        checked: Boolean
      ) {
        // INVISIBLE, unlike GONE, keeps the check icon's space in the row, so titles stay aligned
        // whether or not a row is checked.
        if (checked) {
          checkImageView?.visibility = View.VISIBLE
        } else {
          checkImageView?.visibility = View.INVISIBLE
        }
        titleTextView?.text = vaccineGroup.displayName
        iconImageView?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                vaccineGroup.iconResId
            )
        )
      }
    }
  }

  companion object {
    @JvmStatic
    fun newInstance(
      eventId: String?,
      year: Int,
      month: Int
    ): InputVaccineDialogFragment {
      val fragment = InputVaccineDialogFragment()

      // Values go into the arguments Bundle under the keys that onCreate reads; a null eventId is
      // stored as null.
      val args = Bundle().apply {
        putString("event_id", eventId)
        putInt("year", year)
        putInt("month", month)
      }
      fragment.arguments = args

      return fragment
    }
  }
}
