package parse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.importer.ListWriter
import jp.co.mivavio.piyolog.R

/**
 * First step of the diary import: the pasted text is split into one diary per day, which go on to
 * the confirm screen (ListWriter). A day starts at a line beginning with its date
 * ("2024年5月3日" or "2024/5/3"); the lines up to the next date are that day's diary.
 */
class DiaryImportFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_text_import, container, false)
        view.findViewById<TextView>(R.id.description_text_view).setText(R.string.import_diary_description)
        val input = view.findViewById<EditText>(R.id.import_text_edit_text)
        view.findViewById<Button>(R.id.parse_button).setOnClickListener {
            val diaries = parseDiaries(input.text.toString())
            if (diaries.isEmpty()) {
                Toast.makeText(requireActivity(), R.string.import_nothing_found, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val writer = ListWriter.newInstance()
            writer.setDiaries(diaries)
            parentFragmentManager.beginTransaction()
                    .replace(R.id.container, writer)
                    .addToBackStack(null)
                    .commit()
        }
        return view
    }

    companion object {
        private val datePattern = Regex("^\\s*([0-9]{4})(?:年|/)([0-9]{1,2})(?:月|/)([0-9]{1,2})日?")

        /** Diary text by yyyymmdd; days whose text is blank are left out. */
        fun parseDiaries(source: String): HashMap<Int, String> {
            val result = HashMap<Int, String>()
            var date = 0
            val lines = ArrayList<String>()
            fun flush() {
                val text = lines.joinToString("\n").trim()
                if (date > 0 && text.isNotEmpty()) {
                    result[date] = text
                }
                lines.clear()
            }
            for (line in source.replace("\r\n", "\n").split("\n")) {
                val m = datePattern.find(line)
                if (m != null) {
                    flush()
                    val (y, mo, d) = m.destructured
                    date = y.toInt() * 10000 + mo.toInt() * 100 + d.toInt()
                } else if (date > 0) {
                    lines.add(line)
                }
            }
            flush()
            return result
        }
    }
}
