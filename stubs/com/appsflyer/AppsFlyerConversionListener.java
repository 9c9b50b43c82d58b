package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's conversion listener, which the game registers on AppsFlyerLib.
 */
public interface AppsFlyerConversionListener {
	void onAppOpenAttribution(Map<String, String> attribution);

	void onAttributionFailure(String errorMessage);
}
