/*
 * Shows one calendar event that arrives as JSON in the eventJsonStringObject extra: its header,
 * banner image, start and end time, HTML description, and a location box. Both touch listeners act
 * when the finger lifts. The location box hands the event location to MapDataHelper and opens the
 * map as a child of the parent CalendarGroupActivity, and the share box opens a system chooser
 * with the landing page URL. bindData sets eventLocation, which the map listener reads, and hides
 * the box when the event has no location.
 */
package se.dorletro.skansen.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.R;
import se.dorletro.skansen.model.SkansenEvent;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.tabs.CalendarGroupActivity;
import se.dorletro.skansen.util.CommonUtils;
import se.dorletro.skansen.util.ImageManager;
import se.dorletro.skansen.util.LogHelper;
import se.dorletro.skansen.util.MapDataHelper;

public class EventDetailActivity extends BaseActivity {

    /**
     * The raw JSON read from the Intent, kept after it is parsed.
     */
    private String json;
    private CalendarGroupActivity parent;
    private ImageView imgBanner;
    private WebView txtDescription;
    private TextView txtStartEnd;
    private TextView txtHeader;
    /**
     * Set in bindData only when the event has a location; the map listener reads it.
     */
    private SkansenLocation eventLocation;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_details);
        
		txtHeader = (TextView)findViewById(R.id.txtHeader);
		txtStartEnd = (TextView)findViewById(R.id.txtStartEnd);
		txtDescription = (WebView)findViewById(R.id.txtDescription);
		imgBanner = (ImageView)findViewById(R.id.imgEventImage);
		TextView boxShowOnMap = (TextView)findViewById(R.id.txtShowLocation);
		boxShowOnMap.setOnTouchListener(boxShowMapPressed);
		TextView txtShare = (TextView)findViewById(R.id.txtShare);
		txtShare.setText(getString(R.string.btn_share));
		txtShare.setOnTouchListener(boxSharePressed);

		parent = (CalendarGroupActivity)getParent();
		
        // The views must be looked up before bindData fills them.
        bindData(boxShowOnMap);
    }

    private void bindData(TextView boxShowOnMap) {
	    // Reads the string that CalendarActivity puts under eventJsonStringObject.
	    json = getIntent().getExtras().getString(BaseActivity.eventJsonStringObject);
	    SkansenEvent event = null;
	    try {
	    	event = new SkansenEvent(new JSONObject(json));
	    } catch (JSONException je) {
	    	LogHelper.logError("EVENT", je);
	    	// On bad JSON the views keep their layout defaults and eventLocation stays null, while
	    	// both touch listeners remain attached.
	    	return;
	    }
	    // Prefers the long title and falls back to the short title when it is null.
	    if (event.getLongTitle() != null) {
	    	txtHeader.setText(event.getLongTitle());
	    } else {
	    	txtHeader.setText(event.getTitle());
	    }
	    if (event.getPromotionImageUrl() != null) {
	    	imgBanner.setTag(event.getPromotionImageUrl());
	    	ImageManager.getImageManager(this.getApplicationContext()).displayImage(event.getPromotionImageUrl(), this, imgBanner, false, R.drawable.pic_default_new);
	    }
	    // The end time is looked up for the first start time, so a start of "10:00" with its end
	    // "11:00" shows as "10:00 - 11:00".
	    txtStartEnd.setText(formatStartEndTime(event.getFirstStartTime(), event.getEndTimeForStartTime(event.getFirstStartTime())));
	    // Uri.encode percent-encodes the HTML because loadData treats its text as part of a data
	    // URL, where characters such as # or % would otherwise cut off the content.
	    txtDescription.loadData(Uri.encode(event.getDescription()), "text/html; charset=UTF-8", null);

	    // Handle on map button
	    if (event.getEventLocation() == null) {
	    	boxShowOnMap.setVisibility(View.GONE);
	    } else {
	    	eventLocation = event.getEventLocation();
	    	boxShowOnMap.setText(eventLocation.getTitle());
	    }
	}
    
	private View.OnTouchListener boxShowMapPressed = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_UP acts, and returning true for every action consumes the whole gesture
            // so the up event arrives here.
            switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.d("EVENT", "Show on map..");
        		// The location travels through the MapDataHelper singleton; the Intent carries
        		// only the isMapSubView flag.
        		MapDataHelper.getInstance().setSelectedLocation(eventLocation); 
        		Intent navIntent = new Intent(getParent(), SkansenMapActivity.class);
    			navIntent.putExtra(BaseActivity.isMapSubView, true);
    			parent.startChildActivity("mapLocationView", navIntent);
                break;
            }
            return true;
        }
    };
    
	private View.OnTouchListener boxSharePressed = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                Log.d("EVENT", "Share route..");
        		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        		sharingIntent.setType("text/plain");
        		sharingIntent.putExtra(Intent.EXTRA_TEXT, CommonUtils.getAppLandingPageUrl()); 	
        		// Started from the parent activity, and the shared text is only the landing page
        		// URL, with no event details.
        		parent.startActivity(Intent.createChooser(sharingIntent, getString(R.string.txt_share_via))); 
                break;
            }
            return true;
        }
    };
    
    /**
     * Joins the two with " - "; a null argument appears as the text "null".
     */
    private static String formatStartEndTime(String start, String end) {
    	return start + " - " + end;
    }
}
