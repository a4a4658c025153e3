package se.dorletro.skansen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import se.dorletro.skansen.adapters.EndlessScrollListener;
import se.dorletro.skansen.client.GoogleRouteClient;
import se.dorletro.skansen.client.SkansenJsonClient;
import se.dorletro.skansen.model.SkansenMap;
import se.dorletro.skansen.tabs.RouteGroupActivity;
import se.dorletro.skansen.tasks.RouteMapDownloadTask;
import se.dorletro.skansen.util.ImageManager;
import se.dorletro.skansen.util.MapDataHelper;
import se.dorletro.skansen.views.CalendarActivity;
import se.dorletro.skansen.views.InfoListActivity;
import se.dorletro.skansen.views.LocationDetailsActivity;
import se.dorletro.skansen.views.MainTabActivity;
import se.dorletro.skansen.views.RouteActivity;
import se.dorletro.skansen.views.RouteDetailActivity;
import se.dorletro.skansen.views.SkansenMapActivity;

/**
 * Runs the app in Robolectric against the stand-in services, serving a copy of the sample data in
 * which today has the events of its busiest day and a later day those of its two-event day.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/** Days from today to the day with the sample's two events, which no test writes. */
	static final int LATER = 2;
	static File data;
	private static standin.StandInServer server;

	@Before
	public void resetApp() throws IOException {
		if (server == null) {
			data = Files.createTempDirectory("standin").toFile();
			Path from = Paths.get("stubs/data");
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			copyDay("2026-12-16", TODAY);
			Calendar later = Calendar.getInstance();
			later.add(Calendar.DAY_OF_MONTH, LATER);
			copyDay("2026-12-17", new SimpleDateFormat("yyyy-MM-dd").format(later.getTime()));
			server = new standin.StandInServer(data, 0);
		}
		serviceOn();
		// The app's singletons and static screen state outlive a test in the shared sandbox.
		ReflectionHelpers.setStaticField(MapDataHelper.class, "mapHelper", null);
		ReflectionHelpers.setStaticField(SkansenMap.class, "instance", null);
		ReflectionHelpers.setStaticField(SkansenJsonClient.class, "instance", null);
		ReflectionHelpers.setStaticField(GoogleRouteClient.class, "instance", null);
		ReflectionHelpers.setStaticField(ImageManager.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(CalendarActivity.class, "currentEvents", null);
		ReflectionHelpers.setStaticField(CalendarActivity.class, "currentDisplaydate", null);
		ReflectionHelpers.setStaticField(CalendarActivity.class, "currentPage", 0);
		ReflectionHelpers.setStaticField(RouteActivity.class, "currentRoutes", null);
		ReflectionHelpers.setStaticField(InfoListActivity.class, "dataList", null);
		ReflectionHelpers.setStaticField(SkansenMapActivity.class, "currentCenter", null);
		ReflectionHelpers.setStaticField(RouteMapDownloadTask.class, "currentFile", null);
		SkansenMapActivity.isRouteActive = false;
		EndlessScrollListener.isForceLoad = false;
		LocationDetailsActivity.resetLocation();
	}

	/**
	 * Lets the test's tasks finish and post their results while its screens live. A task still
	 * running at a test's end posts into the next test, onto windows the sandbox has reset.
	 */
	@After
	public void finishTasks() {
		do {
			waitFor(() -> ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null);
		} while (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null);
	}

	/** Serves a day of the sample as another day, in place of the events that day had. */
	static void copyDay(String from, String to) throws IOException {
		File dir = new File(data, "calendar/" + to);
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		for (File f : new File("stubs/data/calendar/" + from).listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static void serviceOn() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	/** Points the app at a port where nothing listens. */
	static void serviceDown() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
	}

	/** Runs the main looper until the condition holds, as the app's tasks post their results there. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		boolean holds;
		while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", holds);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits for the activity that the app starts next and builds it, as the system would. */
	static <T extends Activity> T follow(Class<T> type) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T child(Activity group, String id) {
		return (T) ((ActivityGroup) group).getLocalActivityManager().getActivity(id);
	}

	/** Touches a view as a finger would: down, then up. */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String alertText() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing()
				? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
	}

	/** The titles of the place pins on a map. */
	static List<String> pins(MapView map) {
		List<String> titles = new ArrayList<String>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof BalloonItemizedOverlay) {
				titles.add(((BalloonItemizedOverlay<?>) o).getItem(0).getTitle());
			}
		}
		return titles;
	}

	/** The open balloon over a map, or null. */
	static View balloon(MapView map) {
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i).getVisibility() == View.VISIBLE) {
				return map.getChildAt(i);
			}
		}
		return null;
	}

	/** The stream that the app hands to a viewer next. */
	static String viewer() {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, next[0].getAction());
		return next[0].getDataString();
	}

	/** Opens a tab with the service down: its busy view goes and its group shows the data error. */
	static void assertTabAlertsWithServiceDown(int tab) throws IOException {
		MainTabActivity main = startApp();
		serviceDown();
		main.getTabHost().setCurrentTab(tab);
		waitFor(() -> alertText() != null);
		assertEquals(main.getString(R.string.err_data_error), alertText());
		assertNull(ReflectionHelpers.getField(child(main, "t" + (tab + 1)), "busyIndicator"));
	}

	/** Opens the route tab and waits for its list. */
	static RouteGroupActivity openRoutes() {
		MainTabActivity main = startApp();
		main.getTabHost().setCurrentTab(2);
		RouteGroupActivity group = child(main, "t3");
		ListView list = (ListView) ((Activity) child(group, "childRouteView"))
				.findViewById(R.id.listRoutes);
		waitFor(() -> list.getAdapter() != null);
		return group;
	}

	/** Taps a route in the list and waits for its detail. */
	static RouteDetailActivity openRoute(Activity group, int index) {
		((ListView) ((Activity) child(group, "childRouteView")).findViewById(R.id.listRoutes))
				.performItemClick(null, index, index);
		waitFor(() -> child(group, "routeDetailsView") != null);
		return child(group, "routeDetailsView");
	}

	/** Starts the app from its launcher activity and returns the tab screen it opens. */
	static MainTabActivity startApp() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return follow(MainTabActivity.class);
	}
}
