/*
 * Lets the user pick one of the non-deleted babies and imports either a list of events or a
 * date-keyed map of diary texts into that baby's Realm records. The caller passes data through
 * setEvents or setDiaries, and the import button starts the flow in startImport. That shows a
 * progress dialog, turns sync off and hands the data with the baby id to a dedup task. The task's
 * listener reaches onEventResult or onDiaryResult, which abort, ask the user through a dialog, or
 * go on to saveImported or writeDiaries. Those write to Realm and end in finishImport. The cancel,
 * error and finish paths each dismiss the progress dialog and turn sync back on.
 */
package app.importer

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.model.Baby
import app.model.BabyEvent
import app.model.DataManager
import app.model.DiaryEntry
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R

class ListWriter : Fragment() {
    /**
     * Null until the user taps a row, and startImport refuses to go on while it is null.
     */
    private var selectedBaby: Baby? = null
    /**
     * Checked before diaries in startImport, so when both are set only the events are imported.
     */
    private var events: List<BabyEvent>? = null
    /**
     * Keys are matched against the day entries' "date" field in writeDiaries, and values are the
     * diary texts.
     */
    private var diaries: HashMap<Int, String>? = null
    /**
     * The diary entries returned by the dedup task. writeDiaries writes them, and finishImport
     * shows how many there were.
     */
    private var pendingDiaries: HashMap<Int, String>? = null
    /**
     * The events returned by the dedup task. saveImported writes them, and finishImport shows how
     * many there were.
     */
    private var newEvents: List<BabyEvent>? = null
    /**
     * Second value of the diary dedup result. A value above zero makes showOverwriteDialog ask
     * whether to append or overwrite.
     */
    private var duplicateCount: Int = 0
    /**
     * Live query result loaded in onCreateView, and its index order matches the adapter rows.
     */
    private var babies: RealmResults<Baby>? = null
    private lateinit var listView: ListView
    private var babyAdapter: ArrayAdapter<String>? = null
    /**
     * Kept in a field so the async result callbacks and the dialog listeners can dismiss it later.
     */
    private var progressDialog: app.input2.ProgressDialogFragment? = null

    fun setEvents(events: List<BabyEvent>?) {
        this.events = events
    }

    fun setDiaries(diaries: HashMap<Int, String>?) {
        this.diaries = diaries
    }

