/*
 * Shows a paged list of calendar events for one chosen date. The events, page number, date, scroll
 * position and more-pages flag are static, so they outlive a single instance; onResume rebinds
 * cached events or calls loadData to download. Fetched pages pass through checkHasMore into
 * currentEvents, and bindData attaches an adapter and an EndlessScrollListener that drives
 * loadNextPage. datePressed hands the date and this activity to the parent CalendarGroupActivity,
 * which builds the date dialog; loadSelectedDate then applies a chosen date, resets paging and
 * reloads.
 */
package se.dorletro.skansen.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import se.dorletro.skansen.R;
import se.dorletro.skansen.adapters.EndlessScrollListener;
import se.dorletro.skansen.adapters.SkansenEventAdapter;
import se.dorletro.skansen.model.SkansenEvent;
import se.dorletro.skansen.tabs.CalendarGroupActivity;
import se.dorletro.skansen.tasks.CalendarDataTask;

public class CalendarActivity extends BaseActivity {

	private ListView listView;
	private SkansenEventAdapter adapter;
	
	/**
	 * Static so the list outlives this activity; both load paths append to it through
	 * checkHasMore, and onResume uses it to skip a download.
	 */
	private static ArrayList<SkansenEvent> currentEvents;
	/**
	 * Index of the last tapped row, restored in onResume so that returning from the details screen
	 * keeps the list position.
	 */
	private static int scrollPosition;
	/**
	 * Page index passed to CalendarDataTask; loadNextPage increments it, while a successful full
	 * load and loadSelectedDate reset it to 0.
	 */
	private static int currentPage = 0;
	private static Calendar currentDisplaydate;
    private static final int DATE_DIALOG_ID = 999; 
    /**
     * True only after a fetched page held at least 10 events; a shorter page or a null page stops
     * further paging.
     */
    private static boolean canLoadMore;
    
    private CalendarGroupActivity parent;
    private TextView txtSelectedDate;

    @Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			setContentView(R.layout.calendar_view);
			// The date is created once and kept across instances, so a chosen date persists when
			// the activity is recreated.
			if (currentDisplaydate == null) currentDisplaydate = Calendar.getInstance();
		    listView = (ListView)findViewById(R.id.listCalendar);
	        listView.setOnItemClickListener(listItemSelected);
	        txtSelectedDate = (TextView)findViewById(R.id.txtDate);
	        txtSelectedDate.setOnClickListener(datePressed);
	        txtSelectedDate.setText(getDisplayNameForCurrentDate()); 
	        
