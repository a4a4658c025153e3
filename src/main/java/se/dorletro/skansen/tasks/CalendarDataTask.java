/*
 * Loads one page of calendar events for a date in the background. The constructor decides whether
 * the date falls in a window from the start of today to seven days ahead; only for such dates is
 * storage read first and the fetched JSON saved. doInBackground builds a calendar path from year,
 * month, day and page, onCacheJsonResult turns the JSON array into events, and onPostExecute
 * records a successful calendar update before calling the list handler or handleError.
 * Single-event handling is left empty.
 */
package se.dorletro.skansen.tasks;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.client.CallState;
import se.dorletro.skansen.client.ResponsePackage;
import se.dorletro.skansen.client.SkansenJsonClient;
import se.dorletro.skansen.model.SkansenEvent;
import se.dorletro.skansen.util.CommonUtils;
import se.dorletro.skansen.util.LogHelper;
import se.dorletro.skansen.util.StorageHelper;
import se.dorletro.skansen.util.UpdateSchedule;
import se.dorletro.skansen.util.UpdateSchedule.UpdateType;

/**
 * Asynchronic task to load content from the json resource.
 */
public abstract class CalendarDataTask extends BaseTask<SkansenEvent> {

	/**
	 * Date whose events are loaded; with page it also keys the stored calendar.
	 */
	private Calendar eventDate;
	private int page = 0;
	/**
	 * True when the date is inside the caching window; fixed at construction.
	 */
	private boolean isCache;

	/**
	 * Main constructor
	 * @param context the application context.
	 * @param page the calendar page to get.
	 * @param eventDate the date to display.
	 */
	public CalendarDataTask(Context context, int page, Calendar eventDate) {
		super(context);
		this.page = page;
		this.eventDate = eventDate;

		// Only hour and minute are cleared, so the lower bound keeps the current seconds and
		// milliseconds.
		Calendar timeframe = Calendar.getInstance();
		timeframe.set(Calendar.HOUR_OF_DAY, 0);
		timeframe.set(Calendar.MINUTE, 0);

		// Example: run on day 10, a date on day 12 is after the bound and before day 17 at 00:00,
		// so it is cached; day 20 fails the second test and day 9 the first.
		isCache = eventDate.after(timeframe);

		if (isCache) {
			timeframe.add(Calendar.DAY_OF_MONTH, 7);
			isCache = eventDate.before(timeframe);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<SkansenEvent> onCacheJsonResult(String json) {
		// Saved before parsing, so a reply that later fails to parse is still stored for a cached
		// date.
		if (isCache)
			StorageHelper.saveCalendar(this.context, this.eventDate, this.page, json);

		// transfrom json to collection
		ArrayList<SkansenEvent> calendar = new ArrayList<SkansenEvent>();
		try {
			JSONArray objects = new JSONArray(json);

			for (int i = 0; i < objects.length(); i++) {

				// Each element is guarded on its own, so a malformed event is skipped and the rest
				// kept; only a bad top-level array nulls the whole result.
				try {
					JSONObject obj = objects.getJSONObject(i);
					SkansenEvent event = new SkansenEvent(obj);
					calendar.add(event);
				} catch (Exception e) {
					// try next please
				}
			}

		} catch (JSONException e) {
			LogHelper.logError(CalendarDataTask.this.toString(), e);
			// response must already exist here; doInBackground creates it before calling this
			// method.
			response.setState(CallState.ERROR);
			response.setErrorMessage("server_error");
			calendar = null;
		} 
		catch (Exception e) {
			LogHelper.logError(CalendarDataTask.this.toString(), e);
			response.setState(CallState.ERROR);
			response.setErrorMessage("server_error");
			calendar = null;
		}

		return calendar;
	}

	/** {@inheritDoc} */
	@Override
	protected ResponsePackage<SkansenEvent> doInBackground(String... args) {
		response = new ResponsePackage<SkansenEvent> ();

		if (isCache) {
			// try to load calendar from local storage
			ArrayList<SkansenEvent> calendar = null;
			// A scheduled calendar update bypasses storage, and an empty stored page falls through
			// to the network.
			if (!UpdateSchedule.isUpdateScheduled(UpdateType.CALENDAR, context))
				calendar = StorageHelper.loadCalendar(this.context, this.eventDate, this.page);

			if (calendar != null && !calendar.isEmpty()) {
				Log.d("CALENDAR", "Loading from cache");
				response.setResult(calendar);
				response.setState(CallState.SUCCESS);
				return response;
			}
		}
		try {
			String date = "/" + String.valueOf(eventDate.get(Calendar.YEAR)) + "-" 
					+ CommonUtils.formatMonth(eventDate.get(Calendar.MONTH)) + "-" 
					+ CommonUtils.formatDay(eventDate.get(Calendar.DAY_OF_MONTH));

			// The final path is calendar, then /year-month-day with month and day formatted by
			// CommonUtils, then /?page=N.
			String page = "/?page=" + String.valueOf(this.page);
			Log.d("CALENDAR", "Get events at: " + date + page);
			String json = SkansenJsonClient.getInstance(context).callUrl("calendar" + date +   page, null);
			// After a parse failure the result is null and ERROR is already set, so the state is
			// left alone here.
			response.setResult(onCacheJsonResult(json));
			if (response.getResult() != null)
				response.setState(CallState.SUCCESS);
		}
		catch(Exception e) {
			if (e != null) {
				LogHelper.logError(this.toString(), e);
				response.setState(CallState.ERROR);
				// Any exception from the request or from saving is reported as no_connection,
				// while parse errors keep server_error.
				response.setErrorMessage("no_connection");
			}
		}
		return response;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPostExecute(ResponsePackage<SkansenEvent> result) {
		// No stored data is offered on failure here; the error goes straight to handleError.
		if (result.getState() == CallState.SUCCESS) {
			// register that this task has been run successfull
			UpdateSchedule.registerUpdateSuccess(UpdateType.CALENDAR, context);

			handleResponseObjectList(result.getResult());
		} else {
			handleError(result.getErrorMessage());
		}
	}

	/**
	 * Left empty because this task delivers only lists.
	 */
	@Override
	public void handleResponseObject(SkansenEvent model) {
		
	}
}
