/*
 * Drives the notification actions of Luajavabridge and checks the results through Robolectric's
 * alarm and notification shadows. Action 7 schedules a daily RTC_WAKEUP alarm at the given hour
 * and minute, but only when that time is still ahead today. Action 8 schedules a one-shot alarm
 * relative to elapsed realtime. Firing that alarm makes NotificationPublisher post a notification
 * under notiID, titled with the app name, carrying the message and opening AppActivity. A
 * broadcast with any other action posts nothing.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

	private AppActivity activity;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// The shadow exposes what has been scheduled, so alarms can be inspected and fired by
		// hand.
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void dailyAlarmIsSetOnlyForLaterToday() {
		// 00:00 has already passed today, so no alarm is scheduled at all.
		Luajavabridge.platformDoAction(7, "{\"notiHour\":0,\"notiMinute\":0,\"notiID\":1}");
		assertNull(alarms.peekNextScheduledAlarm());

		Luajavabridge.platformDoAction(7, "{\"notiHour\":23,\"notiMinute\":59,\"notiID\":2,\"notiMessage\":\"daily\"}");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The trigger lands today rather than being moved to tomorrow, and it repeats every
		// INTERVAL_DAY.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), calendar.get(Calendar.DAY_OF_YEAR));
		// Compared in minutes since midnight: 23 × 60 + 59 = 1439.
		assertEquals(23 * 60 + 59, calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
	}

	@Test
	public void oneShotAlarmPostsNotification() {
		Luajavabridge.platformDoAction(8, "{\"delayInSeconds\":30,\"notiID\":5,\"notiMessage\":\"Come back\"}");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// delayInSeconds 30 becomes 30 × 1000 = 30000 ms after the current elapsed realtime.
		assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());

		alarms.fireAlarm(alarm);
		// Firing delivers the broadcast; idling the main looper lets
		// NotificationPublisher.onReceive run before the notification is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is found under id 5, the notiID from the JSON.
		Notification notification = shadowOf(notifications).getNotification(5);
		assertEquals(activity.getString(com.telrorix.luckywingabar.R.string.app_name),
				notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void otherBroadcastIsIgnored() {
		// An ID extra is present but the action is not the publisher's, so nothing is posted.
		new NotificationPublisher().onReceive(activity, new Intent("other").putExtra(NotificationPublisher.NOTIFICATION_ID, 5));
		assertEquals(0, shadowOf(notifications).size());
	}
}
