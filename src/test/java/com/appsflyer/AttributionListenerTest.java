package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionListenerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Map<String, String> attribution = new HashMap<>();
	/**
	 * The listener merges into this same map, so the test reads the result from attribution
	 * itself.
	 */
	private final AttributionListener listener = new AttributionListener(new AppsFlyerLib(), attribution, new WeakReference<>(context));
	private Map<String, String> reported;
	private String failure;

	private final AppsFlyerConversionListener game = new AppsFlyerConversionListener() {
		@Override public void onAppOpenAttribution(Map<String, String> map) { reported = map; }
		@Override public void onAttributionFailure(String errorMessage) { failure = errorMessage; }
	};

	/**
	 * attributionListener is static, and clearing it keeps one test's listener from reaching the
	 * next.
	 */
	@After
	public void unregister() {
		AppsFlyerLib.attributionListener = null;
	}

	private String cached() {
		SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
		return prefs.getString("deeplinkAttribution", null);
	}

	@Test
	public void successMergesCachesAndReports() throws Exception {
		AppsFlyerLib.attributionListener = game;
		attribution.put("campaign", "old");
		attribution.put("source", "ads");
		Map<String, String> incoming = new HashMap<>();
		incoming.put("campaign", "new");
		incoming.put("link", "game://open");

		listener.onSuccess(incoming);

		// Incoming keys overwrite old ones: two old keys plus one new key gives three.
		assertEquals(3, attribution.size());
		assertEquals("new", attribution.get("campaign"));
		JSONObject json = new JSONObject(cached());
		assertEquals("new", json.getString("campaign"));
		assertEquals("ads", json.getString("source"));
		assertEquals("game://open", json.getString("link"));
		assertEquals(attribution, reported);
	}

	@Test
	public void errorIsCachedAndReportedOnlyWithAListener() {
		attribution.put("campaign", "old");
		listener.onError("timeout");
		// With no registered listener, onError writes nothing to the cache.
		assertNull(cached());

		AppsFlyerLib.attributionListener = game;
		listener.onError("timeout");
		// With a listener, the error caches the attribution already held as JSON.
		assertEquals("{\"campaign\":\"old\"}", cached());
		assertEquals("timeout", failure);
	}
}
