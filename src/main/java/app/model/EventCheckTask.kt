/*
 * Checks whether a given event is the newest non-deleted event of the chosen types for a baby, and
 * posts true or false to a Listener through the Handler. run opens the default Realm and finds the
 * baby. It builds a grouped OR query over the event types, then sorts the matches and compares the
 * last one's id with eventId.
 */
package app.model

import android.os.Handler
import io.realm.Realm
import io.realm.Sort

class EventCheckTask(
    private val babyId: String,
    private val eventId: String,
    private val types: List<EventType>,
    private val handler: Handler,
    private val listener: Listener
) : java.lang.Runnable {
    /**
     * Posting makes the listener run on the Handler's thread rather than on the thread that runs
     * this task.
     */
    private fun notifyResult(complete: Boolean) {
        handler.post {
            listener.onResult(complete)
        }
    }

    override fun run() {
        val realm = Realm.getDefaultInstance()
        realm.use {
        val baby = realm.where(Baby::class.java).equalTo("babyId", babyId).equalTo("deleted", false).sort("createdAt").findFirst()
            ?: return

        // Get filtered events
        var query = baby.eventList!!.where().beginGroup()
        // or() is called only between type conditions, never before the first one.
        var isFirstWhere = true
        // For types [A, B] this builds beginGroup, A, or, B, endGroup, which matches type A or
        // type B.
        for (eventType in types) {
            if (isFirstWhere) {
                isFirstWhere = false
            } else {
                query = query.or()
            }
            query = query.equalTo("typeRawValue", eventType.rawValue)
        }
        val results = query.endGroup()

        // Get last event
        val lastEvent: BabyEvent?
        lastEvent = try {
            // Ascending order puts the latest datetime2 last, and createdAt breaks ties between
            // equal values; on an empty result, last() throws, and the catch reports false.
            val event = results.equalTo("deleted", false).sort(
                arrayOf("datetime2", "createdAt"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING)
            ).findAll().last()
            event as BabyEvent?
        } catch (e: Exception) {
            notifyResult(false)
            return
        }
        if (lastEvent == null) {
            notifyResult(false)
            return
        }

        // Compare last event with target event
        if (lastEvent.id == eventId) {
            // Thread.interrupted() also clears the flag; an interrupted task posts nothing, even
            // on a match.
            if (Thread.interrupted()) return

            notifyResult(true)
        } else {
            notifyResult(false)
        }
        }
    }

    interface Listener {
        fun onResult(complete: Boolean)
    }
}
