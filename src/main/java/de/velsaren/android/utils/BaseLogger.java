package de.velsaren.android.utils;

import android.util.Log;

/**
 * Writes the app's error messages to the Android log under one tag.
 */
public class BaseLogger {

	/**
	 * One tag for all messages, so the app's errors can be filtered by it in logcat.
	 */
	private static final String TAG = "Velsaren";

	/**
	 * @param message may be null (e.g. an exception without message); it is logged as "null".
	 */
	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
