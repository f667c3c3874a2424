/*
 * Builds and runs an editing form for one calendar event or reminder; the activity's ItemEditor
 * holds the values being edited. onCreate chooses or creates that editor from intent extras,
 * builds one item object per field from its values, groups the items into ItemSections and hands
 * the sections to a RuleAdapter on a RecyclerView. When editor values change,
 * refreshRecurrenceSection, refreshAlarmSection and setupItems rebuild section contents from the
 * editor, and updateDoneButton recomputes whether saving is allowed. Every result launcher is
 * registered in a field initializer, so registration happens before the activity starts, as
 * registerForActivityResult requires. Photo picking, camera capture and permission requests each
 * go through one of those launchers.
 */
package jp.co.mivavio.piyolog.calendar.edit

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.io.BufferedInputStream
import java.io.IOException
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Objects

import jp.co.mivavio.piyolog.ExternalStoragePermitActivity
import jp.co.mivavio.piyolog.R
import app.common.AppSettings
import app.common.DateUtils
import app.image.ImageFiles
import app.model.DataManager

import kotlinx.coroutines.launch

import unnamed.ActivityCallback
import unnamed.AlarmOption
import unnamed.AlarmSlot
import unnamed.AllDayItem
import unnamed.AppUtil
import unnamed.BabyItem
import jp.co.mivavio.piyolog.BaseActivity
import unnamed.ButtonClickListener
import unnamed.CalendarEventTarget
import unnamed.ChangeListener
import unnamed.DialogClickListener
import unnamed.EdgeInsetsSpec
import unnamed.EdgeSide
import unnamed.EditItemDecoration
import unnamed.EditTarget
import unnamed.EndDateItem
import unnamed.HeaderItem
import unnamed.ItemEditor
import unnamed.ItemPickListener
import unnamed.ItemSection
import unnamed.ItemType
import unnamed.LoadPhotoTask
import unnamed.LocationItem
import unnamed.MemoItem
import unnamed.PendingPhoto
import unnamed.PhotoItem
import unnamed.PhotoSource
import unnamed.RecurrenceEndDateItem
import unnamed.RecurrenceEndItem
import unnamed.RecurrenceItem
import unnamed.RecurrenceRule
import unnamed.ReminderDateItem
import unnamed.ReminderTarget
import unnamed.ReminderTimeItem
import unnamed.ResultCallback
import unnamed.RuleAdapter
import unnamed.StartDateItem
import unnamed.TitleItem
import unnamed.TypeToggleListener
import unnamed.ValueChangeListener
import unnamed.WeekdayLabels
import androidx.activity.enableEdgeToEdge
import unnamed.applyGuideLineInsets

/**
 * Nearly every view and item field is lateinit and assigned in onCreate, so no method below may
 * run before onCreate has finished.
 */
class EditCalendarItemActivity : BaseActivity() {
    lateinit var typeEventButton: MaterialButton
    lateinit var typeReminderButton: MaterialButton
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: RuleAdapter
    lateinit var editor: ItemEditor
    lateinit var doneButton: AppCompatButton

    // ユーザーが何か変更を加えたときにのみtrueにする
    var edited: Boolean = false

    // 代表セクション
    lateinit var titleSection: ItemSection
    /**
     * Assigned once in onCreate and never replaced, unlike the date items, which setupItems
     * recreates.
     */
    lateinit var titleItem: TitleItem
    lateinit var babyItem: BabyItem

    // 日付セクション
    lateinit var dateSection: ItemSection
    /**
     * Only the set for the editor's current type is assigned: event items for PIYOLOG_EVENT,
     * reminder items for PIYOLOG_REMINDER. Reading the other set before setupItems has assigned it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var allDayItem: AllDayItem
    lateinit var startDateItem: StartDateItem
    lateinit var endDateItem: EndDateItem
    lateinit var reminderDateItem: ReminderDateItem
    lateinit var reminderTimeItem: ReminderTimeItem

    /**
     * Set by launchCamera just before the capture intent is sent; it is the EXTRA_OUTPUT location,
     * so it must outlive the launch. It is null when ImageFiles could not create a location.
     */
    var cameraImageUri: Uri? = null

