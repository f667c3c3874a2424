/*
 * Renders a one-page preview of the day record layout for a baby. It picks a day from the stored
 * events, loads that day's diary or builds a blank one, queries the day's events in time order and
 * hands everything to DiaryRecordPage.
 */
package event

import android.content.Context
import app.common.DateUtils
import app.common.RealmQueries
import app.model.Baby
import app.model.DiaryEntry
import app.model.EventType
import app.pdf.BasePageRenderer
import app.pdf.dayrecord.DiaryRecordPage
import io.realm.Sort
import java.util.Date

/**
 * Preview of the day record section: the record page of the baby's latest day with events (today
 * when there are none), with its diary and every event type's photos.
 */
class EventPage(context: Context, private val baby: Baby) : BasePageRenderer(context) {

    override fun draw() {
        super.draw()
        // Newest non-deleted event; ties on datetime2 are broken by the later createdAt.
        val latest = baby.eventList.where()
                .equalTo("deleted", false)
                .sort(arrayOf("datetime2", "createdAt"), arrayOf(Sort.DESCENDING, Sort.DESCENDING))
                .findFirst()
        val day = latest?.date ?: DateUtils.toDateInt(Date())
        var diary = baby.dailyRecordList.where()
                .equalTo("deleted", false)
                .equalTo("date", day)
                .findFirst()
        // When no diary is saved for the day, a blank one with the same date and baby keeps the
        // page drawable.
        if (diary == null) {
            diary = DiaryEntry()
            diary.date = day
            diary.babyId = baby.babyId
        }
        val events = RealmQueries.getInstance()
                .queryEqualDate(baby.eventList.where().equalTo("deleted", false), day)
                .sort(arrayOf("datetime2", "createdAt"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))
                .findAll()
        val page = DiaryRecordPage(context, baby, events, diary, true, false,
                EventType.values().toCollection(ArrayList()), true)
        page.draw()
    }
}