	        // Dialogs and child navigation go through this parent, so this activity expects to run
	        // inside a CalendarGroupActivity.
	        parent = (CalendarGroupActivity)getParent();
	}
	
    @Override
	protected void onResume() {
    	super.onResume();
    	if (currentEvents != null) {
    		// Take data from static
        	bindData(currentEvents);
        	listView.setSelection(scrollPosition);
    	} else {
    		// Download fresh
    		loadData(true);
    	}	        
	}

    @Override 
	public void onLowMemory() {
		super.onLowMemory();
	}
    
    // Called from scroll-handler, load next page
    public void loadNextPage() {
    	if (canLoadMore) {
	    	currentPage++;
	    	Log.d("CALENDAR", "Loading page " + currentPage);			
	    	// Captures the list in use when the request starts, so the callback can tell whether a
	    	// full reload has replaced it.
	    	final ArrayList<SkansenEvent> pageList = currentEvents;
	        CalendarDataTask task = new CalendarDataTask(getApplicationContext(), currentPage, currentDisplaydate) {

				@Override
				public void handleResponseObjectList(ArrayList<SkansenEvent> modelArray) {
					// A page for a list that a full reload has since replaced is dropped.
					if (pageList != currentEvents) return;
					if (modelArray == null) {
						// Error
						canLoadMore = false;
					} else {
						Log.d("CALENDAR", "Fetched " + modelArray.size() + " events from calendar");
						// Ten events count as a full page: for example, 10 returned keeps paging
						// on, while 7 ends it.
						canLoadMore = (modelArray.size() >= 10);
						// Appends into the same list the adapter already wraps, so notifying the
						// adapter is enough and no rebinding is needed.
						checkHasMore(modelArray);
						adapter.notifyDataSetChanged();
					}        
				}
				
				@Override
				public void handleError(String error) {
					// hideBusyIndicator returns early when no indicator is up, so calling it here
					// is harmless even though loadNextPage shows none.
					parent.hideBusyIndicator();
					String msg = getString(R.string.err_data_error);
					// Only the exact "no_connection" string selects the connection message; any
					// other error gets the generic data error.
					if ("no_connection".equals(error)) msg = getString(R.string.err_connection);
					parent.displayAlertMessage(getString(R.string.app_name), msg);
				}
	        };
	        task.execute(new String[]{});
    	}
    }
    
    private void loadData(final boolean showBusyView) {
    	if (showBusyView) parent.displayBusyIndicator();
    	// Emptying the old list and notifying the adapter before dropping it keeps the view from
    	// drawing rows of a list no longer tracked; the new list also makes pending page callbacks
    	// see a different list and discard their results.
    	if (currentEvents != null) {
	    	currentEvents.clear();
	    	adapter.notifyDataSetChanged();
	    	currentEvents = null;
    	}
    	currentEvents = new ArrayList<SkansenEvent>();
        // Requests page currentPage, which loadSelectedDate sets to 0 before calling.
        CalendarDataTask task = new CalendarDataTask(getApplicationContext(), currentPage, currentDisplaydate) {

			@Override
			public void handleResponseObjectList(ArrayList<SkansenEvent> modelArray) {
				// Only a non-null result is applied; errors arrive through handleError instead.
				if (modelArray != null) {
					Log.d("CALENDAR", "Fetched " + modelArray.size() + " events from calendar");
					currentPage = 0;
					canLoadMore = (modelArray.size() >= 10);
					// Fills the fresh list created above, which bindData then attaches.
					checkHasMore(modelArray);
					bindData(currentEvents);				
					if (showBusyView) parent.hideBusyIndicator();
				}        
			}
			
			@Override
			public void handleError(String error) {
				if (showBusyView) parent.hideBusyIndicator();
				String msg = getString(R.string.err_data_error);
				if ("no_connection".equals(error)) msg = getString(R.string.err_connection);
				parent.displayAlertMessage(getString(R.string.app_name), msg);
			}
        };
        task.execute(new String[]{});
    }
    
    private void bindData(ArrayList<SkansenEvent> dataList) {
    	currentEvents = dataList;
    	// Replaces any earlier scroll listener with one tied to this activity; isForceLoad is set
    	// on the class, so it is shared by every listener.
    	listView.setOnScrollListener(null);
	    listView.setOnScrollListener(new EndlessScrollListener(this));
	    EndlessScrollListener.isForceLoad = true;
    	// The new adapter wraps the same list object, so later appends show after
    	// notifyDataSetChanged.
    	adapter = new SkansenEventAdapter(this, R.layout.cell_calendar, currentEvents);
    	listView.setAdapter(adapter);
    }
    
	private AdapterView.OnItemClickListener listItemSelected = new AdapterView.OnItemClickListener() {
        
		@Override
        public void onItemClick(AdapterView<?> listView, View row, int index, long longIndex) {
			// Stored before navigating so that onResume can scroll back to this row.
			scrollPosition = index;
			// The row index maps straight into currentEvents because the adapter is built over
			// that list.
			SkansenEvent selectedEvent = currentEvents.get(index);
			Intent navIntent = new Intent(getParent(), EventDetailActivity.class);
			// EventDetailActivity rebuilds the event from this JSON string.
			navIntent.putExtra(eventJsonStringObject, selectedEvent.getRawData().toString());
		    navIntent.putExtra(eventDescription, selectedEvent.getDescription());
			// Opened as a child of the parent group under the name "eventDetailView" rather than
			// with startActivity.
			parent.startChildActivity("eventDetailView", navIntent);
        }
    };
    
    /**
     * Events without a title are skipped: a page of 10 with 2 untitled events adds 8, yet
     * canLoadMore was already judged on the raw 10.
     */
    private static void checkHasMore(ArrayList<SkansenEvent> dataList) {
    	if (currentEvents == null) currentEvents = new ArrayList<SkansenEvent>();
    	for (SkansenEvent ev : dataList) {
    		if (ev.getTitle() != null) currentEvents.add(ev);
    	}
    }
    
	private View.OnClickListener datePressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Hands the current date and this activity to the parent before it builds dialog
		    // DATE_DIALOG_ID.
		    parent.setCurrentDisplaydate(currentDisplaydate);
		    parent.setCalendarActivity(CalendarActivity.this);
		    parent.onCreateDialog(DATE_DIALOG_ID).show();
		}
	};
	
	private String getDisplayNameForCurrentDate() {
	    // For example, Wednesday 5 March gives DAY_OF_WEEK 4 for calendar_wed, DAY_OF_MONTH 5, and
	    // MONTH 2 for calendar_mar, joined by spaces.
	    String weekDay = getWeekdayFromNumber(currentDisplaydate.get(Calendar.DAY_OF_WEEK));
	    String date = String.valueOf(currentDisplaydate.get(Calendar.DAY_OF_MONTH));
	    String month = getmonthFromNumber(currentDisplaydate.get(Calendar.MONTH));
		return weekDay + " " + date + " " + month;
	}
	
	public void loadSelectedDate(int selectedYear, int selectedMonth, int selectedDay) {
		// Only year, month and day change; the time of day stays as it was when the Calendar was
		// created.
		currentDisplaydate.set(Calendar.YEAR, selectedYear);
		currentDisplaydate.set(Calendar.MONTH, selectedMonth);
		currentDisplaydate.set(Calendar.DAY_OF_MONTH, selectedDay);
        txtSelectedDate.setText(getDisplayNameForCurrentDate());
        // Reset before loadData, because loadData passes currentPage to the task.
        currentPage = 0;
	    loadData(true);
	}
	
    /**
     * Numbers follow Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday; any other value
     * returns an empty string.
     */
    private String getWeekdayFromNumber(int weekdayNumber) {
    	String weekday = "";
    	switch (weekdayNumber) {
			case 1: weekday = getString(R.string.calendar_sun); break;
			case 2: weekday = getString(R.string.calendar_mon); break;
			case 3: weekday = getString(R.string.calendar_tue); break;
			case 4: weekday = getString(R.string.calendar_wed); break;
			case 5: weekday = getString(R.string.calendar_thu); break;
			case 6: weekday = getString(R.string.calendar_fri); break;
			case 7: weekday = getString(R.string.calendar_sat); break;
    	}
    	return weekday;
    }
    
    /**
     * Calendar.MONTH is zero-based, so 0 is January and 11 is December; any other value returns an
     * empty string.
     */
    private String getmonthFromNumber(int monthNumber) {
    	String month = "";
    	switch (monthNumber) {
			case 0: month = getString(R.string.calendar_jan); break;
			case 1: month = getString(R.string.calendar_feb); break;
			case 2: month = getString(R.string.calendar_mar); break;
			case 3: month = getString(R.string.calendar_apr); break;
			case 4: month = getString(R.string.calendar_may); break;
			case 5: month = getString(R.string.calendar_jun); break;
			case 6: month = getString(R.string.calendar_jul); break;
			case 7: month = getString(R.string.calendar_aug); break;
			case 8: month = getString(R.string.calendar_sep); break;
			case 9: month = getString(R.string.calendar_oct); break;
			case 10: month = getString(R.string.calendar_nov); break;
			case 11: month = getString(R.string.calendar_dec); break;
    	}
    	return month;
    }
}
