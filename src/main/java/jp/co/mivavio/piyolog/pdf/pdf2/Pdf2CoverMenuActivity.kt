/*
 * Lets the user set up the cover page of a PDF log for the currently selected baby: a background
 * pattern, a character or photo frame, and four text fields (title, date range, name, birthday).
 * Every change is written into the shared `coverData`, saved to preferences under the baby's id,
 * and followed by `refreshAll`, which re-renders the cover preview and redraws the selection
 * highlights. A photo frame takes a chain of steps: a tile click records the wanted shape in
 * `design`, `launchImagePicker` checks permissions for the SDK level and picks an image through a
 * launcher for that shape, the image goes to the photo design screen, and the bytes it returns are
 * stored in a private file named by `designFileName`. `baby` must be loaded in `onCreate` before
 * anything saves or renders, and `design` must still hold the shape when the design result
 * arrives.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import app.common.MediaTypes
import app.input2.ImagePreviewDialogFragment
import app.model.Baby
import app.model.DataManager
import app.pdf.BabyLogPage
import app.pdf.PdfCoverSettings
import app.pdf.PdfCoverSettings.CoverCharacter
import app.pdf.PdfCoverSettings.CoverDesign
import app.pdf.PdfPageRenderer
import app.pdf.binding.CoverMenuBinding
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.ExternalStoragePermitActivity
import jp.co.mivavio.piyolog.R
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date

// ============================================================
//  COVER MENU Activity
// ============================================================
class Pdf2CoverMenuActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any view is used; touching it earlier throws because it is
     * lateinit.
     */
    private lateinit var binding : CoverMenuBinding

    /**
     * Read from the "from" intent extra as epoch milliseconds; a missing extra gives Date(0).
     * Together with `to`, it feeds the rendered page and the subtitle hint.
     */
    lateinit var from: Date
    lateinit var to: Date
    /**
     * Photo shape the user last tapped, kept apart from coverData.character, which changes only
     * after a photo result is stored. Null until a photo tile is tapped, and while it is null the
     * picker launches nothing.
     */
    private var design: CoverCharacter? = null
    /**
     * Last rendered cover page. It stays null until renderPreview runs, and onPreviewClick does
     * nothing while it is null.
     */
    private var previewBitmap: Bitmap? = null
    lateinit var baby: Baby
    /**
     * Single settings object that every handler changes. It is loaded in onCreate and saved
     * through saveCoverData.
     */
    val coverData = PdfCoverSettings()

    // LAUNCHER

    private val designResultLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if(result.resultCode == Activity.RESULT_OK) {
            // 呼び出し先のactivityからの結果
            val intent = result.data

            // A cancelled design screen or an empty result leaves the current cover unchanged.
            if(intent != null) {
                // Falls back to code 0 when the extra is missing, and that code is then passed to
                // fromCode.
                val design = intent.getIntExtra("design", 0)
                val image = intent.getByteArrayExtra("image")

                // Nothing is stored unless the design screen returned image bytes.
                if(image != null) {
                    // デザインの設定
                    val designType = CoverCharacter.Factory.fromCode(design)

                     // イメージの設定
                    val filename = designFileName()
                    // The file name comes from the `design` field, not from the returned code, so
                    // the tapped shape and the returned design are expected to match.
                    try {
                        // MODE_PRIVATE replaces any existing file of that name, so each baby keeps
                        // one circle photo and one square photo. For example, baby id 12 with a
                        // circle gives "12-circle.jpg".
                        val outputStream = openFileOutput(filename, MODE_PRIVATE)
                        // `use` closes the stream even when the write throws.
                        outputStream.use { it.write(image) }

                        // 設定の保存
                        coverData.character = designType
                        // Settings change only after the write succeeds. On an exception, the
                        // cover keeps its previous character and photo, and nothing is saved.
                        coverData.circlePhotoName = filename
                        saveCoverData()

                        // Re-renders the preview so the new photo shows at once.
                        refreshAll()
                    } catch (e: FileNotFoundException) {
                        // Write failures are only logged, and the user sees no message.
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
    /**
     * Sends the picked image and the shape code to Pdf2PhotoDesignActivity. Its result comes back
     * through designResultLauncher.
     */
    private fun openPhotoDesign(data: Uri, type: CoverCharacter) {
        val intent = Intent(this, Pdf2PhotoDesignActivity::class.java).apply {
            putExtra("design", type.code)
            putExtra("uri", data)
        }
        designResultLauncher.launch(intent)
    }

    /**
     * Builds the photo file name from the baby id plus a suffix for the pending shape. For
     * example, id 7 with PHOTO_SQUARE1 gives "7-square.jpg", and a null `design` gives "7.jpg".
     */
    private fun designFileName(): String {
        val id = baby.babyId
        val suffix = when (design) {
            CoverCharacter.PHOTO_CIRCLE1 -> "-circle"
            CoverCharacter.PHOTO_SQUARE1 -> "-square"
            else -> ""
        }
        return "$id$suffix.jpg"
    }

    /**
     * Storage check for devices below Android 13. It returns true only when access is already
     * granted. Otherwise it opens the explanation screen or requests the permission, and returns
     * false so the caller stops; on grant, permissionPermitLauncher starts the picker again.
     */
    private fun checkReadStoragePermission(): Boolean {
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        when (checkSelfPermission(permission)) {
            PackageManager.PERMISSION_GRANTED -> {
                return true
            }
            PackageManager.PERMISSION_DENIED -> {
                if (shouldShowRequestPermissionRationale(permission)) {
                    // When a rationale is due, the explanation screen is shown instead of a new
                    // request.
                    PermitActivity()
                    return false
                }
            }
        }

        // Reached when access is denied and no rationale is due.
        permissionPermitLauncher.launch(permission)
        return false
    }

    /**
     * Opens ExternalStoragePermitActivity without waiting for a result.
     */
    private fun PermitActivity() {
        startActivity(Intent(this, ExternalStoragePermitActivity::class.java))
    }

    /**
     * Takes the picked image for the circle frame. A separate launcher per shape keeps the shape
     * tied to the pick.
     */
    private val circlePhotoLauncher = registerForActivityResult(
        StartActivityForResult()) {result: ActivityResult ->
        if(result.resultCode == Activity.RESULT_OK) {
            // 呼び出し先のactivityからの結果
            val intent = result.data

            // A cancelled pick or a result without a URI is silently ignored.
            if(intent?.data != null){
                val data: Uri = intent.data!!
                // Non-image content is rejected with a toast before reaching the design screen.
                if (MediaTypes.isImage(this, data)) {
                    openPhotoDesign(data, CoverCharacter.PHOTO_CIRCLE1)
                } else {
                    Toast.makeText(this, "It's not image data.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Same flow as circlePhotoLauncher, for the square frame.
     */
    private val squarePhotoLauncher = registerForActivityResult(
        StartActivityForResult()) {result: ActivityResult ->
        if(result.resultCode == Activity.RESULT_OK) {
            // 呼び出し先のactivityからの結果
            val intent = result.data

            if(intent?.data != null){
                val data: Uri = intent.data!!
                if (MediaTypes.isImage(this, data)) {
                    openPhotoDesign(data, CoverCharacter.PHOTO_SQUARE1)
                } else {
                    Toast.makeText(this, "It's not image data.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // permission
    private val permissionPermitLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Handle permission requests

        if (it) {
            // On grant, the picker starts again; `design` still holds the pending shape, so the
            // right launcher is used.
            launchImagePicker()
        } else {
            // On refusal, the explanation screen opens instead.
            PermitActivity()
        }
    }

    // permission
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // Handle permission requests
        var permitResult = true
        // Every requested permission must be granted. Because permitResult starts true, an empty
        // result map counts as granted.
        for (permission in permissions) {
            if (!permission.value) {
                permitResult = false
            }
        }
        if (permitResult) {
            launchImagePicker()
        } else {
            PermitActivity()
        }
    }

    /**
     * Chooses the pick intent by SDK level and a stored preference, and returns early whenever a
     * permission request is still pending.
     */
    private fun launchImagePicker() {
        val intent: Intent
        // Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 新しい写真選択オプション
            val userGS = getSharedPreferences("PiyoLogData", MODE_PRIVATE)
            // "use_external_photo_picker" in the "PiyoLogData" preferences defaults to false,
            // which selects the system photo picker; that picker needs no storage permission here.
            // True selects the gallery pick, which needs READ_MEDIA_IMAGES first.
            val usePickerV2 = userGS.getBoolean("use_external_photo_picker", false)
            if (usePickerV2) {
                val permission = Manifest.permission.READ_MEDIA_IMAGES
                // If the permission is not granted yet, this call stops here and
                // permissionLauncher's callback calls this method again.
                if (!ensurePermission(permission)) {
                    // 許可状況を確認してパーミッションが許可されていなければ、ここで処理を終了する
                    return
                }
                intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            } else {
                // The system photo picker, limited to images.
                intent = Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                    type = "image/*"
                }
            }
        } else {
            // 写真読み取り許可を取得する
            if (!checkReadStoragePermission()) {
                // A permission request or the explanation screen is pending, so the picker is not
                // opened now.
                return
            }
            intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }

        // Only the two photo shapes launch a picker; a null or other `design` does nothing.
        when(design) {
            CoverCharacter.PHOTO_CIRCLE1 -> circlePhotoLauncher.launch(intent)
            CoverCharacter.PHOTO_SQUARE1 -> squarePhotoLauncher.launch(intent)
            else -> { /* NOP */ }
        }
    }

    /**
     * Returns true only when already granted. Otherwise it either opens the explanation screen or
     * requests the permission through permissionLauncher, and returns false in both cases.
     */
    private fun ensurePermission(permission: String): Boolean {
        // このパーミッションが許可されているかどうかを確認する
        when (checkSelfPermission(permission)) {
            PackageManager.PERMISSION_GRANTED -> {
                // 許可されている場合は処理を終了し、成功を返す
                return true
            }
            PackageManager.PERMISSION_DENIED -> {
                if (shouldShowRequestPermissionRationale(permission)) {
                    // パーミッションのリクエストを促されたけれど拒否されている場合はパーミッション許可Activityを起動する
                    PermitActivity()
                    return false
                } else {
                    // パーミッションのリクエストを促されていない場合は実施を促す
                    permissionLauncher.launch(arrayOf(permission))
                }
            }
            else -> {
                // Any other check result also triggers a request.
                permissionLauncher.launch(arrayOf(permission))
            }
        }
        return false
    }

    // onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        // The steps below depend on each other: `baby` must exist before loading preferences and
        // rendering, and the views must be inflated before refreshAll.
        super.onCreate(savedInstanceState)

        // 設定値の受け取り
        from = Date(intent.getLongExtra("from", 0))
        // Same as `from`: a missing extra gives Date(0).
        to = Date(intent.getLongExtra("to", 0))
        binding = CoverMenuBinding.inflate(layoutInflater)
        // Provides the babyId used for the preference key and the photo file names.
        baby = DataManager.getInstance().getSelectedBaby(this)

        // 保存されたデータの読み込み
        coverData.loadFromPreferences(this, baby.babyId)

        // main 画面のセットアップ
        setContentView(binding.root)

        // tool bar のセットアップ
        binding.topBar.also { actionBar ->
            setSupportActionBar(actionBar)
            // The toolbar was just set as the action bar, so the support action bar is not null
            // here.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled((true))
            supportActionBar!!.setTitle(R.string.activity_pdf_menu_cover)
        }

        // 表紙のモックアップを作成する
        refreshAll()

        // 既定値をヒントとして表示する
        val factory = PdfCoverSettings.Factory
        // Hints show the computed default text. Whenever a field is blank, its "default" view is
        // highlighted instead of the edit layout.
        binding.subtitleEditText.hint =
            factory.getDateRangeText(
                this,
                from, to)
        // The name default view shows the baby's nickname.
        binding.nameDefaultText.text = baby.nicknameValue
        binding.nameEditText.hint = baby.nicknameValue
        binding.birthdayEditText.hint = factory.getBirthdayText(this, baby)

        // 保存された値の表示
        binding.titleEditText.setText(coverData.title)
        // Saved values are filled in before the TextWatchers are attached, so this initial setText
        // does not fire them.
        binding.subtitleEditText.setText(coverData.dateRange)
        binding.nameEditText.setText(coverData.name)
        binding.birthdayEditText.setText(coverData.birthday)

        // パターンの選択
        binding.topDefaultView.setOnClickListener { onDefaultPatternClick(it) }
        // Each pattern tile saves its pattern and refreshes at once.
        binding.topSpaceView.setOnClickListener { onSpacePatternClick(it) }
        binding.topLeafView.setOnClickListener { onLeafPatternClick(it) }
        // アクターの選択
        binding.piyo1View.setOnClickListener { onPiyoNormalClick(it) }
        // Character tiles save at once. Photo tiles first go through the picker chain.
        binding.piyo2View.setOnClickListener { onPiyoBabyClick(it) }
        binding.circlePhotoView.setOnClickListener { onCircleDesignClick(it) }
        binding.squarePhotoView.setOnClickListener { onSquareDesignClick(it) }

        // Title
        binding.titleDefaultText.setOnClickListener { onTitleClear(it) }
        // Tapping the edit area commits the typed text as the title.
        binding.titleEditLayout.setOnClickListener { onTitleConfirm(it) }
        // Each keystroke updates coverData.title and its highlight but does not save or re-render.
        // Saving happens on tap, on Done, or on focus change.
        binding.titleEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Blank text becomes null, so the default title view is highlighted.
                if(s.isNullOrBlank()) {
                    coverData.title = null
                } else {
                    coverData.title = s.toString()
                }
                updateTitleSelection()
            }
        })
        // The Done key commits and saves.
        binding.titleEditText.setOnEditorActionListener { v, actionId, event ->
            onTitleEditorAction(v, actionId, event)
        }
        // Leaving the field commits the text, and any focus change saves and re-renders.
        binding.titleEditText.setOnFocusChangeListener { v, hasFocus ->
            onTitleFocusChange(v, hasFocus)
        }

        // Subtitle
        binding.subtitleDefaultText.setOnClickListener { onSubtitleClear(it) }
        binding.subtitleEditLayout.setOnClickListener { onSubtitleConfirm(it) }
        // Same keystroke handling as the title, applied to dateRange.
        binding.subtitleEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s.isNullOrBlank()) {
                    coverData.dateRange = null
                } else {
                    coverData.dateRange = s.toString()
                }
                updateSubtitleSelection()
            }
        })
        binding.subtitleEditText.setOnEditorActionListener { v, actionId, event ->
            onSubtitleEditorAction(v, actionId, event)
        }
        binding.subtitleEditText.setOnFocusChangeListener { v, hasFocus ->
            onSubtitleFocusChange(v, hasFocus)
        }

        // Name
        binding.nameDefaultText.setOnClickListener { onNameClear(it) }
        binding.nameEditLayout.setOnClickListener { onNameConfirm(it) }
        // Same keystroke handling as the title, applied to name.
        binding.nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s.isNullOrBlank()) {
                    coverData.name = null
                } else {
                    coverData.name = s.toString()
                }
                updateNameSelection()
            }
        })
        binding.nameEditText.setOnEditorActionListener { v, actionId, event ->
            onNameEditorAction(v, actionId, event)
        }
        binding.nameEditText.setOnFocusChangeListener { v, hasFocus ->
            onNameFocusChange(v, hasFocus)
        }

        // birthday
        binding.birthdayDefaultText.setOnClickListener { onBirthdayClear(it) }
        binding.birthdayEditLayout.setOnClickListener { onBirthdayConfirm(it) }
        // Same keystroke handling as the title, applied to birthday.
        binding.birthdayEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s.isNullOrBlank()) {
                    coverData.birthday = null
                } else {
                    coverData.birthday = s.toString()
                }
                updateBirthdaySelection()
            }
        })
        binding.birthdayEditText.setOnEditorActionListener { v, actionId, event ->
            onBirthdayEditorAction(v, actionId, event)
        }
        binding.birthdayEditText.setOnFocusChangeListener { v, hasFocus ->
            onBirthdayFocusChange(v, hasFocus)
        }

        // preview

        binding.previewImage.setOnClickListener { onPreviewClick(it) }
    }

    // menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation just finishes; each change has already been saved.
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Persists under the current baby's id, the same key used for loading in onCreate.
     */
    private fun saveCoverData() {
        coverData.saveToPreferences(this, baby.babyId)
    }

    /**
     * Builds the whole page set synchronously and keeps only the first page as the cover preview.
     * This runs on every refresh.
     */
    private fun renderPreview() {
        val page = BabyLogPage(this, baby, coverData, from, to)
        val renderer = PdfPageRenderer(this, page)
        val pages = renderer.generatePages()
        previewBitmap = pages.first()
        binding.previewImage.setImageBitmap(previewBitmap)
    }

    /**
     * Re-renders first, then redraws every highlight from coverData, so all controls match the
     * saved state.
     */
    private fun refreshAll() {
        renderPreview()
        updatePatternSelection()
        updateDesignSelection()
        updateTitleSelection()
        updateSubtitleSelection()
        updateNameSelection()
        updateBirthdaySelection()
    }

    /**
     * Clears all three tiles, then highlights the one that matches; an unmatched pattern returns
     * early and leaves none selected.
     */
    private fun updatePatternSelection() {
        binding.topDefaultView.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        binding.topSpaceView.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        binding.topLeafView.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)

        val target = when (coverData.design) {
            CoverDesign.DEFAULT -> binding.topDefaultView
            CoverDesign.SPACE -> binding.topSpaceView
            CoverDesign.LEAF -> binding.topLeafView
            else -> return
        }
        target.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
    }

    /**
     * Same reset-then-highlight rule for the four character tiles.
     */
    private fun updateDesignSelection() {
        binding.piyo1View.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        binding.piyo2View.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        binding.circlePhotoView.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        binding.squarePhotoView.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)

        val target = when (coverData.character) {
            CoverCharacter.PIYO_NORMAL -> binding.piyo1View
            CoverCharacter.PIYO_BABY -> binding.piyo2View
            CoverCharacter.PHOTO_CIRCLE1 -> binding.circlePhotoView
            CoverCharacter.PHOTO_SQUARE1 -> binding.squarePhotoView
            else -> return
        }
        target.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
    }

    /**
     * Exactly one of the default view and the edit layout is highlighted: the default when the
     * title is null or blank, the edit layout otherwise.
     */
    private fun updateTitleSelection() {
        if (coverData.title.isNullOrBlank()) {
            binding.titleDefaultText.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
            binding.titleEditLayout.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        } else {
            binding.titleDefaultText.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
            binding.titleEditLayout.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
        }
    }

    private fun updateSubtitleSelection() {
        if (coverData.dateRange.isNullOrBlank()) {
            binding.subtitleDefaultText.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
            binding.subtitleEditLayout.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        } else {
            binding.subtitleDefaultText.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
            binding.subtitleEditLayout.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
        }
    }

    private fun updateNameSelection() {
        if (coverData.name.isNullOrBlank()) {
            binding.nameDefaultText.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
            binding.nameEditLayout.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        } else {
            binding.nameDefaultText.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
            binding.nameEditLayout.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
        }
    }

    private fun updateBirthdaySelection() {
        if (coverData.birthday.isNullOrBlank()) {
            binding.birthdayDefaultText.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
            binding.birthdayEditLayout.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
        } else {
            binding.birthdayDefaultText.setBackgroundResource(R.drawable.shape_pdf_cover_not_selected)
            binding.birthdayEditLayout.setBackgroundResource(R.drawable.shape_pdf_cover_selected)
        }
    }

    /**
     * Saves and refreshes at once, because tiles have no separate confirm step.
     */
    private fun selectPattern(pattern: CoverDesign) {
        coverData.design = pattern
        saveCoverData()
        refreshAll()
    }

    /**
     * Used only by the two character tiles; photo shapes reach coverData.character through
     * designResultLauncher.
     */
    private fun selectDesign(character: CoverCharacter) {
        coverData.character = character
        saveCoverData()
        refreshAll()
    }

    private fun onDefaultPatternClick(v: View?) {
        selectPattern(CoverDesign.DEFAULT)
    }

    private fun onSpacePatternClick(v: View?) {
        selectPattern(CoverDesign.SPACE)
    }

    private fun onLeafPatternClick(v: View?) {
        selectPattern(CoverDesign.LEAF)
    }

    private fun onPiyoNormalClick(v: View?) {
        selectDesign(CoverCharacter.PIYO_NORMAL)
    }

    private fun onPiyoBabyClick(v: View?) {
        selectDesign(CoverCharacter.PIYO_BABY)
    }

    /**
     * The shape is stored before the picker starts, because the launcher choice and later
     * designFileName both read it.
     */
    private fun onCircleDesignClick(v: View?) {
        design = CoverCharacter.PHOTO_CIRCLE1
        launchImagePicker()
    }

    private fun onSquareDesignClick(v: View?) {
        design = CoverCharacter.PHOTO_SQUARE1
        launchImagePicker()
    }

    private fun onTitleClear(v: View?) {
        coverData.title = null
        saveCoverData()
        refreshAll()
    }
    /**
     * Stores the raw text even when it is blank, as an empty string; updateTitleSelection still
     * treats that as default.
     */
    private fun onTitleConfirm(v: View?) {
        coverData.title = binding.titleEditText.text.toString()
        saveCoverData()
        refreshAll()
    }

    /**
     * Returns false, so the action is not consumed and the framework's default handling still
     * runs.
     */
    private fun onTitleEditorAction(tv: TextView, id: Int, event: KeyEvent?): Boolean {
        when (id) {
            IME_ACTION_DONE -> {
                coverData.title = binding.titleEditText.text.toString()
                saveCoverData()
                refreshAll()
            }
        }
        return false
    }

    /**
     * Text is copied only on focus loss, but saving and re-rendering happen on focus gain too.
     */
    private fun onTitleFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            coverData.title = binding.titleEditText.text.toString()
        }
        saveCoverData()
        refreshAll()
    }

    private fun onSubtitleClear(v: View?) {
        coverData.dateRange = null
        saveCoverData()
        refreshAll()
    }

    private fun onSubtitleConfirm(v: View?) {
        coverData.dateRange = binding.subtitleEditText.text.toString()
        saveCoverData()
        refreshAll()
    }

    /**
     * Done-key commit for the subtitle, mirroring the title handler.
     */
    private fun onSubtitleEditorAction(tv: TextView, id: Int, event: KeyEvent?): Boolean {
        when (id) {
            IME_ACTION_DONE -> {
                coverData.dateRange = binding.subtitleEditText.text.toString()
                saveCoverData()
                refreshAll()
            }
        }
        return false
    }

    /**
     * Same focus rule as the title: copy on loss, save and refresh either way.
     */
    private fun onSubtitleFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            coverData.dateRange = binding.subtitleEditText.text.toString()
        }
        saveCoverData()
        refreshAll()
    }

    private fun onNameClear(v: View?) {
        coverData.name = null
        saveCoverData()
        refreshAll()
    }

    private fun onNameConfirm(v: View?) {
        coverData.name = binding.nameEditText.text.toString()
        saveCoverData()
        refreshAll()
    }

    /**
     * Done-key commit for the name, mirroring the title handler.
     */
    private fun onNameEditorAction(tv: TextView, id: Int, event: KeyEvent?): Boolean {
        when (id) {
            IME_ACTION_DONE -> {
                coverData.name = binding.nameEditText.text.toString()
                saveCoverData()
                refreshAll()
            }
        }
        return false
    }

    /**
     * Same focus rule as the title, applied to the name.
     */
    private fun onNameFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            coverData.name = binding.nameEditText.text.toString()
        }
        saveCoverData()
        refreshAll()
    }

    private fun onBirthdayClear(v: View?) {
        coverData.birthday = null
        saveCoverData()
        refreshAll()
    }

    private fun onBirthdayConfirm(v: View?) {
        coverData.birthday = binding.birthdayEditText.text.toString()
        saveCoverData()
        refreshAll()
    }

    /**
     * Done-key commit for the birthday, mirroring the title handler.
     */
    private fun onBirthdayEditorAction(tv: TextView, id: Int, event: KeyEvent?): Boolean {
        when (id) {
            IME_ACTION_DONE -> {
                coverData.birthday = binding.birthdayEditText.text.toString()
                saveCoverData()
                refreshAll()
            }
        }
        return false
    }

    /**
     * Same focus rule as the title, applied to the birthday.
     */
    private fun onBirthdayFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            coverData.birthday = binding.birthdayEditText.text.toString()
        }
        saveCoverData()
        refreshAll()
    }

    /**
     * Shows the last rendered cover in a preview dialog, and does nothing if no preview has been
     * rendered yet.
     */
    private fun onPreviewClick(v: View?) {
        val bitmap = previewBitmap ?: return
        val bitmaps = arrayListOf(bitmap)
        ImagePreviewDialogFragment.newInstance(bitmaps).show(supportFragmentManager, "preview")
    }

}
