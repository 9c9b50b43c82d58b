package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's notification builder under the shrunk names that
 * AlarmReceiver calls; hands on to android.app.Notification.Builder.
 */
public class x {

	/** The notification builder. */
	public static class d {
		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		public d a(PendingIntent contentIntent) { builder.setContentIntent(contentIntent); return this; }
		public d a(int smallIcon) { builder.setSmallIcon(smallIcon); return this; }
		public d c(CharSequence tickerText) { builder.setTicker(tickerText); return this; }
		public d a(long when) { builder.setWhen(when); return this; }
		public d a(Bitmap largeIcon) { builder.setLargeIcon(largeIcon); return this; }
		public d a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
		public d a(CharSequence contentTitle) { builder.setContentTitle(contentTitle); return this; }
		public d b(CharSequence contentText) { builder.setContentText(contentText); return this; }
		public d b(int priority) { builder.setPriority(priority); return this; }
		public d a(b style) { builder.setStyle(style.style); return this; }

		public Notification a() {
			return builder.build();
		}
	}

	/** The big-picture style. */
	public static class b {
		final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

		public b a(Bitmap picture) {
			style.bigPicture(picture);
			return this;
		}
	}
}
