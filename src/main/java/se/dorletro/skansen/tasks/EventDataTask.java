/*
 * Fetches one event by id in the background from the event/ endpoint and passes it to
 * handleResponseObject, or its error message to handleError. onCacheJsonResult wraps the parsed
 * object in a one-element list and stores nothing, and neither local storage nor the update
 * schedule is consulted.
 */
package se.dorletro.skansen.tasks;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.client.CallState;
import se.dorletro.skansen.client.ResponsePackage;
import se.dorletro.skansen.client.SkansenJsonClient;
import se.dorletro.skansen.model.SkansenEvent;
import se.dorletro.skansen.util.LogHelper;

/**
 * Asynchronic task to load content from the json resource.
 */
public abstract class EventDataTask extends BaseTask<SkansenEvent> {

	/**
	 * Appended to the request path as given, with no range check.
	 */
	private int eventId;

	/**
	 * Main constructor
	 * @param context the application context.
	 * @param eventId the eventid.
	 */
	public EventDataTask(Context context, int eventId) {
		super(context);
		this.eventId = eventId;
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<SkansenEvent> onCacheJsonResult(String json) {
		// transfrom json to collection
		ArrayList<SkansenEvent> calendar = new ArrayList<SkansenEvent>();
		try {
			// The reply must be a single JSON object, not an array.
			JSONObject obj = new JSONObject(json);
			SkansenEvent event = new SkansenEvent(obj);
			calendar.add(event);		

		} catch (JSONException e) {
			LogHelper.logError("JSONERROR", e);

			// doInBackground creates response before calling this, and setting ERROR here keeps it
			// from becoming SUCCESS on the null result.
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

		try {
			Log.d("EVENT", "Get event with id: " + eventId);
			String json = SkansenJsonClient.getInstance(context).callUrl("event/" + eventId, null);
			response.setResult(onCacheJsonResult(json));
			if (response.getResult() != null)
				response.setState(CallState.SUCCESS);
		}
		catch(Exception e) {
			if (e != null) {
				LogHelper.logError(this.toString(), e);
				response.setState(CallState.ERROR);
				// Network failures and any exception other than JSON parsing map to no_connection;
				// JSON errors keep server_error from the parse step.
				response.setErrorMessage("no_connection");
			}
		}
		return response;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPostExecute(ResponsePackage<SkansenEvent> result) {
		if (result.getState() == CallState.SUCCESS) {
			// A success always carries the one-element list from onCacheJsonResult, since SUCCESS
			// is set only for a non-null result.
			if (result.getResult() != null && !result.getResult().isEmpty())
				handleResponseObject(result.getResult().get(0));
			else
				handleResponseObject(null);

		} else {
			handleError(result.getErrorMessage());
		}
	}

	/**
	 * Left empty because this task delivers a single event only.
	 */
	@Override
	public void handleResponseObjectList(ArrayList<SkansenEvent> modelArray) {
		
	}
}
