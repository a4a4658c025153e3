/*
 * Loads Skansen locations: one location for a positive locationId, or the whole list when
 * locationId is zero or less. doInBackground uses stored data unless UpdateSchedule says a
 * location update is due. Otherwise it calls the "app-location" endpoint and parses the reply with
 * onCacheJsonResult, which also persists the full list. onPostExecute records a successful update
 * and passes one location to handleResponseObject or the list to handleResponseObjectList. On
 * failure it delivers the stored list, if there is one, before calling handleError.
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
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.util.LogHelper;
import se.dorletro.skansen.util.StorageHelper;
import se.dorletro.skansen.util.UpdateSchedule;

public abstract class LocationDataTask extends BaseTask<SkansenLocation> {
	
	private int locationId;
	
	public LocationDataTask(Context context, int locationId) {
		super(context);
		this.locationId = locationId;
	}

	@Override
	public ArrayList<SkansenLocation> onCacheJsonResult(String jsonResult) {
		ArrayList<SkansenLocation> locs = new ArrayList<SkansenLocation>();
		JSONObject obj = null;
		JSONArray objects = null;
		// A single-location reply is one JSON object, and it is not persisted here.
		if(locationId > 0){
			try{
				obj = new JSONObject(jsonResult);
					locs.add(new SkansenLocation(obj));
			} catch (JSONException e) {
				LogHelper.logError("LOCATION",e);
	        	// Returning null keeps doInBackground from setting SUCCESS.
	        	locs = null;
	    	}
		}else{
		try{
				objects = new JSONArray(jsonResult);
			// The raw text is persisted once it parses as a list, so a failed call keeps the
			// stored list for the fallback.
			StorageHelper.persistJson(jsonResult, "location", context);		
				for(int i=0; i<objects.length(); i++) {
					try{
						obj = objects.getJSONObject(i);
						boolean isNodeValue = false;
						try{
							// getString throws when the key is missing, and the empty catch then
							// treats the object as a location. Any object that holds to_glenn,
							// whatever its value, is skipped.
							if(obj.getString("to_glenn") != null){ // nodes with to_glenn are not locations
								isNodeValue = true;
							}
						}catch(Exception ex){}
						if(!isNodeValue){
							locs.add(new SkansenLocation(obj));
						}
					} catch (JSONException e) {
						// skip objects that cannot be parsed as a SkansenLocation
					}	
				}
			}catch(JSONException e){
				LogHelper.logError("LOCATION",e);
	        	locs = null;
	    	}
		}
		return locs;
	}

	@Override
	protected ResponsePackage<SkansenLocation> doInBackground(String... params) {
		response = new ResponsePackage<SkansenLocation>();	
		ArrayList<SkansenLocation> locations = null;
		if(locationId > 0){
			SkansenLocation loc = null;
			// When an update is scheduled, loc stays null, so the location is fetched from the
			// network even if it is stored.
			if (!UpdateSchedule.isUpdateScheduled(UpdateSchedule.UpdateType.LOCATION, context)) {
				locations = new ArrayList<SkansenLocation>();
				loc = StorageHelper.getLocationById(this.context, locationId);
			}		
			if(loc != null){
				locations = new ArrayList<SkansenLocation>();
				locations.add(loc);
				response.setResult(locations);
				response.setState(CallState.SUCCESS);
			}else{				
				try{
					StringBuilder b = new StringBuilder();
					b.append("app-location/").append(locationId);
					// The path becomes "app-location/<id>", e.g. "app-location/42".
					String jsonResult = SkansenJsonClient.getInstance(context).callUrl(b.toString(), null);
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
		}else{		
			if (!UpdateSchedule.isUpdateScheduled(UpdateSchedule.UpdateType.LOCATION, context)) {
				locations = StorageHelper.loadLocations(this.context);
			}		
			// An empty stored list counts as missing and triggers the network call, just as null
			// does.
			if(locations != null && !locations.isEmpty()){
				response.setResult(locations);
				response.setState(CallState.SUCCESS);
			}else{				
				try{
					String jsonResult = SkansenJsonClient.getInstance(context).callUrl("app-location",null);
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
		}
		return response;
	}
	

	@Override
	protected void onPostExecute(ResponsePackage<SkansenLocation> result) {
		if (result.getState() == CallState.SUCCESS) {
			UpdateSchedule.registerUpdateSuccess(UpdateSchedule.UpdateType.LOCATION, context);
			if(locationId > 0){
				// A successful single fetch that parsed no location reaches the caller as
				// handleResponseObject(null).
				if(result.getResult() != null && !result.getResult().isEmpty()){
					handleResponseObject(result.getResult().get(0));
				}else{
					handleResponseObject(null);
				}
			}else{
				handleResponseObjectList(result.getResult());
			}
		} else {
			// The stored full list is delivered even when a single location was asked for, and
			// handleError is called after it in both cases.
			ArrayList<SkansenLocation> res = StorageHelper.loadLocations(this.context);
			if(res != null){				
				handleResponseObjectList(res);
			
			}
			handleError(result.getErrorMessage());
		}
	}
}
