package org.cocos2dx.lua;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.telrorix.luckywingabar.R;

public class NotificationPublisher extends BroadcastReceiver {

	public static String NOTIFICATION_ID = "notification-id";
	public static String NOTIFICATION = "notification";

	public void onReceive(Context context, Intent intent) {
		Log.d("KDP", "intent.getAction()=" + intent.getAction());
		// Only intents carrying the action set by the bridge's scheduling methods are handled; all
		// others are ignored.
		if ("com.example.action.TEST".equals(intent.getAction())) {
			Log.d("KDP", "Intent equals");
			// A missing id falls back to 0, which then shares the notification slot with id 0.
			int id = intent.getIntExtra(NOTIFICATION_ID, 0);
			String content = intent.getStringExtra(NOTIFICATION);
			Log.d("KDP", "Received notification, id = " + id + ", content = " + content);
			showNotification(context, id, content);
		}
	}

	private void showNotification(Context context, int id, String content) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name)).setContentText(content);

		Intent resultIntent = new Intent(context, AppActivity.class);

		// The stack builder object will contain an artificial back stack for
		// the
		// started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// your app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(AppActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 and FLAG_UPDATE_CURRENT mean every notification shares one content
		// PendingIntent; all of them open AppActivity.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already in use replaces that notification instead of adding a new
		// one.
		mNotificationManager.notify(id, mBuilder.build());
	}
}
