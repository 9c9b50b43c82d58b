package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in for the Unity engine's launcher activity, which makes itself the current
 * activity.
 */
public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
