/*
 * Robolectric tests for the route tab. They cover the route list, the route detail with its audio,
 * sign-language, share and place rows, and showing a route on the map from a downloaded overlay
 * image or from walking-direction paths. The file also tests the directions URL builder, the
 * polyline decoder, reuse of a downloaded image and route parsing. The helpers list and openRoute
 * reassign the group field, so a test reads it only after calling one of them. showOnMap taps the
 * detail's map image and waits for the group's child routeMapView. After that, MapDataHelper's
 * singleton holds the current route image or paths, and the map's overlays are checked against
 * them. serviceDown and serviceOn surround steps that check what happens when the service cannot
 * be reached and what is reused from storage.
 */
package se.dorletro.skansen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import se.dorletro.skansen.client.GoogleRouteClient;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.model.SkansenPath;
import se.dorletro.skansen.model.SkansenRoute;
import se.dorletro.skansen.tabs.RouteGroupActivity;
import se.dorletro.skansen.tasks.GoogleRouteDataTask;
import se.dorletro.skansen.tasks.RouteMapDownloadTask;
import se.dorletro.skansen.util.MapDataHelper;
import se.dorletro.skansen.util.StorageHelper;
import se.dorletro.skansen.views.LocationDetailsActivity;
import se.dorletro.skansen.views.RouteActivity;
import se.dorletro.skansen.views.RouteDetailActivity;
import se.dorletro.skansen.views.SkansenMapActivity;

public class RouteTest extends AppTest {
	/**
	 * Route tab group, reassigned by list and openRoute; tests use it for back presses, started
	 * intents and looking up child screens by name.
	 */
	private RouteGroupActivity group;

	private ListView list() {
		// Opens the route tab fresh and returns the ListView of its childRouteView screen.
		group = openRoutes();
		return (ListView) ((RouteActivity) child(group, "childRouteView")).findViewById(R.id.listRoutes);
	}

