/*
 * Shows the change history of one recorded event. The header icon and title come from local data,
 * while the history rows are fetched asynchronously and appended once loaded. onCreate wires the
 * views, reads the event id from the intent, draws the header and then asks SyncApiClient for the
 * history. The listener sends success to onHistoryLoaded and failure to a short toast.
 */
package jp.co.mivavio.piyolog.history

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import app.common.IconThemeManager
import app.history.HistoryEntryView
import app.history.RecordHistory
import app.image.SyncApiClient
import app.model.BabyEvent
import app.model.DataManager
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

class HistoryActivity : BaseActivity() {
    lateinit var closeButton: TextView
    lateinit var iconImageView: ImageView
    lateinit var eventTitleLabel: TextView
    lateinit var appLabel: TextView
    lateinit var contentLayout: LinearLayoutCompat
    @JvmField
    var cache = mutableMapOf<Any?, Any?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        closeButton = findViewById(R.id.close_button)
        iconImageView = findViewById(R.id.icon_image_view)
        eventTitleLabel = findViewById(R.id.event_title_label)
        appLabel = findViewById(R.id.app_label)
        // Cleared so that nothing shows until the first history entry supplies the app name.
        appLabel.text = ""
        contentLayout = findViewById(R.id.history_content_layout)


        closeButton.setOnClickListener { onCloseClicked(it) }

        // Without an event_id extra, the screen keeps an empty header and no rows, and only the
        // close button works.
        val eventId = intent.getStringExtra("event_id") ?: return
        val dataManager = DataManager.getInstance()
        val e = dataManager.findEvent(eventId)
        showEventHeader(e)

        val userId = dataManager.getUserId()
        val secret = dataManager.getMeasurement()
        // The request passes the user id and the getMeasurement value along with the event id, and
        // the result arrives through the listener.
        SyncApiClient.getInstance().getEventExtra(userId, secret, eventId, object : SyncApiClient.LinkedAccountsListener {
            override fun onLoaded(result: ArrayList<RecordHistory>?) {
                onHistoryLoaded(result!!)
            }

            override fun onFailure() {
                onLoadFailed()
            }
        })
    }

    private fun onCloseClicked(v: View): Unit {
        finish()
    }

    private fun showEventHeader(event: BabyEvent): Unit {
        iconImageView.setImageResource(
            IconThemeManager.instance.getEventDrawableId(
                this,
                event.eventType
            )
        )
        eventTitleLabel.text = event.eventType.label
    }

    private fun onHistoryLoaded(result: ArrayList<RecordHistory>): Unit {
        // An empty list returns here, which leaves appLabel blank and adds no rows.
        val firstHistory = result.firstOrNull() ?: return
        appLabel.text = firstHistory.app
        // Each row gets its predecessor and a first flag. For [A, B, C], A gets null and true, B
        // gets A and false, and C gets B and false. refresh runs only after these fields are set,
        // and rows are added in list order.
        var before: RecordHistory? = null
        var first = true
        for (r in result) {
            val entry = HistoryEntryView(this)
            entry.history = r
            entry.before = before
            entry.first = first
            entry.refresh()
            contentLayout.addView(entry)
            before = r
            first = false
        }
    }

    private fun onLoadFailed(): Unit {
        Toast.makeText(this, R.string.failed_to_load, Toast.LENGTH_SHORT).show()
    }
}
