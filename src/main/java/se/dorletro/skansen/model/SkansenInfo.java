/*
 * Builds an info article from one JSON object of the service. It keeps the object itself and reads
 * the id, title, short description, HTML body, banner URL and the thumbnail URL of the nested list
 * image. The getters only return these fields.
 */
package se.dorletro.skansen.model;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.util.LogHelper;

/**
 * An info article: header, short description, list thumbnail, banner image and HTML body.
 */
public class SkansenInfo extends BaseModel {
	
	private String description;
	private String thumbnailUrl;
	private String promotionImageUrl;
	private String body;

	public SkansenInfo(JSONObject obj) {
		rawData = obj;
		itemId = getInt(obj, PropertyConstants.P_NID);
		title = getString(obj, PropertyConstants.P_TITLE);
		description = getString(obj, PropertyConstants.P_DESCRIPTION_SHORT);
		body = getString(obj, PropertyConstants.P_BODY);
		promotionImageUrl = getString(obj, PropertyConstants.P_FIELD_PROMO_IMAGE_FULL);
		// The nested image is read last, so when the object lacks it the JSONException is logged,
		// thumbnailUrl stays null and every other field is already set.
		try {
			JSONObject img = obj.getJSONObject(PropertyConstants.P_FIELD_IMAGE_FOR_LIST);
			thumbnailUrl = getString(img, PropertyConstants.P_THUMBNAIL);
		} catch (JSONException e) {
			LogHelper.logError(this.toString(), e);
		}
	}

	public String getHeader() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getPromotionImageUrl() {
		return promotionImageUrl;
	}

	public String getBody() {
		return body;
	}
}
