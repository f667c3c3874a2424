/*
 * Removes imported events that one baby already has in Realm, working on a background thread, and
 * passes the remaining list or null to the listener on the main thread. Call setBabyId and
 * setListener before execute. A stored, non-deleted event counts as a duplicate when its datetime2
 * and raw type value match and its memo, amount, left and right durations, integer amount and
 * image URL are all equal. An imported event is kept only when no stored event matches it on all
 * of these.
 */
package app.importer

import android.os.AsyncTask
import io.realm.Realm
import app.model.Baby
import app.model.BabyEvent

class EventDedupTask : AsyncTask<List<BabyEvent>, Void, List<BabyEvent>?>() {

    interface ResultListener {
        fun onResult(value: List<BabyEvent>?)
    }

    private var babyId: String? = null
    private var listener: ResultListener? = null

    fun setBabyId(value: String?) {
        babyId = value
    }

    fun setListener(value: ResultListener?) {
        listener = value
    }

    override fun doInBackground(vararg params: List<BabyEvent>): List<BabyEvent>? {
        // Only the first list passed to execute is filtered, and first() throws when execute is
        // called with no arguments.
        val importEvents = params.first()
        val babyId = this.babyId ?: return null
        val realm = Realm.getDefaultInstance()
        // The try makes the finally block close Realm both on the early null return and after
        // filtering.
        try {
        // A missing Baby gives null, which onPostExecute passes to the listener in the same way as
        // a filtered list.
        val baby = realm.where(Baby::class.java).equalTo("babyId", babyId).findFirst() as? Baby
                ?: return null

        // Drops imported events that already exist with the same time, type and values
        return importEvents.filter { event ->
            baby.eventList.where()
                    .equalTo("datetime2", event.getDateTime2Value())
                    .equalTo("typeRawValue", event.getEventType().getRawValue())
                    .equalTo("deleted", false)
                    .findAll()
                    .none { currentEvent ->
                        ((currentEvent.memoValue == event.memoValue
                                && currentEvent.valueAmount == event.valueAmount)
                                && currentEvent.leftDuration == event.leftDuration)
                                && currentEvent.rightDuration == event.rightDuration
                                && currentEvent.amountInt == event.amountInt
                                && currentEvent.imageUrlValue == event.imageUrlValue
                    }
        }
        } finally {
            realm.close()
        }
    }

    override fun onPostExecute(result: List<BabyEvent>?) {
        listener?.onResult(result)
    }
}
