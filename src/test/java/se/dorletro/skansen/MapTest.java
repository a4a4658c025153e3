/*
 * Robolectric tests for the map tab. They cover the category pins and their buttons, the layer
 * toggle, centring on the visitor, opening a place from a pin's balloon and coming back, and zoom
 * that depends on screen density. Each test calls openMap first; it fetches the group hosted under
 * the child t2, its mapView child and the MapView, which the test then drives. Some tests set the
 * static flag SkansenMapActivity.isRouteActive to check how loading a category treats a shown
 * route.
 */
package se.dorletro.skansen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.dorletro.skansen.model.PropertyConstants.Category;
import se.dorletro.skansen.model.SkansenMap;
import se.dorletro.skansen.tabs.MapGroupActivity;
import se.dorletro.skansen.util.MapDataHelper;
import se.dorletro.skansen.views.LocationDetailsActivity;
import se.dorletro.skansen.views.SkansenMapActivity;

public class MapTest extends AppTest {
	/**
	 * These three fields are set by openMap, and every test in this class calls openMap before
	 * using them.
	 */
	private MapGroupActivity group;
	private SkansenMapActivity activity;
	private MapView map;

	private void openMap() {
		// The map tab is the child named t2 of the started app, and its map screen is the group's
		// child named mapView.
		group = child(startApp(), "t2");
		activity = child(group, "mapView");
		map = (MapView) activity.findViewById(R.id.mapview);
	}

