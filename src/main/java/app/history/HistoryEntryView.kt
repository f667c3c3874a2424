/*
 * Shows one RecordHistory entry as a header with one row per change. Callers set history, before
 * and first, then call refresh. refresh switches between the pen and dot markers, writes the
 * client name and date, and rebuilds the rows from the history's diffs against the snapshot of
 * before. Each row is a HistoryDiffItemView added to itemLayout.
 */
package app.history

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.text.DateFormat
import jp.co.mivavio.piyolog.R

class HistoryEntryView @JvmOverloads constructor(
    context: Context
) : ConstraintLayout(context) {

    lateinit var penImageView: ImageView
    lateinit var dotImageView: ImageView
    lateinit var clientNameTextView: TextView
    lateinit var dateTextView: TextView
    lateinit var itemLayout: LinearLayout

    var history: RecordHistory? = null
    var before: RecordHistory? = null
    var first: Boolean = false

    init {
      initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_history_content, this)

        penImageView = findViewById(R.id.pen_image_view)
        dotImageView = findViewById(R.id.dot_image_view)
        clientNameTextView = findViewById(R.id.client_name_text_view)
        dateTextView = findViewById(R.id.date_text_view)
        itemLayout = findViewById(R.id.history_linear_layout)
    }

    private fun addDiffViews(history: RecordHistory, before: RecordHistory?) {
        // A null before passes a null snapshot to computeDiffs, and each returned diff gets a new
        // row view.
        for (diff in history.computeDiffs(context, before?.snapshot)) {
            val v = HistoryDiffItemView(context)
            v.bindDiff(diff)
            itemLayout.addView(v)
        }
    }

    fun refresh() {
        // Both markers use INVISIBLE rather than GONE, so switching between them keeps the layout
        // the same size.
        if (first) {
            penImageView.visibility = View.VISIBLE
            dotImageView.visibility = View.INVISIBLE
        } else {
            penImageView.visibility = View.INVISIBLE
            dotImageView.visibility = View.VISIBLE
        }

        // When history is null, refresh only updates the markers and leaves the earlier text and
        // rows in place.
        this.history?.let { h ->
            clientNameTextView.text = h.clientName + "[" + h.clientSupportName + "]"

            // Uses a medium date with a short time in the default locale.
            val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT
            )
            dateTextView.text = dateFormat.format(h.date)

            // itemLayout is cleared first, so each refresh call shows exactly one full set of
            // diff rows.
            itemLayout.removeAllViews()
            addDiffViews(h, before)
        }
    }
}
