package se.dorletro.skansen.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import se.dorletro.skansen.client.ResponsePackage;

/**
 * Base abstract class for all data loading tasks.
 * @param <T> the containing data model.
 */
public abstract class BaseTask<T> extends AsyncTask<String, Void, ResponsePackage<T>> {

	/**
	 * Used from the background thread for storage and client lookups.
	 */
	protected Context context;
	/**
	 * Created anew by each doInBackground. Some onCacheJsonResult implementations write error
	 * state into it, so it must exist before parsing.
	 */
	protected ResponsePackage<T> response;


	/**
	 * Main constructor. 
	 * @param context the activity context.
	 */
	public BaseTask(Context context) {
		this.context = context;
	}
	
	/**
	 * Gets the async response object.
	 * @return the response object.
	 */
	public ResponsePackage<T> getResponse() {
		// Null until doInBackground has run.
		return response;
	}

	/**
	 * Sets the response object. 
	 * @param response the response object.
	 */
	public void setResponse(ResponsePackage<T> response) {
		this.response = response;
	}

	
	/**
	 * Parses json data and storages the result in local cache.
	 * @param json the json data.
	 */
	public abstract ArrayList<T> onCacheJsonResult(String json);
	
	/** {@inheritDoc} */
	@Override
	protected abstract ResponsePackage<T> doInBackground(String... params);

	/** {@inheritDoc} */
	@Override
	protected abstract void onPostExecute(ResponsePackage<T> result);
	
	/**
	 * Event handler for success list loading. 
	 * @param modelArray the response as a list.
	 */
	public abstract void handleResponseObjectList(ArrayList<T> modelArray);
	
	/**
	 * Event handler for success item loading.
	 * @param model the resulting item.
	 */
	public abstract void handleResponseObject(T model);
	
	/**
	 * Event handler for error response. 
	 * @param errorMessage the error message.
	 */
	public abstract void handleError(String errorMessage);
}
