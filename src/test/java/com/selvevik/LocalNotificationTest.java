package com.selvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Context context;
	private ShadowAlarmManager alarms;

	@Before
	public void launchGame() {
		// Launching the stub activity sets UnityPlayer.currentActivity before any registration
		// call.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** A trigger time in the plug-in's format, whole seconds from now, and its epoch millis. */
	private static long secondsAhead(int seconds) {
		// Drops the milliseconds so the time survives the seconds-only format: 12345678 ms plus 60
		// s gives 12405000.
		return (System.currentTimeMillis() / 1000 + seconds) * 1000;
	}

	private static String format(long millis) {
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(millis));
	}

	private Notification fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		// Idle the main looper so the receiver's work has posted the notification before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Read back under 6002 whatever id was passed to registNotification.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6002);
	}

	@Test
	public void registeredNotificationWithPictureIsPostedWhenItsAlarmFires() {
		long at = secondsAhead(60);
		assertTrue(LocalNotification.instance().registNotification("Title", "Text", format(at), "icon_noti", 7, false));

		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at, alarm.getTriggerAtMs());
		Notification notification = fire(alarm);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		int iconNoti = context.getResources().getIdentifier("icon_noti", "drawable", context.getPackageName());
		assertEquals(iconNoti, notification.getSmallIcon().getResId());
		assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
	}

	@Test
	public void overloadWithoutPicturePostsPlainNotification() {
		long at = secondsAhead(90);
		// This overload takes the text before the title, so "Title" lands as the content title.
		assertTrue(LocalNotification.instance().registNotification("Text", "Title", format(at), false, 8));

		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at, alarm.getTriggerAtMs());
		Notification notification = fire(alarm);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
	}

	@Test
	public void overloadWithSecondsSchedulesThatFarAhead() {
		long before = System.currentTimeMillis();
		LocalNotification.instance().registNotification("Ticker", "Title", "Text", 120, false);

		long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		// The bounds come from the clock before and after the call, since this overload counts
		// seconds from its own now.
		assertTrue(at >= before + 120000 && at <= System.currentTimeMillis() + 120000);
	}

	@Test
	public void unregistCancelsOnceAndUnregistAllCancelsEachId() {
		long at = secondsAhead(60);
		LocalNotification notifications = LocalNotification.instance();
		notifications.registNotification("Title", "Text", format(at), "", 5, false);
		assertTrue(notifications.unregistNotification(5));
		// A second unregister of the same id returns false.
		assertFalse(notifications.unregistNotification(5));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		notifications.registNotification("Title", "Text", format(at), "", 1, false);
		notifications.registNotification("Title", "Text", format(at), "", 2, false);
		// The ids come as one comma-separated string.
		notifications.unregistAllNotification("1,2");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(notifications.unregistNotification(1));
		assertFalse(notifications.unregistNotification(2));
	}

	@Test
	public void pastOrMalformedDateSchedulesNothing() {
		// A time already past is refused.
		assertFalse(LocalNotification.instance().registNotification("Title", "Text", format(secondsAhead(-60)), "", 3, false));
		// A date not in MM/dd/yyyy HH:mm:ss form is refused.
		assertFalse(LocalNotification.instance().registNotification("Text", "Title", "31.12.2030 21:00", false, 4));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
