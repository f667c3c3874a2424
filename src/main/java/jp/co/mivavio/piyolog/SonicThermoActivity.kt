/*
 * Runs a screen that receives a body temperature from a thermometer over sound picked up by the
 * microphone, and records it for the selected baby. On create it wires the views, loads a feedback
 * sound, shows help on first use and asks for RECORD_AUDIO. Once that is granted, startMeasurement
 * starts the shared ThermometerReceiver with this activity as listener and switches the UI to its
 * measuring state, where two Timers post work to the main thread: a border blink every 600 ms and
 * a signal meter redraw every 100 ms. A usable reading in onReceive plays feedback, saves a
 * BODY_TEMPERATURE event and finishes with RESULT_OK, while onError returns the UI to its stopped
 * state and shows a toast chosen by error code. isRunning carries the measuring state across
 * onPause and onResume, so the receiver is stopped and restarted with the lifecycle.
 */
package jp.co.mivavio.piyolog

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group

import com.google.firebase.analytics.FirebaseAnalytics

import app.common.ActionLogger
import app.common.DateUtils
import app.common.IconThemeManager

import app.input2.HelpPopupDialog

import app.model.BabyEvent
import app.model.DataManager
import app.model.EventType

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import jp.co.ixdadex.healthcare.communicationlibrary.sonic.thermometer.ThermometerData
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.thermometer.ThermometerListener
import jp.co.ixdadex.healthcare.communicationlibrary.sonic.thermometer.ThermometerReceiver

class SonicThermoActivity : BaseActivity(), ThermometerListener {

    private lateinit var babyNameLayout: LinearLayout
    private lateinit var nameTextView: TextView
    private lateinit var ageTextView: TextView
    private lateinit var sexImageView: ImageView
    private lateinit var statusTextView: TextView
    private lateinit var restartButton: Button
    private lateinit var cancelButton: Button
    private lateinit var helpButton: ImageButton
    private lateinit var waitImageView: ImageView
    private lateinit var stopImageView: ImageView
    private lateinit var volumeLayout: LinearLayout
    private lateinit var volume0View: View
    private lateinit var volume1View: View
    private lateinit var volume2View: View
    private lateinit var volume3View: View
    private lateinit var volume4View: View
    private lateinit var thermometerGroup: Group
    private lateinit var sonicThermoBorderView: View

    // 動作中フラグ
    private var isRunning = false

    /**
     * Built with at most one stream, so a new play call replaces any sound still playing; it stays
     * 0 as an id when the pool is null.
     */
    private var soundPool: SoundPool? = null
    private var startSoundId = 0

    // タイマー
    private var volumeTimer: Timer? = null
    private var blinkTimer: Timer? = null
    // 枠点滅用
    private var borderFaded = false

    var extraData: MutableMap<Any?, Any?> = mutableMapOf<Any?, Any?>()

