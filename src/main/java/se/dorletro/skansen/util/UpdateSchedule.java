/*
 * Throttles server updates per data kind by saving, in one preferences file, the time each kind
 * last updated successfully. isUpdateScheduled allows an update when no time is stored or the
 * interval has passed since the stored time. registerUpdateSuccess stamps the current time, and
 * resetUpdateSchedule clears all four stamps so that every kind is allowed again.
 */
package se.dorletro.skansen.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class UpdateSchedule {
	private static String dateFileKey = "dateFileKey";
	
	private static String routeListKey = "routeDateKey";
	private static String calendarListKey = "calendarListDateKey";
	private static String locationListKey = "locationListDateKey";
	private static String infoListKey = "infoListDateKey";
	
	// Minimum time between two updates of the same type
	private static int UPDATE_INTERVAL_IN_MINUTES = 5;
	
	public static enum UpdateType { ROUTE, CALENDAR, LOCATION, INFO };
	
	/**
	 * A stored 0 counts as never updated, so after this each type reports an update as due.
	 */
	public static void resetUpdateSchedule(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(dateFileKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(routeListKey, 0);
		editor.putLong(locationListKey, 0);
		editor.putLong(calendarListKey, 0);
		editor.putLong(infoListKey, 0);
		editor.commit();
	}
	
	public static boolean isUpdateScheduled(UpdateType type, Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences(dateFileKey, Context.MODE_PRIVATE);
		long lastUpdateTime = 0;
		switch (type) {
		case ROUTE:
			lastUpdateTime = prefs.getLong(routeListKey, 0);
			break;
		case CALENDAR:
			lastUpdateTime = prefs.getLong(calendarListKey, 0);
			break;
		case LOCATION:
			lastUpdateTime = prefs.getLong(locationListKey, 0);
			break;
		case INFO:
			lastUpdateTime = prefs.getLong(infoListKey, 0);
			break;
		}
		
		boolean isScheduled = true;
		// Example: with the last success at 10:00, a check at 10:03 returns false and one at 10:06
		// returns true. At exactly 10:05, after() is false.
		if (lastUpdateTime > 0) {
			Calendar now = Calendar.getInstance();
			Calendar lastUpdateCalendar = Calendar.getInstance();
			lastUpdateCalendar.setTimeInMillis(lastUpdateTime);
			lastUpdateCalendar.add(Calendar.MINUTE, UPDATE_INTERVAL_IN_MINUTES);
			
			isScheduled = now.after(lastUpdateCalendar);
		}
		return isScheduled;
	}
	
	/**
	 * Call this only after data was fetched and stored, because the stamp blocks further updates
	 * of this type for the interval.
	 */
	public static void registerUpdateSuccess(UpdateType type, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(dateFileKey, Context.MODE_PRIVATE);
		
		Calendar cal = Calendar.getInstance();
		// Epoch milliseconds, which is the form isUpdateScheduled reads back with setTimeInMillis.
		long updateTime = cal.getTimeInMillis();
		
		SharedPreferences.Editor editor = prefs.edit();
		
		switch (type) {
		case ROUTE:
			editor.putLong(routeListKey, updateTime);
			break;
		case CALENDAR:
			editor.putLong(calendarListKey, updateTime);
			break;
		case LOCATION:
			editor.putLong(locationListKey, updateTime);
			break;
		case INFO:
			editor.putLong(infoListKey, updateTime);
			break;
		}
		editor.commit();
	}
}
