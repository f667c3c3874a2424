/*
 * Searches the selected baby's event records or diary entries, groups the matches by month into an
 * expandable list, and either returns the chosen day to the caller or opens an editor for it. All
 * search state lives in one SearchConditions object: onCreate loads it, onDestroy saves it, and
 * every control writes into it and then calls refreshSearch. refreshSearch picks searchEvents or
 * searchDiaries by scope, and a Realm change listener reruns the same search after any commit.
 * Diary rows can also take a photo or video: the popup menu stores the target date in editingDate,
 * then the flow passes through a permission check, an external activity, onActivityResult, an
 * upload, and finally a Realm transaction that writes the returned URL. A progress dialog brackets
 * each upload through onConfirm and onCancel, and is deferred while the activity is paused.
 */
package jp.co.mivavio.piyolog.search

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.exifinterface.media.ExifInterface
import app.billing.PurchaseManager
import app.common.ActionLogger
import app.common.AppSettings
import app.common.DateUtils
import app.common.IconThemeManager
import app.common.Localizer
import app.common.MediaTypes
import app.input2.DiaryInputDialogFragment
import app.input2.EditEventDialogFragment
import app.input2.ProgressDialogFragment
import com.drew.metadata.exif.ExifIFD0Directory
import app.image.ImageFiles
import com.drew.imaging.ImageMetadataReader
import io.realm.Case
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.Sort
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.ExternalStoragePermitActivity
import jp.co.mivavio.piyolog.CameraPermitActivity
import jp.co.mivavio.piyolog.PhotoViewActivity
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.SelectThumbActivity
import jp.co.mivavio.piyolog.VideoReadyActivity
import com.drew.metadata.Metadata
import app.model.BabyEvent
import app.model.DataManager
import app.model.DiaryEntry
import app.model.EventType
import app.search.PeriodSearchDialogFragment
import app.search.SearchConditions
import app.search.SearchEventExpandableAdapter
import app.search.SearchFilterDialogFragment
import app.search.SearchDiaryExpandableAdapter
import app.search.SearchSection
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Date

/**
 * Implements the filter, period and BaseActivity listener callbacks, so the dialogs it shows
 * report straight back to this instance and change searchCondition.
 */
