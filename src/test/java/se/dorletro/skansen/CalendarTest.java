/*
 * Drives the calendar tab end to end against the sample data that AppTest serves. It covers
 * today's busiest-day list, paging on scroll, picking another day, the event detail with its share
 * chooser and map place, the single-event task, the unreachable-service alert, and which days the
 * calendar store keeps or clears. openCalendar and list reach the screen and wait for it, while
 * load runs CalendarDataTask directly with callbacks the test waits on.
 */
package se.dorletro.skansen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import se.dorletro.skansen.model.SkansenEvent;
import se.dorletro.skansen.tabs.CalendarGroupActivity;
import se.dorletro.skansen.tasks.CalendarDataTask;
import se.dorletro.skansen.tasks.EventDataTask;
import se.dorletro.skansen.util.StorageHelper;
import se.dorletro.skansen.views.CalendarActivity;
import se.dorletro.skansen.views.EventDetailActivity;
import se.dorletro.skansen.views.MainTabActivity;
import se.dorletro.skansen.views.SkansenMapActivity;

public class CalendarTest extends AppTest {

	/**
	 * Tab index 0 hosts the calendar group under id t1; its children are then looked up by their
	 * own ids.
	 */
	private CalendarGroupActivity openCalendar() {
		MainTabActivity main = startApp();
		main.getTabHost().setCurrentTab(0);
		return child(main, "t1");
	}

	/** Waits for a list that starts with the given event and holds at least the given count. */
	private static ListView list(CalendarActivity calendar, String first, int count) {
		ListView list = (ListView) calendar.findViewById(R.id.listCalendar);
		// Checking the first title as well as the count lets a caller wait for a reload. After
		// another day is picked, the old list keeps its rows until the new day's first event
		// replaces 'Winter market stall 1'.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count
				&& first.equals(((SkansenEvent) list.getAdapter().getItem(0)).getTitle()));
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Loads a day's first page through the task, as the list does. */
	private static ArrayList<SkansenEvent> load(Calendar day) {
		final ArrayList<SkansenEvent> result = new ArrayList<SkansenEvent>();
		// error[0] stays null until a callback runs and success sets it to the empty string, so a
		// failure returns null and a success returns the collected events.
		final String[] error = new String[1];
		new CalendarDataTask(app(), 0, day) {
			public void handleResponseObjectList(ArrayList<SkansenEvent> events) {
				result.addAll(events);
				error[0] = "";
			}

			public void handleError(String message) {
				error[0] = message;
			}
		}.execute();
		waitFor(() -> error[0] != null);
		return error[0].isEmpty() ? result : null;
	}

	@Test
	public void listsTodaysEventsAndKeepsThemForTheNextVisit() throws Exception {
		CalendarActivity calendar = child(openCalendar(), "calendarView");
		ListView list = list(calendar, "Winter market stall 1", 10);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Winter market stall 1", text(row, R.id.txtHeader));
		assertEquals("09:00 - 10:30", text(row, R.id.txtDescription));
		assertEquals("Old Farmstead", text(row, R.id.txtStartLocation));
		assertEquals(new SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH).format(Calendar.getInstance().getTime()),
				((TextView) calendar.findViewById(R.id.txtDate)).getText().toString());

