/*
 * Logs an exception at error level, using its toString when its message is null.
 */
package se.dorletro.skansen.util;

import android.util.Log;

public class LogHelper {

	public static void logError(String tag, Exception ex) {
		String message = ex.getMessage();
		if (message == null) {
			message = "The errormessage was null. Type = " + ex.toString();
		}
		Log.e(tag, message);
	}
}
