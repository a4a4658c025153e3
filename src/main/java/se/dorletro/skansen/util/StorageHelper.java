/*
 * Stores and reads the app's cached server JSON and a few flags through SharedPreferences, and
 * loads overlay bitmaps from external storage. Routes, locations, infos and the chosen route each
 * live under a key that also names its own preferences file. Calendar pages share one file and are
 * keyed by date and page, and direction paths are keyed by route id and order. The load methods
 * turn stored JSON arrays into model objects and return null when nothing is stored or parsing
 * fails. clearCalendarCache and clearStoredRoute delete entries by walking page or order numbers
 * up from 0 until one is missing.
 */
package se.dorletro.skansen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.model.SkansenEvent;
import se.dorletro.skansen.model.SkansenInfo;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.model.SkansenRoute;

public class StorageHelper {

	public static final String SHARED_PREFS_FILE = "skansen_prefs";

	public static final String TYPE_ROUTE = "route";
	public static final String TYPE_CALENDAR = "calendar";
	public static final String TYPE_LOCATION = "location";
	public static final String TYPE_SPECIFIC_ROUTE = "specificroute";
	public static final String KEY_ROUTE = "route_json";
	/**
	 * Serves both as the name of the calendar preferences file and as the prefix of each page key,
	 * "calendar_json_<year>_<month>_<day>_<page>".
	 */
	public static final String KEY_CALENDAR = "calendar_json_";
	public static final String KEY_LOCATION = "location_json";
	public static final String KEY_SPECIFIC_ROUTE = "spec_route_json";

	public static final String TYPE_DIRECTION_PATH = "directions";
	/**
	 * Prefix of "direction_json_<routeId>_<orderId>"; each full key also names its own preferences
	 * file.
	 */
	public static final String KEY_DIRECTION_PATH = "direction_json_";
	
	public static final String TYPE_INFO = "appinfo";
	public static final String KEY_INFO = "info_json";
	public static final String INFO_OVERLAY_IMAGENAME = "info_overlay_img.png";

	public static final String KEY_WELCOME_SHOWN = "welcome_bool";
	
	
	/*
	 * Image folder
	 */
	public static final String MAPDIRECTORY = "/skansen/routes";
	public static final String OVERLAY_IMAGE_NAME = "overlay_img.png";
	
	
	/**
	 * Types with no matching key are logged and dropped. The key doubles as the file name, so each
	 * type overwrites only its own single entry. TYPE_CALENDAR writes to the bare "calendar_json_"
	 * key in the file used by saveCalendar.
	 */
	public static void persistJson(String jsonStr, String type, Context context) {
		String key = null;
		if (type.equals(TYPE_ROUTE)) {
			key = KEY_ROUTE;
		} else if (type.equals(TYPE_CALENDAR)) {
			key = KEY_CALENDAR;
		} else if (type.equals(TYPE_LOCATION)) {
			key = KEY_LOCATION;
		} else if (type.equals(TYPE_SPECIFIC_ROUTE)) {
			key =  KEY_SPECIFIC_ROUTE;
		} else if (type.equals(TYPE_INFO)) {
			key = KEY_INFO;
		}

		try {
			if (key != null) {

				Log.i(StorageHelper.class.toString(), "-- saving json obj of type "
						+ ": " + type);
				SharedPreferences settings = context.getSharedPreferences(key,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(key, jsonStr);
				editor.commit();
			} else {
				Log.w(StorageHelper.class.toString(), "-- no key found for type");
			}
		} catch (Exception e) {
			LogHelper.logError(StorageHelper.class.toString(), e);
		}

	}

	/**
	 * Reads from the shared "skansen_prefs" file and returns false until setDidShowWelcomeView
	 * stores true.
	 */
	public static boolean didShowWelcomeView(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_WELCOME_SHOWN, false);
	}
	