    /**
     * Rebuilds every row from babies and re-checks the row whose babyId equals the selected
     * baby's. Because the match is by id and not by index, the check stays on the same baby if the
     * list order changes.
     */
    private fun refreshBabyList() {
        babyAdapter?.clear()

        var selectedId = selectedBaby?.babyId ?: ""
        if (babies == null) {
            return
        }
        // Stays -1 when nothing matches, and then no row is checked.
        var selectedIndex = -1
        for (index in 0 until babies!!.size) {
            val baby = babies!![index]
            babyAdapter?.add(baby!!.nicknameValue)
            if (baby!!.babyId == selectedId) {
                selectedIndex = index
            }
        }
        babyAdapter?.notifyDataSetChanged()

        if (selectedIndex >= 0) {
            listView.setItemChecked(selectedIndex, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The import's state lives in this instance's fields, so it is kept over recreation.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val realm = DataManager.getInstance().realm
        // Only babies whose deleted flag is false, ordered by createdAt, and the click handler
        // indexes into this same order.
        babies = realm.where(Baby::class.java)
            .equalTo("deleted", false)
            .sort("createdAt")
            .findAll()

        val view = inflater.inflate(R.layout.fragment_confirm_import, container, false)
        listView = view.findViewById(R.id.select_baby_list_view)
        // Starts empty, and refreshBabyList at the end of onCreateView fills it once the list view
        // is wired.
        babyAdapter = ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_checked, ArrayList())
        listView.adapter = babyAdapter!!
        listView.setOnItemClickListener { _: AdapterView<*>, _: View, index: Int, _: Long ->
            if (babies == null) {
                return@setOnItemClickListener
            }
            // The row index is also an index into babies, because refreshBabyList adds rows in the
            // same order.
            selectedBaby = babies!![index]
            refreshBabyList()
        }
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        val resultText = view.findViewById<TextView>(R.id.result_text_view)
        // If both events and diaries are non-empty, the diary message is set second and replaces
        // this one. If neither is, the layout's own text stays.
        this.events?.let {
            if (it.size > 0) {
                resultText.setText(String.format("%d件の記録が見つかりました", it.size))
            }
        }
        this.diaries?.let {
            if (it.size > 0) {
                resultText.setText(String.format("%d件の日記が見つかりました", it.size))
            }
        }

        val importButton = view.findViewById<Button>(R.id.import_button)
        importButton.setOnClickListener{
            startImport()
        }

        refreshBabyList()

        return view
    }

    private fun startImport() {
        if (selectedBaby == null) {
            Toast.makeText(requireActivity(), "赤ちゃんを選択してください", Toast.LENGTH_SHORT).show()
            return
        }

        // Retained so the dialog outlives a rotation while the dedup task runs, and later
        // callbacks dismiss it through the field.
        progressDialog = app.input2.ProgressDialogFragment.newInstance("インポート中")
        progressDialog?.retainInstance = true
        progressDialog?.show(parentFragmentManager, "Progress")

        // Only one kind of data is imported per run. With neither set, the progress dialog closes
        // at once and sync was never turned off.
        if (events != null) {
            importEvents()
        }else if(diaries != null) {
            importDiaries()
        }else{
            progressDialog?.dismiss()
        }
    }

    private fun importEvents() {
        // Sync stays off from here until a cancel, an error, an all-duplicate abort or
        // finishImport turns it back on.
        app.image.SyncApiClient.getInstance().setSyncDisabled(true)
        val dedupTask = EventDedupTask()
        // The task gets the selected baby's id with the events, and its listener passes the
        // surviving list to onEventResult.
        dedupTask.setBabyId(selectedBaby?.babyId)
        dedupTask.setListener(object : EventDedupTask.ResultListener {
            override fun onResult(results: List<BabyEvent>?) {
                onEventResult(results)
            }
        })
        dedupTask.execute(events!!)
    }

    private fun importDiaries() {
        app.image.SyncApiClient.getInstance().setSyncDisabled(true)
        val dedupTask = DiaryDedupTask()
        dedupTask.setBabyId(selectedBaby?.babyId)
        dedupTask.setListener(object : DiaryDedupTask.ResultListener {
            // The pair holds the surviving diaries first and the duplicate count second. A null
            // result becomes (null, 0), which onDiaryResult treats as an error.
            override fun onResult(results: Pair<HashMap<Int, String>, Int>?) {
                if (results != null) {
                    onDiaryResult(results.first, results.second)
                } else {
                    onDiaryResult(null, 0)
                }
            }
        })
        dedupTask.execute(diaries!!)
    }

    private fun showOverwriteDialog() {
        // The dialog is non-cancelable, so exactly one of append, overwrite or cancel runs. With a
        // count of zero, writeDiaries(true) runs directly without asking.
        if (duplicateCount > 0) {
            val dialog = DiaryOverwriteDialog()
            dialog.setListener(object : DiaryOverwriteDialog.DiaryOverwriteListener {
                override fun onAppend() {
                    writeDiaries(false)
                }
                override fun onOverwrite() {
                    writeDiaries(true)
                }
                override fun onCancel() {
                    progressDialog?.dismiss()
                    app.image.SyncApiClient.getInstance().setSyncDisabled(false)
                }
            })
            dialog.show(parentFragmentManager, "DiaryOverwrite")
        }else{
            writeDiaries(true)
        }
    }

    /**
     * For each pending date it looks up the baby's non-deleted day entry. An existing entry gets
     * its diary replaced or appended to, and its version and modified time are reset. A missing
     * entry is created with the baby id and date. Each date commits in its own transaction at the
     * commit below.
     */
    private fun writeDiaries(overwrite: Boolean) {
        val realm = DataManager.getInstance().realm
        val baby = selectedBaby!!
        for ((date, diaryText) in pendingDiaries!!) {
            var dayLog = baby.dailyRecordList
                .where()
                .equalTo("date", date)
                .equalTo("deleted", false)
                .findFirst()

            var text = diaryText
            if (dayLog != null) {
                // Realm allows changes to a managed object only inside a write transaction, so the
                // transaction opens before any field is touched.
                realm.beginTransaction()
                if (!overwrite) {
                    var dbText = dayLog.diary
                    // When appending, the stored text comes first with a newline between. For
                    // example, stored "A" and imported "B" become "A\nB". An empty stored text is
                    // left out, so no leading newline appears.
                    if (dbText.isNotEmpty()) {
                        text = dbText + "\n" + text
                    }
                }
                dayLog.diary = text
                dayLog.setMinorVersion(0)
                dayLog.resetModifiedAt(System.currentTimeMillis())
            } else {
                // The new entry is filled in before the transaction opens, and it joins Realm only
                // when added to the baby's list.
                dayLog = DiaryEntry()
                dayLog.setBabyId(selectedBaby!!.babyId)
                dayLog.date = date
                dayLog.diary = text
                realm.beginTransaction()
                selectedBaby?.dailyRecordList?.add(dayLog)
            }
            realm.commitTransaction()
        }

        finishImport()
    }

    /**
     * Stamps every new event with the selected baby's id, then in one transaction adds each event
     * to the baby. It also makes sure a non-deleted day entry exists for the event's sortKey, so
     * days that only have events still get an entry.
     */
    private fun saveImported() {
        var realm = DataManager.getInstance().realm

        newEvents!!.forEach { event ->
            event.assignBabyId(selectedBaby!!.babyId)
        }

        realm.beginTransaction()
        newEvents!!.forEach {event ->
            selectedBaby?.addDailyRecord(event)

            var dailyRecord = selectedBaby?.dailyRecordList
                ?.where()
                ?.equalTo("date", event.sortKey)
                ?.equalTo("deleted", false)
                ?.findFirst()
            if (dailyRecord == null) {
                dailyRecord = DiaryEntry()
                dailyRecord.setBabyId(selectedBaby!!.babyId)
                dailyRecord.date = event.sortKey
                dailyRecord.resetModifiedAt(System.currentTimeMillis())
                selectedBaby?.dailyRecordList?.add(dailyRecord)
            }
        }
        realm.commitTransaction()

        finishImport()
    }

    private fun finishImport() {
        // newEvents and pendingDiaries are each set only by their own import path, so the dialog
        // gets the count of whichever kind was imported.
        progressDialog?.dismiss()
        app.image.SyncApiClient.getInstance().setSyncDisabled(false)
        val dialog = ImportCompleteDialog()
        newEvents?.let { dialog.setEventCount(it.size) }
        pendingDiaries?.let { dialog.setDiaryCount(it.size) }
        dialog.setListener(object : ImportCompleteDialog.ImportCompleteListener {
            override fun onOk() {
                val fragmentManager = parentFragmentManager
                // Read once before popping, so the loop bound does not shrink as entries are
                // removed.
                val backStackCount = fragmentManager.backStackEntryCount
                // Pop every entry off the back stack
                for (i in 0..backStackCount) {
                    fragmentManager.popBackStackImmediate()
                }
            }
        })
        dialog.show(parentFragmentManager, "Complete")
    }

    /**
     * A null map means the task failed, and an empty map means every diary was a duplicate. Both
     * stop the import.
     */
    private fun onDiaryResult(newDiaries: HashMap<Int, String>?, duplicateCount: Int)
    {
        this.pendingDiaries = newDiaries
        this.duplicateCount = duplicateCount

        if (newDiaries == null) {
            progressDialog?.dismiss()
            Toast.makeText(requireActivity(), "エラーが発生しました", Toast.LENGTH_SHORT).show()
            app.image.SyncApiClient.getInstance().setSyncDisabled(false)
            return
        }

        if (newDiaries.size == 0) {
            progressDialog?.dismiss()
            Toast.makeText(requireActivity(), "すべて重複していたため、中断しました", Toast.LENGTH_SHORT).show()
            app.image.SyncApiClient.getInstance().setSyncDisabled(false)
            return
        }

        // Equal sizes mean nothing was dropped, so the flow goes straight on. For example, 10
        // diaries in and 7 returned shows the confirmation first, while 10 returned skips it.
        if (diaries!!.size == newDiaries.size) {
            showOverwriteDialog()
        }else{
            val dialog = DiaryDuplicationDialog()
            dialog.setListener(object : DiaryDuplicationDialog.DiaryDuplicationListener {
                override fun onContinue(){
                    showOverwriteDialog()
                }

                override fun onCancel() {
                    progressDialog?.dismiss()
                    app.image.SyncApiClient.getInstance().setSyncDisabled(false)
                }
            })
            dialog.show(parentFragmentManager, "DiaryDuplication")
        }
    }

    /**
     * A null list means the task failed, and an empty list means every event was a duplicate. Both
     * stop the import.
     */
    private fun onEventResult(newEvents: List<BabyEvent>?)
    {
        this.newEvents = newEvents

        if (newEvents == null) {
            progressDialog?.dismiss()
            Toast.makeText(requireActivity(), "エラーが発生しました", Toast.LENGTH_SHORT).show()
            app.image.SyncApiClient.getInstance().setSyncDisabled(false)
            return
        }

        if (newEvents.size == 0) {
            progressDialog?.dismiss()
            Toast.makeText(requireActivity(), "すべて重複していたため、中断しました", Toast.LENGTH_SHORT).show()
            app.image.SyncApiClient.getInstance().setSyncDisabled(false)
            return
        }

        // Equal sizes mean no event was dropped, so it saves at once. For example, 12 events in
        // and 9 returned asks the user first.
        if (newEvents.size == events!!.size) {
            saveImported()
        }else{
            val dialog = EventDuplicationDialog()
            dialog.setListener(object : EventDuplicationDialog.EventDuplicationListener {
                override fun onContinue(){
                    saveImported()
                }

                override fun onCancel() {
                    progressDialog?.dismiss()
                    app.image.SyncApiClient.getInstance().setSyncDisabled(false)
                }
            })
            dialog.show(parentFragmentManager, "EventDuplication")
        }
    }

    /**
     * A confirmation shown when some events were skipped. It cannot be dismissed without a button,
     * so either onContinue or onCancel runs. The listener is held only in a field and is cleared
     * in onDestroy. Once it has a listener, the instance is kept over recreation (rotation), so
     * its buttons still reach the import.
     */
    class EventDuplicationDialog: DialogFragment() {
        interface EventDuplicationListener{
            fun onContinue()
            fun onCancel()
        }

        private var listener: EventDuplicationListener? = null

        /**
         * Only delegates to the superclass.
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)
        }

        fun setListener(listener: EventDuplicationListener?) {
            this.listener = listener
            retainInstance = true
        }

        override fun onDestroy() {
            listener = null
            super.onDestroy()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireActivity())
                .setTitle("重複があります")
                .setMessage("重複した記録があります。重複している分はインポートされませんが、このまま続けますか？")
                .setPositiveButton("続ける") { _, _ ->
                    listener?.onContinue()
                }
                .setNegativeButton("キャンセル") { _, _ ->
                    listener?.onCancel()
                }
                .setCancelable(false)
                .create()
        }
    }

    /**
     * Works like EventDuplicationDialog, but for diaries. onContinue leads to showOverwriteDialog,
     * and onCancel ends the import.
     */
    class DiaryDuplicationDialog: DialogFragment() {
        interface DiaryDuplicationListener {
            fun onContinue()
            fun onCancel()
        }

        private var listener: DiaryDuplicationListener? = null

        override fun onAttach(context: Context) {
            super.onAttach(context)
        }

        fun setListener(listener: DiaryDuplicationListener?) {
            this.listener = listener
            // Retaining the instance keeps the listener, which is only in a field, across
            // recreation.
            retainInstance = true
        }

        override fun onDestroy() {
            listener = null
            super.onDestroy()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireActivity())
                .setTitle("重複があります")
                .setMessage("重複した日記があります。重複している分はインポートされませんが、このまま続けますか？")
                .setPositiveButton("続ける") { _, _ ->
                    listener?.onContinue()
                }
                .setNegativeButton("キャンセル") { _, _ ->
                    listener?.onCancel()
                }
                .setCancelable(false)
                .create()
        }
    }

    /**
     * The positive button appends to existing diaries, the neutral one overwrites them, and the
     * negative one cancels. It is non-cancelable, so one of the three always runs.
     */
    class DiaryOverwriteDialog : DialogFragment() {
        interface DiaryOverwriteListener {
            fun onAppend()
            fun onOverwrite()
            fun onCancel()
        }

        private var listener: DiaryOverwriteListener? = null

        override fun onAttach(context: Context) {
            super.onAttach(context)
        }

        fun setListener(listener: DiaryOverwriteListener?) {
            this.listener = listener
            // Retaining the instance keeps the listener, which is only in a field, across
            // recreation.
            retainInstance = true
        }

        override fun onDestroy() {
            listener = null
            super.onDestroy()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireActivity())
                .setMessage("対象の期間に日記がすでに存在しています。\n日記を追記しますか？\n上書きしますか？")
                .setPositiveButton("追記する") { _, _ ->
                    listener?.onAppend()
                }
                .setNeutralButton("上書きする") { _, _ ->
                    listener?.onOverwrite()
                }
                .setNegativeButton("キャンセル") { _, _ ->
                    listener?.onCancel()
                }
                .setCancelable(false)
                .create()
        }
    }

