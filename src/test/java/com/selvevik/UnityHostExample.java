package com.selvevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selvevik.bitmangoext.NativeInterfaceListener;
import com.selvevik.bitmangoext.NativeProxyActivity;
import com.selvevik.bitmangoext.bitmangoext;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the game's (Unity C#) part under Robolectric and prints what the plug-in hands back:
 * mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

		// A minute ahead in the plug-in's date format, which drops the milliseconds.
		String inAMinute = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
		boolean registered = LocalNotification.instance().registNotification("Daily reward", "Your chest is ready", inAMinute, "icon_noti", 1, true);
		System.out.println("registNotification(" + inAMinute + ") = " + registered);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		// Fire the alarm at once instead of waiting the minute.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6002);
		System.out.println("posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));

		// A dynamic proxy stands in for the game's listener and prints each callback. Returning
		// null fits only void methods.
		bitmangoext.niListener = (NativeInterfaceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NativeInterfaceListener.class }, (proxy, method, args) -> {
					System.out.println("niListener." + method.getName() + Arrays.toString(args));
					return null;
				});
		Intent share = new Intent(game, NativeProxyActivity.class).putExtra("type", "share")
				.putExtra("title", "My score").putExtra("text", "I scored 1200 points!");
		ActivityController<NativeProxyActivity> proxy = Robolectric.buildActivity(NativeProxyActivity.class, share).setup();
		Intent chooser = shadowOf(proxy.get()).getNextStartedActivity();
		System.out.println("started: " + chooser.getAction());
		// Pause and stop before the result, as when the chooser covers the activity.
		proxy.pause().stop();
		// The result reaches niListener as showShareClosed.
		shadowOf(proxy.get()).receiveResult(chooser, Activity.RESULT_OK, null);
		proxy.destroy();
	}
}
