/*
 * Turns pasted text into events through TextEventParser and hands any result to a ListWriter
 * screen, which replaces this one on the back stack. The parser reports through its callback. An
 * empty list or an error is shown as a short toast and leaves the text in place.
 */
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
import app.importer.ParserBase
import app.model.BabyEvent
import app.parse.TextEventParser
import jp.co.mivavio.piyolog.R

/**
 * First step of the sticker (event) import: the pasted text is parsed into events, which go on to
 * the confirm screen (ListWriter) that picks the baby and drops the ones already stored.
 */
class StickerImportFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_text_import, container, false)
        view.findViewById<TextView>(R.id.description_text_view).setText(R.string.import_sticker_description)
        val input = view.findViewById<EditText>(R.id.import_text_edit_text)
        view.findViewById<Button>(R.id.parse_button).setOnClickListener {
            parse(input.text.toString())
        }
        return view
    }

    private fun parse(text: String) {
        // Windows line ends are turned into plain newlines before parsing.
        val parser = TextEventParser(text.replace("\r\n", "\n"))
        // The callback is set before parseEvents runs, so results have somewhere to go.
        parser.callback = object : ParserBase.ParseCallback {
            override fun onEventsParsed(events: List<BabyEvent>) {
                if (events.isEmpty()) {
                    Toast.makeText(requireActivity(), R.string.import_nothing_found, Toast.LENGTH_SHORT).show()
                    return
                }
                val writer = ListWriter.newInstance()
                writer.setEvents(events)
                // Added to the back stack so back returns to the pasted text.
                parentFragmentManager.beginTransaction()
                        .replace(R.id.container, writer)
                        .addToBackStack(null)
                        .commit()
            }

            override fun onError(message: String) {
                // The parser's own message is shown as is.
                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
            }
        }
        parser.parseEvents()
    }
}
