/*
 * Tests the info tab together with the storage, scheduling, image and JSON-parsing helpers that
 * the tabs rely on. UI tests reach the info group through openInfo. The other tests call
 * UpdateSchedule, the data tasks, StorageHelper, ImageManager and the model parsers directly.
 * serviceDown switches the app's HTTP to a port where nothing listens, which forces the fallback
 * paths. Results from tasks started one after another are asserted in start order.
 */
package se.dorletro.skansen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import se.dorletro.skansen.model.BaseModel;
import se.dorletro.skansen.model.SkansenEvent;
import se.dorletro.skansen.model.SkansenInfo;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.model.SkansenRoute;
import se.dorletro.skansen.tabs.InfoGroupActivity;
import se.dorletro.skansen.tasks.AppInfoDataTask;
import se.dorletro.skansen.tasks.LocationDataTask;
import se.dorletro.skansen.tasks.RouteDataTask;
import se.dorletro.skansen.util.ImageManager;
import se.dorletro.skansen.util.StorageHelper;
import se.dorletro.skansen.util.UpdateSchedule;
import se.dorletro.skansen.util.UpdateSchedule.UpdateType;
import se.dorletro.skansen.views.InfoListActivity;
import se.dorletro.skansen.views.InfoSubActivity;
import se.dorletro.skansen.views.MainTabActivity;

public class InfoTest extends AppTest {

	/**
	 * Tab index 3 hosts the info group under id t4.
	 */
	private static InfoGroupActivity openInfo() {
		MainTabActivity main = startApp();
		main.getTabHost().setCurrentTab(3);
		return child(main, "t4");
	}

	@Test
	public void listsArticlesAndOpensOne() {
		InfoGroupActivity group = openInfo();
		ListView list = (ListView) ((InfoListActivity) child(group, "infoListView")).findViewById(R.id.listInfoViews);
		waitFor(() -> list.getAdapter() != null);
		// The sample holds 2 articles, and once the list is filled the group's busy indicator is
		// cleared to null.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Opening hours", ((TextView) row.findViewById(R.id.txtHeader)).getText().toString());
		assertEquals("Open every day.", ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());
		assertNull(ReflectionHelpers.getField(group, "busyIndicator"));

		list.performItemClick(null, 0, 0);
		InfoSubActivity article = child(group, "infoSubView");
		assertEquals("Opening hours", ((TextView) article.findViewById(R.id.txtHeader)).getText().toString());
		assertEquals("http://www.skansen.se/images/banner.png", article.findViewById(R.id.imgInfoImage).getTag());
		// The article body reaches the WebView through loadDataWithBaseURL, wrapped in a body
		// element.
		assertTrue(shadowOf((WebView) article.findViewById(R.id.txtDescription)).getLastLoadDataWithBaseURL().data
				.contains("<body><p>Open every day from <b>10</b> to <b>16</b>.</p></body>"));
	}

	@Test
	public void alertsWhenTheServiceIsUnreachable() throws Exception {
		assertTabAlertsWithServiceDown(3);
	}

	@Test
	public void refreshesAfterFiveMinutes() {
		Context c = app();
		// A type never marked as updated is due. Registering INFO success clears only INFO and
		// leaves ROUTE due.
		assertTrue(UpdateSchedule.isUpdateScheduled(UpdateType.INFO, c));
		UpdateSchedule.registerUpdateSuccess(UpdateType.INFO, c);
		assertFalse(UpdateSchedule.isUpdateScheduled(UpdateType.INFO, c));
		assertTrue(UpdateSchedule.isUpdateScheduled(UpdateType.ROUTE, c));
		// The INFO timestamp lives in the dateFileKey preferences under infoListDateKey. At 4
		// minutes old it is not due and at 6 minutes old it is, so the refresh threshold lies
		// between them.
		c.getSharedPreferences("dateFileKey", 0).edit()
				.putLong("infoListDateKey", System.currentTimeMillis() - 4 * 60000).commit();
		assertFalse(UpdateSchedule.isUpdateScheduled(UpdateType.INFO, c));
		c.getSharedPreferences("dateFileKey", 0).edit()
				.putLong("infoListDateKey", System.currentTimeMillis() - 6 * 60000).commit();
		assertTrue(UpdateSchedule.isUpdateScheduled(UpdateType.INFO, c));
	}

