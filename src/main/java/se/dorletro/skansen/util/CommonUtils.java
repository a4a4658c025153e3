/*
 * Static helpers for zero-padded day and month strings, an API level check, sp-to-pixel
 * conversion, distance between two map points in kilometres, and the localized landing page URL.
 */
package se.dorletro.skansen.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.TypedValue;

import com.google.android.maps.GeoPoint;

import se.dorletro.skansen.client.ClientGlobals;

public class CommonUtils {

	/**
	 * Pads single digits: 5 gives "05", 12 gives "12".
	 */
	public static String formatDay(int day) {
		return	((day < 10) ? "0" + day : String.valueOf(day));
	}
	
	/**
	 * Takes a zero-based month and adds one: 0 gives "01", 11 gives "12".
	 */
	public static String formatMonth(int month) {
		month++;
		return ((month < 10) ? "0" + month : String.valueOf(month));
	}
	
	public static boolean isRequiredApiLevel(int apiLevel) {
		return (Build.VERSION.SDK_INT >= apiLevel);
	}
	

	/**
	 * Converts SP (Scale Pixels) to PX depending on the devices density/DPI.
	 */
	public static int getDpiValue(Context ctx, int spValue) {
		// The float result is truncated, so 14 sp at a scale of 1.5 gives 21, and 15 sp gives 22
		// (22.5 cut down).
		int pxVal = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, ctx.getResources().getDisplayMetrics());
		return pxVal;
	}
	
	public static double distanceBetweenPointsInKm(GeoPoint startPoint, GeoPoint endPoint) {
		double dist = 0;
		// GeoPoint stores degrees times one million, so 1500000 becomes 1.5.
		double latA = (double)startPoint.getLatitudeE6()/1000000;
		double lngA = (double)startPoint.getLongitudeE6()/1000000;
		double latB = (double)endPoint.getLatitudeE6()/1000000;
		double lngB = (double)endPoint.getLongitudeE6()/1000000;
		float[] results = new float[1];
		Location.distanceBetween(latA, lngA, latB, lngB, results);
		// distanceBetween writes metres into results[0]; multiplying by 0.001 turns 1500 m into
		// 1.5 km.
		dist = results[0];
		dist *= 0.001;
		return dist;
	}
	
	public static String getAppLandingPageUrl() {
		return "http://www.openairmuseum.example/" + ClientGlobals.getLanguageFolder() + "/" + "app_landingpage";
	}
}
