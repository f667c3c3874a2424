/*
 * Inflates a row layout and fills it from a RecordHistoryDiff: bindDiff stores the diff, copies
 * its title and detail into two text views, and shows the copy button only for highlighted diffs.
 */
package app.history

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import jp.co.mivavio.piyolog.R

class HistoryDiffItemView @JvmOverloads constructor(
    context: Context
) : LinearLayoutCompat(context) {

    var diff: RecordHistoryDiff? = null

    lateinit var titleTextView: TextView
    lateinit var detailTextView: TextView
    lateinit var copyButton: ImageButton

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_history_item, this)

        titleTextView = findViewById(R.id.title_text_view)
        detailTextView = findViewById(R.id.detail_text_view)
        copyButton = findViewById(R.id.copy_button)
    }

    fun bindDiff(diff: RecordHistoryDiff) {
        this.diff = diff
        this.titleTextView.text = diff.title
        this.detailTextView.text = diff.detail

        // GONE rather than INVISIBLE, so a row that is not highlighted keeps no space for the
        // button.
        copyButton.visibility = if (diff.isHighlighted) View.VISIBLE else View.GONE
    }
}
