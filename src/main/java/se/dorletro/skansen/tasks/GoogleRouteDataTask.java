/*
 * Turns a route's ordered locations into map paths of GeoPoints, one path per route-data request.
 * doInBackground first reads any paths already stored for the route id. Otherwise it asks
 * GoogleRouteClient for route data, split into chunks when there are more than 10 locations, and
 * stores each reply under the route id and chunk number before parsing it. getPathFromJSON and
 * decodePoints turn each reply's step start points and encoded polylines into GeoPoints.
 * onPostExecute hands the list of paths to handleResponseObjectList, or the error message to
 * handleError.
 */
package se.dorletro.skansen.tasks;

import android.content.Context;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.client.CallState;
import se.dorletro.skansen.client.GoogleRouteClient;
import se.dorletro.skansen.client.ResponsePackage;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.model.SkansenPath;
import se.dorletro.skansen.model.SkansenRoute;
import se.dorletro.skansen.util.LogHelper;
import se.dorletro.skansen.util.StorageHelper;

public abstract class GoogleRouteDataTask extends BaseTask<SkansenPath> {

	/**
	 * Taken from route.getLocations() at construction; the chunking below indexes into it directly
	 * and in order.
	 */
	private ArrayList<SkansenLocation> routeLocations;
	private SkansenRoute route;
	
	public GoogleRouteDataTask(Context context, SkansenRoute route) {
		super(context);
		this.routeLocations = route.getLocations();
		this.route = route;
	}

	@Override
	public ArrayList<SkansenPath> onCacheJsonResult(String jsonResult) {
		return null;
	}

