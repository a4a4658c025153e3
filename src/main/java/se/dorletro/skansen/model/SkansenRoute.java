/*
 * Builds one route from JSON: title, estimated time, description, image links for the list, the
 * promotion and the hi/lo overlay, and the ordered list of its stops. Each stop becomes a
 * SkansenLocation in array order, and stops carrying a "to_tester" key are skipped. The title is
 * shortened for display last, with a limit of 120 instead of the base 35.
 */
package se.dorletro.skansen.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.util.LogHelper;

public class SkansenRoute extends BaseModel {
	private double estimatedRouteTime;
	private ArrayList<SkansenLocation> locations;
	private String promotionImageUrl;
	private String thumbnailUrl;
	private String body;
	private String routeOverlayImageLoRes;
	private String routeOverlayImageHiRes;
	
	

	public SkansenRoute(JSONObject obj) {
		// Set before formatDisplayTitle runs at the end: a 130-character title keeps 120
		// characters plus "...".
		this.titleMaxLength = 120; // Longer title...
		rawData = obj;
		
		itemId = getInt(obj, PropertyConstants.P_NID);
		
		title = getString(obj, PropertyConstants.P_TITLE);
		estimatedRouteTime = getDouble(obj, PropertyConstants.P_ROUTE_FIELD_ESTIMATE);
		
		body = getString(obj, PropertyConstants.P_DESCRIPTION);
		
		try {
			JSONObject imageHolder = obj.getJSONObject(PropertyConstants.P_FIELD_IMAGE);
			if(imageHolder!=null)
				thumbnailUrl = getString(imageHolder, PropertyConstants.P_EVENT_THUMBNAIL);
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
		promotionImageUrl =  getString(obj, PropertyConstants.P_FIELD_IMAGE_FULL);
		try {
			// One holder carries both resolutions. If it is missing, both links stay null.
			JSONObject imageHolder = obj.getJSONObject(PropertyConstants.P_ROUTE_OVERLAY_IMAGE);
			if(imageHolder!=null) {
				routeOverlayImageHiRes = getString(imageHolder, PropertyConstants.P_ROUTE_OVERLAY_IMAGE_HI);
				routeOverlayImageLoRes = getString(imageHolder, PropertyConstants.P_ROUTE_OVERLAY_IMAGE_LO);
			}
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
		
		locations = new ArrayList<SkansenLocation>();
		try {
			// A missing stop array is logged and leaves locations empty, not null.
			final JSONArray locRawData = obj.getJSONArray(PropertyConstants.P_ROUTE_FIELD_LOCATION);
			if(locRawData!=null) {
				for(int i=0; i<locRawData.length(); i++) {
					// A non-object entry throws and ends the whole loop through the outer catch,
					// keeping the stops already added.
					final JSONObject locObj = locRawData.getJSONObject(i);
					
					try {
						// getString throws when "to_tester" is absent, the empty catch swallows
						// that, and the stop is added. Only entries that have the key are skipped.
						if(locObj.getString("to_tester")!=null) // Dummy test of duff data
							continue;
					} catch (Exception e) {}
					
					locations.add(new SkansenLocation(locObj));
				}
					
			}
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
		
		// Guards formatDisplayTitle, which needs a non-null title.
		if(title!=null) {
			formatDisplayTitle();
		}
	}
	
	public String getRouteOverlayImageHiRes() {
		return routeOverlayImageHiRes;
	}

	public void setRouteOverlayImageHiRes(String routeOverlayImageHiRes) {
		this.routeOverlayImageHiRes = routeOverlayImageHiRes;
	}

	public String getRouteOverlayImageLoRes() {
		return routeOverlayImageLoRes;
	}

	public void setRouteOverlayImageLoRes(String routeOverlayImageLoRes) {
		this.routeOverlayImageLoRes = routeOverlayImageLoRes;
	}

	public ArrayList<SkansenLocation> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<SkansenLocation> locations) {
		this.locations = locations;
	}

	public String getPromotionImageUrl() {
		return promotionImageUrl;
	}

	public void setPromotionImageUrl(String promotionImageUrl) {
		this.promotionImageUrl = promotionImageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getLongTitle() {
		return longTitle;
	}

	public void setLongTitle(String longTitle) {
		this.longTitle = longTitle;
	}
	
	public double getEstimatedRouteTime() {
		return estimatedRouteTime;
	}
	public int getEstimatedRouteTimeInMinutes() {
		// The cast drops the fraction: 42.7 gives 42.
		return (int) estimatedRouteTime;
	}

	public void setEstimatedRouteTime(double estimatedRouteTime) {
		this.estimatedRouteTime = estimatedRouteTime;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
	
}
