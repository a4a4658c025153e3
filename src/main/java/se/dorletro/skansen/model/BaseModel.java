/*
 * Shared base for the JSON-backed model classes: it holds the raw object, the id and the title,
 * and offers typed readers that log a JSONException and fall back to a default instead of
 * throwing. Subclass constructors fill their fields through these readers. They then call
 * formatDisplayTitle to derive the shortened display title and the full long title.
 */
package se.dorletro.skansen.model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.util.LogHelper;

public class BaseModel {
	
	protected JSONObject rawData;
	protected int itemId;
	protected String title;
	protected String longTitle;
	/**
	 * Display cut-off for title. A subclass may raise it in its constructor before
	 * formatDisplayTitle runs, as SkansenRoute does with 120.
	 */
	protected int titleMaxLength = 35;
	
	/**
	 * Copies the full text into longTitle and shortens title when it is past titleMaxLength. With
	 * the limit of 35, a 40-character title becomes its first 35 characters plus "...", 38
	 * characters in all. An empty title leaves both fields as they were. Both subclass callers
	 * check title for null first, since ttl.length() needs a value.
	 */
	protected void formatDisplayTitle() {
		String ttl = title;
		if(!"".equals(ttl)) {
			title = ttl;
			longTitle = ttl;
			if(ttl.length() > titleMaxLength) {
				title = ttl.substring(0, titleMaxLength) + "...";
			}
		}
	}
	
	public JSONObject getRawData() {
		return rawData;
	}
	public void setRawData(JSONObject rawData) {
		this.rawData = rawData;
	}
	public int getItemId() {
		return itemId;
	}
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	
	/**
	 * Returns "" when the value is null or the text "null", and returns null (after logging) when
	 * the key is missing or can't be read, so callers can get two different empty results.
	 */
	protected String getString(JSONObject jsonObject, final String propertyKey) {
		String string = null;
		try {
			string = jsonObject.getString(propertyKey);
			if(string==null || "null".equals(string))
				string = "";
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
		return string;
	}
	
	/**
	 * A missing or non-numeric value is logged and read as 0, so it can't be told apart from a
	 * real 0.
	 */
	protected int getInt(JSONObject jsonObject, final String propertyKey) {
		int value = 0;
		try {
			value = jsonObject.getInt(propertyKey);
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
		return value;
	}
	
	/**
	 * As with getInt, a missing value reads as 0.0.
	 */
	protected double getDouble(JSONObject jsonObject, final String propertyKey) {
		double value = 0;
		try {
			value = jsonObject.getDouble(propertyKey);
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
		return value;
	}
	
	/**
	 * A missing or unreadable value reads as false.
	 */
	protected boolean getBoolean(JSONObject jsonObject, final String propertyKey) {
		boolean value = false;
		try {
			value = jsonObject.getBoolean(propertyKey);
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
		return value;
	}
	
	/**
	 * Accepts plain epoch milliseconds, or text with the milliseconds inside parentheses, such as
	 * "x(1300000000000)x". If there are no parentheses or the part in them does not parse, the
	 * current time is returned. A missing key returns null.
	 */
	protected Calendar getDate(JSONObject jsonObject, final String propertyKey) {
		Calendar date = null;
		try {
			// The Calendar is only created after this read succeeds, which is why a missing key
			// leaves date null.
			final String dateString = jsonObject.getString(propertyKey);
			
			date = Calendar.getInstance();
			try {
				long time = Long.parseLong(dateString);
				date.setTimeInMillis(time);
			} catch (Exception e) {
				// indexOf gives -1 when a bracket is absent, and substring then throws into the
				// catch below.
				final int startPos = dateString.indexOf('(');
				final int endPos = dateString.indexOf(')');
				try {
					final String range = dateString.substring(startPos+1, endPos);
					long time = Long.parseLong(range);
					date.setTimeInMillis(time);
				}  catch (Exception e1) {
					LogHelper.logError(this.toString(), e1);
				}
			}
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);		
		}
		return date;
	}
}
