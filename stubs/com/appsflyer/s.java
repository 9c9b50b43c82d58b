package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK's attribution request class; b is the callback that
 * AttributionListener implements.
 */
public class s {
	public interface b {
		void onSuccess(Map<String, String> attribution);

		void onError(String errorMessage);
	}
}
