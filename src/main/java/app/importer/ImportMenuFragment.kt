/*
 * Shows a two-item list that opens either the sticker import screen or the diary import screen.
 * onCreateView adds the labels in a fixed order, and onImportOptionClicked maps list positions to
 * screens in that same order. Adding or reordering labels therefore needs a matching change in the
 * when. Each open method replaces the contents of R.id.container through the parent fragment
 * manager and adds the change to the back stack, so Back returns to the previous content.
 */
package app.importer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import jp.co.mivavio.piyolog.R
import parse.DiaryImportFragment
import parse.StickerImportFragment

class ImportMenuFragment : Fragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                    savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_import_menu,
                container, false)
        // Set adapter
        val listView = view.findViewById<ListView>(R.id.list_view)
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        val adapter = ArrayAdapter<String>(requireActivity(), android.R.layout.simple_list_item_1)
        // This label is position 0 and goes with openStickerImport. The next label is position 1
        // and goes with openDiaryImport.
        adapter.add("シールのインポート")
        adapter.add("育児日記のインポート")
        listView.adapter = adapter
        listView.setOnItemClickListener { parent, view, position, id ->
            onImportOptionClicked(parent, view, position, id)
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        fun newInstance(): ImportMenuFragment {
            return ImportMenuFragment()
        }
    }

    private fun onImportOptionClicked(parent: AdapterView<*>?, view: View?,
                                      position: Int, id: Long) {
        // Any position other than 0 or 1 does nothing.
        when (position) {
            0 -> openStickerImport()
            1 -> openDiaryImport()
            else -> {
            }
        }
    }

    private fun openDiaryImport() {
        // Returns before the fragment manager is touched when activity is null.
        this.activity ?: return
        val fragmentManager = this.parentFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val imp = DiaryImportFragment()
        // Because the transaction is added to the back stack with a null name, popping it restores
        // whatever the container held before.
        fragmentTransaction.replace(R.id.container, imp)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    private fun openStickerImport() {
        // Uses the same null-activity guard and transaction steps as openDiaryImport, with
        // StickerImportFragment as the new content.
        this.activity ?: return
        val fragmentManager = this.parentFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val imp = StickerImportFragment()
        fragmentTransaction.replace(R.id.container, imp)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }
}
