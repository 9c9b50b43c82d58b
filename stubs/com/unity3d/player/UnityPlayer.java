package com.unity3d.player;

import android.app.Activity;

/**
 * Plain stand-in for the Unity engine's player class: the activity that the game runs in.
 */
public class UnityPlayer {
	public static Activity currentActivity;
}