class SearchActivity : BaseActivity(),
    SearchFilterDialogFragment.OnFilterChangedListener,
    TextWatcher,
    PeriodSearchDialogFragment.PeriodSelectionListener,
    BaseActivity.Listener {

    /**
     * Request codes for startActivityForResult, routed in onActivityResult. REQUEST_PICK_PHOTO and
     * REQUEST_PICK_IMAGES share one branch that checks the returned URI's media type, so pickVideo
     * reuses them. REQUEST_PICK_VIDEO is the result of the thumbnail selection screen, not of a
     * picker.
     */
    private val REQUEST_CAMERA_CAPTURE = 1001
    private val REQUEST_PICK_PHOTO = 1002
    private val REQUEST_PICK_VIDEO = 1004
    private val REQUEST_PICK_IMAGES = 1006
    /**
     * Codes passed to requestPermissions; the photo and video pickers pass separate codes so their
     * requests can be told apart.
     */
    private val REQUEST_CAMERA_PERMISSION = 2001
    private val REQUEST_STORAGE_PERMISSION = 2002
    private val REQUEST_PHOTO_PERMISSION = 2003
    private val REQUEST_VIDEO_PERMISSION = 2004
    /**
     * The one mutable search state that every handler shares. Scope 0 means records and any other
     * value means diaries. rangeStart and rangeEnd are yyyymmdd integers and are used only while
     * active is true.
     */
    private val searchCondition = SearchConditions()

    /**
     * Opens the edit dialog for a single event; reached from onListItemClicked when the scope is
     * records.
     */
    private fun showEventEditor(event: BabyEvent) {
        val dialog = EditEventDialogFragment.newInstance()
        dialog.setEvent(event)
        dialog.show(supportFragmentManager, "EventEdit")
    }

    /**
     * Shared failure toast for every upload path: unreadable image, null upload URL or server
     * error.
     */
    private fun showSendImageError() {
        Toast.makeText(this, R.string.piyolog_image_failed_to_send_image, Toast.LENGTH_SHORT).show()
    }

    /**
     * Bound in onCreate after setContentView; reading any of these before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var babyNameLayout: ViewGroup
    lateinit var babyNameTextView: TextView
    lateinit var babySexImageView: ImageView
    lateinit var babyAgeTextView: TextView
    lateinit var recordButton: Button
    lateinit var diaryButton: Button
    lateinit var listView: ExpandableListView
    lateinit var filterButton: Button
    lateinit var periodButton: Button
    lateinit var searchView: EditText
    lateinit var filterEventScrollView: HorizontalScrollView
    lateinit var filterEventLayout: LinearLayout
    lateinit var countTextView: TextView

    /**
     * Kept so that click callbacks can map a group and child position back to the underlying item.
     * Each search replaces only the adapter for its own scope, so the other field can still point
     * at an older result.
     */
    private var eventAdapter: SearchEventExpandableAdapter? = null
    private var diaryAdapter: SearchDiaryExpandableAdapter? = null
    /**
     * Diary date (yyyymmdd) that the next uploaded media attaches to. It is set from the popup
     * menu, kept across recreation, and read by saveDiaryMemo and saveDiaryMemoPair, which skip
     * null and 0.
     */
    private var editingDate: Int? = null
    /**
     * MediaStore row that the camera writes into. It is kept in the saved state because the
     * activity can be recreated while the camera app is in front, and it is deleted if the capture
     * is cancelled.
     */
    private var photoUri: Uri? = null
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * While paused is true, onConfirm does not show its dialog and sets progressPending instead;
     * onResume then replays onConfirm, so the progress dialog appears once the activity is visible
     * again.
     */
    private var paused = false
    private var progressPending = false
    /**
     * Holds the exact listener instance so that onDestroy can remove the same object it
     * registered.
     */
    private var realmChangeListener: RealmChangeListener<Realm>? = null

    /**
     * The age is computed only when birthdayValue is nonzero, and otherwise stays empty. The
     * stored age_notation value 0 selects formatAge and any other value selects
     * formatAgeAlternate, both measured against the current time.
     */
    private fun updateBabyHeader() {
        val baby = DataManager.getInstance().getSelectedBaby(this)
        val now = Date()
        var age = ""
        if (baby.birthdayValue != 0) {
            val prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE)
            val notation = prefs.getInt("age_notation", 0)
            age = if (notation == 0) {
                DateUtils.formatAge(baby.birthdayDate, now)
            } else {
                DateUtils.formatAgeAlternate(baby.birthdayDate, now)
            }
        }
        babyNameTextView.text = baby.nicknameValue
        babySexImageView.setImageResource(IconThemeManager.instance.getSexDrawableId(this, baby.sexEnum))
        babyAgeTextView.text = age
    }

    /**
     * Rebuilds the summary row from scratch on each call. The row is hidden only when no period is
     * active and no event type is filtered; otherwise it shows a period label followed by one icon
     * per filtered type.
     */
    private fun updateFilterSummary() {
        filterEventLayout.removeAllViews()
        if (!searchCondition.active && searchCondition.filterTypes.size == 0) {
            filterEventScrollView.visibility = View.GONE
            return
        }
        filterEventScrollView.visibility = View.VISIBLE
        // Splits each yyyymmdd integer with integer arithmetic: /10000 gives the year, (/100)%100
        // gives the month and %100 gives the day. These are passed to formatFullDate. With no
        // active period, a fixed label is shown instead.
        val periodText = if (searchCondition.active) {
            val start = searchCondition.rangeStart
            val end = searchCondition.rangeEnd
            val startDate = Localizer.getInstance().formatFullDate(start / 10000, (start / 100) % 100, start % 100)
            val endDate = Localizer.getInstance().formatFullDate(end / 10000, (end / 100) % 100, end % 100)
            "$startDate ~ $endDate"
        } else {
            "全期間"
        }
        val label = TextView(this)
        label.text = "$periodText:"
        label.setTextColor(Color.WHITE)
        filterEventLayout.addView(label)
        // Icons follow the order of filterTypes. Switching tabs clears that list, so in diary
        // scope only the period label appears.
        for (type in searchCondition.filterTypes) {
            val icon = ImageView(this)
            icon.setImageResource(IconThemeManager.instance.getMiniDetailDrawableId(icon.context, type))
            filterEventLayout.addView(icon)
        }
    }

    /**
     * Type filtering applies only inside searchEvents, so the filter button is hidden in diary
     * scope. The summary row is rebuilt because a tab switch also clears the filter types.
     */
    private fun updateTabSelection() {
        // Scope 0 searches records, any other value searches diaries.
        if (searchCondition.scope == 0) {
            recordButton.isSelected = true
            diaryButton.isSelected = false
            filterButton.visibility = View.VISIBLE
        } else {
            recordButton.isSelected = false
            diaryButton.isSelected = true
            filterButton.visibility = View.GONE
        }
        updateFilterSummary()
    }

    /**
     * The end padding region, width minus totalPaddingEnd, holds the compound drawable. Touches
     * there return true, so the field neither moves the cursor nor takes focus, and the callback
     * fires only on ACTION_UP. Touches anywhere else return false and edit normally.
     */
    fun EditText.onEndDrawableClicked(onClicked: (EditText) -> Unit) {
        setOnTouchListener { view, event ->
            if (view is EditText) {
                if (event.x >= view.width - view.totalPaddingEnd) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        onClicked(this)
                    }
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * A null list keeps the current filter. Because the filter button is visible only in record
     * scope, this always reruns the event search directly rather than going through refreshSearch,
     * after syncing the query from the text field.
     */
    override fun onFilterChanged(types: ArrayList<EventType>?) {
        if (types != null) {
            searchCondition.filterTypes = types
        }
        updateFilterSummary()
        searchCondition.query = searchView.text.toString()
        searchEvents(searchCondition.query)
    }

    /**
     * The range is stored even when active is false; the queries and the summary row then ignore
     * it.
     */
    override fun onPeriodSelected(active: Boolean, startDate: Int, endDate: Int) {
        searchCondition.active = active
        searchCondition.rangeStart = startDate
        searchCondition.rangeEnd = endDate
        updateFilterSummary()
        refreshSearch()
    }

    /**
     * Besides handling a dialog cancel, this is called from every upload completion path. It
     * clears the pending flag so that a later onResume does not reopen a dialog for an upload that
     * has already finished.
     */
    override fun onCancel() {
        progressPending = false
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Called just before each upload starts. If the activity is paused, only progressPending is
     * set, and onResume calls this again.
     */
    override fun onConfirm() {
        if (paused) {
            progressPending = true
            return
        }
        progressPending = false
        val message = getString(R.string.activity_setup_baby_register_progress)
        progressDialog = ProgressDialogFragment.newInstance(message)
        progressDialog?.show(supportFragmentManager, "progress")
    }

    /**
     * The TextWatcher methods are empty, so typing alone never searches. A search runs only on
     * Enter, the clear icon, a tab switch, a dialog result, a baby switch or a Realm change.
     */
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Capture starts only when the permission is already granted; otherwise the check requests it
     * or shows an explanation, and the user has to tap again.
     */
    private fun launchCamera() {
        checkCameraPermission()
    }

    /**
     * Creates the MediaStore row first so the camera app writes the full-size photo to a URI this
     * activity owns. onActivityResult then uploads from that URI, or deletes it on cancel.
     */
    private fun capturePhoto() {
        photoUri = createImageUri()
        if (photoUri != null) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            startActivityForResult(intent, REQUEST_CAMERA_CAPTURE)
        } else {
            Toast.makeText(this, "Failed to create URI", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shown instead of the system prompt when shouldShowRequestPermissionRationale is true.
     */
    private fun openCameraPermitActivity() {
        val intent = Intent(applicationContext, CameraPermitActivity::class.java)
        startActivity(intent)
    }

    private fun openStoragePermitActivity() {
        val intent = Intent(applicationContext, ExternalStoragePermitActivity::class.java)
        startActivity(intent)
    }

    /**
     * From API 33, the stored preference use_external_photo_picker (default false) selects the
     * gallery ACTION_PICK, which needs READ_MEDIA_IMAGES. Otherwise the system photo picker is
     * used and no permission is checked. Below API 33, READ_EXTERNAL_STORAGE is required. A false
     * check ends the call after it has started a request.
     */
    private fun pickPhoto() {
        val intent: Intent
        val requestCode: Int
        if (Build.VERSION.SDK_INT >= 33) {
            val prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE)
            if (prefs.getBoolean("use_external_photo_picker", false)) {
                if (!checkPermission(Manifest.permission.READ_MEDIA_IMAGES, REQUEST_PHOTO_PERMISSION)) {
                    return
                }
                intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                requestCode = REQUEST_PICK_PHOTO
            } else {
                intent = Intent(MediaStore.ACTION_PICK_IMAGES)
                intent.type = "image/*"
                requestCode = REQUEST_PICK_IMAGES
            }
        } else {
            if (!checkStoragePermission(REQUEST_PHOTO_PERMISSION)) {
                return
            }
            intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            requestCode = REQUEST_PICK_PHOTO
        }
        startActivityForResult(intent, requestCode)
    }

    /**
     * Mirrors pickPhoto with the video collection and READ_MEDIA_VIDEO. It reuses the photo
     * request codes, and onActivityResult recognises the video by its media type and sends it to
     * the thumbnail selection screen.
     */
    private fun pickVideo() {
        val intent: Intent
        val requestCode: Int
        if (Build.VERSION.SDK_INT >= 33) {
            val prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE)
            if (prefs.getBoolean("use_external_photo_picker", false)) {
                if (!checkPermission(Manifest.permission.READ_MEDIA_VIDEO, REQUEST_VIDEO_PERMISSION)) {
                    return
                }
                intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                requestCode = REQUEST_PICK_PHOTO
            } else {
                intent = Intent(MediaStore.ACTION_PICK_IMAGES)
                intent.type = "video/*"
                requestCode = REQUEST_PICK_IMAGES
            }
        } else {
            if (!checkStoragePermission(REQUEST_VIDEO_PERMISSION)) {
                return
            }
            intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            requestCode = REQUEST_PICK_PHOTO
        }
        startActivityForResult(intent, requestCode)
    }

    /**
     * Returns the EXIF orientation tag, which defaults to ORIENTATION_NORMAL (1) when the tag is
     * absent. Any exception, including a stream that cannot be opened, returns 0, and uploadImage
     * takes 0 as its signal to try the metadata reader instead.
     */
    private fun readExifOrientation(context: Context, uri: Uri): Int {
        return try {
            val input = context.contentResolver.openInputStream(uri)
            input.use {
                ExifInterface(BufferedInputStream(it))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * Opens its own stream, separate from the EXIF read, and closes it in finally whether or not
     * parsing succeeds. A FileNotFoundException leaves input null, and the parse then fails into
     * the generic catch, which leaves metadata null.
     */
    private fun getOrientationFromMetadata(uri: Uri): Int {
        Log.d("PiyoLogImage", "get orientation by metadata")
        var metadata: Metadata? = null
        var input: InputStream? = null
        try {
            input = contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        try {
            metadata = ImageMetadataReader.readMetadata(BufferedInputStream(input))
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            input?.close()
        }
        val orientation = 0
        if (metadata != null) {
            // The directory is looked up but not read; the orientation stays 0.
            metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
            Log.d("PiyoLogImage", "orientation from metadata : $orientation")
        } else {
            Log.d("PiyoLogImage", "no metadata")
        }
        return orientation
    }

    /**
     * Fires on every commit to this Realm, including the writes from saveDiaryMemo, so each change
     * rebuilds the adapter and collapses nothing, because all groups are expanded again.
     */
    private fun registerRealmListener() {
        realmChangeListener = RealmChangeListener<Realm> { refreshSearch() }
        DataManager.getInstance().realm.addChangeListener(realmChangeListener!!)
    }

    /**
     * There are three outcomes. Denied with a rationale opens the explanation screen and never
     * captures. Denied without one shows the system request. Granted captures immediately. The
     * else branch covers any other return value with a request.
     */
    private fun checkCameraPermission() {
        val permission = Manifest.permission.CAMERA
        when (checkSelfPermission(permission)) {
            PackageManager.PERMISSION_DENIED -> {
                if (shouldShowRequestPermissionRationale(permission)) {
                    openCameraPermitActivity()
                } else {
                    requestPermissions(arrayOf(permission), REQUEST_CAMERA_PERMISSION)
                }
            }
            PackageManager.PERMISSION_GRANTED -> {
                capturePhoto()
            }
            else -> {
                requestPermissions(arrayOf(permission), REQUEST_CAMERA_PERMISSION)
            }
        }
    }

    /**
     * Returns true only when the permission is already granted. Every false result has already
     * either requested the permission or opened the explanation screen.
     */
    private fun checkStoragePermission(requestCode: Int): Boolean {
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        when (checkSelfPermission(permission)) {
            PackageManager.PERMISSION_DENIED -> {
                if (shouldShowRequestPermissionRationale(permission)) {
                    openStoragePermitActivity()
                } else {
                    requestPermissions(arrayOf(permission), requestCode)
                }
                return false
            }
            PackageManager.PERMISSION_GRANTED -> {
                return true
            }
            else -> {
                requestPermissions(arrayOf(permission), requestCode)
                return false
            }
        }
    }

    /**
     * Same structure as checkStoragePermission for any permission string; the rationale case opens
     * the storage explanation activity for whichever permission was passed in.
     */
    private fun checkPermission(permission: String, requestCode: Int): Boolean {
        when (checkSelfPermission(permission)) {
            PackageManager.PERMISSION_DENIED -> {
                if (shouldShowRequestPermissionRationale(permission)) {
                    openStoragePermitActivity()
                } else {
                    requestPermissions(arrayOf(permission), requestCode)
                }
                return false
            }
            PackageManager.PERMISSION_GRANTED -> {
                return true
            }
            else -> {
                requestPermissions(arrayOf(permission), requestCode)
                return false
            }
        }
    }

    /**
     * Clears the count first and re-reads the query from the text field, so results always match
     * what is on screen, whatever triggered the refresh.
     */
    private fun refreshSearch() {
        countTextView.text = ""
        searchCondition.query = searchView.text.toString()
        if (searchCondition.scope == 0) {
            searchEvents(searchCondition.query)
        } else {
            searchDiaries(searchCondition.query)
        }
    }

    /**
     * Shows entries newest first by date, with createdAt breaking ties, so entries from the same
     * month come out next to each other, which the grouping loop below depends on.
     */
    private fun searchDiaries(query: String) {
        val baby = DataManager.getInstance().getSelectedBaby(this)
        val base = baby.dailyRecordList.where().equalTo("deleted", false).sort(
            arrayOf("date", "createdAt"),
            arrayOf(Sort.DESCENDING, Sort.DESCENDING)
        )
        // The result is not reassigned; this relies on each RealmQuery condition being added to
        // the same query object. Both bounds are inclusive yyyymmdd comparisons.
        if (searchCondition.active) {
            base.greaterThanOrEqualTo("date", searchCondition.rangeStart)
                .lessThanOrEqualTo("date", searchCondition.rangeEnd)
        }
        // A non-empty query matches a case-insensitive substring of the diary text only, so
        // entries that have only an image are left out. With an empty query, the grouped condition
        // drops days that have neither text nor an image.
        val diaries = if (query.length > 0) {
            base.contains("diary", query, Case.INSENSITIVE).findAll()
        } else {
            base.beginGroup().notEqualTo("diary", "").or().notEqualTo("imageUrl", "").endGroup().findAll()
        }
        // Builds one section per run of equal year and month. For results in months A, A, B: the
        // first item starts the run (count 1, index 1); the second increments (count 2, index 2);
        // the third closes A as start 0, count 2, then starts B at start 2, count 1. The flush
        // below adds B. lastYear 0 marks "no item yet".
        var lastYear = 0
        var lastMonth = 0
        var count = 0
        var startIndex = 0
        var index = 0
        val sections = ArrayList<SearchSection>()
        for (diary in diaries) {
            val year = diary.year
            val month = diary.month
            if (lastYear == 0) {
                lastMonth = month
                count++
            } else if (lastYear == year && lastMonth == month) {
                count++
                index++
                continue
            } else {
                val section = SearchSection()
                section.year = lastYear
                section.month = lastMonth
                section.count = count
                section.startIndex = startIndex
                sections.add(section)
                count = 1
                startIndex = index
                lastMonth = month
            }
            lastYear = year
            index++
        }
        // Adds the last open run; with no results lastYear stays 0 and the section list is empty.
        if (lastYear > 0) {
            val section = SearchSection()
            section.year = lastYear
            section.month = lastMonth
            section.count = count
            section.startIndex = startIndex
            sections.add(section)
        }
        val adapter = SearchDiaryExpandableAdapter(diaries, sections, query)
        // Returns the tapped entry's year, month and day to the caller and closes the activity.
        // The callback reads diaryAdapter, which is assigned below before the list can be tapped.
        adapter.childClickListener = (object : SearchDiaryExpandableAdapter.OnChildClickListener {
            override fun onChildClick(groupPosition: Int, childPosition: Int) {
                val entry = diaryAdapter?.getDayLog(groupPosition, childPosition)
                if (entry != null) {
                    val intent = Intent()
                    intent.putExtra("year", entry.year)
                    intent.putExtra("month", entry.month)
                    intent.putExtra("day", entry.day)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        })
        // Opens the viewer for media that is already attached. Entries without an image do
        // nothing. A two-URL entry treats the second URL as the video and the first as its poster
        // image; a single URL opens the photo viewer, titled with the formatted diary date.
        adapter.childActionListener = (object : SearchDiaryExpandableAdapter.OnChildActionListener {
            override fun onChildAction(groupPosition: Int, childPosition: Int) {
                val entry = adapter.getDayLog(groupPosition, childPosition) ?: return
                if (!entry.hasImage()) {
                    return
                }
                if (entry.hasTwoImages()) {
                    val videoUrl: String = entry.secondImageUrl
                    if (videoUrl.length > 0) {
                        val intent = Intent(this@SearchActivity, VideoReadyActivity::class.java)
                        intent.putExtra("video_url", videoUrl)
                        intent.putExtra("image_url", entry.firstImageUrl)
                        intent.putExtra("modified_at", entry.modifiedAt)
                        startActivity(intent)
                    }
                } else {
                    val imageUrl: String = entry.firstImageUrl
                    if (imageUrl.length > 0) {
                        val intent = Intent(applicationContext, PhotoViewActivity::class.java)
                        intent.putExtra("title", Localizer.getInstance().formatDate(DateUtils.dateFromInt(entry.date), false))
                        intent.putExtra("image_url", imageUrl)
                        startActivity(intent)
                    }
                }
            }

            // Offers ways to attach new media. The first menu item, id -1, is a disabled header
            // showing the current photo quality label. Premium users get the menu that includes
            // video and always see the enable toast. Other users see the disable toast when the
            // attach count is a multiple of 10, including 0. The count is read before this tap is
            // logged.
            override fun onChildActionWithView(groupPosition: Int, childPosition: Int, actionView: View) {
                val menu = PopupMenu(this@SearchActivity, actionView)
                menu.menu.add(0, -1, 0, AppSettings.getPhotoQuality(this@SearchActivity).getLabel(this@SearchActivity))
                menu.menu.getItem(0).isEnabled = false
                if (PurchaseManager.getInstance().isPremium()) {
                    menu.menuInflater.inflate(R.menu.camera_video_menu, menu.menu)
                } else {
                    menu.menuInflater.inflate(R.menu.camera_menu, menu.menu)
                }
                menu.show()
                if (PurchaseManager.getInstance().isPremium()) {
                    Toast.makeText(this@SearchActivity, R.string.video_toast_enable_attach, Toast.LENGTH_LONG).show()
                } else if (ActionLogger.getActionCount(this@SearchActivity, "attach_image") % 10 == 0) {
                    Toast.makeText(this@SearchActivity, R.string.video_toast_disable_attach, Toast.LENGTH_LONG).show()
                }
                ActionLogger.logActionWithTime(this@SearchActivity, "attach_image")
                // The entry is captured when the menu opens; editingDate is set only after an item
                // is chosen. A null entry gives a null editingDate, which the save methods ignore.
                val entry = adapter.getDayLog(groupPosition, childPosition)
                menu.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.menu_camera -> {
                            editingDate = entry?.date
                            launchCamera()
                        }
                        R.id.menu_photo_library -> {
                            editingDate = entry?.date
                            pickPhoto()
                        }
                        R.id.menu_video_library -> {
                            editingDate = entry?.date
                            pickVideo()
                        }
                    }
                    true
                }
            }
        })
        adapter.rowClickListener = (object : SearchDiaryExpandableAdapter.OnRowClickListener {
            override fun onRowClick(groupPosition: Int, childPosition: Int) {
                onListItemClicked(groupPosition, childPosition)
            }
        })
        // The group click listener returns true to consume the tap, so groups cannot collapse, and
        // every group is expanded after each rebuild.
        listView.setAdapter(adapter)
        diaryAdapter = adapter
        listView.setOnGroupClickListener { parent, v, groupPosition, id -> true }
        for (i in 0 until adapter.groupCount) {
            listView.expandGroup(i)
        }
        countTextView.text = String.format(getString(R.string.format_search_result_count), diaries.size)
    }

    /**
     * Builds its query by reassignment, starting from non-deleted events sorted by datetime2 and
     * then createdAt, both descending.
     */
    private fun searchEvents(query: String) {
        val baby = DataManager.getInstance().getSelectedBaby(this)
        var base = baby.eventList.where().equalTo("deleted", false).sort(
            arrayOf("datetime2", "createdAt"),
            arrayOf(Sort.DESCENDING, Sort.DESCENDING)
        )
        // Converts the yyyymmdd range to milliseconds as a half-open interval, from the start of
        // the first day up to the start of the day after the last. An event late on the end day is
        // therefore included, and one at midnight after it is not.
        if (searchCondition.active) {
            val start = DateUtils.startOfDay(DateUtils.dateFromInt(searchCondition.rangeStart)).time
            val end = DateUtils.addDays(
                DateUtils.startOfDay(DateUtils.dateFromInt(searchCondition.rangeEnd)),
                1
            ).time
            base = base.greaterThanOrEqualTo("datetime2", start).lessThan("datetime2", end)
        }
        if (query.length > 0) {
            base = base.contains("memo", query, Case.INSENSITIVE)
        }
        // An empty filter means all types. Otherwise typeRawValue must equal one of the selected
        // raw values.
        if (searchCondition.filterTypes.size > 0) {
            val types = ArrayList<Int>()
            for (type in searchCondition.filterTypes) {
                types.add(type.getRawValue())
            }
            base = base.`in`("typeRawValue", types.toTypedArray())
        }
        val events = base.findAll()
        var lastYear = 0
        var lastMonth = 0
        var count = 0
        var startIndex = 0
        var index = 0
        val sections = ArrayList<SearchSection>()
        // Same month-run grouping as searchDiaries, using yearPart and monthPart from the
        // datetime-sorted results.
        for (event in events) {
            val year = event.yearPart
            val month = event.monthPart
            if (lastYear == 0) {
                lastMonth = month
                count++
            } else if (lastYear == year && lastMonth == month) {
                count++
                index++
                continue
            } else {
                val section = SearchSection()
                section.year = lastYear
                section.month = lastMonth
                section.count = count
                section.startIndex = startIndex
                sections.add(section)
                count = 1
                startIndex = index
                lastMonth = month
            }
            lastYear = year
            index++
        }
        if (lastYear > 0) {
            val section = SearchSection()
            section.year = lastYear
            section.month = lastMonth
            section.count = count
            section.startIndex = startIndex
            sections.add(section)
        }
        // Only the adapter's child click is wired here; tapping an event returns its day to the
        // caller and finishes, just as in diary scope.
        val adapter = SearchEventExpandableAdapter(events, sections, query)
        adapter.setOnChildClickListener(object : SearchEventExpandableAdapter.OnChildClickListener {
            override fun onChildClick(groupPosition: Int, childPosition: Int) {
                val event = eventAdapter?.eventAt(groupPosition, childPosition)
                if (event != null) {
                    val intent = Intent()
                    intent.putExtra("year", event.yearPart)
                    intent.putExtra("month", event.monthPart)
                    intent.putExtra("day", event.dayPart)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        })
        listView.setAdapter(adapter)
        eventAdapter = adapter
        listView.setOnGroupClickListener { parent, v, groupPosition, id -> true }
        for (i in 0 until adapter.groupCount) {
            listView.expandGroup(i)
        }
        countTextView.text = String.format(getString(R.string.format_search_result_count), events.size)
    }

    /**
     * Uses the current scope to decide which adapter to consult, so it has to be called only while
     * that scope's adapter is the one shown.
     */
    private fun onListItemClicked(groupPosition: Int, childPosition: Int) {
        Log.d("Search", "ListClicked")
        if (searchCondition.scope == 0) {
            val event = eventAdapter?.eventAt(groupPosition, childPosition)
            if (event != null) {
                showEventEditor(event)
            }
        } else {
            val entry = diaryAdapter?.getDayLog(groupPosition, childPosition)
            if (entry != null) {
                openDiaryEditor(entry)
            }
        }
    }

    /**
     * Looks up the non-deleted entry for editingDate. If there is none, it returns without
     * writing, so the uploaded image stays unattached. Inside one transaction it replaces
     * imageUrl, stamps the current time as the modified time and resets the minor version to 0.
     */
    private fun saveDiaryMemo(imageUrl: String) {
        val date = editingDate
        if (date != null && date != 0) {
            val entry = DataManager.getInstance().getSelectedBaby(applicationContext).dailyRecordList.where()
                .equalTo("date", editingDate)
                .equalTo("deleted", false)
                .findFirst() ?: return
            val realm = DataManager.getInstance().realm
            realm.beginTransaction()
            entry.setImageUrl(imageUrl)
            entry.resetModifiedAt(Date().time)
            entry.setMinorVersion(0)
            realm.commitTransaction()
        }
    }

    /**
     * Stores the image and video URLs as one comma-joined string in the same imageUrl field, image
     * first, with the same timestamp and version updates as saveDiaryMemo.
     */
    private fun saveDiaryMemoPair(imageUrl: String, videoUrl: String) {
        val date = editingDate
        if (date != null && date != 0) {
            val entry = DataManager.getInstance().getSelectedBaby(applicationContext).dailyRecordList.where()
                .equalTo("date", editingDate)
                .equalTo("deleted", false)
                .findFirst() ?: return
            val realm = DataManager.getInstance().realm
            realm.beginTransaction()
            entry.setImageUrl("$imageUrl,$videoUrl")
            entry.resetModifiedAt(Date().time)
            entry.setMinorVersion(0)
            realm.commitTransaction()
        }
    }

    /**
     * The thumbnail image is not rotated (rotation 0). Quality defaults to MIDDLE and becomes
     * VERY_HIGH for premium users whose stored premium_photo flag (default true) is set. The whole
     * video is read into memory. A null stream returns silently, and the progress dialog opens
     * only after all local preparation succeeds.
     */
    private fun uploadVideoDiary(imageUri: Uri, videoUri: Uri) {
        try {
            val input = contentResolver.openInputStream(imageUri) ?: return
            val bitmap = BitmapFactory.decodeStream(BufferedInputStream(input))
            input.close()
            if (bitmap == null) {
                showSendImageError()
                return
            }
            var quality = ImageFiles.ImageQuality.MIDDLE
            if (PurchaseManager.getInstance().isPremium()) {
                val prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE)
                if (prefs.getBoolean("premium_photo", true)) {
                    quality = ImageFiles.ImageQuality.VERY_HIGH
                }
            }
            val resized = ImageFiles.resizeAndRotate(bitmap, quality.getMaxSize(), 0)
            val thumb = ImageFiles.createThumbnail(resized)
            val userKey = DataManager.getInstance().userId
            val imageName = ImageFiles.createFileName()
            val thumbName = ImageFiles.thumbnailName(imageName)
            val videoName = ImageFiles.newFileName("mp4")
            val videoInput = contentResolver.openInputStream(videoUri) ?: return
            val videoBytes = videoInput.readBytes()
            videoInput.close()
            onConfirm()
            ImageFiles.getUploader().uploadVideo(
                userKey, resized, imageName, videoBytes, videoName,
                object : ImageFiles.VideoUploadListener {
                    // onCancel runs first, so the dialog closes on every outcome. Both URLs are
                    // required before the local copies are saved and the pair is written to the
                    // diary.
                    override fun onComplete(imageUrl: String?, videoUrl: String?) {
                        this@SearchActivity.onCancel()
                        if (imageUrl == null) {
                            showSendImageError()
                            return
                        }
                        if (videoUrl == null) {
                            showSendImageError()
                            return
                        }
                        Log.d("PiyoLogImage", "on complete : $imageUrl")
                        Log.d("PiyoLogImage", "on complete : $videoUrl")
                        ImageFiles.saveImage(this@SearchActivity, resized, imageName)
                        ImageFiles.saveImage(this@SearchActivity, thumb, thumbName)
                        saveDiaryMemoPair(imageUrl, videoUrl)
                    }

                    override fun onServerError() {
                        Log.d("PiyoLogImage", "on server error")
                        this@SearchActivity.onCancel()
                        showSendImageError()
                    }
                }
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Maps EXIF orientation to a clockwise rotation: 3 gives 180, 6 gives 90 and 8 gives 270, and
     * every other value, including 1 and the mirrored codes, gives 0. For example, a photo tagged
     * 6 is rotated 90 degrees before resizing. The quality choice matches uploadVideoDiary.
     */
    private fun uploadImage(uri: Uri) {
        try {
            val input = contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(BufferedInputStream(input))
            input?.close()
            var orientation = readExifOrientation(this, uri)
            if (orientation == 0) {
                orientation = getOrientationFromMetadata(uri)
            }
            var rotation = 0
            when (orientation) {
                3 -> rotation = 180
                6 -> rotation = 90
                8 -> rotation = 270
                else -> rotation = 0
            }
            var quality = ImageFiles.ImageQuality.MIDDLE
            if (PurchaseManager.getInstance().isPremium()) {
                val prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE)
                if (prefs.getBoolean("premium_photo", true)) {
                    quality = ImageFiles.ImageQuality.VERY_HIGH
                }
            }
            val resized = ImageFiles.resizeAndRotate(bitmap, quality.getMaxSize(), rotation)
            val thumb = ImageFiles.createThumbnail(resized)
            val userKey = DataManager.getInstance().userId
            val imageName = ImageFiles.createFileName()
            val thumbName = ImageFiles.thumbnailName(imageName)
            Log.d("PiyoLogImage", "thumb : $thumbName")
            onConfirm()
            ImageFiles.getUploader().uploadImage(
                userKey, resized, imageName,
                object : ImageFiles.ImageUploadListener {
                    // Closes the progress dialog before checking the result. Only a non-null URL
                    // leads to saving the full image and thumbnail locally and then attaching the
                    // URL to the diary entry.
                    override fun onComplete(imageUrl: String?) {
                        this@SearchActivity.onCancel()
                        if (imageUrl == null) {
                            showSendImageError()
                            return
                        }
                        Log.d("PiyoLogImage", "on complete : $imageUrl")
                        ImageFiles.saveImage(this@SearchActivity, resized, imageName)
                        ImageFiles.saveImage(this@SearchActivity, thumb, thumbName)
                        saveDiaryMemo(imageUrl)
                    }

                    override fun onServerError() {
                        Log.d("PiyoLogImage", "on server error")
                        this@SearchActivity.onCancel()
                        showSendImageError()
                    }
                }
            )
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            showSendImageError()
        } catch (e: IOException) {
            e.printStackTrace()
            showSendImageError()
        }
    }

    /**
     * Invalid videos return silently. The thumbnail selection screen is expected to return
     * video_uri and thumb_uri extras, which onActivityResult reads under REQUEST_PICK_VIDEO.
     */
    private fun openVideoTrimmer(uri: Uri) {
        if (!ImageFiles.isValidVideo(this, uri)) {
            return
        }
        val intent = Intent(this, SelectThumbActivity::class.java)
        intent.putExtra("video_uri", uri.toString())
        startActivityForResult(intent, REQUEST_PICK_VIDEO)
    }

    /**
     * The display name is made unique by the current time in milliseconds. insert returns null
     * when the row cannot be created, and capturePhoto handles that case with a toast.
     */
    private fun createImageUri(): Uri? {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo_" + System.currentTimeMillis() + ".jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera")
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * The dialog receives the baby id, the entry's date and its current text; EditDiaryCallback
     * ignores both outcomes, so this activity does no follow-up of its own.
     */
    private fun openDiaryEditor(entry: DiaryEntry) {
        Log.d("Search", "EditDiary")
        val baby = DataManager.getInstance().getSelectedBaby(this)
        val dialog = DiaryInputDialogFragment.newInstance(baby.babyIdValue, entry.date, entry.diary)
        dialog.setListener(EditDiaryCallback())
        dialog.show(supportFragmentManager, "EditDiary")
    }

    /**
     * A nested class rather than an inner one, so it holds no reference to the activity.
     */
    private class EditDiaryCallback : DiaryInputDialogFragment.DiaryInputListener {
        override fun onDiarySaved(diary: String) {
        }

        override fun onCancelled() {
        }
    }

    /**
     * On a successful capture, uploads from photoUri; on cancel, deletes the row created
     * beforehand so that no empty image is left in the gallery. A picked URI is checked as an
     * image first, then as a video, and anything else gets a toast. super is called for every
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CAMERA_CAPTURE) {
            if (resultCode == RESULT_OK) {
                if (photoUri != null) {
                    uploadImage(photoUri!!)
                }
            } else if (photoUri != null) {
                contentResolver.delete(photoUri!!, null, null)
                photoUri = null
            }
        } else if (requestCode == REQUEST_PICK_PHOTO || requestCode == REQUEST_PICK_IMAGES) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return
                }
                val uri = data.data ?: return
                if (MediaTypes.isImage(this, uri)) {
                    uploadImage(uri)
                    return
                }
                if (MediaTypes.isVideo(this, uri)) {
                    openVideoTrimmer(uri)
                    return
                }
                Toast.makeText(this, "It's not image data.", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == REQUEST_PICK_VIDEO) {
            if (resultCode == RESULT_OK) {
                val intent = data!!
                val videoUri = Uri.parse(intent.getStringExtra("video_uri"))
                val thumbUri = Uri.parse(intent.getStringExtra("thumb_uri"))
                uploadVideoDiary(thumbUri, videoUri)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Restores editingDate and photoUri before anything else so that an upload result delivered
     * after recreation still has its target. A missing editingDate reads as 0, which the save
     * methods treat as none.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        if (savedInstanceState != null) {
            editingDate = savedInstanceState.getInt("imageEditingDate", 0)
            photoUri = savedInstanceState.getParcelable<Uri>("photoUri")
        }
        babyNameLayout = findViewById(R.id.baby_name_layout)
        babyNameTextView = findViewById(R.id.baby_name_text)
        babySexImageView = findViewById(R.id.baby_sex_image_view)
        babyAgeTextView = findViewById(R.id.baby_age_text)
        recordButton = findViewById(R.id.search_record_button)
        diaryButton = findViewById(R.id.search_diary_button)
        listView = findViewById(R.id.list_view)
        filterButton = findViewById(R.id.filter_button)
        periodButton = findViewById(R.id.period_button)
        searchView = findViewById(R.id.search_view)
        countTextView = findViewById(R.id.count_text_view)
        filterEventScrollView = findViewById(R.id.filter_event_scroll_view)
        filterEventLayout = findViewById(R.id.filter_event_layout)
        filterEventLayout.removeAllViews()
        recordButton.isSelected = true
        // Load has to come before setText and updateTabSelection so the field, the tabs and the
        // summary show the saved state. updateTabSelection then overrides the default selection
        // set just above according to scope.
        searchCondition.load(applicationContext)
        searchView.setText(searchCondition.query)
        updateTabSelection()
        updateBabyHeader()
        filterButton.setOnClickListener {
            val dialog = SearchFilterDialogFragment.newInstance(searchCondition.filterTypes)
            dialog.show(supportFragmentManager, "filter_dialog")
        }
        // The dialog always opens with inactive, zeroed values instead of the current period.
        periodButton.setOnClickListener {
            val dialog = PeriodSearchDialogFragment.newInstance(false, 0, 0)
            dialog.show(supportFragmentManager, "period_dialog")
        }
        searchView.addTextChangedListener(this)
        // Returns false, so the EditText still handles the key itself after the refresh.
        searchView.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard()
                refreshSearch()
            }
            false
        }
        searchView.onEndDrawableClicked {
            it.text.clear()
            hideKeyboard()
            refreshSearch()
        }
        // Switching baby goes through recreateIfChanged; if that returns true the handler stops,
        // and otherwise the header and the results are refreshed for the new baby.
        babyNameLayout.setOnClickListener {
            if (DataManager.getInstance().switchToNextBaby(applicationContext)) {
                if (recreateIfChanged()) {
                    return@setOnClickListener
                }
                updateBabyHeader()
                refreshSearch()
            }
        }
        // Returns false, so the tap is not consumed here.
        listView.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            Log.d("Search", "onClildClicked")
            onListItemClicked(groupPosition, childPosition)
            false
        }
        // Ignores a tap on the tab that is already selected. Switching scope clears the type
        // filter because it only means something for events.
        recordButton.setOnClickListener {
            if (it.isSelected) {
                return@setOnClickListener
            }
            searchCondition.scope = 0
            searchCondition.filterTypes.clear()
            updateTabSelection()
            refreshSearch()
        }
        diaryButton.setOnClickListener {
            if (it.isSelected) {
                return@setOnClickListener
            }
            searchCondition.scope = 1
            searchCondition.filterTypes.clear()
            updateTabSelection()
            refreshSearch()
        }
        val closeButton = findViewById<TextView>(R.id.close_button)
        closeButton.setOnClickListener { finish() }
        // The first search runs before the listener is registered, so the list is filled once by
        // this call and afterwards by changes.
        refreshSearch()
        registerRealmListener()
    }

    /**
     * Saves the conditions for the next launch and removes the listener, so the Realm no longer
     * calls refreshSearch on a destroyed activity.
     */
    override fun onDestroy() {
        searchCondition.save(applicationContext)
        super.onDestroy()
        if (realmChangeListener != null) {
            DataManager.getInstance().realm.removeChangeListener(realmChangeListener!!)
        }
        realmChangeListener = null
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    /**
     * paused is cleared before the pending check so that onConfirm shows the dialog instead of
     * deferring it again.
     */
    override fun onResume() {
        paused = false
        super.onResume()
        if (progressPending) {
            onConfirm()
        }
    }

    /**
     * editingDate is written only when it is non-null; onCreate reads a missing key back as 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (editingDate != null) {
            outState.putInt("imageEditingDate", editingDate!!)
        }
        outState.putParcelable("photoUri", photoUri)
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Finds every case-insensitive occurrence and advances one character after each match, so
         * overlapping matches are kept: in "aaa" with query "aa", spans cover [0,2) and [1,3). An
         * empty query returns the text unstyled. Each match gets its own span object, because
         * setting an already attached span again would only move it.
         */
        fun highlightQuery(string: String, query: String, highlightColor: Int): SpannableString {
            val spannable = SpannableString(string)
            if (query.length == 0) {
                return spannable
            }
            val positions = ArrayList<Int>()
            var index = 0
            while (index < string.length) {
                index = string.indexOf(query, index, true)
                if (index == -1) {
                    break
                }
                positions.add(index)
                index++
            }
            for (pos in positions) {
                val span = BackgroundColorSpan(highlightColor)
                spannable.setSpan(span, pos, pos + query.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannable
        }
    }
}
