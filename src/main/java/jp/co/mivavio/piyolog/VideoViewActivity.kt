/*
 * Plays a video from the URL in the "video_url" extra with ExoPlayer, reading it as a single
 * progressive stream over HTTP. preparePlayer builds at most one player and releasePlayer frees
 * it, so a player exists from creation or resume until the next pause. A playback error closes the
 * screen with a toast chosen by how recently the video was modified.
 */
package jp.co.mivavio.piyolog

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.util.Date

/*
動画再生アクティビティ
呼び出し元からURLを受け取り、Exoplayerで再生
 */
class VideoViewActivity : AppCompatActivity() {
    /**
     * Null whenever no player is live; the guard in preparePlayer relies on this to avoid building
     * a second player.
     */
    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private lateinit var playerView: StyledPlayerView
    private var modifiedAt: Long = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        playerView = findViewById(R.id.player_view)

        videoUri = Uri.parse(intent.getStringExtra("video_url"))
        modifiedAt = intent.getLongExtra("modified_at", 0)
        preparePlayer()
    }

    override fun onStart() {
        super.onStart()
        // onCreate, onStart and onResume all call preparePlayer; the null check means only the
        // first of them builds a player on launch, and later calls build one only after a pause
        // has released it.
        preparePlayer()
    }

    override fun onResume() {
        super.onResume()
        preparePlayer()
    }

    override fun onPause() {
        // The player is released when the activity is paused. Setting it to null lets the next
        // onResume build a fresh one.
        releasePlayer()
        super.onPause()
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    private fun preparePlayer() {
        if (player != null) {
            return
        }
        // With no URI there is nothing to play and no player is built.
        val uri = videoUri ?: return

        // build mediaSource
        val mediaSource = buildMediaSource(uri)

        // Set player's MediaSource
        val builder = ExoPlayer.Builder(this);
        val newPlayer = builder.build()
        newPlayer.setMediaSource(mediaSource)

        // Prepare the player.
        newPlayer.prepare()

        // start playback when ready
        newPlayer.playWhenReady = true
        player = newPlayer
        newPlayer.addListener(object : Player.Listener {

            override fun onPlayerError(error: PlaybackException) {
                Log.d("VideoView", "Error: ${error.message ?: "no message"}")
                // トーストを表示して終了
                val date = Date()
                // An error within five minutes (300000 ms) of the modification time is shown as
                // still processing; for example a video modified two minutes ago gives 120000 ms
                // and the processing toast, while a missing time of 0 gives the network error
                // toast.
                if (date.time - modifiedAt < 5 * 60 * 1000) { // 5分以内なら処理中として扱う
                    showProcessing()
                }  else {
                    showNetworkError()
                }
                this@VideoViewActivity.finish()
            }
        })

        playerView.player = player
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        // Every HTTP request for the video carries this user agent.
        dataSourceFactory.setUserAgent("PiyoLog-android-video-player")
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    private fun showNetworkError() {
        Toast.makeText(applicationContext, R.string.video_toast_network_error, Toast.LENGTH_LONG).show()
    }

    private fun showProcessing() {
        Toast.makeText(applicationContext, R.string.video_toast_processing, Toast.LENGTH_LONG).show()
    }
}
