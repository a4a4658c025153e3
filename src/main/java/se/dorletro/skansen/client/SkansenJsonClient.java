/*
 * Fetches JSON text from the service methods whose URLs ClientGlobals builds. callUrl first checks
 * the active network, then makes an HTTP GET with a 25-second connect timeout. It returns the
 * body, or ClientGlobals.STATE_NO_CONNECTION when there is no network, a non-200 status or an I/O
 * failure. The single shared instance keeps the first context it was given.
 */
package se.dorletro.skansen.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class SkansenJsonClient
{
	private static SkansenJsonClient instance;
	private final Context context;
	private final String TAG = "JsonClient";
	private static final int TIMEOUT_LIMIT = 25000;

	private SkansenJsonClient(Context context)
	{
		this.context = context;
	}

	public static SkansenJsonClient getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SkansenJsonClient(context);
		}
		return instance;
	}

	public String callUrl(String method, HashMap<String, String> params)
	{
		String result;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
		{
			try
			{
				// The URL includes the language folder, so setLanguageFolder should be called
				// before the first request.
				URL url = new URL(ClientGlobals.getUrl(method));
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(TIMEOUT_LIMIT);
				// Only HTTP 200 yields a body. Server error statuses also come back as
				// STATE_NO_CONNECTION.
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
	 * This joins the reply lines without their line breaks and closes the reader in finally. A
	 * read failure returns whatever text was already read.
	 */
	private String readStream(InputStream in)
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
