/*
 * Posts the milk timer alert notification, which reopens InitialActivity with ShowTimer=true when
 * tapped. Sound is decided first. It plays only when the ringer mode is normal, none of the ring,
 * system, alarm, notification or music streams is at volume 0, and the "milk_timer_sound"
 * preference is not false. Before Android O that sound rides on the notification via setSound. On
 * O and later the channel is silent and the raw resource is played directly with a Ringtone, gated
 * by the same decision.
 */
package jp.co.mivavio.piyolog.timer;

import wakeful.WakefulIntentService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import jp.co.mivavio.piyolog.InitialActivity;
import jp.co.mivavio.piyolog.R;

public class MilkTimerAlertIntentService extends WakefulIntentService {

	@Override
	protected void onHandleIntent(Intent workIntent) {

		// ステータスバーの通知を送る
		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent alert_intent = new Intent(this, InitialActivity.class);
		alert_intent.putExtra("ShowTimer", true);
		// With request code 0 and no cancel or update flag, an existing matching PendingIntent is
		// reused as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(
				MilkTimerAlertIntentService.this,
				0, alert_intent,
				PendingIntent.FLAG_MUTABLE
		);

		// 通知音のrawリソース
		Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
				+ "://" + getPackageName() + "/"
				+ 2131820547
		);

		// ボリューム設定から音の要否を判定する
		boolean is_alarm_sound = false;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ring_vol =  audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int system_vol = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		int alarm_vol =  audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		int notification_vol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		int music_vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Sound starts enabled, and each check below can only turn it off. The checks are
		// independent, so their order does not matter.
		is_alarm_sound = true;
		// A stream counts as muted only at volume exactly 0. Example: ring 5, system 0 and the
		// rest at 7 gives no sound.
		int volume_threshold = 0;
		// Silent and vibrate ringer modes suppress sound whatever the volumes are.
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL){
			is_alarm_sound = false;
		}
		if (ring_vol == volume_threshold) {
			is_alarm_sound = false;
		}
		if (system_vol == volume_threshold) {
			is_alarm_sound = false;
		}
		if (alarm_vol == volume_threshold) {
			is_alarm_sound = false;
		}
		if (notification_vol == volume_threshold) {
			is_alarm_sound = false;
		}
		if (music_vol == volume_threshold) {
			is_alarm_sound = false;
		}

		// A missing "milk_timer_sound" key reads as true, so sound stays on until that preference
		// is stored as false.
		if (!getSharedPreferences("PiyoLogData", MODE_PRIVATE).getBoolean("milk_timer_sound", true)) {
			is_alarm_sound = false;
		}

		Log.d("Timer: Volume", "ring = " + ring_vol);
		Log.d("Timer: Volume", "system = " + system_vol);
		Log.d("Timer: Volume", "alarm = " + alarm_vol);
		Log.d("Timer: Volume", "notification = " + notification_vol);
		Log.d("Timer: Volume", "music = " + music_vol);

		Notification.Builder b = new Notification.Builder(MilkTimerAlertIntentService.this)
				.setTicker(getString(R.string.service_milk_timer_fire_ticker))
				.setContentTitle(getString(R.string.channel_name_piyolog_milk_timer))
				.setContentText(getString(R.string.service_milk_timer_fire_text))
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(ContextCompat.getColor(this, R.color.main))
				.setPriority(Notification.PRIORITY_MAX)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				;

		// Before O, this call is the only thing that makes the notification audible. The defaults
		// set below add vibration only.
		if (is_alarm_sound){
			Log.d("Timer: Volume", "enable sound");
			b.setSound(uri);
		}

		// This replaces the PRIORITY_MAX set in the chain, so the posted priority is HIGH.
		b.setPriority(Notification.PRIORITY_HIGH);
		b.setDefaults(Notification.DEFAULT_VIBRATE);
			b.setCategory(Notification.CATEGORY_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			String channelId = "piyolog_milk_timer";

			String channelName = getString(R.string.channel_name_piyolog_milk_timer);
            int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.enableVibration(true);
            // Unlike the milk span channel, lights are off on this channel.
            mChannel.enableLights(false);
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			// 音は自前で鳴らすので、ChannelのSoundはオフにする
			mChannel.setSound(null,null);
			notification.createNotificationChannel(mChannel);

			// Channel設定
			b.setChannelId(channelId);

			// The channel has no sound, so on O and later this direct playback is the only sound,
			// and it follows the same volume and preference decision.
			if (is_alarm_sound) {
				try {
					Ringtone timer_sound = RingtoneManager.getRingtone(this, uri);
					timer_sound.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The fixed ID 5092 means a repeated alert replaces the previous one. It differs from the
		// span alert's ID, so both notifications can show at once.
		notification.notify((int)5092, b.build());

	}
}
