/*
 * Shows frames from the video whose URI arrives in the "video_uri" extra and lets the user pick
 * one as a thumbnail with a seek bar. A single MediaMetadataRetriever is opened on that URI in
 * onCreate, read by extractFrame on each seek and released in onDestroy. extractFrame also stores
 * the frame it returns, so the done menu action saves whichever frame was shown last as a JPEG in
 * the cache directory and returns its file URI together with the video URI.
 */
package jp.co.mivavio.piyolog

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream

/*
サムネイル選択アクティビティ
起動時に指定された動画のサムネイルを表示し、シークバーで任意の時間のサムネイルを選択・確認
親アクティビティに選択したサムネイルを返す
*/

class SelectThumbActivity : BaseActivity() {

    /**
     * Opened once in onCreate and shared by every frame extraction until onDestroy releases it.
     */
    private val retriever = MediaMetadataRetriever()
    lateinit var thumbImageView: ImageView
    /**
     * Last frame returned by extractFrame, possibly null; saveThumbResult reads it to choose
     * between a cancel and an OK result.
     */
    private var thumbBitmap: Bitmap? = null
    /**
     * Video length in milliseconds from the duration metadata, or 0 when that key is absent, in
     * which case every seek lands on the first frame.
     */
    var videoDuration = 0L
        private set
    lateinit var videoUri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_thumb)
        setSupportActionBar(findViewById(R.id.top_bar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // 動画の決定
        thumbImageView = findViewById<View>(R.id.thumb_image_view) as ImageView

        videoUri = Uri.parse(intent.getStringExtra("video_uri"))
        retriever.setDataSource(this, videoUri)
        videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0

        thumbImageView.setImageBitmap(extractFrame(0))

        // シークバーの準備
        val seekBar = findViewById<View>(R.id.seek_bar) as SeekBar
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Maps the seek bar position to milliseconds as duration × progress / 1000; for
                // example a 20000 ms video at progress 250 gives 5000 ms. Only releasing the thumb
                // triggers an extraction, not each progress change.
                val position = (videoDuration * (seekBar?.progress ?: 0)) / 1000
                thumbImageView.setImageBitmap(extractFrame(position))
            }
        })
    }

    // サムネイルの保存
    private fun saveThumbnail(sourceBitmap: Bitmap): Uri {
        // The file name is fixed, so each save overwrites the previous temporary thumbnail.
        val thumbFile = File(cacheDir, "thumb_tmp.jpg")
        sourceBitmap.let { bitmap ->
            FileOutputStream(thumbFile).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        }
        return Uri.fromFile(thumbFile)
    }

    // 動画からのフレーム抽出
    private fun extractFrame(position: Long): Bitmap? {
        // getFrameAtTime expects microseconds, so the millisecond position is multiplied by 1000.
        thumbBitmap = retriever.getFrameAtTime(position * 1000)
        return thumbBitmap
    }

    override fun onDestroy() {
        retriever.release()
        super.onDestroy()
    }

    // メニュー
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_done -> {
                saveThumbResult()
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun saveThumbResult() {
        // A null frame means no frame was extracted, so the caller gets a cancel result and no
        // file is written.
        if (thumbBitmap == null) {
            setResult(AppCompatActivity.RESULT_CANCELED)
        } else {
            val saveUri = saveThumbnail(thumbBitmap!!)
            val intentData2 = Intent()
            intentData2.putExtra("thumb_uri", saveUri.toString())
            intentData2.putExtra("video_uri", videoUri.toString())
            setResult(AppCompatActivity.RESULT_OK, intentData2)
        }
    }
}