	public static void setDidShowWelcomeView(Context context, boolean didShowWelcomeView) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_WELCOME_SHOWN, didShowWelcomeView);
		editor.commit();
	}

	/**
	 * Empties the image cache and asks for garbage collection before decoding the full-size
	 * overlay. The copy uses ARGB_4444, which takes two bytes per pixel instead of the four of
	 * ARGB_8888, and the decoded original is recycled so only the smaller copy stays in memory.
	 */
	public static Bitmap getOverlayImage() {
		ImageManager.clearMemoryCache();
		System.gc();
		
		Bitmap b = null;
		String overlayMapPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ StorageHelper.MAPDIRECTORY
				+ File.separator
				+ StorageHelper.OVERLAY_IMAGE_NAME;
		b = BitmapFactory.decodeFile(overlayMapPath);
		Bitmap temp = b.copy(Bitmap.Config.ARGB_4444, false);
		b.recycle();
		b = null;
		b = temp;
		
		System.gc();
		return b;
	}
	
	/**
	 * Unlike getOverlayImage, this returns the decoded bitmap as is, so it is null when
	 * BitmapFactory cannot read the file.
	 */
	public static Bitmap getInfoOverlayImage() {
		ImageManager.clearMemoryCache();
		System.gc();
		
		Bitmap b = null;
		String filePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ StorageHelper.MAPDIRECTORY
				+ File.separator
				+ StorageHelper.INFO_OVERLAY_IMAGENAME;
		b = BitmapFactory.decodeFile(filePath);
		
		return b;
	}

	private static String TAG = "StorageHelper";

	/**
	 * Null means nothing is stored or the stored JSON could not be parsed, which is different from
	 * an empty list. A single bad element discards the whole list, not just that element.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<SkansenRoute> loadRoutes(Context context) {
		ArrayList<SkansenRoute> list = null;

		String jsonString = getJsonFromPersistantStore(context, KEY_ROUTE);
		if (jsonString == null) {
			return list;
		}
		JSONArray ja;
		JSONObject jo;

		list = new ArrayList<SkansenRoute>();
		try {

			ja = new JSONArray(jsonString);
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				SkansenRoute route = new SkansenRoute(jo);
				list.add(route);
			}

		} catch (JSONException e) {
			LogHelper.logError(TAG, e);
			list = null;
		}

		return list;
	}

	/**
	 * Follows the same pattern as loadRoutes: null when nothing is stored or any element fails to
	 * parse, and an empty list for a stored empty array.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<SkansenLocation> loadLocations(Context context) {
		ArrayList<SkansenLocation> list = null;

		String jsonString = getJsonFromPersistantStore(context, KEY_LOCATION);
		if (jsonString == null) {
			return list;
		}
		JSONArray ja;
		JSONObject jo;

		list = new ArrayList<SkansenLocation>();
		try {

			ja = new JSONArray(jsonString);
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				SkansenLocation loc = new SkansenLocation(jo);
				list.add(loc);
			}

		} catch (JSONException e) {
			LogHelper.logError(TAG, e);
			list = null;
		}

		return list;
	}


	/**
	 * Same contract as loadLocations, read from the info key's own file.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<SkansenInfo> loadInfos(Context context) {
		ArrayList<SkansenInfo> list = null;

		String jsonString = getJsonFromPersistantStore(context, KEY_INFO);
		if (jsonString == null) {
			return list;
		}
		JSONArray ja;
		JSONObject jo;

		list = new ArrayList<SkansenInfo>();
		try {

			ja = new JSONArray(jsonString);
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				SkansenInfo info = new SkansenInfo(jo);
				list.add(info);
			}

		} catch (JSONException e) {
			LogHelper.logError(TAG, e);
			list = null;
		}

		return list;
	}

	/**
	 * Scans the stored location array in order and builds only the first element whose "nid"
	 * equals id. A missing or non-integer "nid" reads as 0, so such an element matches id 0. Any
	 * malformed element before the match makes the result null.
	 */
	public static SkansenLocation getLocationById(Context context, int id) {
		SkansenLocation loc = null;

		String jsonString = getJsonFromPersistantStore(context, KEY_LOCATION);
		if (jsonString == null) {
			return loc;
		}
		JSONArray ja;
		JSONObject jo;

		try {

			ja = new JSONArray(jsonString);
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				int locId = getIntFromJSONObject(jo, "nid");

				if (locId == id) {
					loc = new SkansenLocation(jo);
					break;
				}
			}

		} catch (JSONException e) {
			LogHelper.logError(TAG, e);
			loc = null;
		}

		return loc;
	}


	/**
	 * Same linear "nid" search as getLocationById over the stored info array, so an element
	 * without "nid" matches id 0.
	 */
	public static SkansenInfo getInfoById(Context context, int id) {
		SkansenInfo inf = null;

		String jsonString = getJsonFromPersistantStore(context, KEY_INFO);
		if (jsonString == null) {
			return inf;
		}
		JSONArray ja;
		JSONObject jo;

		try {

			ja = new JSONArray(jsonString);
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				int infoId = getIntFromJSONObject(jo, "nid");

				if (infoId == id) {
					inf = new SkansenInfo(jo);
					break;
				}
			}

		} catch (JSONException e) {
			LogHelper.logError(TAG, e);
			inf = null;
		}

		return inf;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<SkansenEvent> loadCalendar(Context context,
			Calendar date, int page) {

		ArrayList<SkansenEvent> list = null;

		// Calendar.MONTH is zero-based, so this key format must be built the same way in
		// saveCalendar and clearCalendarCache, or stored pages would not be found.
		String key = KEY_CALENDAR + date.get(Calendar.YEAR) + "_"
				+ date.get(Calendar.MONTH) + "_" + date.get(Calendar.DAY_OF_MONTH) + "_"
				+ page;

		SharedPreferences prefs = context.getSharedPreferences(KEY_CALENDAR, Context.MODE_PRIVATE);
		String jsonString = prefs.getString(key, "");
		
		// An absent key reads as "", and an empty string is not accepted as JSON, so both return
		// null instead of an empty list.
		if ("".equals(jsonString)) {
			return list;
		}
		
		JSONArray ja;
		JSONObject jo;

		list = new ArrayList<SkansenEvent>();
		try {

			ja = new JSONArray(jsonString);

			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				SkansenEvent event = new SkansenEvent(jo);
				list.add(event);
			}

		} catch (JSONException e) {
			LogHelper.logError(TAG, e);
			list = null;
		}

		return list;
	}

	public static void saveCalendar(Context context, Calendar date, int page,
			String jsonStr) {

		String key = KEY_CALENDAR + date.get(Calendar.YEAR) + "_"
				+ date.get(Calendar.MONTH) + "_" + date.get(Calendar.DAY_OF_MONTH) + "_"
				+ page;

		try {
			Log.i(StorageHelper.class.toString(), "-- saving json obj of type "
					+ ": calendar");
			SharedPreferences prefs = context.getSharedPreferences(
					KEY_CALENDAR, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, jsonStr);
			editor.commit();
		} catch (Exception e) {
			LogHelper.logError(StorageHelper.class.toString(), e);
		}
	}

	/**
	 * Works in two passes. It first collects the dates of stored page keys that lie before now,
	 * then it removes every page of each such date. Entries for today are kept, because
	 * calendarDate takes the time of day when it is created, which is after nowDate was taken.
	 */
	public static void clearCalendarCache(Context context) {
		Calendar nowDate = Calendar.getInstance();

		ArrayList<Calendar> removeCalendars = new ArrayList<Calendar>();
		
		SharedPreferences prefs = context.getSharedPreferences(
				KEY_CALENDAR, Context.MODE_PRIVATE);

		Map<String, ?> keys = prefs.getAll();
		for (String key : keys.keySet()) {

			// Keys whose date parts are not numbers are skipped
			String[] keyComps = key.split("_");

			try {
				int year = Integer.parseInt(keyComps[2]);
				int month = Integer.parseInt(keyComps[3]);
				int day = Integer.parseInt(keyComps[4]);

				Calendar calendarDate = Calendar.getInstance();
				calendarDate.set(Calendar.YEAR, year);
				calendarDate.set(Calendar.MONTH, month);
				calendarDate.set(Calendar.DAY_OF_MONTH, day);
				
				if (calendarDate.before(nowDate)) {
					removeCalendars.add(calendarDate);
				}

			} catch (NumberFormatException e) {
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		// A date with several stored pages is collected once per page. Repeat passes just remove
		// the same keys again, because prefs still shows the uncommitted entries.
		for (Calendar dateToRemove : removeCalendars) {
			int page = 0;
			boolean allFound = false;

			// Removal stops at the first missing page, so pages after a gap, or from 1000 on, stay
			// stored. Example: if pages 0, 1 and 3 exist, 0 and 1 are removed and 3 is kept.
			while (!allFound && page < 1000) {

				String key = KEY_CALENDAR + dateToRemove.get(Calendar.YEAR)
				+ "_" + dateToRemove.get(Calendar.MONTH) + "_" + 
				dateToRemove.get(Calendar.DAY_OF_MONTH) + "_" + page;
	
				String jsonString = prefs.getString(key, null);

				if (jsonString == null) {
					allFound = true;
					break;
				}
				editor.remove(key);
				page++;
			}
		}

		editor.commit();
	}

	/**
	 * Returns null when no route is stored or its JSON cannot be parsed. The parse error is not
	 * logged.
	 */
	public static SkansenRoute getStoredRoute(Context context) {

		String json = getJsonFromPersistantStore(context, KEY_SPECIFIC_ROUTE);
		JSONObject jo;
		SkansenRoute route = null;

		if (json != null) {
			try {
				jo = new JSONObject(json);
				route = new SkansenRoute(jo);
			} catch (JSONException e) {
				// Do nothing.
			}

		}

		return route;
	}

	/**
	 * Returns the route as read before removal. Paths are removed in order from 0 up to the first
	 * order that has no JSON. Each path key sits in its own file, so a separate editor is
	 * committed for each one.
	 */
	public static SkansenRoute clearStoredRoute(Context context) {
		SkansenRoute storedRoute = getStoredRoute(context);

		try {
			SharedPreferences prefs;
			SharedPreferences.Editor editor;

			// Remove paths.
			int i = 0;
			while (true) {
				String key = KEY_DIRECTION_PATH + storedRoute.getItemId() + "_" + i;
				prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
				editor = prefs.edit();
				String json = getPathJsonForRoute(context, storedRoute.getItemId(), i);
				if (json == null) {
					break;
				}
				editor.remove(key);
				editor.commit();
				i++;
			}

			// Remove route.
			prefs = context.getSharedPreferences(KEY_SPECIFIC_ROUTE, Context.MODE_PRIVATE);
			editor = prefs.edit();
			editor.remove(KEY_SPECIFIC_ROUTE);
			editor.commit();
		} catch (Exception e) {
			LogHelper.logError(StorageHelper.class.toString(), e);
		}

		return storedRoute;
	}
	
	/**
	 * Checks only order 0, on the basis that paths for a route are saved starting from order 0.
	 */
	public static boolean isPathInStorage(Context context, int routeId) {
		return getJsonFromPersistantStore(context, KEY_DIRECTION_PATH + routeId + "_0") != null;
	}

	public static String getPathJsonForRoute(Context context, int routeId, int orderId) {
		return getJsonFromPersistantStore(context, KEY_DIRECTION_PATH + routeId + "_" + orderId);
	}
	
	/**
	 * Overwrites any earlier path with the same route id and order. Each path is stored alone in a
	 * file named after its key.
	 */
	public static void savePathForRouteId(Context context, int routeId, int orderId, String jsonStr) {
		String key = KEY_DIRECTION_PATH + routeId + "_" + orderId;

		try {
			Log.i(StorageHelper.class.toString(), "-- saving json obj of type "
					+ ": directions");
			SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, jsonStr);
			editor.commit();
		} catch (Exception e) {
			LogHelper.logError(StorageHelper.class.toString(), e);
		}

	}
	
	/**
	 * The key names both the preferences file and the entry inside it, so this cannot read
	 * calendar pages, which share one file under other keys.
	 */
	private static String getJsonFromPersistantStore(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}
	
	/**
	 * Returns 0 when the entry is missing or cannot be read as an int, so callers cannot tell 0
	 * from a failure.
	 */
	public static int getIntFromJSONObject(JSONObject joInput, String entry) {
		int result = 0;
		try {
			result = joInput.getInt(entry);
		} catch (JSONException e) {
			LogHelper.logError(TAG, e);
		}
		return result;
	}



}
