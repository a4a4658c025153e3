/*
 * Loads the list of Skansen routes. It reads them from storage unless UpdateSchedule marks a route
 * update as due, and otherwise from the "route" endpoint of SkansenJsonClient. onCacheJsonResult
 * parses and persists the reply. onPostExecute records the update and passes the list on; on
 * failure it passes the stored routes, if any, before calling handleError.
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
import se.dorletro.skansen.model.SkansenRoute;
import se.dorletro.skansen.util.LogHelper;
import se.dorletro.skansen.util.StorageHelper;
import se.dorletro.skansen.util.UpdateSchedule;

public abstract class RouteDataTask extends BaseTask<SkansenRoute> {

	public RouteDataTask(Context context) {
		super(context);
	}

	@Override
	public ArrayList<SkansenRoute> onCacheJsonResult(String jsonResult) {
		ArrayList<SkansenRoute> routes = new ArrayList<SkansenRoute>();
		JSONObject obj = null;
		JSONArray objects = null;
		try {
			objects = new JSONArray(jsonResult);
			// Persisted once it parses as a list, so a failed call keeps the stored routes.
			StorageHelper.persistJson(jsonResult, "route", context);
			for(int i=0; i<objects.length(); i++) {
				try{
					// An element that fails SkansenRoute's constructor is dropped, and the other
					// elements are kept.
					obj = objects.getJSONObject(i);
						routes.add(new SkansenRoute(obj));
				} catch (Exception e) {
					//Skip non valid objects
				}
			}
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
			// This writes to the response field that doInBackground creates, so onCacheJsonResult
			// must be called after that assignment. The null return keeps doInBackground from
			// setting SUCCESS.
			response.setState(CallState.ERROR);
			response.setErrorMessage(e.getMessage());
			routes = null;
		}
		return routes;
	}

	@Override
	protected ResponsePackage<SkansenRoute> doInBackground(String... params) {
		response = new ResponsePackage<SkansenRoute>();	

		ArrayList<SkansenRoute> routes = null;
		if (!UpdateSchedule.isUpdateScheduled(UpdateSchedule.UpdateType.ROUTE, context)) {
			routes = StorageHelper.loadRoutes(this.context);
		}
		
		// An empty stored list counts as missing and triggers the network call.
		if(routes != null && !routes.isEmpty()){
			response.setResult(routes);
			response.setState(CallState.SUCCESS);
		}else{
			try{
				String jsonResult = SkansenJsonClient.getInstance(context).callUrl("route",null);
				response.setResult(onCacheJsonResult(jsonResult));
				
				if (response.getResult() != null) {
					response.setState(CallState.SUCCESS);
				}
			}catch (Exception e) {
				if (e != null) {
					LogHelper.logError(this.toString(), e);
					response.setState(CallState.ERROR);
					response.setErrorMessage(e.getMessage());
					
				}
			}
			}
		return response;
	}


	@Override
	protected void onPostExecute(ResponsePackage<SkansenRoute> result) {
		if (result.getState() == CallState.SUCCESS) {
			UpdateSchedule.registerUpdateSuccess(UpdateSchedule.UpdateType.ROUTE, context);
			handleResponseObjectList(result.getResult());
			
		} else {
			
			// On failure the stored routes are still delivered, and handleError is called as well.
			ArrayList<SkansenRoute> res = StorageHelper.loadRoutes(this.context);
			if(res != null){				
				handleResponseObjectList(res);
			
			}
			handleError(result.getErrorMessage());
		}
	}

	@Override
	public void handleResponseObject(SkansenRoute obj) {
		
	}
}
