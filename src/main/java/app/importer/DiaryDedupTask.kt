/*
 * Checks imported diary text, keyed by an Int date, against one baby's stored daily records in
 * Realm on a background thread, then passes the result to the listener on the main thread. Call
 * setBabyId and setListener before execute. The result pairs the diaries that differ from the
 * stored ones with the count of non-empty stored diaries they would overwrite. It is null when no
 * baby id is set or no Baby matches.
 */
package app.importer

import android.os.AsyncTask
import io.realm.Realm
import app.model.Baby
import app.model.DiaryEntry

class DiaryDedupTask : AsyncTask<HashMap<Int, String>, Void, Pair<HashMap<Int, String>, Int>?>() {

    interface ResultListener {
        fun onResult(value: Pair<HashMap<Int, String>, Int>?)
    }

    private var babyId: String? = null
    private var listener: ResultListener? = null

    fun setBabyId(value: String?) {
        babyId = value
    }

    fun setListener(value: ResultListener?) {
        listener = value
    }

    override fun doInBackground(vararg params: HashMap<Int, String>): Pair<HashMap<Int, String>, Int>? {
        // Only the first map passed to execute is read, and first() throws when execute is called
        // with no arguments.
        val importDiaries = params.first()
        val babyId = this.babyId ?: return null
        val realm = Realm.getDefaultInstance()
        val baby = realm.where(Baby::class.java).equalTo("babyId", babyId).findFirst() as? Baby
                ?: run { realm.close(); return null }

        // Keeps the diaries that differ from the stored ones and counts those that would replace a non-empty diary
        val validDiaries = HashMap<Int, String>()
        val duplicateActiveDates = importDiaries.entries.count { entry ->
            val date = entry.key
            val diary = entry.value

            // Only a non-deleted record with the same date is compared, so a date whose records
            // are all deleted is always kept and never counted.
            val sameDateDayLog = baby.dailyRecordList.where().equalTo("date", date).equalTo("deleted", false).findFirst()
            if (sameDateDayLog != null) {
                // Example: stored "walk" and imported "walk" is skipped. Stored "" and imported
                // "nap" is kept but not counted. Stored "walk" and imported "nap" is kept and
                // counted.
                if (sameDateDayLog.diary == diary) {
                    return@count false
                }
                validDiaries[date] = diary
                sameDateDayLog.diary.isNotEmpty()
            } else {
                validDiaries[date] = diary
                false
            }
        }

        realm.close()
        return Pair(validDiaries, duplicateActiveDates)
    }

    override fun onPostExecute(result: Pair<HashMap<Int, String>, Int>?) {
        listener?.onResult(result)
    }
}
