/*
 * Turns an alarm broadcast into a one-time background job that posts the notification, then
 * schedules the alarm for the item's next occurrence. The title, body, event_id and code extras
 * are copied into the job's input data, and CalendarNotificationWorker reads title, body and code
 * from it.
 */
package jp.co.mivavio.piyolog.calendar.notification

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.model.DataManager
import unnamed.ItemEditor

class CalendarAlarmBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent ends handling with no work enqueued and nothing rescheduled.
        intent ?: return

        workDataOf(
            "title" to intent.getStringExtra("title"),
            "body" to intent.getStringExtra("body"),
            "event_id" to intent.getStringExtra("event_id"),
            "code" to intent.getIntExtra("code", 0),
        ).let {
            OneTimeWorkRequestBuilder<CalendarNotificationWorker>().apply {
                setInputData(it)
            }.build()
        }.let {
            // context is asserted non-null here, and code is 0 when its extra is missing.
            WorkManager.getInstance(context!!).enqueue(it)
        }
        // The item's next occurrence gets its alarm in turn.
        intent.getStringExtra("event_id")?.let { DataManager.getInstance().findCalendarEvent(it) }
            ?.let { ItemEditor.scheduleAlarms(context!!, it) }
        resultCode = Activity.RESULT_OK
    }
}
