/*
 * Hosts a stack of child activities inside one tab through ActivityGroup and its
 * LocalActivityManager, and only the top child's window is on screen. startChildActivity pushes an
 * id onto viewIdList and shows the new window. onBackPressed finishes the top child, which leads
 * the framework into finishFromChild, where that child is destroyed and popped and the one below
 * is restarted and shown. viewIdList is the shared state and must exist, as created in onCreate,
 * before either call. Children can also use a dimmed busy overlay and a one-button alert.
 */
package se.dorletro.skansen.tabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

import se.dorletro.skansen.R;
import se.dorletro.skansen.client.ClientGlobals;

/**
 * Base class for handling tab behavior
 */
public class BaseTabGroupActivity extends ActivityGroup {

	/**
	 * Ids of started children in push order, so the last entry is the child on screen; subclasses
	 * may remove from it directly.
	 */
	protected ArrayList<String> viewIdList;
	/**
	 * Overlay from displayBusyIndicator, or null when none is showing.
	 */
	private Dialog busyIndicator;

	/**
	 * Ids handed to startChildActivity; the LocalActivityManager keys its children by these
	 * strings.
	 */
	public static final String CHILD_MAP_VIEW = "mapView";
	public static final String CHILD_MAP_LOCATION_VIEW = "mapLocationView"; 
	public static final String CHILD_ROUTE_DETAILS_VIEW = "routeDetailsView"; 
	public static final String CHILD_LOCATION_DETAILS_VIEW = "locationDetailsView";
	public static final String CHILD_ROUTE_MAP_VIEW = "routeMapView";
	protected static final String offerDetails = "offerDetails";
	protected static final String offerList = "offerList";
	protected static final String tagList = "tagList";

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set only when still null, so an existing list is not replaced.
		if (viewIdList == null) {
			viewIdList = new ArrayList<String>();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();

		// Read again each time the group resumes, so ClientGlobals follows the lang_folder
		// resource of the current configuration.
		ClientGlobals.setLanguageFolder(this.getString(R.string.lang_folder));

	}

	/** {@inheritDoc} */
	@Override
	public void finishFromChild(Activity child) {
		// Index of the top child. With zero or one id the whole group finishes rather than leaving
		// an empty tab. Example: ids [a, b, c] give index 2, c is destroyed and removed, index
		// drops to 1, and b is restarted and shown.
		int index = viewIdList.size() - 1;
		if (index < 1) {
			finish();
		} else {
			LocalActivityManager manager = getLocalActivityManager();
			manager.destroyActivity(viewIdList.get(index), true);
			viewIdList.remove(index);
			index--;
			String lastId = viewIdList.get(index);
			// Reuses the intent the lower child was started with, so it returns with the same
			// extras.
			Intent lastIntent = manager.getActivity(lastId).getIntent();
			Window newWindow = manager.startActivity(lastId, lastIntent);
			// The group's content must be swapped explicitly, or the destroyed child's view would
			// stay shown.
			setContentView(newWindow.getDecorView());
		}
	}

	/**
	 * Starts a new child activity.
	 * @param Id the view id.
	 * @param intent the launch intent.
	 */
	public void startChildActivity(String Id, Intent intent) {
		// The flag is added to the caller's intent object itself. The id is pushed only when a
		// window comes back, so a failed start leaves the stack as it was.
		Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (window != null) {
			viewIdList.add(Id);
			setContentView(window.getDecorView());
		}
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void onBackPressed() {
		// With a single child nothing happens, so back on the root view is consumed here instead
		// of closing the group.
		int length = viewIdList.size();
		if (length > 1) {
			Activity current = getLocalActivityManager().getActivity(viewIdList.get(length - 1));
			current.finish();
		}
	}

	/** 
	 * Displays loading screen.
	 */
	public void displayBusyIndicator() {
		// Full-screen theme with a dark grey background at alpha 100 of 255, so the view beneath
		// shows dimmed.
		busyIndicator = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
		busyIndicator.setContentView(R.layout.busyview);
		ColorDrawable c = new ColorDrawable(Color.DKGRAY);
		c.setAlpha(100);
		busyIndicator.getWindow().setBackgroundDrawable(c);
		busyIndicator.show();
	}

	/**
	 * Hides loading screen
	 */
	public void hideBusyIndicator() {
		// A BadTokenException from dismiss is swallowed; the null assignment is then skipped and
		// busyIndicator stays set.
		try {
			if (busyIndicator != null) {
				busyIndicator.dismiss();
				busyIndicator = null;
			}
		}
		catch (WindowManager.BadTokenException e) {

		}
	}

	/**
	 * Displays an alert dialog with an OK button.
	 * @param header heading text 
	 * @param message message text
	 */
	public void displayAlertMessage(String header, String message) {
		// Each call builds its own dialog, and the OK button only dismisses it.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(header);
		dialog.setMessage(message);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK" , new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();                    
			}
		});
		dialog.show();
	}
}
