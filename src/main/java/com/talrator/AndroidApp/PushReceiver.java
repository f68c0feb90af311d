package com.talrator.AndroidApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the messages of the stand-in messaging service that registerPushNotificationIfNeeded
 * registers for. Each message (extras "message", "msgType" and "url") becomes a notification whose
 * tap opens HomeActivity with the extras handlePushNotification reads.
 */
public class PushReceiver extends BroadcastReceiver {

	private static final String CHANNEL = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent home = new Intent(context, HomeActivity.class);
		home.putExtra("notif", true);
		home.putExtra("msgType", intent.getStringExtra("msgType"));
		home.putExtra("url", intent.getStringExtra("url"));
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// One id per message, so a later message does not replace the extras of an earlier one.
		int id = (int) System.currentTimeMillis();
		PendingIntent tap = PendingIntent.getActivity(context, id, home, PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.yzk48).setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message")).setContentIntent(tap).setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
