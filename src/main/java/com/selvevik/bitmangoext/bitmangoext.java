package com.selvevik.bitmangoext;

/**
 * Holds the listener that NativeProxyActivity reports to; the game sets it before it starts a
 * request.
 */
public class bitmangoext {
	/**
	 * Static, so one listener serves every request until the game replaces it.
	 */
	public static NativeInterfaceListener niListener;
}