	private RouteDetailActivity openRoute(int index) {
		group = openRoutes();
		return openRoute(group, index);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private SkansenMapActivity showOnMap(RouteDetailActivity detail) {
		tap(detail.findViewById(R.id.imgShowMap));
		// The map screen starts only after the route's data has loaded, so the helper waits for
		// the group to hold it.
		waitFor(() -> child(group, "routeMapView") != null);
		return child(group, "routeMapView");
	}

	@Test
	public void listsRoutesAndOpensOneWithItsFirstPlace() {
		ListView list = list();
		// Two routes are listed; row 1 shows its title, its estimate in minutes and its first
		// place.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Grand tour", text(row, R.id.txtHeader));
		assertEquals("120 min", text(row, R.id.txtDescription));
		assertEquals("Start: Bell Tower", text(row, R.id.txtStartLocation));

		// Clicking the first row loads the route behind a busy indicator, which is removed once
		// the detail screen is up.
		list.performItemClick(null, 0, 0);
		assertNotNull(ReflectionHelpers.getField(group, "busyIndicator"));
		waitFor(() -> child(group, "routeDetailsView") != null);
		RouteDetailActivity detail = child(group, "routeDetailsView");
		assertEquals("http://www.skansen.se/images/place.png", detail.findViewById(R.id.imgShowMap).getTag());
		assertNull(ReflectionHelpers.getField(group, "busyIndicator"));
	}

	@Test
	public void showsTheRouteDetailAndOpensAPlaceWithArrows() {
		RouteDetailActivity detail = openRoute(0);
		assertEquals("Farm walk", text(detail.getWindow().getDecorView(), R.id.txtHeader));
		assertEquals("A short walk past the farms.", text(detail.getWindow().getDecorView(), R.id.txtDescription));
		assertEquals("http://www.skansen.se/images/banner.png", detail.findViewById(R.id.imgRouteImage).getTag());
		// Registers the farmstead audio with a 1000 ms preparation delay, so the first tap stays
		// in PREPARING until the looper advances.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.skansen.se/audio/farmstead.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 1000));
		View listen = detail.findViewById(R.id.boxListen);
		tap(listen);
		ShadowMediaPlayer audio = Shadow.extract(ReflectionHelpers.getField(detail, "mediaPlayer"));
		assertEquals(ShadowMediaPlayer.State.PREPARING, audio.getState());
		// After a simulated error the label goes back to listen; the retry starts once the looper
		// has passed the delay.
		audio.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(detail.getString(R.string.btn_listen), text(detail.getWindow().getDecorView(), R.id.txtListen));
		tap(listen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MediaPlayer player = ReflectionHelpers.getField(detail, "mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
		tap(detail.findViewById(R.id.boxSignLang));
		assertEquals("rtsp://gdata.youtube.com/farm01/1.3gp", viewer());
		LinearLayout rows = (LinearLayout) detail.findViewById(R.id.routeLinear);
		// The detail builds one row for each place in route 0, which gives three rows here.
		assertEquals(3, rows.getChildCount());
		assertEquals("Glassworks", text(rows.getChildAt(1), R.id.txtNodeName));

		tap(detail.findViewById(R.id.txtShare));
		Intent chooser = shadowOf((android.app.Activity) group).getNextStartedActivity();
		assertEquals("http://www.openairmuseum.example/en/app_landingpage",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the second row opens Glassworks with the route's place ids 1, 3 and 4; being in
		// the middle, it has both arrows enabled.
		tap(rows.getChildAt(1));
		waitFor(() -> child(group, "locationDetailsView") != null);
		LocationDetailsActivity place = child(group, "locationDetailsView");
		assertEquals("Glassworks", text(place.getWindow().getDecorView(), R.id.txtHeader));
		assertArrayEquals(new int[] { 1, 3, 4 }, place.getIntent().getIntArrayExtra("locationIdArray"));
		assertEquals(View.VISIBLE, place.findViewById(R.id.boxNavigation).getVisibility());
		assertTrue(place.findViewById(R.id.btnArrowUp).isEnabled());
		assertTrue(place.findViewById(R.id.btnArrowDown).isEnabled());
	}

	@Test
	public void showsARoutesOwnImageOnTheMap() throws Exception {
		RouteDetailActivity detail = openRoute(0);
		SkansenMapActivity map = showOnMap(detail);
		// MapDataHelper keeps the downloaded route image, and a copy is stored under
		// skansen/routes on external storage, named by the URL's hashCode plus .png.
		Bitmap first = MapDataHelper.getInstance().getCurrentRouteOverlayImage();
		assertNotNull(first);
		File routes = new File(Environment.getExternalStorageDirectory(), "skansen/routes");
		assertTrue(new File(routes, "http://www.skansen.se/routes/farm_750.png".hashCode() + ".png").isFile());
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// Only the route's three places get pins, the category buttons are hidden, and overlay
		// index 1 holds the same bitmap instance.
		assertEquals(Arrays.asList("Old Farmstead", "Glassworks", "Town Quarter"), pins(mapView));
		assertSame(first, routeImageOnMap(mapView));
		assertEquals(View.GONE, map.findViewById(R.id.imgHouse).getVisibility());

		// Builds a second route from the first one's JSON with a new nid, title and hi-res image
		// URL, to check that a different route gets its own image.
		JSONObject other = new JSONObject(detail.getIntent().getStringExtra("routeJsonStringObject"));
		other.put("nid", 103).put("title", "Farm walk, large");
		other.getJSONObject("field_map_overlay_image_render").put("skansen_services_overlay_map_750",
				"http://www.skansen.se/routes/farm_1250.png");
		// Two back presses close the map and then the detail, so a new detail can be started in
		// the group.
		group.onBackPressed();
		group.onBackPressed();
		group.startChildActivity("routeDetailsView", new Intent(group, RouteDetailActivity.class)
				.putExtra("routeJsonStringObject", other.toString()));
		mapView = (MapView) showOnMap(child(group, "routeDetailsView")).findViewById(R.id.mapview);
		Bitmap second = MapDataHelper.getInstance().getCurrentRouteOverlayImage();
		assertNotSame(first, second);
		assertSame(second, routeImageOnMap(mapView));
		mapView.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Reads the overlay at index 1, just above the museum overlay, through its bmp SoftReference;
	 * get returns null if the bitmap has been collected.
	 */
	private static Bitmap routeImageOnMap(MapView mapView) {
		Overlay overlay = mapView.getOverlays().get(1);
		SoftReference<Bitmap> bmp = ReflectionHelpers.getField(overlay, "bmp");
		return bmp.get();
	}

	@Test
	public void drawsWalkingDirectionsForARouteWithoutImage() throws Exception {
		// Showing route 0 first makes its image the current one, so the later check can show that
		// route 1 does not draw it.
		showOnMap(openRoute(0));
		group.onBackPressed();
		group.onBackPressed();
		RouteDetailActivity tour = openRoute(group, 1);
		// With the service down, the directions request fails: an alert shows, no map screen
		// opens, and nothing is stored as a path for route 102.
		serviceDown();
		tap(tour.findViewById(R.id.imgShowMap));
		waitFor(() -> alertText() != null);
		assertNull(child(group, "routeMapView"));
		assertFalse(StorageHelper.isPathInStorage(app(), 102));
		serviceOn();
		SkansenMapActivity map = showOnMap(tour);
		// Route 1 gives two paths; the first point of one and the last point of the other match
		// the expected microdegree coordinates.
		ArrayList<SkansenPath> paths = MapDataHelper.getInstance().getCurrentRoutePaths();
		assertEquals(2, paths.size());
		assertEquals(new GeoPoint(59328000, 18101000), paths.get(0).getPolygons().get(0));
		assertEquals(new GeoPoint(59325800, 18107200), paths.get(1).getPolygons().get(paths.get(1).getPolygons().size() - 1));
		// A path of n points is drawn as n-1 segment overlays, so the expected count is size minus
		// one summed over both paths.
		int segments = 0;
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		for (Overlay o : mapView.getOverlays()) {
			segments += o instanceof SkansenMapActivity.SkansenRouteOverlay ? 1 : 0;
		}
		assertEquals(paths.get(0).getPolygons().size() - 1 + paths.get(1).getPolygons().size() - 1, segments);
		// Above the museum overlay comes the path, not the first route's image.
		assertTrue(mapView.getOverlays().get(1) instanceof SkansenMapActivity.SkansenRouteOverlay);
		assertEquals(12, pins(mapView).size());
		mapView.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		// Paths are stored by route and index; route 102 has a stored entry for index 1 but none
		// for index 2.
		assertNotNull(StorageHelper.getPathJsonForRoute(app(), 102, 1));
		assertNull(StorageHelper.getPathJsonForRoute(app(), 102, 2));

		// With the service down again, the task for the stored route returns stored paths, and the
		// second one matches what was drawn.
		serviceDown();
		final ArrayList<SkansenPath> stored = new ArrayList<SkansenPath>();
		new GoogleRouteDataTask(app(), StorageHelper.getStoredRoute(app())) {
			public void handleResponseObjectList(ArrayList<SkansenPath> result) {
				stored.addAll(result);
			}

			public void handleError(String message) {
			}
		}.execute();
		waitFor(() -> !stored.isEmpty());
		assertEquals(paths.get(1).getPolygons(), stored.get(1).getPolygons());
	}

	@Test
	public void alertsWhenTheServiceIsUnreachable() throws Exception {
		// The shared service-down check runs against the tab at index 2.
		assertTabAlertsWithServiceDown(2);
	}

	/**
	 * Builds a location from coordinates only, which is all the URL builder reads in these tests.
	 */
	private static SkansenLocation place(double lat, double lng) throws Exception {
		return new SkansenLocation(new JSONObject().put("field_latitude", lat).put("field_longitude", lng));
	}

	@Test
	public void buildsDirectionsUrlsWithViaWaypoints() throws Exception {
		// Two places give only an origin and a destination, with walking mode and sensor=false.
		assertEquals("http://maps.googleapis.com/maps/api/directions/json?origin=59.1,18.1&destination=59.2,18.2"
				+ "&sensor=false&mode=walking", GoogleRouteClient.getUrl(Arrays.asList(place(59.1, 18.1), place(59.2, 18.2))));
		// The middle places become via waypoints in their given order, and the place at 0,0 does
		// not appear in the waypoint list.
		assertTrue(GoogleRouteClient.getUrl(Arrays.asList(place(59.1, 18.1), place(59.3, 18.3), place(0, 0),
				place(59.4, 18.4), place(59.2, 18.2))).endsWith("&waypoints=optimize:false|via:59.3,18.3|via:59.4,18.4"));
	}

	@Test
	public void decodesPolylines() {
		// The encoded string decodes to the three listed points in microdegrees.
		assertEquals(Arrays.asList(new GeoPoint(38500000, -120200000), new GeoPoint(40700000, -120950000),
				new GeoPoint(43252000, -126453000)), GoogleRouteDataTask.decodePoints("_p~iF~ps|U_ulLnnqC_mqNvxq`@"));
		// A cut-off input still returns without error and gives one point.
		assertEquals(1, GoogleRouteDataTask.decodePoints("_p~iF~ps|U_ul").size());
	}

	@Test
	public void reusesADownloadedRouteImage() throws Exception {
		String url = "http://www.skansen.se/routes/farm_750.png";
		// The first download writes the file. Clearing the static currentFile makes the next task
		// look again, and with the service down it is expected to reuse the file already in
		// storage.
		assertNotNull(new RouteMapDownloadTask(app(), url, 2).execute().get());
		ReflectionHelpers.setStaticField(RouteMapDownloadTask.class, "currentFile", null);
		serviceDown();
		assertNotNull(new RouteMapDownloadTask(app(), url, 2).execute().get());
	}

	@Test
	public void showsARouteWithoutPlaces() throws Exception {
		// Loads route 101's stub JSON with an empty location array: the header still shows, the
		// listen box is hidden and no rows are built.
		JSONObject route = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/route/101.json"))))
				.put("field_route_app_location", new JSONArray());
		RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class, new Intent(app(),
				RouteDetailActivity.class).putExtra("routeJsonStringObject", route.toString())).setup().get();
		assertEquals("Farm walk", text(detail.getWindow().getDecorView(), R.id.txtHeader));
		assertEquals(View.GONE, detail.findViewById(R.id.boxListen).getVisibility());
		assertEquals(0, ((LinearLayout) detail.findViewById(R.id.routeLinear)).getChildCount());
	}

	@Test
	public void parsesRoutes() throws Exception {
		JSONObject json = new JSONObject().put("nid", 7).put("title", new String(new char[130]).replace('\0', 'a'))
				.put("field_route_estimate", 45.9).put("field_route_app_location", new JSONArray()
						.put(new JSONObject().put("nid", 1).put("title", "Kept"))
						.put(new JSONObject().put("nid", 2).put("to_tester", "x")));
		SkansenRoute route = new SkansenRoute(json);
		// A 130-character title is cut to 123 characters by getTitle, while getLongTitle keeps all
		// 130.
		assertEquals(123, route.getTitle().length());
		assertEquals(130, route.getLongTitle().length());
		// The 45.9 estimate becomes 45 minutes, so the fraction is dropped rather than rounded.
		assertEquals(45, route.getEstimatedRouteTimeInMinutes());
		// Only one of the two location entries is kept; the second one has no title and carries a
		// to_tester key.
		assertEquals(1, route.getLocations().size());
		// The JSON sets no hi-res overlay image, so the getter gives null.
		assertNull(route.getRouteOverlayImageHiRes());
	}
}
