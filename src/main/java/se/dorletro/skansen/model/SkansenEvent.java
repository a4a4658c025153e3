/*
 * Builds one calendar event from a JSON item whose details sit under the "event" object, while the
 * start and end times and the "more" flag are read from the outer object. When no title comes out
 * of the inner object, the item is treated as a placeholder that only reports hasMore. In that
 * case the display title and the times are skipped. Otherwise formatDisplayTitle shortens the
 * title, and one start-to-end pair is stored in eventTimes for getFirstStartTime and
 * getEndTimeForStartTime to look up.
 */
package se.dorletro.skansen.model;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.util.LogHelper;

public class SkansenEvent extends BaseModel {
	
	private String description;
	private int eventId;
	private String thumbnailUrl;
	private String promotionImageUrl;
	private boolean hasMore;
	private SkansenLocation eventLocation;
	
	/**
	 * Maps each start time text to its end time text. The constructor stores at most one pair, so
	 * HashMap's lack of order does not affect getFirstStartTime.
	 */
	private HashMap<String, String> eventTimes;

	public SkansenEvent(JSONObject obj) {
		rawData = obj;
		eventTimes = new HashMap<String, String>();
		JSONObject eventObj = null;
		try {
			// getJSONObject throws when the key is missing or is not an object, which lands in the
			// outer catch with title still null.
			eventObj = obj.getJSONObject(PropertyConstants.P_EVENT_OBJ);
			if(eventObj==null) {
				this.title = "Invalid data";
				this.longTitle = "Invalid data";
				this.description = "Invalid data";
				eventTimes.put("00:00", "00:00");
				return;
			}
			itemId = getInt(eventObj, PropertyConstants.P_NID);
			// The event id is the same nid that is stored as the item id.
			eventId = itemId;
			
			// getString gives null only when the title key is missing, and that null later routes
			// the item to the hasMore branch.
			title = getString(eventObj, PropertyConstants.P_TITLE);
			description = getString(eventObj, PropertyConstants.P_DESCRIPTION);
			try {
				JSONObject tmpObj = eventObj.getJSONObject(PropertyConstants.P_FIELD_PROMO_IMAGE);
				if(tmpObj!=null)
					thumbnailUrl = getString(tmpObj, PropertyConstants.P_EVENT_THUMBNAIL);
			} catch (JSONException e) {
				LogHelper.logError(this.toString(), e);
			}
			promotionImageUrl =  getString(eventObj, PropertyConstants.P_FIELD_PROMOTION_IMAGE_FULL);
			
			// A missing location is ignored without logging, and eventLocation stays null.
			try {
				// Event location
				JSONObject locObj = eventObj.getJSONObject(PropertyConstants.P_EVENT_LOCATION);
				if(locObj!=null)
					eventLocation = new SkansenLocation(locObj);
			} catch (JSONException e) {
			}
			
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
				
		// A null title means the event object or its title key was missing.
		if(title==null) {
			// getBoolean reads false for a missing key, but the catch below then sets true, so a
			// missing "more" key counts as more.
			hasMore = getBoolean(obj, PropertyConstants.P_MORE);
			try {
				if(obj.get(PropertyConstants.P_MORE)==null) {
					hasMore = true;
				}
			} catch (JSONException e) {
				hasMore = true;
			}
			return;
		} else {
			formatDisplayTitle();
			try {
				JSONObject time = obj.getJSONObject(PropertyConstants.P_TIMEFIELD);
				// Replaces the constructor's empty map. If time, first or second is missing, the
				// exception leaves eventTimes empty either way.
				eventTimes = new HashMap<String, String>();
				String startTime = time.getString(PropertyConstants.P_START_TIME);
				String endTime = time.getString(PropertyConstants.P_END_TIME);
				eventTimes.put(startTime, endTime);
			} catch (JSONException e) {
				LogHelper.logError(this.toString(), e);
			}
			
		}
	}
	
	public SkansenLocation getEventLocation() {
		return eventLocation;
	}
	
	public void setEventLocation(SkansenLocation eventLocation) {
		this.eventLocation = eventLocation;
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

	/* Getters & setters */
	public boolean hasMore() {
		return hasMore;
	}
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public String getLongTitle() {
		return longTitle;
	}

	public void setLongTitle(String longTitle) {
		this.longTitle = longTitle;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public HashMap<String, String> getEventTimes() {
		return eventTimes;
	}

	public void setEventTimes(HashMap<String, String> eventTimes) {
		this.eventTimes = eventTimes;
	}
	
	/**
	 * Returns the first key that HashMap iteration gives, or null when there are no times. With
	 * the single pair the constructor stores, this is that pair's start.
	 */
	public String getFirstStartTime() {
		String tmpStr = null;
		if(eventTimes!=null && !eventTimes.isEmpty()) {
			Set<String> keys = eventTimes.keySet();
			for(String key : keys) {
				tmpStr = key;
				break;
			}
		}
		return tmpStr;
	}
	
	/**
	 * Returns null when startTime is not a key.
	 */
	public String getEndTimeForStartTime(String startTime) {
		return eventTimes.get(startTime);
	}
}
