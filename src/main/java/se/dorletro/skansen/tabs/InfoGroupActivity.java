/*
 * Tab group whose root child, InfoListActivity, is pushed in onCreate under CHILD_INFOLIST_VIEW;
 * CHILD_INFO_SUBVIEW is an id for a further child.
 */
package se.dorletro.skansen.tabs;

import android.content.Intent;
import android.os.Bundle;

import se.dorletro.skansen.views.InfoListActivity;

/**
 * Tab group for info views.
 */
public class InfoGroupActivity extends BaseTabGroupActivity {

	public static final String CHILD_INFOLIST_VIEW = "infoListView"; 
	public static final String CHILD_INFO_SUBVIEW = "infoSubView"; 

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first, since it creates viewIdList for startChildActivity.
		super.onCreate(savedInstanceState);
		startChildActivity(CHILD_INFOLIST_VIEW, new Intent(this, InfoListActivity.class));
	}
}
