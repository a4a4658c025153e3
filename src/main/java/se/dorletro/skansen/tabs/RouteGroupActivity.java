/*
 * Tab group whose root child, RouteActivity, is pushed in onCreate under CHILD_ROUTE_VIEW.
 */
package se.dorletro.skansen.tabs;

import android.content.Intent;
import android.os.Bundle;

import se.dorletro.skansen.views.RouteActivity;

/**
 * Tab group for route views.
 */
public class RouteGroupActivity extends BaseTabGroupActivity {

	public static final String CHILD_ROUTE_VIEW = "childRouteView";

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must precede startChildActivity so that viewIdList exists.
		super.onCreate(savedInstanceState);
		startChildActivity(CHILD_ROUTE_VIEW, new Intent(this, RouteActivity.class));
	}
}