	@Test
	public void readsTheCacheWithinFiveMinutesAndFallsBackToItWhereTheTaskSaysSo() throws Exception {
		final List<Object> got = new ArrayList<Object>();
		class Routes extends RouteDataTask {
			Routes() {
				super(app());
			}

			public void handleResponseObjectList(ArrayList<SkansenRoute> list) {
				got.add(list.size());
			}

			public void handleError(String message) {
				got.add("error");
			}
		}
		// Run 1 fetches the 2 sample routes online, and run 2, offline but within the five
		// minutes, reads them from the store. After resetUpdateSchedule, run 3 must fetch and
		// fails, so it reports the stored 2 routes and then the error, and got grows by two to 4.
		new Routes().execute();
		waitFor(() -> got.size() == 1);
		serviceDown();
		new Routes().execute();
		waitFor(() -> got.size() == 2);
		UpdateSchedule.resetUpdateSchedule(app());
		new Routes().execute();
		waitFor(() -> got.size() == 4);
		assertEquals(List.of(2, 2, 2, "error"), got);

		got.clear();
		// Each task is given one stored entry while the service is still down. Each delivers that
		// list of 1 and then the error, in start order, and the location task never calls
		// handleResponseObject.
		StorageHelper.persistJson("[{\"nid\":201,\"title\":\"Stored\"}]", "appinfo", app());
		new AppInfoDataTask(app(), 0) {
			public void handleResponseObjectList(ArrayList<SkansenInfo> list) {
				got.add(list.size());
			}

			public void handleResponseObject(SkansenInfo info) {
			}

			public void handleError(String message) {
				got.add("error");
			}
		}.execute();
		StorageHelper.persistJson("[{\"nid\":1,\"title\":\"Stored\"}]", "location", app());
		new LocationDataTask(app(), 1) {
			public void handleResponseObjectList(ArrayList<SkansenLocation> list) {
				got.add(list.size());
			}

			public void handleResponseObject(SkansenLocation location) {
				got.add("item");
			}

			public void handleError(String message) {
				got.add("error");
			}
		}.execute();
		waitFor(() -> got.size() == 4);
		assertEquals(List.of(1, "error", 1, "error"), got);
	}

	@Test
	public void storesLoadsAndFindsEachType() throws Exception {
		Context c = app();
		// Before anything is persisted, every loader returns null rather than an empty result.
		assertNull(StorageHelper.loadRoutes(c));
		assertNull(StorageHelper.getLocationById(c, 6));
		assertNull(StorageHelper.getInfoById(c, 7));
		StorageHelper.persistJson("[{\"nid\":5,\"title\":\"A\"},{\"nid\":6,\"title\":\"B\"}]", "location", c);
		StorageHelper.persistJson("[{\"nid\":7,\"title\":\"C\"}]", "appinfo", c);
		StorageHelper.persistJson("[{\"nid\":8,\"title\":\"D\"}]", "route", c);
		assertEquals(2, StorageHelper.loadLocations(c).size());
		assertEquals("B", StorageHelper.getLocationById(c, 6).getTitle());
		// A lookup by an id absent from the stored list gives null, and stored text that is not
		// JSON makes loadRoutes return null.
		assertNull(StorageHelper.getLocationById(c, 9));
		assertEquals("C", StorageHelper.getInfoById(c, 7).getHeader());
		assertEquals("D", StorageHelper.loadRoutes(c).get(0).getTitle());
		StorageHelper.persistJson("{not json", "route", c);
		assertNull(StorageHelper.loadRoutes(c));
	}

	@Test
	public void startUpClearsOldCalendarDaysAndTheStoredRoute() {
		Context c = app();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		StorageHelper.saveCalendar(c, yesterday, 0, "[]");
		StorageHelper.persistJson("{\"nid\":102,\"title\":\"Grand tour\"}", "specificroute", c);
		StorageHelper.savePathForRouteId(c, 102, 0, "{}");
		StorageHelper.savePathForRouteId(c, 102, 1, "{}");
		// Starting the app clears yesterday's calendar page, the stored specific route, and both
		// saved paths for route 102, indexes 0 and 1.
		startApp();
		assertNull(StorageHelper.loadCalendar(c, yesterday, 0));
		assertNull(StorageHelper.getStoredRoute(c));
		assertFalse(StorageHelper.isPathInStorage(c, 102));
		assertNull(StorageHelper.getPathJsonForRoute(c, 102, 1));
	}

