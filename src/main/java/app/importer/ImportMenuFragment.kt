package app.importer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.f_2
import jp.co.mivavio.piyolog.R
import parse.DiaryImportFragment
import parse.StickerImportFragment

class ImportMenuFragment : f_2() {

    override fun I0(context: Context) {
        super.I0(context)
    }

    override fun L0(savedInstanceState: Bundle?) {
        super.L0(savedInstanceState)
    }

    override fun P0(inflater: LayoutInflater, container: ViewGroup?,
                    savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_import_menu,
                container, false)
        // Set adapter
        val listView = view.findViewById<ListView>(R.id.list_view)
        // onImportOptionClicked maps rows by position, 0 for stickers and 1 for diaries, so adding
        // or reordering labels must change that mapping too.
        val adapter = ArrayAdapter<String>(O1(), android.R.layout.simple_list_item_1)
        adapter.add("シールのインポート")
        adapter.add("育児日記のインポート")
        listView.adapter = adapter
        // Only position decides the action; the other listener arguments are passed along unused.
        listView.setOnItemClickListener { parent, view, position, id ->
            onImportOptionClicked(parent, view, position, id)
        }

        return view
    }

    override fun S0() {
        super.S0()
    }

    override fun T0() {
        super.T0()
    }

    companion object {
        fun newInstance(): ImportMenuFragment {
            return ImportMenuFragment()
        }
    }

    private fun onImportOptionClicked(parent: AdapterView<*>?, view: View?,
                                      position: Int, id: Long) {
        // Any other position does nothing.
        when (position) {
            0 -> openStickerImport()
            1 -> openDiaryImport()
            else -> {
            }
        }
    }

    private fun openDiaryImport() {
        // Returns before the fragment manager is touched when K() yields null.
        this.K() ?: return
        val fragmentManager = this.Q1()
        val fragmentTransaction = fragmentManager.n()
        // Each click builds a new fragment, so repeated taps create separate instances.
        val imp = DiaryImportFragment()
        fragmentTransaction.q(R.id.container, imp)
        fragmentTransaction.g(null)
        fragmentTransaction.i()
    }

    private fun openStickerImport() {
        this.K() ?: return
        val fragmentManager = this.Q1()
        val fragmentTransaction = fragmentManager.n()
        val imp = StickerImportFragment()
        fragmentTransaction.q(R.id.container, imp)
        fragmentTransaction.g(null)
        fragmentTransaction.i()
    }
}
