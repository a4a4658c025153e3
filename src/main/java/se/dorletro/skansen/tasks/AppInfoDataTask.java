/*
 * Loads info articles in the background, either one article by id or the whole list. Stored data
 * is used first unless an info update is scheduled; otherwise the JSON is fetched through
 * SkansenJsonClient. doInBackground fills the inherited response, onCacheJsonResult parses the
 * JSON and persists it under the key appinfo, and onPostExecute records a successful update and
 * passes the result to the abstract handlers from BaseTask. On failure the stored list may go to
 * the list handler before handleError runs.
 */
package se.dorletro.skansen.tasks;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.client.CallState;
import se.dorletro.skansen.client.ResponsePackage;
import se.dorletro.skansen.client.SkansenJsonClient;
import se.dorletro.skansen.model.SkansenInfo;
import se.dorletro.skansen.util.LogHelper;
import se.dorletro.skansen.util.StorageHelper;
import se.dorletro.skansen.util.UpdateSchedule;
import se.dorletro.skansen.util.UpdateSchedule.UpdateType;

/**
 * Task for loading app information from remote or local cache.
 */
public abstract class AppInfoDataTask extends BaseTask<SkansenInfo> {

	/**
	 * Above zero selects a single article; zero or less selects the full list.
	 */
	private int infoId;
	
	/**
	 * Main constructor.
	 * @param context the application context.
	 * @param infoId the info article id.
	 */
	public AppInfoDataTask(Context context, int infoId) {
		super(context);
		this.infoId = infoId;
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<SkansenInfo> onCacheJsonResult(String json) {
		ArrayList<SkansenInfo> infos = new ArrayList<SkansenInfo>();
		try {
			// On a parse failure null is returned, never a partial list, and the stored json stays.
			JSONArray objects = new JSONArray(json);
			// store this json in local cache
			StorageHelper.persistJson(json, "appinfo", context);

			for (int i = 0; i < objects.length(); i++) {
				JSONObject obj = objects.getJSONObject(i);
				infos.add(new SkansenInfo(obj));
			}

		}
		catch (JSONException e) {
			LogHelper.logError("AppInfoDataTask", e);
			// doInBackground sets SUCCESS only for a non-null result, so this null keeps the call
			// out of the success branch.
			infos = null;
		}
		
		return infos;
	}
		
	/** {@inheritDoc} */
	@Override
	protected ResponsePackage<SkansenInfo> doInBackground(String... params) {
		// Recreated on every run, replacing any response set through setResponse.
		response = new ResponsePackage<SkansenInfo> ();
		
		if (this.infoId > 0) {
			ArrayList<SkansenInfo> infos = null;
			
			SkansenInfo inf = null;
			// Storage is skipped while an info update is scheduled, which forces a request.
			// Example: infoId 12, no update due and article 12 stored gives a one-element list
			// with no request.
			if (!UpdateSchedule.isUpdateScheduled(UpdateType.INFO, context))
				inf = StorageHelper.getInfoById(context, this.infoId);
			if (inf != null) {
				infos = new ArrayList<SkansenInfo>();
				infos.add(inf);
			}
			
			if (infos != null) {
				response.setResult(infos);
				response.setState(CallState.SUCCESS);
			}
			else {
				try {
					String url = "app-information/" + infoId;
					// The single-article reply also goes through onCacheJsonResult, which parses
					// it as a JSON array and persists it under the same appinfo key as the full
					// list.
					String json = SkansenJsonClient.getInstance(context).callUrl(url, null);
					response.setResult(onCacheJsonResult(json));
					if (response.getResult() != null)
						response.setState(CallState.SUCCESS);
				}
				catch(Exception e) {
					if (e != null) {
						LogHelper.logError(this.toString(), e);
						response.setState(CallState.ERROR);
						// This exception text becomes the message later passed to handleError.
						response.setErrorMessage(e.getMessage());
					}
				}
			}
		}
		else {
			ArrayList<SkansenInfo> infos = null;
			if (!UpdateSchedule.isUpdateScheduled(UpdateType.INFO, context))
				infos = StorageHelper.loadInfos(context);

			// An empty stored list counts as a miss here, while the single-article path checks
			// only for null.
			if (infos != null && !infos.isEmpty()) {
				response.setResult(infos);
				response.setState(CallState.SUCCESS);
			}
			else {
				try {
					String url = "app-information";
					String json = SkansenJsonClient.getInstance(context).callUrl(url, null);
					response.setResult(onCacheJsonResult(json));
					if (response.getResult() != null)
						response.setState(CallState.SUCCESS);
				}
				catch(Exception e) {
					if (e != null) {
						LogHelper.logError(this.toString(), e);
						response.setState(CallState.ERROR);
						response.setErrorMessage(e.getMessage());
					}
				}
			}
		}
		return response;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPostExecute(ResponsePackage<SkansenInfo> result) {
		// The update is registered whether the data came from storage or from the network.
		if (result.getState() == CallState.SUCCESS) {
			// register that this task has been run successfull
			UpdateSchedule.registerUpdateSuccess(UpdateType.INFO, context);

			if (this.infoId > 0) {
				// A success with a null or empty list still reaches handleResponseObject, with
				// null.
				if (result.getResult() != null && !result.getResult().isEmpty())
					handleResponseObject(result.getResult().get(0));
				else
					handleResponseObject(null);

			}
			else
				handleResponseObjectList(result.getResult());
		} else {		
			
			// try to get data from local cache
			ArrayList<SkansenInfo> res = StorageHelper.loadInfos(context);
			// Stored data is passed on only for list requests; handleError runs afterwards in
			// every case, so a list caller can get both cached items and an error.
			if (res != null) {
				if (this.infoId <= 0)
					handleResponseObjectList(res);			
			}

			// notify error
			handleError(result.getErrorMessage());
		}
	}

}
