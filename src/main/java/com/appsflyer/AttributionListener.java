/*
 * Merges an attribution result into the shared map given at construction, saves the whole map as
 * JSON under "deeplinkAttribution" through the held context, then passes it to
 * AppsFlyerLib.access$4400. On error it saves the current map and forwards the message to the
 * static AppsFlyerLib.attributionListener.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class AttributionListener implements s.b {
	private AppsFlyerLib appsFlyerLib;

	private Map<String, String> attributionMap;
	private WeakReference<Context> contextRef;

	AttributionListener(AppsFlyerLib appsFlyerLib, Map<String, String> attributionMap, WeakReference<Context> contextRef) {
		this.appsFlyerLib = appsFlyerLib;
		this.attributionMap = attributionMap;
		this.contextRef = contextRef;
	}

	@Override
	public final void onSuccess(Map<String, String> attribution) {
		Set<String> keys = attribution.keySet();
		// Incoming values overwrite entries already in the shared map under the same key.
		for (String key : keys) {
			this.attributionMap.put(key, attribution.get(key));
		}

		this.cacheAttribution(this.attributionMap);

		AppsFlyerLib.access$4400(this.attributionMap);
	}

	@Override
	public final void onError(String errorMsg) {
		// With no listener set, the error returns before caching, so nothing is saved.
		if (AppsFlyerLib.attributionListener == null) return;
		this.cacheAttribution(this.attributionMap);

		AppsFlyerLib.attributionListener.onAttributionFailure(errorMsg);
	}
	
	private void cacheAttribution(Map<String, String> map) {
		if(this.contextRef.get() == null){
			return;
		}
		
		String attributionJson = new JSONObject(map).toString();
		AppsFlyerLib.access$2800(this.contextRef.get(), "deeplinkAttribution", attributionJson);
	}
}
