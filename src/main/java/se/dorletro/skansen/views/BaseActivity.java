/*
 * Shared base for the app's screens. It supplies the keys used for Intent extras, a translucent
 * full-screen busy dialog, a one-button alert, and a factory for click listeners that start a
 * given activity. Child screens call the dialog methods on their parent group activity.
 * displayBusyIndicator and hideBusyIndicator share the busyIndicator field, so a hide only affects
 * the dialog the last display created.
 */
package se.dorletro.skansen.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import se.dorletro.skansen.R;

public class BaseActivity extends Activity {
	
	/**
	 * Holds the dialog created by displayBusyIndicator; it is null when none is showing, which
	 * hideBusyIndicator checks.
	 */
	protected Dialog busyIndicator;
	
	/**
	 * Each key's value equals its name, so the sending and the receiving screen agree by using the
	 * same constant.
	 */
	protected static final String eventJsonStringObject = "eventJsonStringObject";
	protected static final String routeJsonStringObject = "routeJsonStringObject";
	protected static final String locationJsonStringObject = "locationJsonStringObject";
	protected static final String previewImgJsonStringObject = "previewImgJsonStringObject";
	protected static final String eventDescription = "eventDescription";
	protected static final String showLocation = "showLocation";
	protected static final String locationIdArray = "locationIdArray";
	protected static final String locationOrderIndex = "locationOrderIndex";
	
	protected static final String isMapSubView = "isMapSubView";
	protected static final String isEventLocation = "isEventLocation";
	protected static final String mediaUrl = "mediaUrl";
	protected static final String mediaType = "mediaType";
	
	public static final String MEDIA_VIDEO = "video";
	public static final String MEDIA_AUDIO = "audio";
	
	protected static final String infoType = "infoType";

	public void displayBusyIndicator() {
		// The full-screen, no-title theme makes the dialog cover the whole screen, and the
		// busyview layout supplies what is drawn on it.
		busyIndicator = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		busyIndicator.setContentView(R.layout.busyview);
		ColorDrawable c = new ColorDrawable(Color.DKGRAY);
		// An alpha of 100 out of 255 makes the dark gray backdrop translucent, so the screen
		// beneath stays partly visible.
		c.setAlpha(100);
		busyIndicator.getWindow().setBackgroundDrawable(c);
		busyIndicator.show();
	}
	
	public void hideBusyIndicator() {
		// Calling hide when nothing is shown, or calling it twice, returns here without doing
		// anything.
		if (busyIndicator == null) return;
		busyIndicator.dismiss();
		// Clearing the field makes a repeated call stop at the null check above.
		busyIndicator = null;
	}
	
    public void displayAlertMessage(String header, String message){
  	  AlertDialog dialog = new AlertDialog.Builder(this).create();
  	  dialog.setTitle(header);
  	  dialog.setMessage(message);
  	  dialog.setIcon(R.drawable.ic_launcher);
  	  // The single positive button only dismisses the dialog; no other action follows.
  	  dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) {		
  			dialog.dismiss();
  		} });
  	  dialog.show();
    }
    
	/**
	 * Returns a listener instead of starting the activity at once, so it can be attached to a
	 * button; each click starts the given class with the application context.
	 */
	public View.OnClickListener onNavigationButtonPressed(final Class<?> intendedActivityClass) {
	  	return new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(), intendedActivityClass));
			}
	  	};
	}
}
