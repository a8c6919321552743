/*
 * Robolectric tests that drive LocalNotification through the shadows of the alarm manager and the
 * notification manager. Setup builds and starts the NativeLibLoader activity and takes both
 * shadows from its system services. Each test schedules alarms, fires them by sending their
 * PendingIntent, and checks the notifications that were posted, including replacement by code and
 * removal through cancel and cancelAll.
 */
package jp.obririx.UEFAFLICK;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager shown;

	@Before
	public void startGame() {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		alarms = shadowOf(game.getSystemService(AlarmManager.class));
		shown = shadowOf(game.getSystemService(NotificationManager.class));
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		// Sending only queues the broadcast; idling the main looper delivers it to the receiver
		// before the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmShowsNotificationThatCancelRemoves() throws Exception {
		LocalNotification.create(7, 2000000000L, "t", "Title", "Text");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 2000000000 seconds become 2000000000000 ms, which shows that create takes seconds and
		// schedules an exact RTC_WAKEUP alarm.
		assertEquals(2000000000000L, alarm.triggerAtTime);
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		fire(alarm);
		Notification n = shown.getNotification(7);
		assertEquals("t", n.tickerText.toString());
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(NativeLibLoader.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		long now = System.currentTimeMillis();
		LocalNotification.createRelative(8, 60, "u", "Other", "More");
		alarm = alarms.getNextScheduledAlarm();
		// The relative time is in seconds from now: 60 becomes now plus 60000 ms, with 2 s allowed
		// for the time between the calls.
		assertEquals(now + 60000, alarm.triggerAtTime, 2000);
		fire(alarm);
		LocalNotification.cancel(7);
		assertNull(shown.getNotification(7));
		assertNotNull(shown.getNotification(8));
		LocalNotification.cancelAll();
		assertEquals(0, shown.size());
	}

	@Test
	public void sameCodeReplacesPendingAlarmAndExtras() throws Exception {
		LocalNotification.create(7, 2000000200L, "t", "Old", "Old");
		LocalNotification.create(9, 2000000100L, "t", "Nine", "Nine");
		LocalNotification.create(7, 2000000000L, "t", "New", "New");
		// Codes 7 and 9 give two alarms, not three, because the second create for 7 replaced the
		// first. Its earlier time makes it the next alarm to fire.
		assertEquals(2, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(2000000000000L, alarm.triggerAtTime);
		fire(alarm);
		assertEquals("New", shown.getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