	/**
	 * Returns the resource id that the ImageView's drawable was created from, so the test can tell
	 * active and normal button images apart.
	 */
	private static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheOverlayAndHousePinsAndSwitchesCategory() {
		openMap();
		// The museum overlay is at index 0 of the overlay list, below the pins.
		assertEquals(SkansenMap.getInstance(app()).getMapOverlay(), map.getOverlays().get(0));
		// The house category loads by default and gives these ten pins in this order.
		assertEquals(Arrays.asList("Old Farmstead", "Bell Tower", "Glassworks", "Town Quarter", "Manor House", "Windmill",
				"Church", "School House", "Hunting Camp", "Bakery"), pins(map));
		// Drawing onto a 320x480 bitmap runs each overlay's draw code without checking any pixels.
		map.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));

		// Marks a route as shown; choosing the food category is expected to clear the flag and
		// replace the pins.
		SkansenMapActivity.isRouteActive = true;
		activity.findViewById(R.id.imgFood).performClick();
		assertEquals(Arrays.asList("Restaurant", "Cafe"), pins(map));
		// The chosen button shows its active image, and the house button goes back to its normal
		// image.
		assertEquals(R.drawable.map_tool_restaurant_active, image(activity.findViewById(R.id.imgFood)));
		assertEquals(R.drawable.map_tool_location_normal, image(activity.findViewById(R.id.imgHouse)));
		assertFalse(SkansenMapActivity.isRouteActive);
		activity.findViewById(R.id.imgToilet).performClick();
		assertEquals(Arrays.asList("Restrooms North", "Restrooms South"), pins(map));
		activity.findViewById(R.id.imgGift).performClick();
		assertEquals(Arrays.asList("Gift Shop"), pins(map));
		assertEquals(R.drawable.map_tool_shop_active, image(activity.findViewById(R.id.imgGift)));
	}

	@Test
	public void cyclesTheLayers() {
		openMap();
		View layers = activity.findViewById(R.id.btnLayers);
		// Each press moves one step: terrain, then satellite, then the museum layer. The arrays
		// give the expected button image, satellite mode and overlay visibility for each step, and
		// the ten house pins stay the whole time.
		int[] images = { R.drawable.map_tool_layer_terrain, R.drawable.map_tool_layer_satellite, R.drawable.map_tool_layer_skansen };
		boolean[] satellite = { false, true, false };
		boolean[] overlay = { false, false, true };
		for (int i = 0; i < 3; i++) {
			layers.performClick();
			assertEquals(images[i], shadowOf(layers.getBackground()).getCreatedFromResId());
			assertEquals(satellite[i], map.isSatellite());
			assertEquals(overlay[i], MapDataHelper.getInstance().isMapOverlayVisible(app()));
			assertEquals(overlay[i], map.getOverlays().contains(SkansenMap.getInstance(app()).getMapOverlay()));
			assertEquals(10, pins(map).size());
		}
	}

	@Test
	public void centresOnTheVisitorOnceThereIsAFix() {
		openMap();
		// Both the app's and the activity's location managers are switched off, because the screen
		// may ask either one.
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		LocationManager screenLm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (LocationManager m : new LocationManager[] { lm, screenLm }) {
			shadowOf(m).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(m).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		}
		View button = activity.findViewById(R.id.btnMyLocation);
		button.performClick();
		// With no provider enabled, the button shows the location error alert.
		assertEquals(activity.getString(R.string.err_location_error), alertText());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(screenLm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		button.performClick();
		// With GPS on, a lookup starts and the group shows a busy indicator until a position
		// arrives.
		assertNotNull(ReflectionHelpers.getField(group, "busyIndicator"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.3271);
		fix.setLongitude(18.1031);
		// A position of 59.3271, 18.1031 clears the indicator and centres the map on 59327100,
		// 18103100 in microdegrees.
		shadowOf(lm).simulateLocation(fix);
		waitFor(() -> ReflectionHelpers.getField(group, "busyIndicator") == null);
		assertEquals(new GeoPoint(59327100, 18103100), map.getMapCenter());
		map.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));

		// After the map is panned away, pressing the button again centres it back on the same
		// position, with no new position simulated.
		map.getController().setCenter(new GeoPoint(59325000, 18100000));
		button.performClick();
		assertEquals(new GeoPoint(59327100, 18103100), map.getMapCenter());
	}

	@Test
	public void opensAPinsBalloonAndItsPlaceThenComesBack() {
		openMap();
		// The first house location is the farmstead; centring on it at zoom 17 lets the projection
		// give the pixel where its pin sits.
		GeoPoint farm = MapDataHelper.getInstance().getMapLocations().get(Category.HOUSE).get(0).getMapLocation();
		map.getController().setCenter(farm);
		map.getController().setZoom(17);
		Point p = map.getProjection().toPixels(farm, null);
		// A down and up pair at that pixel acts as a tap on the pin and opens its balloon.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
		View balloon = balloon(map);
		assertEquals("Old Farmstead", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
		// The balloon shows a disclosure arrow for opening the place and hides its close button.
		assertEquals(View.VISIBLE, balloon.findViewById(R.id.balloon_disclosure).getVisibility());
		assertEquals(View.GONE, balloon.findViewById(R.id.balloon_close).getVisibility());

		// Clicking the balloon loads the place in the background behind a busy indicator, which is
		// gone once the place screen shows.
		balloon.performClick();
		assertNotNull(ReflectionHelpers.getField(group, "busyIndicator"));
		waitFor(() -> child(group, "locationDetailsView") != null);
		LocationDetailsActivity details = child(group, "locationDetailsView");
		assertEquals("Old Farmstead", ((TextView) details.findViewById(R.id.txtHeader)).getText().toString());
		assertNull(ReflectionHelpers.getField(group, "busyIndicator"));
		// A place opened from the map hides the route navigation arrows.
		assertEquals(View.GONE, details.findViewById(R.id.boxNavigation).getVisibility());

		// Back removes the place screen and brings back a map screen with the same centre and zoom
		// 17.
		group.onBackPressed();
		assertNull(child(group, "locationDetailsView"));
		SkansenMapActivity back = child(group, "mapView");
		MapView backMap = (MapView) back.findViewById(R.id.mapview);
		assertEquals(farm, backMap.getMapCenter());
		assertEquals(17, backMap.getZoomLevel());
	}

	@Test
	public void zoomsByScreenDensityAndShowsPlacesWithoutARoute() {
		openMap();
		// The default density gives zoom 16; after the qualifiers change, setMapCenterAndZoom
		// gives 18 for xhdpi and 17 for hdpi.
		assertEquals(16, map.getZoomLevel());
		RuntimeEnvironment.setQualifiers("+xhdpi");
		activity.setMapCenterAndZoom();
		assertEquals(18, map.getZoomLevel());
		RuntimeEnvironment.setQualifiers("+hdpi");
		activity.setMapCenterAndZoom();
		assertEquals(17, map.getZoomLevel());

		// Even with a route marked as shown, loading houses shows all ten pins and the museum
		// overlay.
		SkansenMapActivity.isRouteActive = true;
		activity.loadOverlays(Category.HOUSE);
		assertEquals(10, pins(map).size());
		assertTrue(map.getOverlays().contains(SkansenMap.getInstance(app()).getMapOverlay()));
	}
}
