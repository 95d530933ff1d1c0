package app.core.util;

import android.util.Log;

/**
 * Writes caught failures and debug notes to the Android log.
 */
public final class ErrorLogger {
	private static final String TAG = "App";

	private ErrorLogger() {
	}

	public static void log(Throwable t) {
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
