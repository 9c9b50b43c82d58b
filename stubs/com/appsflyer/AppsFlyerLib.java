package com.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * Plain stand-in for the AppsFlyer SDK's entry class, with the members that AttributionListener
 * calls.
 */
public class AppsFlyerLib {
	public static AppsFlyerConversionListener attributionListener;

	/** Stores value under key in the app's SharedPreferences. */
	static void access$2800(Context context, String key, String value) {
		context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** Hands the attribution to the registered conversion listener, if any. */
	static void access$4400(Map attribution) {
		if (attributionListener != null) {
			attributionListener.onAppOpenAttribution(attribution);
		}
	}
}