	@Override
	protected ResponsePackage<SkansenPath> doInBackground(String... params) {
		response = new ResponsePackage<SkansenPath>();	
		ArrayList<SkansenPath> paths = new ArrayList<SkansenPath>();
		if(StorageHelper.isPathInStorage(context, route.getItemId())){
			int pathNum = 0;
			String json = null;
			// Stored chunks are read from number 0 upward, and reading stops at the first number
			// with no stored JSON, so the list ends at the first gap.
			while( (json = StorageHelper.getPathJsonForRoute(context, route.getItemId(), pathNum)) != null){
				SkansenPath p = getPathFromJSON(json);
				paths.add(p);
				pathNum++;
			}
			response.setResult(paths);
			if (response.getResult() != null) {
				response.setState(CallState.SUCCESS);
			}
		}else{
			try{
				// A request needs a start and an end, so fewer than two locations ends with ERROR
				// and "NO PATH" before any network call is made.
				if(routeLocations == null || routeLocations.size() < 2){
					response.setState(CallState.ERROR);
					response.setErrorMessage("NO PATH");
					return response;
				}
				// Neighbouring chunks share one location, because i restarts at last - 1 and last
				// moves 10 further on. With 23 locations the chunks cover indices 0-9, 9-18 and
				// 18-22; in the third pass last reaches 28, which is clipped to 23 and ends the
				// loop.
				if(routeLocations.size() > 10){ // split the route into requests of at most 10 points
					int i = 0;
					int last = 10;
					boolean end = false;
					int pathNum = 0;
					while(!end){
						if(last >= routeLocations.size()){
							end = true;
							last = routeLocations.size();
						}
						List<SkansenLocation> list = new ArrayList<SkansenLocation>();
						try{
							for(int j = i; j < last; j++){
								SkansenLocation l = routeLocations.get(j);
								// Locations without a map location are left out, so a chunk can
								// hold fewer points than its index range.
								if(l.getMapLocation() != null){
									list.add(l);
								}
							}
							if(list.size() == 1){ // to make sure that we dont make request with only one location.
								// The added point is the whole route's second-to-last location,
								// not one taken from this chunk's range.
								SkansenLocation l = routeLocations.get(routeLocations.size() -2);
								if(l.getMapLocation() != null){
									list.add(l);
								}
							}
							// pathNum gives each reply its own storage number, in the same order
							// the stored-path branch reads them back.
							paths.add(getPathForLocations(list, pathNum++));
							i = last -1;
							last = i + 10;
						}catch(Exception ex){
							// A failed chunk fails the whole route. Chunk 0 is dropped, so the chunks
							// stored before it are not read as the whole route later.
							StorageHelper.savePathForRouteId(context, route.getItemId(), 0, null);
							throw ex;
						}
					}
				}else{
					paths.add(getPathForLocations(routeLocations, 0));
				}
				response.setResult(paths);			
				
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
	
	private SkansenPath getPathForLocations(List<SkansenLocation> list, int pathNum) throws JSONException {
		// The reply is stored as raw text, and getPathFromJSON parses that same text both now and
		// when it is later read back from storage.
		String result = GoogleRouteClient.getInstance(context).getGeoPoints(list);
		// A reply without a route (an error status or no connection) throws here and is not stored.
		new JSONObject(result).getJSONArray("routes").getJSONObject(0);
		// save path to storage ...
		StorageHelper.savePathForRouteId(context, route.getItemId(), pathNum, result);
		return getPathFromJSON(result);
	}

	/*
	 * Converts the route JSON into a SkansenPath of GeoPoints
	 */
	public SkansenPath getPathFromJSON(String result) {

		// Only the first route and its first leg are read. For each step, its start_location comes
		// first, followed by the points decoded from its polyline. Degrees are multiplied by 1E6
		// to give the integer microdegrees GeoPoint takes, e.g. 59.5 becomes 59500000. A
		// JSONException keeps the points gathered so far, so a bad reply gives a shorter or empty
		// path rather than an error.
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		try {
			JSONObject result_jsonObject = new JSONObject(result);
			JSONArray routeArray = result_jsonObject.getJSONArray("routes");
			JSONObject firstRoute = routeArray.getJSONObject(0);
			JSONArray legs = firstRoute.getJSONArray("legs");
			JSONObject firstLeg = legs.getJSONObject(0);
			JSONArray steps = firstLeg.getJSONArray("steps");
			int len = steps.length();

			for (int i = 0; i < len; i++) {
				JSONObject step = steps.getJSONObject(i);
				JSONObject start = step.getJSONObject("start_location");
				GeoPoint pos = new GeoPoint((int) (start.getDouble("lat") * 1E6), (int) (start.getDouble("lng") * 1E6));
				ArrayList<GeoPoint> tempor = new ArrayList<GeoPoint>();
				tempor.add(pos);
				JSONObject polyln = step.getJSONObject("polyline");
				String newpts = polyln.getString("points");

				ArrayList<GeoPoint> newDecodedPoints = decodePoints(newpts);
				tempor.addAll(newDecodedPoints);
				points.addAll(tempor);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new SkansenPath(0, points);
	}

	/*
	 * This Procedure, for Decode the Polyline
	 */

	public static ArrayList<GeoPoint> decodePoints(String encoded_points) {

		// Each value is a run of characters. A character's code minus 63 gives 5 data bits, low
		// bits first, and a value of 32 or more (bit 0x20) means another character follows. The
		// low bit of the gathered number gives the sign: 4 becomes 2, and 3 becomes ~1, which is
		// -2.
		ArrayList<GeoPoint> geopoint = new ArrayList<GeoPoint>();
		try {
			int index = 0, len = encoded_points.length();
			int lat = 0, lng = 0;

			while (index < len) {
				int b, shift = 0, result = 0;

				do {

					b = encoded_points.charAt(index++) - 63;

					result |= (b & 0x1f) << shift;
					shift += 5;

				} while (b >= 0x20);

				int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				// Each decoded number is a change from the previous point, so lat and lng are
				// running sums that start from zero.
				lat += dlat;
				shift = 0;
				result = 0;

				do {
					b = encoded_points.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;

				} while (b >= 0x20);

				int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				lng += dlng;

				// The sums are in units of 1e-5 degrees, so multiplying by 10 gives microdegrees;
				// 3000000 becomes 30000000, which is 30 degrees.
				geopoint.add(new GeoPoint((lat * 10), (lng * 10)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A string cut off mid-value makes charAt throw, and the points decoded before that are
		// still returned.
		return geopoint;
	}
	

	@Override
	protected void onPostExecute(ResponsePackage<SkansenPath> result) {
		// handleResponseObject is empty in this class, so results arrive only through
		// handleResponseObjectList.
		if (result.getState() == CallState.SUCCESS) {
			handleResponseObjectList(result.getResult());
		} else {
			handleError(result.getErrorMessage());
		}
	}

	@Override
	public void handleResponseObject(SkansenPath obj) {
		
	}

}