    /**
     * Shows how many items were imported. Its OK button lets ListWriter pop the back stack.
     */
    class ImportCompleteDialog : DialogFragment() {
        interface ImportCompleteListener {
            fun onOk()
        }

        private var listener: ImportCompleteListener? = null

        /**
         * The counts live only in fields, not in fragment arguments, so after recreation they
         * survive only through the retained instance set up in setListener.
         */
        private var eventCount: Int = 0
        private var diaryCount: Int = 0

        fun setEventCount(count: Int) {
            this.eventCount = count
        }
        fun setDiaryCount(count: Int) {
            this.diaryCount = count
        }
        fun setListener(listener: ImportCompleteListener?) {
            this.listener = listener
            // Retaining the instance keeps the listener and both counts across recreation.
            retainInstance = true
        }

        override fun onDestroy() {
            listener = null
            super.onDestroy()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireActivity())
                .setTitle("インポートを完了しました")

            // If both counts are positive, the diary message is set second and replaces this one.
            // If both are zero, only the title is shown.
            if (eventCount > 0) {
                builder.setMessage(String.format("%d件の記録をインポートしました", eventCount))
            }
            if (diaryCount > 0) {
                builder.setMessage(String.format("%d件の日記をインポートしました", diaryCount))
            }
            builder.setPositiveButton("OK") { _, _ ->
                listener?.onOk()
            }
                .setCancelable(false)

            return builder.create()
        }
    }

    companion object {
        /**
         * Takes no arguments, so the caller must call setEvents or setDiaries afterwards, before
         * the view is created.
         */
        fun newInstance(): ListWriter {
            return ListWriter()
        }
    }
}