    // アラームセクション
    lateinit var alarmSection: ItemSection
    /**
     * Three alarm slots, numbered 1 to 3. A slot is added to the section only when the slot before
     * it is set, so empty slots appear one at a time.
     */
    lateinit var alarmItem1: AlarmSlot
    lateinit var alarmItem2: AlarmSlot
    lateinit var alarmItem3: AlarmSlot

    // Recurrence
    lateinit var recurrenceSection: ItemSection
    lateinit var recurrenceItem: RecurrenceItem
    lateinit var recurrenceEndItem: RecurrenceEndItem
    lateinit var recurrenceEndDateItem: RecurrenceEndDateItem

    lateinit var photoSection: ItemSection
    lateinit var photoItem: PhotoItem
    lateinit var locationItem: LocationItem

    /**
     * Non-null from the moment loadPhoto decodes an image. While it is set, updateDoneButton keeps
     * saving disabled.
     */
    var pendingPhoto: PendingPhoto? = null

    // メモセクション
    lateinit var memoSection: ItemSection
    lateinit var memoItem: MemoItem

    /**
     * Listeners are created once per activity instance, each from this activity and an integer.
     * setupItems passes these same objects to the items it rebuilds, so rebuilt items keep the
     * same listeners.
     */
    val titleListener = ChangeListener(this, 2)
    val babyListener = ValueChangeListener(this, 0)

    // 日付セクション
    val allDayListener = ChangeListener(this, 1)
    val startDateListener = ValueChangeListener(this, 1)
    val startTimeListener = ValueChangeListener(this, 2)
    val endDateListener = ValueChangeListener(this, 3)
    val endTimeListener = ValueChangeListener(this, 4)
    val reminderDateListener = ValueChangeListener(this, 5)
    val reminderTimeListener = ValueChangeListener(this, 6)