	@Test
	public void showsTheDefaultImageThenTheDownloadedOneKeptOnDisk() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "http://www.skansen.se/routes/farm_1250.png";
		ImageManager images = ImageManager.getImageManager(a);
		ImageView view = new ImageView(a);
		view.setTag(url);
		// displayImage shows the default drawable at once. When the download finishes it swaps in
		// the downloaded bitmap, 250 pixels wide for this sample, and writes it to the file that
		// getImagePathForUrl names.
		images.displayImage(url, a, view, true, R.drawable.pic_thumbnail_120_default);
		assertEquals(R.drawable.pic_thumbnail_120_default, shadowOf(view.getDrawable()).getCreatedFromResId());
		waitFor(() -> shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.pic_thumbnail_120_default);
		assertEquals(250, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertTrue(new File(images.getImagePathForUrl(url).getPath()).isFile());

		// With the memory cache emptied and the service down, a new view still receives a
		// non-default drawable that differs from the first object, so it comes from the file on
		// disk.
		ImageManager.clearMemoryCache();
		serviceDown();
		ImageView again = new ImageView(a);
		again.setTag(url);
		images.displayImage(url, a, again, true, R.drawable.pic_thumbnail_120_default);
		waitFor(() -> shadowOf(again.getDrawable()).getCreatedFromResId() != R.drawable.pic_thumbnail_120_default);
		assertNotSame(view.getDrawable(), again.getDrawable());
	}

	/** A model that exposes the JSON readers. */
	private static class Model extends BaseModel {
		String string(JSONObject o, String key) {
			return getString(o, key);
		}

		Calendar date(JSONObject o, String key) {
			return getDate(o, key);
		}
	}

	@Test
	public void readsJsonValuesAndDates() throws Exception {
		Model m = new Model();
		JSONObject o = new JSONObject("{\"a\":null,\"b\":\"null\",\"c\":\"x\",\"ms\":\"1300000000000\","
				+ "\"wrapped\":\"/Date(1300000000000)/\",\"bad\":\"(soon)\",\"iso\":\"2011-03-13\"}");
		// getString turns a JSON null and the string 'null' alike into the empty string, and turns
		// a missing key into null.
		assertEquals("", m.string(o, "a"));
		assertEquals("", m.string(o, "b"));
		assertEquals("x", m.string(o, "c"));
		assertNull(m.string(o, "missing"));
		// getDate reads plain milliseconds and the /Date(ms)/ wrapper as the same instant. An
		// unreadable value or an ISO date yields a time within a minute of now, and a missing key
		// gives null.
		assertEquals(1300000000000L, m.date(o, "ms").getTimeInMillis());
		assertEquals(1300000000000L, m.date(o, "wrapped").getTimeInMillis());
		assertTrue(Math.abs(m.date(o, "bad").getTimeInMillis() - System.currentTimeMillis()) < 60000);
		assertTrue(Math.abs(m.date(o, "iso").getTimeInMillis() - System.currentTimeMillis()) < 60000);
		assertNull(m.date(o, "missing"));
	}

	@Test
	public void parsesEvents() throws Exception {
		SkansenEvent event = new SkansenEvent(new JSONObject("{\"time\":{\"first\":\"10:00\",\"second\":\"11:00\"},"
				+ "\"event\":{\"nid\":3,\"title\":\"A very long title for an event in the park today\"}}"));
		assertEquals(3, event.getEventId());
		// The 48-character input title comes back 38 characters long.
		assertEquals(38, event.getTitle().length());
		assertEquals("10:00", event.getFirstStartTime());
		assertEquals("11:00", event.getEndTimeForStartTime("10:00"));
		assertNull(event.getEventLocation());
		// An object without more counts as having more. One with more false and no event has a
		// null title, the kind of entry the calendar list drops.
		assertTrue(new SkansenEvent(new JSONObject("{}")).hasMore());
		SkansenEvent last = new SkansenEvent(new JSONObject("{\"more\":false}"));
		assertNull(last.getTitle());
		assertFalse(last.hasMore());
	}
}