    /**
     * Tags the RECORD_AUDIO request so that onRequestPermissionsResult can ignore results for any
     * other request.
     */
    private val permissionRequestCode = 7423

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sonic_thermo)

        babyNameLayout = findViewById(R.id.baby_name_layout)
        nameTextView = findViewById(R.id.baby_name_text)
        ageTextView = findViewById(R.id.baby_age_text)
        sexImageView = findViewById(R.id.baby_sex_image_view)
        statusTextView = findViewById(R.id.status_text_view)
        restartButton = findViewById(R.id.restart_button)
        cancelButton = findViewById(R.id.cancel_button)
        helpButton = findViewById(R.id.help_button)
        waitImageView = findViewById(R.id.sonic_wait_image_view)
        stopImageView = findViewById(R.id.sonic_stop_image_view)
        volumeLayout = findViewById(R.id.volume_layout)
        volume0View = findViewById(R.id.sonic_volume0_view)
        volume1View = findViewById(R.id.sonic_volume1_view)
        volume2View = findViewById(R.id.sonic_volume2_view)
        volume3View = findViewById(R.id.sonic_volume3_view)
        volume4View = findViewById(R.id.sonic_volume4_view)
        thermometerGroup = findViewById(R.id.thermometer_group)
        sonicThermoBorderView = findViewById(R.id.sonic_thermo_border_view)

        showBabyInfo()

        //SoundPool初期化
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        soundPool = SoundPool.Builder()
            .setAudioAttributes(audioAttributes)
            .setMaxStreams(1)
            .build()

        // The sound loads asynchronously here; it is played only later, in playFeedback.
        startSoundId = soundPool?.load(this, R.raw.input2, 0) ?: 0

        // アクションログ
        val actionLogger = ActionLogger
        // The count is read before logAction increments it, so the help dialog appears only on the
        // first time this screen is opened.
        if (actionLogger.getActionCount(this, "sonic_thermo") == 0) {
            showHelpDialog()
        }
        actionLogger.logAction(this, "sonic_thermo")

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("sonic_thermo_open", null)

        // Runs last, after the views and sound are set up, because when the permission is already
        // granted it starts measuring immediately.
        requestRecordPermission()

        babyNameLayout.setOnClickListener {
            if (DataManager.getInstance().switchToNextBaby(applicationContext)) {
                // When recreateIfChanged returns true the handler stops here; otherwise the header
                // is redrawn for the newly selected baby.
                if (recreateIfChanged()) {
                    return@setOnClickListener
                }
                showBabyInfo()
            }
        }

        restartButton.setOnClickListener {
            // Ignores taps while a measurement is active, so the receiver is never started twice.
            if (isRunning) {
                return@setOnClickListener
            }
            startMeasurementIfPermitted()
        }

        cancelButton.setOnClickListener { finish() }

        helpButton.setOnClickListener { openHelpUrl() }
    }

    private fun requestRecordPermission() {
        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        if (granted == PackageManager.PERMISSION_GRANTED) {
            startMeasurement()
            return
        }
        // The answer arrives asynchronously in onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), permissionRequestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is not read; startMeasurementIfPermitted checks the permission again, which
        // gives the same outcome whether the user allowed or denied it.
        if (requestCode != permissionRequestCode) {
            return
        }
        startMeasurementIfPermitted()
    }

    private fun startMeasurementIfPermitted() {
        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        if (granted == PackageManager.PERMISSION_GRANTED) {
            startMeasurement()
            return
        }
        Log.d("Thermo", "no permission")
        // Leaves isRunning false, so the restart button stays usable once the user has granted
        // access in settings.
        showStoppedState()
        showPermissionDialog()
    }

    private fun startMeasurement() {
        Log.d("Thermo", "start")
        isRunning = true
        val handler = Handler(Looper.getMainLooper())
        // Passes a main-looper Handler along with the context and this listener; the measuring UI
        // is shown right after the receiver is started.
        ThermometerReceiver.getInstance().start(this, this, handler)
        showMeasuringState()
    }

    private fun showMeasuringState() {
        statusTextView.text = "通信中"
        restartButton.visibility = View.INVISIBLE
        cancelButton.visibility = View.VISIBLE
        waitImageView.visibility = View.INVISIBLE
        stopImageView.visibility = View.INVISIBLE
        volumeLayout.visibility = View.VISIBLE
        thermometerGroup.visibility = View.VISIBLE
        // Both timers cancel any earlier instance before scheduling, so calling this state twice
        // does not stack timers.
        startBlinkTimer()
        startVolumeTimer()
    }

    private fun showStoppedState() {
        statusTextView.text = "停止中"
        restartButton.visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE
        waitImageView.visibility = View.INVISIBLE
        stopImageView.visibility = View.VISIBLE
        volumeLayout.visibility = View.INVISIBLE
        thermometerGroup.visibility = View.INVISIBLE
        stopBlinkTimer()
        stopVolumeTimer()
    }

    private fun startBlinkTimer() {
        blinkTimer?.cancel()
        blinkTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask.run executes on the Timer's background thread, and views may only
                    // be touched on the main thread, so the toggle is posted to the main looper.
                    Handler(Looper.getMainLooper()).post(BorderBlinkTask(this@SonicThermoActivity))
                }
            }, 0L, 600L)
        }
    }

    private fun stopBlinkTimer() {
        blinkTimer?.cancel()
        blinkTimer = null
    }

    private fun toggleBorderBlink() {
        // Alternates fade-out from 1.0 to 0.25 over 400 ms with fade-in over 200 ms; both fit
        // inside the 600 ms timer period, and fillAfter holds the final alpha until the next tick.
        val anim = if (borderFaded) {
            AlphaAnimation(1.0f, 0.25f).apply {
                duration = 400
                fillAfter = true
            }
        } else {
            AlphaAnimation(0.25f, 1.0f).apply {
                duration = 200
                fillAfter = true
            }
        }
        sonicThermoBorderView.startAnimation(anim)
        borderFaded = !borderFaded
    }

    private fun startVolumeTimer() {
        volumeTimer?.cancel()
        volumeTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Posts every 100 ms to the main looper, for the same thread reason as the
                    // blink timer.
                    Handler(Looper.getMainLooper()).post(VolumeTask(this@SonicThermoActivity))
                }
            }, 0L, 100L)
        }
    }

    private fun stopVolumeTimer() {
        volumeTimer?.cancel()
        volumeTimer = null
    }

    private fun updateVolumeBars() {
        val volume = ThermometerReceiver.getInstance().signalLevel
        // Buckets the receiver's signal level in steps of 4 starting at 14; for example, 19.5
        // falls in level 2, below 14 is 0 and 30 or more is 5.
        val level = when {
            volume < 14.0 -> 0
            volume < 18.0 -> 1
            volume < 22.0 -> 2
            volume < 26.0 -> 3
            volume < 30.0 -> 4
            else -> 5
        }
        // Bar n is lit when level is at least n+1, so level 2 lights volume0View and volume1View
        // and clears the other three.
        volume0View.setBackgroundResource(if (level >= 1) R.drawable.shape_sonic_volume_on else R.drawable.shape_sonic_volume_off)
        volume1View.setBackgroundResource(if (level >= 2) R.drawable.shape_sonic_volume_on else R.drawable.shape_sonic_volume_off)
        volume2View.setBackgroundResource(if (level >= 3) R.drawable.shape_sonic_volume_on else R.drawable.shape_sonic_volume_off)
        volume3View.setBackgroundResource(if (level >= 4) R.drawable.shape_sonic_volume_on else R.drawable.shape_sonic_volume_off)
        volume4View.setBackgroundResource(if (level >= 5) R.drawable.shape_sonic_volume_on else R.drawable.shape_sonic_volume_off)
    }

    override fun onResume() {
        super.onResume()
        // onCreate may already have started the receiver before the first onResume, so the
        // receiver is stopped first and then started again, giving a single fresh run.
        if (isRunning) {
            ThermometerReceiver.getInstance().stop()
            startMeasurement()
            showMeasuringState()
        }
    }

    override fun onPause() {
        // isRunning is left as it is, so the paused measurement resumes in onResume.
        if (isRunning) {
            ThermometerReceiver.getInstance().stop()
            stopVolumeTimer()
            stopBlinkTimer()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Stops the receiver and both timers whether or not a measurement is active, then frees
        // the sound pool.
        ThermometerReceiver.getInstance().stop()
        stopBlinkTimer()
        stopVolumeTimer()
        if (soundPool != null) {
            soundPool?.release()
        }
        super.onDestroy()
    }

    override fun onReceive(data: ThermometerData?) {
        Log.d("Thermo", "received data")
        val bodyTemp = data?.bodyTemp
        // Ignores callbacks that have no data or no temperature list.
        if (data == null || bodyTemp == null) {
            return
        }
        // High or low flagged readings are dropped without stopping the receiver, so reception
        // continues until a normal value arrives.
        if (data.isTempHigh()) {
            Log.d("Thermo", "H")
            return
        }
        if (data.isTempLow()) {
            Log.d("Thermo", "L")
            return
        }
        if (bodyTemp.size < 2) {
            Log.d("Thermo", "no temp value")
            return
        }
        // Only the element at index 1 is used, which is why lists shorter than 2 are rejected
        // above.
        val temp = bodyTemp[1]
        if (temp == null) {
            return
        }
        // Scales the mantissa by ten to the exponent; for example, value 365 with exponent -1
        // gives 36.5.
        finishMeasurement(temp.value * Math.pow(10.0, temp.exponent.toDouble()))
    }

    override fun onError(errorCode: Long, extra: Any?) {
        Log.d("Thermo", "error")
        val bundle = Bundle()
        // The raw code is sent with the analytics event before it is mapped to a message.
        bundle.putLong("error_code", errorCode)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("ixdadex_thermometer_error", bundle)
        isRunning = false
        // Each listed code selects its own toast; the two codes on the next branch and any code
        // not listed both fall back to the generic communication error.
        if (errorCode == 137438961665L) {
            showTimeoutToast()
        } else if (errorCode == 137438957569L || errorCode == 137438957570L) {
            showCommError()
        } else if (errorCode == 137438957571L) {
            showNoPermissionToast()
        } else if (errorCode == 137438957576L) {
            showMicBusyToast()
        } else {
            showCommError()
        }
        showStoppedState()
    }

    /**
     * Stops the receiver before the feedback and the save, so no further callbacks arrive while
     * the result is written and the activity closes.
     */
    private fun finishMeasurement(temperature: Double) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("ixdadex_thermometer_done", null)
        ThermometerReceiver.getInstance().stop()
        playFeedback()
        saveTemperature(temperature)
        setResult(RESULT_OK)
        finish()
    }

    private fun playFeedback() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Sound plays only in normal ringer mode, while the 30 ms vibration below runs in every
        // mode.
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            soundPool?.play(startSoundId, 0.3f, 0.3f, 0, 0, 1.0f)
        }
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect = VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator.vibrate(effect)
        } else {
            // Before API 26 the pattern waits 0 ms, vibrates 30 ms, and repeat index -1 means it
            // plays once.
            vibrator.vibrate(longArrayOf(0L, 30L), -1)
        }
    }

    private fun saveTemperature(temperature: Double) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("sonic_thermo_done", null)
        // The analytics event above is logged even when no baby is selected and nothing is saved.
        val baby = DataManager.getInstance().getSelectedBaby(this) ?: return
        val realm = DataManager.getInstance().getRealm()
        val event = BabyEvent()
        // The timestamp is rounded to the minute and then split into a date integer, an hour and a
        // minute for the event.
        val date = DateUtils.roundToMinute(Date())
        event.setTypeEnum(EventType.BODY_TEMPERATURE)
        event.setTimeParts(
            DateUtils.toDateInt(date),
            DateUtils.getHour(date),
            DateUtils.getMinute(date)
        )
        event.assignValue(temperature)
        // The event is fully built before the transaction, so only attaching it to the baby's
        // daily records happens inside it.
        event.assignEventId(event.generateId())
        event.assignBabyId(baby.babyIdValue)
        realm.beginTransaction()
        baby.addDailyRecord(event)
        realm.commitTransaction()
    }

    private fun showPermissionDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage("通信にはマイクの利用許可が必要です")
        // The positive button opens this app's settings page; the negative button has no listener
        // and just closes the dialog.
        dialogBuilder.setPositiveButton("設定へ", OnPermissionDialogSettings(this))
        dialogBuilder.setNegativeButton("キャンセル", null)
        dialogBuilder.create().show()
    }

    /**
     * Holds the activity so that the dialog button can call its private openAppSettings.
     */
    private class OnPermissionDialogSettings(private val activity: SonicThermoActivity) :
        DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            activity.openAppSettings()
        }
    }

    private fun openAppSettings() {
        val settingsIntent = Intent()
        // This action with a package: URI opens the system details page for the named app, where
        // the microphone permission can be granted.
        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
        settingsIntent.setData(Uri.parse("package:jp.co.mivavio.piyolog"))
        startActivity(settingsIntent)
    }

    private fun showCommError() {
        Toast.makeText(applicationContext, "不明な原因により、通信を開始できませんでした", Toast.LENGTH_LONG).show()
    }

    private fun showTimeoutToast() {
        Toast.makeText(applicationContext, "一定時間が経過したため、通信を停止しました", Toast.LENGTH_LONG).show()
    }

    private fun showMicBusyToast() {
        Toast.makeText(applicationContext, "マイクが使用中のため、通信を開始できませんでした", Toast.LENGTH_LONG).show()
    }

    private fun showNoPermissionToast() {
        Toast.makeText(applicationContext, "マイクの利用許可がないため、通信を開始できませんでした", Toast.LENGTH_LONG).show()
    }

    private fun showBabyInfo() {
        // With no selected baby the header views keep whatever they already show.
        val baby = DataManager.getInstance().getSelectedBaby(this) ?: return
        var ageText = ""
        val birthdayInt = baby.birthdayValue
        // A birthday of 0 leaves the age text empty.
        if (birthdayInt != 0) {
            val birthdayDate = baby.birthdayDate
            val prefs = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            // Stored notation 0, also the default when unset, uses formatAge; any other value uses
            // formatAgeAlternate.
            ageText = if (prefs.getInt("age_notation", 0) == 0) {
                DateUtils.formatAge(birthdayDate, Date())
            } else {
                DateUtils.formatAgeAlternate(birthdayDate, Date())
            }
        }
        nameTextView.text = baby.nicknameValue
        val iconThemeManager = IconThemeManager.instance
        val sexDrawableId = iconThemeManager.getSexDrawableId(this, baby.sexEnum)
        sexImageView.setImageResource(sexDrawableId)
        ageTextView.text = ageText
    }

    private fun openHelpUrl() {
        val url = getString(R.string.sonic_thermo_url)
        val uri = Uri.parse(url)
        val intent = Intent("android.intent.action.VIEW", uri)
        startActivity(intent)
    }

    private fun showHelpDialog() {
        val helpDialog = HelpPopupDialog.newInstance(R.drawable.sonic_help_thermo, "音波通信機能をもった体温計（オムロン MC-6800B けんおんくん）をつかって体温を記録する機能です。\n音波の受信のためにマイクを利用します。")
        helpDialog.show(supportFragmentManager, "help")
    }

    /**
     * Posted on each blink tick so that the toggle runs on the main thread.
     */
    private class BorderBlinkTask(private val activity: SonicThermoActivity) : Runnable {
        override fun run() {
            activity.toggleBorderBlink()
        }
    }

    /**
     * Posted on each volume tick so that the bars are redrawn on the main thread.
     */
    private class VolumeTask(private val activity: SonicThermoActivity) : Runnable {
        override fun run() {
            activity.updateVolumeBars()
        }
    }
}
