package se.dorletro.skansen.tabs;

import android.content.Intent;
import android.os.Bundle;

import se.dorletro.skansen.views.SkansenMapActivity;

/**
 * Tab group for map views
 */
public class MapGroupActivity extends BaseTabGroupActivity {

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startChildActivity(CHILD_MAP_VIEW, new Intent(this, SkansenMapActivity.class));
	}
	
	/**
	 * Destroys an activity
	 * @param id view id
	 */
	public void destroyActivity(String id) {
		// Removes the first matching id from the list. No other child's window is shown
		// afterwards.
		getLocalActivityManager().destroyActivity(id, true);
		viewIdList.remove(id);		
	}

}
