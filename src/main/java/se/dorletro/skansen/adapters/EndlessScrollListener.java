/*
 * Asks the calendar activity for its next page when the list nears its end. onScroll switches
 * between waiting for the item count to grow after a request and watching the scroll position for
 * the next one. The public static isForceLoad flag can be set from outside to skip one wait.
 */
package se.dorletro.skansen.adapters;

import android.util.Log;
import android.widget.AbsListView;

import se.dorletro.skansen.views.CalendarActivity;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

	public static boolean isForceLoad = false;
	private int visibleThreshold = 5;
	public int previousTotal = 0;
	private boolean loading = true;
	private CalendarActivity activity;

	public EndlessScrollListener(CalendarActivity activity, int visibleThreshold) {
		this(activity);
		this.visibleThreshold = visibleThreshold;
	}

	public EndlessScrollListener(CalendarActivity activity) {
		this.activity = activity;
		previousTotal = 0;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (loading) {
			if (totalItemCount > previousTotal) {
				Log.d("CALENDAR", (totalItemCount - previousTotal) + " new items");
				loading = false;
			}

			// A forced load stops waiting for new items so the next page can
			// be requested right away.
			if (isForceLoad) {
				loading = false;
				isForceLoad = false;
			}

			previousTotal = totalItemCount;
		}

		// Example: with 20 items, 6 visible and a threshold of 5, loading starts once
		// firstVisibleItem reaches 9, since 20 - 6 = 14 and 9 + 5 = 14.
		if (!loading
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			Log.d("CALENDAR", "Loading new items");
			activity.loadNextPage();
			
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	}
}
