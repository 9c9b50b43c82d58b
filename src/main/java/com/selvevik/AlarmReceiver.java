/*
 * Turns an alarm broadcast scheduled by LocalNotification into a status-bar notification built
 * from the "tickerText", "contentTitle", "contentText" and optional "pictureName" extras. It wakes
 * the screen, posts the notification under one fixed id and then releases the wake lock; any
 * exception is logged and the notification is dropped.
 */
package com.selvevik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.x;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String tickerText = intent.getStringExtra("tickerText");
		String contentTitle = intent.getStringExtra("contentTitle");
		String contentText = intent.getStringExtra("contentText");

		Log.i("LocalNotification", "Received Alaram : " + tickerText);

		try {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Selvevik");
			// The 15000 ms timeout frees the lock on its own if an exception skips the release
			// call at the end.
			wakeLock.acquire(15000);

			Resources res = context.getResources();
			int iconResId = res.getIdentifier("icon_noti", "drawable", context.getPackageName());
			// getIdentifier returns 0 when no drawable named icon_noti exists, so the app's
			// launcher icon is used instead.
			if (iconResId == 0)
				iconResId = context.getApplicationInfo().icon;

			Intent it = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			it.setPackage(null);
			it.setAction(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			// These flags bring an already running launcher activity to the front when the
			// notification is tapped, rather than stacking another copy.
			it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			PendingIntent pi = PendingIntent.getActivity(context, 0, it, 0);

			// sound setting
			boolean soundOn = intent.getBooleanExtra("sound", false);
			if(soundOn){
			}

			x.d builder = new x.d(context);
			
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);

			builder.a(pi).a(iconResId).c(tickerText).a(System.currentTimeMillis())
					.a(icon).a(true)
					.a(contentTitle).b(contentText)
					.b(1);


			// image insert
			if(intent.hasExtra("pictureName"))
			{
				String name = intent.getStringExtra("pictureName");
				// The picture is looked up by drawable resource name, not as a file path.
				int resId = res.getIdentifier(name, "drawable", context.getPackageName());
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId);
				x.b bs = new x.b();
				bs.a(bm);
				builder.a(bs);	
			}

			Notification noti = builder.a();
			
			NotificationManager notiMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is fixed at 6002, so each alarm replaces the notification left by the one
			// before.
			notiMgr.notify(6002, noti);

			wakeLock.release();

		} catch (Exception e) {
			Log.e("LocalNotification", "Error LocalNotification : " + e.getMessage());
		}
	}

}
