/*
 * Holds the JSON key names that the model constructors read, plus the category text values and the
 * Category enum that SkansenLocation maps them onto. Some keys are read at more than one level:
 * P_TITLE and P_NID are read both at the top level and inside the event object.
 */
package se.dorletro.skansen.model;

public class PropertyConstants {
	public static final String P_NID = "nid";
	public static final String P_EVENTID = "event_id";
	public static final String P_FIELD_START_END = "field_start_end";
	/**
	 * "first" and "second" are read inside the time object as the start and end times, and
	 * SkansenEvent pairs them in eventTimes.
	 */
	public static final String P_END_TIME = "second";
	public static final String P_START_TIME = "first";
	public static final String P_TITLE = "title";
	public static final String P_DESCRIPTION_HOLDER = "und";
	public static final String P_DESCRIPTION = "description";
	public static final String P_DESCRIPTION_VALUE = "value";
	public static final String P_EVENT_LOCATION = "field_locations";
	public static final String P_FIELD_IMAGE_FULL = "field_image_full";
	public static final String P_FIELD_IMAGE_FOR_LIST = "field_image_for_list";
	public static final String P_FIELD_IMAGE = "field_image";
	public static final String P_FIELD_PROMOTION_IMAGE_FULL = "field_promotion_image_full";
	public static final String P_FIELD_PROMO_IMAGE_FULL = "field_image_for_list_full";
	public static final String P_FIELD_PROMO_IMAGE = "field_promotion_image";
	public static final String P_PROMOTION_IMG_URL = "medium_promotion_image";
	public static final String P_EVENT_OBJ = "event";
	/**
	 * Also used by SkansenRoute inside field_image, so this key is not read only for events.
	 */
	public static final String P_EVENT_THUMBNAIL = "skansen_services_calendar_thumbnail";
	public static final String P_CHANGED = "changed";
	public static final String P_CREATED = "created";
	public static final String P_TYPE = "type";
	public static final String P_LANGUAGE = "language";
	public static final String P_STATUS = "status";
	public static final String P_DESCRIPTION_SHORT = "field_about";
	public static final String P_BANNER = "skansen_services_banner";
	public static final String P_CATEGORY = "category";
	public static final String P_LATITUDE = "field_latitude";
	public static final String P_LONGITUDE = "field_longitude";
	public static final String P_AUDIO_URL = "field_audio";
	public static final String P_VIDEO_URL = "field_youtube";
	/**
	 * SkansenLocation compares this against the text "1". Any other value leaves the location
	 * inactive.
	 */
	public static final String P_ISACTIVE = "field_map_active";
	public static final String P_PIN_IMG = "field_pin";
	/**
	 * Same text as P_ROUTE_FIELD_LOCATION below, which is the one SkansenRoute reads for its stop
	 * array.
	 */
	public static final String P_ROUTE_LOCATIONS = "field_route_app_location";
	/**
	 * Category texts are matched case-insensitively against the category key in SkansenLocation.
	 * The constant names differ from the texts: RESTAURANT is "food" and SERVICE is "wc".
	 */
	public static final String RESTAURANT = "food";
	public static final String HOUSE = "house";
	public static final String SHOP = "shop";
	public static final String SERVICE = "wc";
	public static final String P_BODY = "body";
	public static final String P_TIMEFIELD = "time";
	/**
	 * Read from the outer event JSON. SkansenEvent counts a missing key as true.
	 */
	public static final String P_MORE = "more";
	public static final String P_ROUTE_OVERLAY_IMAGE = "field_map_overlay_image_render";
	/**
	 * The low and high resolution overlay links both sit inside the P_ROUTE_OVERLAY_IMAGE object.
	 */
	public static final String P_ROUTE_OVERLAY_IMAGE_LO = "skansen_services_overlay_map_750";
	public static final String P_ROUTE_OVERLAY_IMAGE_HI = "skansen_services_overlay_map_1250";
	public static final String P_ROUTE_FIELD_ESTIMATE = "field_route_estimate";
	public static final String P_ROUTE_FIELD_LOCATION = "field_route_app_location";
	public static final String P_THUMBNAIL = "thumbnail";
	public static final String P_ROUTE_THUMBNAIL = "skansen_services_route_thumbnail";
	
	/**
	 * The enum constants share names with the string constants above but not their values.
	 * SkansenLocation translates one into the other, and unmatched text leaves the category null.
	 */
	public static enum Category {HOUSE, RESTAURANT, SHOP, SERVICE};
}
