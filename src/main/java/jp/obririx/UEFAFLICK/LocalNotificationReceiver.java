/*
 * Turns a fired alarm into a notification. It reads the code, ticker, title and text extras and
 * builds a notification that opens NativeLibLoader when tapped, then posts it with code as its id.
 * On Android O and later it first creates the channel that the builder needs.
 */
package jp.obririx.UEFAFLICK;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm set by LocalNotification.create and shows its notification under the same
 * code, so LocalNotification.cancel(code) removes it.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	/**
	 * This channel id is used by every notification this receiver posts.
	 */
	private static final String CHANNEL_ID = "LocalNotification";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing code extra falls back to 0, so every such alarm shares notification id 0.
		int code = intent.getIntExtra("code", 0);
		String ticker = intent.getStringExtra("ticker");
		String title = intent.getStringExtra("title");
		String text = intent.getStringExtra("text");

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Tapping the notification opens the game.
		Intent launch = new Intent(context, NativeLibLoader.class);
		// The notification id is reused as the request code, so the pending intents for different
		// codes stay distinct, and FLAG_UPDATE_CURRENT refreshes the one that already exists for
		// that code.
		PendingIntent contentIntent = PendingIntent.getActivity(context, code, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}else{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon)
			.setTicker(ticker)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(contentIntent);

		nm.notify(code, builder.build());
	}
}
