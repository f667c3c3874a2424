/*
 * Shows a still image for a video and offers playback and deletion. onCreate reads the image URL,
 * video URL and modification time from the intent and draws the locally stored bitmap for the
 * image URL; the play button forwards the video URL and time to VideoViewActivity. Deleting goes
 * through a confirmation dialog fragment whose positive button calls deleteVideo, which clears the
 * image URL on the matching day log in a Realm transaction, deletes the image file and closes the
 * screen.
 */
package jp.co.mivavio.piyolog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import app.image.ImageFiles
import app.model.DataManager
import java.util.Date

/*
動画表示前準備アクティビティ
動画のサムネイル静止画と再生ボタンを表示
 */
class VideoReadyActivity : BaseActivity() {

    /**
     * Compared with the incoming request code in onRequestPermissionsResult to pick out this
     * screen's storage permission answers.
     */
    private val requestCode = 2002 // 外部ストレージ権限リクエスト
    lateinit var toolBar : Toolbar
    lateinit var imageView: ImageView
    private var imageUrl: String? = null
    private var videoUrl: String? = null
    /**
     * Modification time in milliseconds, 0 when the extra is missing; the player uses it to choose
     * its error toast.
     */
    private var modifiedAt: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_ready)

        imageUrl = intent.getStringExtra("image_url")
        videoUrl = intent.getStringExtra("video_url")
        modifiedAt = intent.getLongExtra("modified_at", 0)

        toolBar = findViewById(R.id.top_bar)
        imageView = findViewById(R.id.image_view)

        setSupportActionBar(toolBar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle("")

        val button = findViewById<ImageButton>(R.id.play_button)
        // 動画の再生
        button.setOnClickListener {
            openVideo()
        }

        // 静止画の表示
        val localUrl = ImageFiles.fileNameOf(imageUrl)
        val bitmap = ImageFiles.loadBitmap(this, localUrl)
        imageView.setImageBitmap(bitmap)
    }


    // 動画の再生画面を開く
    private fun openVideo() {
        // ＜動画再生＞
        val intent = Intent(this, VideoViewActivity::class.java)
        intent.putExtra("video_url", videoUrl)
        // The player compares this time with the current time to tell a video that may still be
        // processing from a failed download.
        intent.putExtra("modified_at", modifiedAt)
        startActivity(intent)
    }

    // メニュー
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.video_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> { // 戻る
                finish()
                true
            }
            R.id.menu_delete -> { // 削除
                showDeleteConfirm()
                true
            }
            R.id.menu_save -> {
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // 確認ダイアログ
    class ConfirmDialogFragment : DialogFragment() {

        /**
         * Title and message are kept in the arguments; the listener is rebuilt from the activity
         * when the dialog is recreated.
         */
        companion object ConfirmDialogFactory {
            fun create (
                title: String?,
                message: String?,
                listener : DialogInterface.OnClickListener?): ConfirmDialogFragment {
                val fragment = ConfirmDialogFragment()
                val args = Bundle()
                args.putString("title", title)
                args.putString("message", message)
                fragment.arguments = args
                // The listener is kept only in this field, not in the arguments, so it is lost
                // whenever the fragment is rebuilt.
                fragment.positiveListener = listener
                return fragment
            }
        }

        private var title: String? = null
        private var message: String? = null
        private var positiveListener: DialogInterface.OnClickListener? = null

        /**
         * Dropping the listener on detach stops the fragment from holding a closure over an
         * activity it no longer belongs to.
         */
        override fun onDetach() {
            super.onDetach()
            positiveListener = null
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            arguments?.let {
                title = it.getString("title")
                message = it.getString("message")
            }
            val host = activity
            // When the listener is null, as after recreation or after onDetach, and the host is
            // this activity, the delete button is wired to deleteVideo again; with any other host
            // the button only dismisses the dialog.
            if (positiveListener == null && host is VideoReadyActivity) {
                positiveListener = DialogInterface.OnClickListener { _, _ -> host.deleteVideo() }
            }
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setPositiveButton(R.string.fragment_edit_event_dialog_delete_button, positiveListener)
            builder.setNegativeButton(R.string.cancel, null)
            return builder.create()
        }
    }

    // 削除チェック
    private fun showDeleteConfirm() {
        // 削除確認ダイアログ
        val dialog = ConfirmDialogFragment.create(
                getString(R.string.confirm),
                getString(R.string.fragment_edit_event_dialog_confirm_delete),
                DialogInterface.OnClickListener { _, _ ->
                    deleteVideo()
                }
        )
        dialog.show(supportFragmentManager, "DELETE_CONFIRM")
    }

    private fun deleteVideo() {
        // The day log is cleared first and the image file deleted afterwards; finish runs even
        // when no day log matched.
        clearDaylog()

        ImageFiles.deleteImage(this, imageUrl)
        finish()
    }

    // 当該のdaylogの写真URLをクリアする
    private fun clearDaylog() {
        // Looks up the day log by the same image URL; with no match nothing is written to Realm.
        val dayLog = DataManager.getInstance().findDayLogByImageUrl(imageUrl)

        if (dayLog == null) {
            Log.d("PhotoViewActivity", "no photo daylog")
            return
        }
        val realm = DataManager.getInstance().realm
        // The three writes share one transaction, so the empty image URL, the new modification
        // time and minor version 0 are committed together.
        realm.beginTransaction()
        dayLog.setImageUrl("")
        dayLog.resetModifiedAt(Date().time)
        dayLog.setMinorVersion(0)
        realm.commitTransaction()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == this.requestCode) {
            // Only a denied first result shows the toast; an empty result array shows nothing.
            if(grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permit_external_storage_toast,
                    Toast.LENGTH_SHORT).show()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
