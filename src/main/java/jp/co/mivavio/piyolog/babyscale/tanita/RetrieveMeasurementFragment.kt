/*
 * Walks the user through a scale reading. The host calls startMeasurement, then onConnected, then
 * updateValues while the value settles, and finally showMeasurement for the final reading; each
 * call replaces the step message. showMeasurement adds a record button that writes one body weight
 * or height event for the selected baby at the current time.
 */
package jp.co.mivavio.piyolog.babyscale.tanita

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.common.DateUtils
import app.common.Localizer
import app.model.BabyEvent
import app.model.DataManager
import app.model.EventType
import jp.co.mivavio.piyolog.R
import java.util.Date

/**
 * Reads a measurement from the paired scale and records it for the selected baby: the scale
 * sends weights in grams and heights in millimetres.
 */
class RetrieveMeasurementFragment : Fragment() {
    interface Listener {
        fun onExit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = stepView(inflater, container, getString(R.string.babyscale_connecting))
        view.stepButton(R.id.button_back, R.string.babyscale_close, (activity as Listener)::onExit)
        return view
    }

    fun startMeasurement() {
        setMessage(getString(R.string.babyscale_connecting))
    }

    fun onConnected() {
        setMessage(getString(R.string.babyscale_put_on_scale))
    }

    fun updateValues(type: Int, value: Int) {
        // The live reading arrives in grams and is shown as a weight; for example, 4320 becomes
        // 4.32.
        setMessage(Localizer.getInstance().formatWeight(value / 1000.0))
    }

    fun showMeasurement(raw: Int, lastCnt: Int, data: Int, isHeight: Boolean, isPossibleHeight: Boolean) {
        val type = if (isHeight) EventType.BODY_HEIGHT else EventType.BODY_WEIGHT
        // Millimetres become centimetres and grams become kilograms: 652 becomes 65.2, and 4320
        // becomes 4.32.
        val value = if (isHeight) data / 10.0 else data / 1000.0
        val localizer = Localizer.getInstance()
        setMessage(if (isHeight) localizer.formatLength(value) else localizer.formatWeight(value))
        requireView().stepButton(R.id.button_next, R.string.babyscale_record) { record(type, value) }
    }

    private fun record(type: EventType, value: Double) {
        val context = requireContext()
        // Without a selected baby the tap does nothing, and the button stays visible.
        val baby = DataManager.getInstance().getSelectedBaby(context) ?: return
        val now = Date()
        val event = BabyEvent()
        event.setTypeEnum(type)
        event.setTimeParts(DateUtils.toDateInt(now), DateUtils.getHour(now), DateUtils.getMinute(now))
        event.assignValue(value)
        event.assignEventId(event.generateId())
        event.assignBabyId(baby.babyIdValue)
        val realm = DataManager.getInstance().realm
        // The event is attached to the baby inside a Realm write transaction, which Realm requires
        // for changes to managed objects.
        realm.beginTransaction()
        baby.addDailyRecord(event)
        realm.commitTransaction()
        Toast.makeText(context, getString(R.string.babyscale_recorded, baby.nicknameValue), Toast.LENGTH_SHORT).show()
        // Hiding the button keeps a second tap from recording the same reading twice.
        requireView().findViewById<Button>(R.id.button_next).visibility = View.GONE
    }
}
