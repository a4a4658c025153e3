/*
 * Builds a walking-directions request URL for the Google Directions API from a route's locations
 * and fetches the JSON reply. getUrl takes the first and last locations as origin and destination
 * and adds the inner ones as via waypoints. getGeoPoints checks the active network, makes an HTTP
 * GET and returns either the reply body or ClientGlobals.STATE_NO_CONNECTION. Callers must compare
 * the result with that marker before parsing it.
 */
package se.dorletro.skansen.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import se.dorletro.skansen.model.SkansenLocation;

public class GoogleRouteClient
{
	private static final int TIMEOUT_LIMIT = 25000;
	/**
	 * This is a lazily created singleton. The context from the first getInstance call is kept, and
	 * later contexts are ignored.
	 */
	private static GoogleRouteClient instance = null;
	private final Context context;
	private final String TAG = "JsonClient";

	private GoogleRouteClient(Context context)
	{
		this.context = context;
	}

	public static GoogleRouteClient getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GoogleRouteClient(context);
		}
		return instance;
	}

	/**
	 * The list must be non-empty, and its first and last entries need non-null map locations,
	 * since pointToString dereferences them.
	 */
	public static String getUrl(List<SkansenLocation> locations)
	{
		GeoPoint from = locations.get(0).getMapLocation();
		GeoPoint to = locations.get(locations.size() - 1).getMapLocation();
		StringBuilder urlString = new StringBuilder();

		urlString
				.append("http://maps.googleapis.com/maps/api/directions/json?origin=");
		urlString.append(pointToString(from));
		urlString.append("&destination=");
		urlString.append(pointToString(to));
		urlString.append("&sensor=false");
		urlString.append("&mode=walking");
		// Waypoints are added only when more than two locations exist. With two locations, the
		// first and last already cover the route.
		if (locations.size() > 2)
		{
			urlString.append("&waypoints=optimize:false|");
			urlString.append(getWaypoints(locations));
		}
		return urlString.toString();
	}

	private static String pointToString(GeoPoint p)
	{
		// GeoPoint stores microdegrees as integers, so 59326000 divided by 1E6 gives "59.326".
		return Double.toString(p.getLatitudeE6() / 1E6) + ","
				+ Double.toString(p.getLongitudeE6() / 1E6);
	}

	private static String getWaypoints(List<SkansenLocation> locations)
	{
		StringBuilder wps = new StringBuilder();
		// Only the inner locations are visited, and those without a map location are skipped. Four
		// located stops give "via:a|via:b".
		for (int i = 1; i < locations.size() - 1; i++)
		{
			if (locations.get(i).getMapLocation() != null)
			{
				// A '|' separates waypoints, so it goes before every waypoint but the first.
				if (wps.length() > 0)
				{
					wps.append('|');
				}
				wps.append("via:").append(
						pointToString(locations.get(i).getMapLocation()));
			}
		}
		return wps.toString();
	}

	public String getGeoPoints(List<SkansenLocation> locations)
	{
		String result;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
		{
			try
			{
				URL url = new URL(getUrl(locations));
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(TIMEOUT_LIMIT);
				// Any status other than 200 is reported as STATE_NO_CONNECTION, just like a
				// missing network or an IOException.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					result = readStream(con.getInputStream());
				}
				else
				{
					Log.w(TAG, "--- NO INTERNET");
					result = ClientGlobals.STATE_NO_CONNECTION;
				}
			}
			catch (MalformedURLException e)
			{
				Log.d(TAG, "MalformedURLException");
				result = ClientGlobals.STATE_NO_CONNECTION;
			}
			catch (IOException e)
			{
				Log.d(TAG, "IOException");
				result = ClientGlobals.STATE_NO_CONNECTION;
			}
		}
		else
		{
			// NO INTERNET
			result = ClientGlobals.STATE_NO_CONNECTION;
		}
		return result;
	}

	/**
	 * readLine removes line breaks, so the body comes back as one joined string. If a read error
	 * occurs partway, the text read so far is returned.
	 */
	private static String readStream(InputStream in)
	{
		BufferedReader reader = null;
		StringBuilder result = new StringBuilder();
		try
		{
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				result.append(line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result.toString();
	}
}