    // アラームセクション
    val alarmListener1 = ValueChangeListener(this, 7)
    val alarmListener2 = ValueChangeListener(this, 8)
    val alarmListener3 = ValueChangeListener(this, 9)
    /**
     * Launched only from ensureNotificationPermission, and only on Android 13 or later.
     */
    val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityCallback(11))
    val recurrenceListener = ValueChangeListener(this, 10)
    val recurrenceEndListener = ValueChangeListener(this, 11)
    val recurrenceEndDateListener = ValueChangeListener(this, 12)
    val photoListener = ValueChangeListener(this, 13)
    val locationListener = ChangeListener(this, 8)

    // メモセクション
    val memoListener = ChangeListener(this, 0)
    /**
     * Like every launcher here, this is a field initializer, so it is registered while the
     * activity is being constructed.
     */
    val ruleLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultCallback(this, 0))

    // -------------------------------------------
    // 画像選択
    // -------------------------------------------

    val imagePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultCallback(this, 1))

    val storagePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ResultCallback(this, 2))

    val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ResultCallback(this, 3))

    val imageCaptureLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultCallback(this, 4))

    /**
     * Decodes the image at uri, rotates it upright and scales it, stores it as pendingPhoto, then
     * starts LoadPhotoTask in lifecycleScope, which cancels the task when the activity is
     * destroyed. A null stream or an undecodable image shows failed_image_pick and leaves
     * pendingPhoto unchanged. An IOException, including FileNotFoundException from openInputStream
     * or a failure when closing, shows failed_load_image. The early returns happen inside use, so
     * the stream is still closed.
     */
    fun loadPhoto(uri: Uri) {
        try {
            contentResolver.openInputStream(uri).use { stream ->
                if (stream == null) {
                    Toast.makeText(this, R.string.failed_image_pick, Toast.LENGTH_SHORT).show()
                    return
                }
                val bitmap = BitmapFactory.decodeStream(BufferedInputStream(stream))
                if (bitmap == null) {
                    Toast.makeText(this, R.string.failed_image_pick, Toast.LENGTH_SHORT).show()
                    return
                }
                val orientation = ImageFiles.getImageOrientation(this, uri)
                // The size limit comes from the user's photo quality setting, and the EXIF
                // orientation is read from the same uri as the pixels.
                val resizedBitmap = ImageFiles.resizeAndRotate(bitmap, AppSettings.getPhotoQuality(this).getMaxSize(), orientation)
                val targetBabyId = DataManager.getInstance().getSelectedBaby(this).babyId
                // The photo belongs to the currently selected baby, not to the baby chosen in the
                // form.
                pendingPhoto = PendingPhoto(PhotoSource.PIYOLOG, resizedBitmap, null)

                // Must come after pendingPhoto is assigned, so that the Done button is already
                // disabled while LoadPhotoTask runs.
                updateDoneButton()

                lifecycleScope.launch(block = LoadPhotoTask(this, this, targetBabyId, null, 4))
            }
        } catch (e: IOException) {
            Toast.makeText(this, R.string.failed_load_image, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    // -------------------------------------------------------

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // With edge-to-edge drawing, content extends under the system bars, so the top and bottom
        // guidelines are moved by the window insets below.
        enableEdgeToEdge()
        setContentView(R.layout.activity_edit_calendar_item)
        val guideTop = findViewById<Guideline>(R.id.guide_line_top)
        guideTop.applyGuideLineInsets(EdgeSide.Top)
        val guideBottom = findViewById<Guideline>(R.id.guide_line_bottom)
        guideBottom.applyGuideLineInsets(EdgeSide.Bottom)
        // Registering this callback makes the back gesture run the listener instead of the default
        // finish.
        onBackPressedDispatcher.addCallback(onBackPressed = ChangeListener(this, 3))
        // No id, or an id with no stored event, starts a new item. Otherwise the "date" extra
        // selects the target. A value of 0 means no occurrence: eventType 0 gives a
        // CalendarEventTarget without a date, and any other type gives a ReminderTarget. A
        // non-zero value always gives a CalendarEventTarget for that occurrence, whatever the
        // event type. For example, date=0 with eventType 1 yields a ReminderTarget.
        val calendarEventId = intent.getStringExtra("calendar_event_id")
        var newEditor: ItemEditor
        if (calendarEventId == null) {
            newEditor = createNewEditor()
        } else {
            val calledAsCopy = intent.getBooleanExtra("is_copy", false)
            val calendarEvent = DataManager.getInstance().findCalendarEvent(calendarEventId)
            if (calendarEvent == null) {
                newEditor = createNewEditor()
            } else {
                val backTime = intent.getLongExtra("date", 0L)
                val target: EditTarget = if (backTime == 0L) {
                    if (calendarEvent.eventType() == 0) CalendarEventTarget(calendarEvent, null) else ReminderTarget(calendarEvent)
                } else {
                    CalendarEventTarget(calendarEvent, Date(backTime))
                }
                newEditor = ItemEditor(this, target)
                // 複製の場合はコピーを編集する
                if (calledAsCopy) {
                    // When is_copy is true, the activity edits a duplicate of the loaded editor,
                    // not the loaded editor itself.
                    newEditor = newEditor.duplicate()
                }
            }
        }

        editor = newEditor
        // Buttons
        typeEventButton = findViewById(R.id.type_event)
        typeReminderButton = findViewById(R.id.type_reminder)

        // The type toggle is shown only when the editor has no target. Both buttons are set
        // explicitly, so exactly one starts checked. When a target exists, the toggle is hidden
        // and the page is titled as an edit.
        if (editor.target == null) {
            if (editor.type == ItemType.PIYOLOG_EVENT) {
                typeEventButton.isChecked = true
                typeReminderButton.isChecked = false
            } else {
                typeEventButton.isChecked = false
                typeReminderButton.isChecked = true
            }
        } else {
            val buttonContainer = findViewById<FrameLayout>(R.id.type_button_container)
            buttonContainer.visibility = View.GONE
            val pageTitle = findViewById<TextView>(R.id.page_title)
            pageTitle.text = getString(R.string.edit_event)
        }

        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // set inset
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, EdgeInsetsSpec(EdgeSide.Bottom, 0))
        doneButton = findViewById(R.id.done_button)
        doneButton.setOnClickListener(ButtonClickListener(this, 0))
        val backButton = findViewById<AppCompatButton>(R.id.back_button)
        backButton.setOnClickListener(ButtonClickListener(this, 1))
        // The toggle listeners are added after the initial isChecked values are set, so setting
        // those values does not call them.
        typeEventButton.addOnCheckedChangeListener(TypeToggleListener(this, 0))
        typeReminderButton.addOnCheckedChangeListener(TypeToggleListener(this, 1))

        // setup item
        val baby = DataManager.getInstance().getBaby(this, editor.babyId)
            ?: DataManager.getInstance().getSelectedBaby(this)

        // The baby comes from editor.babyId; if no baby with that id is found, the currently
        // selected baby is used instead.
        titleItem = TitleItem(editor.title, titleListener)
        babyItem = BabyItem(baby, babyListener)
        titleSection = ItemSection(HeaderItem("", 0)).apply {
            add(this@EditCalendarItemActivity.titleItem)
            add(this@EditCalendarItemActivity.babyItem)
        }

        // dateSection is assigned only in one of these two branches, and it must be assigned
        // before the section list below reads it.
        if (editor.type == ItemType.PIYOLOG_EVENT) {
            // all day
            allDayItem = AllDayItem(editor.allDay, allDayListener)
            // Missing dates fall back to the current date. The end date falls back to the start
            // date first, so a start with no end shows the same moment twice.
            startDateItem = StartDateItem(
                editor.allDay,
                editor.startDate ?: AppUtil.currentDate(),
                startDateListener,
                startTimeListener
            )
            endDateItem = EndDateItem(
                editor.allDay,
                editor.endDate ?: editor.startDate ?: AppUtil.currentDate(),
                endDateListener,
                endTimeListener
            )

            dateSection = ItemSection(HeaderItem("", 0)).apply {
                add(this@EditCalendarItemActivity.allDayItem)
                add(this@EditCalendarItemActivity.startDateItem)
                add(this@EditCalendarItemActivity.endDateItem)
            }

        } else if (editor.type == ItemType.PIYOLOG_REMINDER) {
            // Reminder
            reminderDateItem = ReminderDateItem(
                editor.startDate ?: AppUtil.currentDate(),
                reminderDateListener
            )
            reminderTimeItem = ReminderTimeItem(
                editor.startDate ?: AppUtil.currentDate(),
                reminderTimeListener
            )

            // set date section
            dateSection = ItemSection(HeaderItem("", 0)).apply {
                add(this@EditCalendarItemActivity.reminderDateItem)
                add(this@EditCalendarItemActivity.reminderTimeItem)
            }
        }

        // set alarms
        val options = editor.alarmOptions(AppSettings.getInt(this, "week_start_at", 1))
        // The alarm options depend on the week_start_at setting, which defaults to 1. Slots take
        // the first three options in order, and a missing option leaves that slot null. For
        // example, with two options, slots 1 and 2 are filled and slot 3 is null.
        alarmItem1 = AlarmSlot(
            options.firstOrNull(),
            editor.allDay,
            editor.type,
            1,
            alarmListener1
        )
        alarmItem2 = AlarmSlot(
            if (options.size >= 2) options[1] else null,
            editor.allDay,
            editor.type,
            2,
            alarmListener2
        )
        alarmItem3 = AlarmSlot(
            if (options.size >= 3) options[2] else null,
            editor.allDay,
            editor.type,
            3,
            alarmListener3
        )
        // This is the chaining rule that refreshAlarmSection repeats. If slot 1 is set and slot 2
        // is empty, the section shows slot 1 plus an empty slot 2, and slot 3 stays hidden.
        alarmSection = ItemSection(HeaderItem("", 0)).apply {
            add(this@EditCalendarItemActivity.alarmItem1)
            if (this@EditCalendarItemActivity.alarmItem1.isSet()) {
                add(this@EditCalendarItemActivity.alarmItem2)
            }
            if (this@EditCalendarItemActivity.alarmItem2.isSet()) {
                add(this@EditCalendarItemActivity.alarmItem3)
            }
        }

        // Recurrence List
        recurrenceItem = RecurrenceItem(
            editor.rules.firstOrNull(),
            recurrenceListener
        )
        // Only the first recurrence rule feeds these items. The end-toggle item is shown only when
        // a rule exists, and the end-date item only when that rule has an endDate.
        recurrenceEndItem = RecurrenceEndItem(
            editor.rules.firstOrNull()?.endDate != null,
            recurrenceEndListener
        )
        recurrenceEndDateItem = RecurrenceEndDateItem(
            editor.rules.firstOrNull()?.endDate,
            recurrenceEndDateListener
        )
        recurrenceSection = ItemSection(HeaderItem("", 0)).apply {
            add(recurrenceItem)
            if (editor.rules.isNotEmpty()) {
                add(recurrenceEndItem)
            }
            if (editor.rules.firstOrNull()?.endDate != null) {
                add(recurrenceEndDateItem)
            }
        }

        // Add photo list
        photoItem = PhotoItem(
            editor.photo,
            photoListener
        )
        locationItem = LocationItem(
            editor.location,
            locationListener
        )
        photoSection = ItemSection(HeaderItem("", 0)).apply {
            add(this@EditCalendarItemActivity.photoItem)
            add(this@EditCalendarItemActivity.locationItem)
        }

        // set memo
        memoItem = MemoItem(
            editor.memo,
            memoListener
        )
        // Only the memo section has a header text; every other section uses an empty header.
        memoSection = ItemSection(HeaderItem(Objects.requireNonNull(getString(R.string.memo)), 0)).apply {
            add(this@EditCalendarItemActivity.memoItem)
        }

        // spacing
        val spaceSection = ItemSection(HeaderItem("", 0))

        // set adapter
        val items = listOf(
            titleSection,
            dateSection,
            alarmSection,
            recurrenceSection,
            photoSection,
            memoSection,
            spaceSection,
        )
        // The order of the items list is the on-screen order. The empty trailing section adds
        // space after the memo.
        adapter = RuleAdapter()
        adapter.addSections(items)
        recyclerView.adapter = adapter

        // setup item decoration
        recyclerView.addItemDecoration(EditItemDecoration(this))

        // Done ボタン有効化
        updateDoneButton()
    }

    /**
     * Creates a new event editor for the selected baby. When selectDate is true, the year, month
     * and day extras set the start, with today's values used for any that are missing. The month
     * extra is 1-based and is passed on 0-based: month=3 becomes 2.
     */
    fun createNewEditor(): ItemEditor {
        val baby = DataManager.getInstance().getSelectedBaby(this)
        val newEditor = ItemEditor(this, ItemType.PIYOLOG_EVENT, Objects.requireNonNull(baby.babyId))
        if (intent.getBooleanExtra("selectDate", false)) {
            val today = LocalDate.now()
            // month は 0 始まりで渡す
            newEditor.setDate(
                intent.getIntExtra("year", today.year),
                intent.getIntExtra("month", today.monthValue) - 1,
                intent.getIntExtra("day", today.dayOfMonth)
            )
            // The end is one hour after the chosen start; for example, a start at 10:00 gives an
            // end at 11:00.
            newEditor.endDate = DateUtils.addMinutes(newEditor.startDate, 60)
        }
        return newEditor
    }

    /**
     * A null target finishes without setResult, so the caller receives RESULT_CANCELED. An event
     * target returns its id and its occurrence time in milliseconds, and a reminder target returns
     * only its id. Any other target type finishes without setting a result.
     */
    fun finishWithResult(target: EditTarget?) {
        if (target == null) {
            finish()
            return
        }
        if (target is CalendarEventTarget) {
            val intent = Intent()
            intent.putExtra("calendar_event_id", target.eventId())
            intent.putExtra("date", target.date?.time)
            setResult(RESULT_OK, intent)
        } else if (target is ReminderTarget) {
            val intent = Intent()
            intent.putExtra("calendar_event_id", target.eventId())
            setResult(RESULT_OK, intent)
        }
        finish()
    }

    /**
     * Creates the output location first. The capture intent is sent only if that location exists;
     * otherwise a toast is shown and nothing is launched.
     */
    fun launchCamera() {
        cameraImageUri = ImageFiles.createCameraImageUri(this)
        if (cameraImageUri != null) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
            imageCaptureLauncher.launch(intent)
            return
        }
        Toast.makeText(this, "Failed to create URI", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the alarm choices for slot index, using the week_start_at setting as dayStart. For an
     * all-day event, the slot's current option is turned into a time, using the start date or, if
     * there is none, now. That hour and minute seed WeekdayLabels.allDayOptions, and the picker is
     * created with mode 1. Every other case uses WeekdayLabels.options with mode 0. A null option
     * is listed as default_string.
     */
    fun showAlarmPicker(index: Int, allDay: Boolean) {
        if (editor.type == ItemType.PIYOLOG_EVENT && allDay) {
            var time: Date? = null
            // An index outside 1 to 3 has no current option and falls through to the 9:00 default.
            val currentItem: AlarmOption? = when (index) {
                1 -> alarmItem1.option
                2 -> alarmItem2.option
                3 -> alarmItem3.option
                else -> null
            }
            if (currentItem != null) {
                val base = editor.startDate ?: Date()
                time = currentItem.alarmDate(base, true)
            }
            // 未設定のときは 9:00 を初期選択にする
            val selectedHour = if (time != null) DateUtils.getHour(time) else 9
            val selectedMin = if (time != null) DateUtils.getMinute(time) else 0

            val dayStart = AppSettings.getInt(this, "week_start_at", 1)
            val items = WeekdayLabels.allDayOptions(dayStart, selectedHour, selectedMin)
            val entries = items.map {
                if (it != null) it.label(this, true, editor.type, true) else getString(R.string.default_string)
            }

            AlertDialog.Builder(this).setTitle(getString(R.string.notification_cycle)).setItems(
                entries.toTypedArray(),
                ItemPickListener(items, this, dayStart, index, 1)
            ).show()
            return
        }
        val dayStart = AppSettings.getInt(this, "week_start_at", 1)
        val items = WeekdayLabels.options(dayStart)
        val entries = items.map {
            if (it != null) it.label(this, false, editor.type, false) else getString(R.string.default_string)
        }
        AlertDialog.Builder(this).setTitle(getString(R.string.notification_cycle)).setItems(
            entries.toTypedArray(),
            ItemPickListener(items, this, dayStart, index, 0)
        ).show()
    }

    /**
     * When the permission is denied and a rationale should be shown, an explanation screen opens
     * instead of the system prompt. The rationale flag is false both before the first request and
     * after the user has blocked further prompts; in those cases the request is sent and the
     * system decides whether to prompt.
     */
    fun checkCameraPermission() {
        when (checkSelfPermission(Manifest.permission.CAMERA)) {
            PackageManager.PERMISSION_GRANTED -> launchCamera()
            PackageManager.PERMISSION_DENIED -> {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    val intent = Intent(this, ExternalStoragePermitActivity::class.java)
                    startActivity(intent)
                } else {
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }

            else -> cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * An unchanged form closes immediately. Otherwise the user must confirm the discard. The
     * cancel button has a null listener, so it only dismisses the dialog and keeps the form open.
     */
    fun confirmClose() {
        if (!edited) {
            finish()
            return
        }
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage(getString(R.string.discard_changes))
        alertBuilder.setPositiveButton(R.string.discard, DialogClickListener(this, 2))
            .setNegativeButton(R.string.cancel, null).show()
    }

    fun pickImage() {
        // On Android 13 and later, the system photo picker is used, and it needs no storage
        // permission. Older versions use ACTION_PICK on external images, after the same granted,
        // rationale or request branching used for the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val intent = Intent(MediaStore.ACTION_PICK_IMAGES)
            intent.type = "image/*"
            imagePickerLauncher.launch(intent)
            return
        }
        // check permitted
        when (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PackageManager.PERMISSION_GRANTED -> {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                imagePickerLauncher.launch(intent)
            }

            PackageManager.PERMISSION_DENIED -> {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // open permission notify dialog
                    val newActivity = Intent(this@EditCalendarItemActivity, ExternalStoragePermitActivity::class.java)
                    startActivity(newActivity)

                } else {
                    storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }

            else -> storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * The two checks are independent, so one call can both request POST_NOTIFICATIONS (Android 13
     * and later) and show the exact-alarm dialog (Android 12 and later). The dialog appears only
     * when AlarmManager reports that exact alarms cannot be scheduled.
     */
    fun ensureNotificationPermission() {
        val sdkInt = Build.VERSION.SDK_INT
        // Android 13 POST_NOTIFICATIONS
        if (sdkInt >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Android 12 SCHEDULE_EXACT_ALARM
        if (sdkInt >= Build.VERSION_CODES.S) {
            val am = getSystemService(
                ALARM_SERVICE
            ) as AlarmManager
            if (!am.canScheduleExactAlarms()) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.alert_reminder)
                    .setPositiveButton("OK", DialogClickListener(this, 3))
                    .setNegativeButton(R.string.cancel, null)
                    .create().show()
            }
        }
    }

    // update recurrence section
    fun applyRecurrenceRule(a: RecurrenceRule) {
        // Replaces all rules with this single rule, marks the form as edited, so closing will ask
        // for confirmation, then redraws the recurrence section.
        Log.d("EditCalendar", "Update Rule: " + a.describe(this))
        edited = true
        editor.rules.clear()
        editor.rules.add(a)
        refreshRecurrenceSection()
    }


    /**
     * First copies the first rule into the existing item objects, then rebuilds the section with
     * the same membership rules as onCreate. refresh runs last, so the adapter sees the final
     * list.
     */
    fun refreshRecurrenceSection() {
        recurrenceItem.rule = editor.rules.firstOrNull()
        recurrenceEndItem.enabled = editor.rules.firstOrNull()?.endDate != null
        recurrenceEndDateItem.date = editor.rules.firstOrNull()?.endDate
        recurrenceSection.clear()
        recurrenceSection.add(recurrenceItem)
        if (editor.rules.isNotEmpty()) {
            recurrenceSection.add(recurrenceEndItem)
        }
        if (editor.rules.firstOrNull()?.endDate != null) {
            recurrenceSection.add(recurrenceEndDateItem)
        }
        recurrenceSection.refresh()
    }

    /**
     * Re-reads the options from the editor, because a change of type or all-day setting can change
     * them. Reminders always get allDay false. The section is then rebuilt with the slot chaining
     * rule.
     */
    fun refreshAlarmSection() {
        // reflect list to each alarms
        Log.d("Calendar", "update alarm section")
        val options = editor.alarmOptions(AppSettings.getInt(this, "week_start_at", 1))
        alarmItem1.option = options.firstOrNull()
        alarmItem1.allDay = if (editor.type == ItemType.PIYOLOG_EVENT) editor.allDay else false
        alarmItem1.type = editor.type
        alarmItem2.option = if (options.size >= 2) options[1] else null
        alarmItem2.allDay = if (editor.type == ItemType.PIYOLOG_EVENT) editor.allDay else false
        alarmItem2.type = editor.type
        alarmItem3.option = if (options.size >= 3) options[2] else null
        alarmItem3.allDay = if (editor.type == ItemType.PIYOLOG_EVENT) editor.allDay else false
        alarmItem3.type = editor.type
        alarmSection.clear()
        alarmSection.add(alarmItem1)
        if (alarmItem1.isSet()) {
            alarmSection.add(alarmItem2)
        }
        if (alarmItem2.isSet()) {
            alarmSection.add(alarmItem3)
        }
        alarmSection.refresh()
    }

    /**
     * Changes only editor fields; the screen shows them only after setupItems or a refresh method
     * rebuilds the sections. For an all-day event, the start moves to the start of its day and the
     * end moves to the last second of its day: 14:30 becomes 00:00, then 00:00 the next day, then
     * 23:59:59 on the original day. A reminder has its end removed and all-day cleared.
     */
    fun applyTypeDefaults() {
        if (editor.type == ItemType.PIYOLOG_EVENT && editor.allDay) {
            editor.startDate = DateUtils.startOfDay(editor.startDate)
            // 終了日はその日の最後の秒にする
            val calendar = GregorianCalendar()
            calendar.time = editor.endDate
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            calendar.add(Calendar.SECOND, -1)
            editor.endDate = calendar.time
        }
        if (editor.type == ItemType.PIYOLOG_REMINDER) {
            editor.endDate = null
            editor.allDay = false
        }
    }

    /**
     * Creates fresh date items from the current editor values for the current type and swaps them
     * into dateSection. After a type switch, the newly needed lateinit items get assigned here.
     * The alarm slots are refreshed at the end because their allDay and type values come from the
     * editor.
     */
    fun setupItems() {
        if (editor.type == ItemType.PIYOLOG_EVENT) {
            // replace all day item
            allDayItem = AllDayItem(editor.allDay, allDayListener)
            startDateItem = StartDateItem(
                editor.allDay,
                editor.startDate ?: AppUtil.currentDate(),
                startDateListener,
                startTimeListener
            )
            endDateItem = EndDateItem(
                editor.allDay,
                editor.endDate ?: editor.startDate ?: AppUtil.currentDate(),
                endDateListener,
                endTimeListener
            )

            dateSection.clear()
            dateSection.add(allDayItem)
            dateSection.add(startDateItem)
            dateSection.add(endDateItem)
            dateSection.refresh()
        } else if (editor.type == ItemType.PIYOLOG_REMINDER) {
            // Reminder
            reminderDateItem = ReminderDateItem(
                editor.startDate ?: AppUtil.currentDate(),
                reminderDateListener
            )
            reminderTimeItem = ReminderTimeItem(
                editor.startDate ?: AppUtil.currentDate(),
                reminderTimeListener
            )

            // set date section
            dateSection.clear()
            dateSection.add(reminderDateItem)
            dateSection.add(reminderTimeItem)
            dateSection.refresh()
        }
        // reset alarm section
        refreshAlarmSection()
    }

    // Done ボタン可否
    // - 写真プレビュー処理中は押下不可
    // - 既存項目の編集時はタイトルがある場合のみ押下可能
    fun updateDoneButton() {
        if (pendingPhoto != null) {
            doneButton.isEnabled = false
            doneButton.alpha = 0.5f
            return
        }
        // For a new item, the button stays enabled even with an empty title. Both disabled paths
        // also dim the button to alpha 0.5.
        val hasTitle = editor.title.length > 0
        var enable = true
        if (editor.target != null) {
            enable = hasTitle
        }
        doneButton.isEnabled = enable
        if (enable) {
            doneButton.alpha = 1.0f
            return
        }
        doneButton.alpha = 0.5f
    }

    companion object {
        @JvmField
        val DEFAULT_FLAG = 0

        /**
         * Applies a returned rule only when the result is RESULT_OK, data is present and a
         * RecurrenceRule is stored under result_rule. A cancel or a missing rule leaves the
         * editor's rules unchanged.
         */
        @JvmStatic
        fun handleRuleResult(activity: EditCalendarItemActivity, result: ActivityResult) {
            if (result.resultCode == RESULT_OK) {
                Log.d("EditCalendar", "Rule OK")
                val intent = result.data
                if (intent != null) {
                    // Android 13 and later use the typed getParcelableExtra overload. Older
                    // versions only have the untyped overload, which is deprecated from Android 13
                    // on.
                    val rule: RecurrenceRule? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra("result_rule", RecurrenceRule::class.java)
                    } else {
                        intent.getParcelableExtra<RecurrenceRule>("result_rule")
                    }
                    if (rule != null) {
                        activity.applyRecurrenceRule(rule)
                    }
                }
            }
        }
    }
}
