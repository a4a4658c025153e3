/*
 * Builds one map location from a flat JSON object: text fields, media links, a category, an active
 * flag and a map point. Each field goes through the BaseModel readers, so a missing key leaves a
 * null string or a zero number rather than failing the whole location. SkansenEvent and
 * SkansenRoute both construct these from nested JSON.
 */
package se.dorletro.skansen.model;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.util.LogHelper;

public class SkansenLocation extends BaseModel {
	
	/**
	 * Null when the category text matches none of the four known values.
	 */
	private PropertyConstants.Category category;
	private String body;
	/**
	 * Shadows BaseModel.title, so getTitle returns this untruncated value. formatDisplayTitle is
	 * not called in this class.
	 */
	private String title;
	private String audioUrl;
	private String videoUrl;
	private String thumbnailUrl;
	private String promotionImageUrl;
	private GeoPoint mapLocation;
	/**
	 * Not read from JSON. It stays 0 until setOrderIndex is called.
	 */
	private int orderIndex;
	private boolean isActive;
	private String previewImgUrl;

	public SkansenLocation(JSONObject obj) {
		rawData = obj;
		itemId = getInt(obj, PropertyConstants.P_NID);
		
		title = getString(obj, PropertyConstants.P_TITLE);
		// The body comes from the "description" key.
		body = getString(obj, PropertyConstants.P_DESCRIPTION);
		
		final String categoryLoc = getString(obj, PropertyConstants.P_CATEGORY);
		// Matching ignores case, so "FOOD" also maps, and to RESTAURANT rather than to a constant
		// named after it.
		if(PropertyConstants.HOUSE.equalsIgnoreCase(categoryLoc)) {
			category = PropertyConstants.Category.HOUSE;
		} else if(PropertyConstants.RESTAURANT.equalsIgnoreCase(categoryLoc)) {
			category = PropertyConstants.Category.RESTAURANT;
		} else if(PropertyConstants.SHOP.equalsIgnoreCase(categoryLoc)) {
			category = PropertyConstants.Category.SHOP;
		} else if(PropertyConstants.SERVICE.equalsIgnoreCase(categoryLoc)) {
			category = PropertyConstants.Category.SERVICE;
		}
		final double latitude = getDouble(obj, PropertyConstants.P_LATITUDE);
		final double longitude = getDouble(obj, PropertyConstants.P_LONGITUDE);
		final String isActiveStr = getString(obj, PropertyConstants.P_ISACTIVE);
		// Only the exact text "1" sets the flag. "true", "0" and a missing key (null) all leave it
		// false.
		if(isActiveStr!=null && "1".equals(isActiveStr)) {
			isActive = true;
		}
		
		// Coordinates read as 0/0 from missing or bad values leave mapLocation null. The check
		// also skips any point where both values are zero or negative.
		if(latitude>0 || longitude>0) {
			// GeoPoint takes microdegrees: 59.3266 gives about 59326600, and the int cast drops
			// any fraction.
			final int lat = (int) (latitude * 1E6);
			final int lon = (int) (longitude * 1E6);
			mapLocation = new GeoPoint(lat, lon);
		}
		
		audioUrl = getString(obj, PropertyConstants.P_AUDIO_URL);
		videoUrl = getString(obj, PropertyConstants.P_VIDEO_URL);
		// The pin image key feeds previewImgUrl.
		previewImgUrl = getString(obj, PropertyConstants.P_PIN_IMG);
		promotionImageUrl = getString(obj, PropertyConstants.P_FIELD_IMAGE_FULL);
		
		try {
			// A missing field_image is only logged, and thumbnailUrl stays null.
			JSONObject img = obj.getJSONObject(PropertyConstants.P_FIELD_IMAGE);		
			if(img!=null)
				thumbnailUrl = getString(img, PropertyConstants.P_ROUTE_THUMBNAIL);
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
	}
	
	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public int getOrderIndex() {
		return orderIndex;
	}
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	public PropertyConstants.Category getCategory() {
		return category;
	}

	public void setCategory(PropertyConstants.Category category) {
		this.category = category;
	}

	public GeoPoint getMapLocation() {
		return mapLocation;
	}

	public void setMapLocation(GeoPoint mapLocation) {
		this.mapLocation = mapLocation;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getPromotionImageUrl() {
		return promotionImageUrl;
	}

	public void setPromotionImageUrl(String promotionImageUrl) {
		this.promotionImageUrl = promotionImageUrl;
	}
	
	public String getPreviewImgUrl() {
		return previewImgUrl;
	}

	public void setPreviewImgUrl(String previewImgUrl) {
		this.previewImgUrl = previewImgUrl;
	}
}
