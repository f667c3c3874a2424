/*
 * Handles each incoming intent on the IntentService worker thread by posting one high-priority
 * notification that opens InitialActivity when tapped. The text is personalised when the intent
 * carries a "nickname" extra. Before Android O the sound is attached to the notification itself.
 * On O and later it goes through a channel with its sound turned off, and the same raw resource is
 * played directly with a Ringtone. The intent is passed to WakefulIntents.completeWakefulIntent as
 * the final step.
 */
package jp.co.mivavio.piyolog.timer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import jp.co.mivavio.piyolog.InitialActivity;
import jp.co.mivavio.piyolog.R;
import wakelock.WakefulIntents;

/**
 * <br>ミルクタイマーの経過時間のアラーム処理
 */
public class MilkSpanNotificationService extends IntentService {

	/**
	 * The name passed to super is used for the IntentService worker thread.
	 */
	public MilkSpanNotificationService() {
		super(MilkSpanNotificationService.class.getSimpleName() );
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		// ステータスバーの通知を送る
		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent alert_intent = new Intent(this, InitialActivity.class);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 12735, so each
		// alert carries a freshly created one.
		PendingIntent contentIntent = PendingIntent.getActivity(MilkSpanNotificationService.this, 12735, alert_intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);


		// 通知音のrawリソース
		Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
						+ "://" + getPackageName() + "/"
						+ 2131820548
				);

		// nickname
		String nickname = workIntent.getStringExtra("nickname");
		String nicknameText = getString(R.string.service_milk_span_notification_text);
		// Without a nickname extra the plain text is kept. Otherwise the text is formatted with
		// the nickname.
		if ( nickname != null ) {
			nicknameText = getString(R.string.service_milk_span_notification_text_format
							, nickname);
		}

		// Before O the audible sound comes from setSound. The defaults add vibration and lights
		// but not sound, so they do not override the custom URI.
		Notification.Builder b = new Notification.Builder(MilkSpanNotificationService.this)
				.setTicker(getString(R.string.service_milk_span_notification_ticker))
				.setContentTitle(getString(R.string.service_milk_span_notification_title))
				.setContentText(nicknameText)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setSound(uri)
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setPriority(Notification.PRIORITY_MAX)
				.setAutoCancel(true)
				;


		// CATEGORY_REMINDER is used from M on, CATEGORY_SERVICE between Lollipop and M, and older
		// versions get no category.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
			b.setCategory(Notification.CATEGORY_REMINDER);
		}
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				b.setCategory(Notification.CATEGORY_SERVICE);
		}

		// On O and later the channel's settings govern sound, vibration and importance, so builder
		// values such as setSound no longer take effect there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			String channelId = "piyolog_milk_span";

			String channelName = getString(R.string.channel_name_piyolog_milk_span);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			// Creating a channel whose ID already exists does not change most of its user-visible
			// settings, so edits here do not reach devices that already have the channel.
			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
			mChannel.enableVibration(true);
			mChannel.enableLights(true);
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			// 音は自前で鳴らすので、ChannelのSoundはオフにする
			mChannel.setSound(null,null);
			notification.createNotificationChannel(mChannel);

			// Channel設定
			b.setChannelId(channelId);


			// getRingtone may return null or play may fail. Either way the exception is printed
			// and the notification is still posted below.
			try {
				Ringtone  timer_sound = RingtoneManager.getRingtone(this, uri);
				timer_sound.play();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		// The fixed ID 58234 means a new alert replaces one that is still showing.
		notification.notify((int)58234, b.build());

		// Called last, after the notification is posted, so the wakeful handling ends only once
		// the work is done.
		WakefulIntents.completeWakefulIntent(workIntent);
	}
}