		// With the service down, today's first page still loads all 10 events, so the earlier
		// visit stored them.
		serviceDown();
		assertEquals(10, load(Calendar.getInstance()).size());
	}

	@Test
	public void loadsTheNextPageNearTheEndUntilAShortPage() {
		CalendarActivity calendar = child(openCalendar(), "calendarView");
		ListView list = list(calendar, "Winter market stall 1", 10);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First row 5 plus 5 visible rows reaches the total of 10, so the listener fetches page 1,
		// which adds 2 rows for 12.
		scroll.onScroll(list, 5, 5, 10);
		list(calendar, "Winter market stall 1", 12);
		// 7 plus 5 reaches the end again, but no page follows the short page 1: the count stays 12
		// and currentPage stays 1.
		scroll.onScroll(list, 7, 5, 12);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(1, (int) ReflectionHelpers.getStaticField(CalendarActivity.class, "currentPage"));
	}

	@Test
	public void reloadsThePickedDay() {
		CalendarActivity calendar = child(openCalendar(), "calendarView");
		list(calendar, "Winter market stall 1", 10);
		// Tapping the date label opens a DatePickerDialog. Confirming the date LATER days ahead
		// loads the sample's two-event day, whose first event is 'Glassblowing show', and relabels
		// the date in the English 'EEEE d MMMM' form.
		calendar.findViewById(R.id.txtDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, LATER);
		picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ListView list = list(calendar, "Glassblowing show", 2);
		assertEquals("Glassblowing show", text(list.getAdapter().getView(0, null, list), R.id.txtHeader));
		assertEquals(new SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH).format(later.getTime()),
				((TextView) calendar.findViewById(R.id.txtDate)).getText().toString());
	}

	@Test
	public void showsAnEventItsPlaceOnTheMapAndSharesIt() {
		CalendarGroupActivity group = openCalendar();
		CalendarActivity calendar = child(group, "calendarView");
		ListView list = list(calendar, "Winter market stall 1", 10);
		list.performItemClick(null, 0, 0);
		EventDetailActivity detail = child(group, "eventDetailView");
		assertEquals("Winter market stall 1", ((TextView) detail.findViewById(R.id.txtHeader)).getText().toString());
		assertEquals("09:00 - 10:30", ((TextView) detail.findViewById(R.id.txtStartEnd)).getText().toString());
		// The banner URL is kept as the image view's tag, and the body reaches the WebView
		// percent-encoded through loadData.
		assertEquals("http://www.skansen.se/images/banner.png", detail.findViewById(R.id.imgEventImage).getTag());
		assertEquals("%3Cp%3EWinter%20market%20stall%201%20for%20all%20ages.%3C%2Fp%3E",
				shadowOf((WebView) detail.findViewById(R.id.txtDescription)).getLastLoadData().data);

		tap(detail.findViewById(R.id.txtShare));
		// The share tap starts a chooser from the group, wrapping an intent whose text is the
		// landing page link.
		Intent chooser = shadowOf((android.app.Activity) group).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("http://www.openairmuseum.example/en/app_landingpage",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		TextView place = (TextView) detail.findViewById(R.id.txtShowLocation);
		assertEquals("Old Farmstead", place.getText().toString());
		// Tapping the place opens mapLocationView inside the calendar group, with both map control
		// panels gone and a single pin for the place. The map is centred on that pin's point and
		// its balloon is already open with the place title; the overlay at index 1 is that pin.
		tap(place);
		SkansenMapActivity map = child(group, "mapLocationView");
		assertSame(group, map.getParent());
		assertEquals(View.GONE, map.findViewById(R.id.mapInterface).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.mapInterfaceGeo).getVisibility());
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		assertEquals(Arrays.asList("Old Farmstead"), pins(mapView));
		assertEquals(((BalloonItemizedOverlay<?>) mapView.getOverlays().get(1)).getItem(0).getPoint(), mapView.getMapCenter());
		assertEquals("Old Farmstead", ((TextView) balloon(mapView).findViewById(R.id.balloon_item_title)).getText().toString());

		// Two back presses return from map to detail to list, and the second event's detail hides
		// the place link.
		group.onBackPressed();
		group.onBackPressed();
		list.performItemClick(null, 1, 1);
		detail = child(group, "eventDetailView");
		assertEquals(View.GONE, detail.findViewById(R.id.txtShowLocation).getVisibility());
	}

	@Test
	public void loadsOneEventById() {
		// got[0] takes the event and got[1] the error message. Id 601 resolves to 'Glassblowing
		// show' at 'Glassworks', while the unknown id 9999 reaches handleError with
		// 'server_error'.
		final Object[] got = new Object[2];
		new EventDataTask(app(), 601) {
			public void handleResponseObject(SkansenEvent event) {
				got[0] = event;
			}

			public void handleError(String message) {
				got[1] = message;
			}
		}.execute();
		waitFor(() -> got[0] != null);
		assertEquals("Glassblowing show", ((SkansenEvent) got[0]).getTitle());
		assertEquals("Glassworks", ((SkansenEvent) got[0]).getEventLocation().getTitle());

		new EventDataTask(app(), 9999) {
			public void handleResponseObject(SkansenEvent event) {
			}

			public void handleError(String message) {
				got[1] = message;
			}
		}.execute();
		waitFor(() -> got[1] != null);
		assertEquals("server_error", got[1]);
	}

	@Test
	public void hidesTheBusyViewAndAlertsWhenTheServiceIsUnreachable() throws Exception {
		assertTabAlertsWithServiceDown(0);
	}

	@Test
	public void cachesOnlyTheComingWeek() throws Exception {
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.DAY_OF_MONTH, 3);
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 8);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		for (Calendar day : new Calendar[] { soon, later, yesterday }) {
			copyDay("2026-12-17", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
			assertNotNull(load(day));
		}
		assertNotNull(StorageHelper.loadCalendar(app(), soon, 0));
		assertNull(StorageHelper.loadCalendar(app(), later, 0));
		assertNull(StorageHelper.loadCalendar(app(), yesterday, 0));
	}

	@Test
	public void dropsUntitledEntriesFromTheList() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
		copyDay("2026-12-17", day);
		// A file holding only more:false joins tomorrow's events. Such an object parses with a
		// null title, and the list for tomorrow still shows exactly the 2 titled events.
		try (FileWriter w = new FileWriter(new File(data, "calendar/" + day + "/999.json"))) {
			w.write("{\"more\":false}");
		}
		CalendarActivity calendar = child(openCalendar(), "calendarView");
		ListView list = list(calendar, "Winter market stall 1", 10);
		calendar.loadSelectedDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		// Right after loadSelectedDate, the ListView's row count must agree with its adapter's.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		assertEquals(2, list(calendar, "Glassblowing show", 2).getAdapter().getCount());
	}

	@Test
	public void clearsCalendarDaysBeforeToday() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Calendar today = Calendar.getInstance();
		// Two pages of yesterday and page 0 of today are stored; clearCalendarCache removes both
		// of yesterday's pages and keeps today's.
		StorageHelper.saveCalendar(app(), yesterday, 0, "[]");
		StorageHelper.saveCalendar(app(), yesterday, 1, "[]");
		StorageHelper.saveCalendar(app(), today, 0, "[]");
		StorageHelper.clearCalendarCache(app());
		assertNull(StorageHelper.loadCalendar(app(), yesterday, 0));
		assertNull(StorageHelper.loadCalendar(app(), yesterday, 1));
		assertNotNull(StorageHelper.loadCalendar(app(), today, 0));
	}
}
