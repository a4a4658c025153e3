package se.dorletro.skansen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

import se.dorletro.skansen.R;
import se.dorletro.skansen.model.PropertyConstants;
import se.dorletro.skansen.model.PropertyConstants.Category;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.model.SkansenMap;
import se.dorletro.skansen.model.SkansenPath;
import se.dorletro.skansen.tabs.BaseTabGroupActivity;
import se.dorletro.skansen.tasks.LocationDataTask;
import se.dorletro.skansen.util.ImageManager;
import se.dorletro.skansen.util.MapDataHelper;

public class SkansenMapActivity extends MapActivity {
	private static final String TAG = "MapActivity";
	/**
	 * Static, and refreshed in onCreate and onResume from the hosting tab group.
	 */
	private static BaseTabGroupActivity parent;
	private SkansenMapView map = null;
	private boolean isShowingSingleLocation;
	private static final String isMapSubView = "isMapSubView";
	/** The zoom level the user have set for current view */
	private static int zoomLevel;
	/** The location the user have moved to in the current view */
	private static GeoPoint currentCenter;
	private SkansenLocationOverlay firstPin;
	/** Keeps track if active map subsection */
	private PropertyConstants.Category currentCategory;
	/** The user positition marker */
	private UserLocationOverlay myLocation;
	/** Switch to indicate if route is currently displayed or not */
	public static boolean isRouteActive;
	/* Map section controls */
	private ImageView imgLocation;
	private ImageView imgRestaurant;
	private ImageView imgShop;
	private ImageView imgService;
	private Button btnMyLocation;
	private Button btnLayers;
	/** Map marker for displaying map locations */
	private static BitmapDrawable locationMarker;
	/** Map marker for displaying map locations on paths */
	private static BitmapDrawable routeLocationMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);

		imgLocation = (ImageView) findViewById(R.id.imgHouse);
		imgLocation.setOnClickListener(locationPressed);

		imgRestaurant = (ImageView) findViewById(R.id.imgFood);
		imgRestaurant.setOnClickListener(restaurantPressed);

		imgShop = (ImageView) findViewById(R.id.imgGift);
		imgShop.setOnClickListener(shopPressed);

		imgService = (ImageView) findViewById(R.id.imgToilet);
		imgService.setOnClickListener(servicePressed);

		btnMyLocation = (Button) findViewById(R.id.btnMyLocation);
		btnMyLocation.setOnClickListener(myLocationPressed);

		btnLayers = (Button) findViewById(R.id.btnLayers);
		btnLayers.setOnClickListener(switchLayers);

		map = (SkansenMapView) findViewById(R.id.mapview);

		map.setBuiltInZoomControls(true);

		currentCategory = PropertyConstants.Category.HOUSE;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// When isMapSubView is true, both control panels are hidden for a single location.
			// When it is false, only the category buttons are hidden. With no extras, every
			// control stays visible.
			isShowingSingleLocation = extras.getBoolean(isMapSubView);

			// Only interested in displaying one location on the map
			if (isShowingSingleLocation) {
				LinearLayout mapInterface = (LinearLayout) findViewById(R.id.mapInterface);
				mapInterface.setVisibility(View.GONE);
				LinearLayout mapGeoInterface = (LinearLayout) findViewById(R.id.mapInterfaceGeo);
				mapGeoInterface.setVisibility(View.GONE);
			} else {
				// Hide the category toggle buttons
				imgLocation.setVisibility(View.GONE);
				imgRestaurant.setVisibility(View.GONE);
				imgShop.setVisibility(View.GONE);
				imgService.setVisibility(View.GONE);
			}
		}

		parent = (BaseTabGroupActivity) getParent();
		// setMapCenterAndZoom clears all overlays, so it must run before loadOverlays adds pins.
		setMapCenterAndZoom();
		loadOverlays(currentCategory);
	}

	@Override
	protected void onResume() {
		super.onResume();
		parent = (BaseTabGroupActivity) getParent();
		updateUserPosition();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("MAP!!!", "SHAJT!!");
		// Frees cached images when the system runs low on memory.
		ImageManager.clearMemoryCache();
	}

	/**
	 * Tells the map service that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myLocation != null) {
			myLocation.disableMyLocation();
		}
	}

	public void updateUserPosition() {
		// A new overlay is made on every resume and replaces the previous one; onPause disables
		// the one held in myLocation.
		map.getOverlays().remove(myLocation);
		myLocation = new UserLocationOverlay(getApplicationContext(), map, R.drawable.map_location);
		map.getOverlays().add(myLocation);
		myLocation.enableMyLocation();
	}

	@SuppressLint("NewApi")
	public void setMapCenterAndZoom() {
		// Everything is torn down before loadOverlays adds new pins. Balloons of the previous pins
		// are hidden before the overlay list is cleared, and firstPin is reset so addLocation
		// remembers a pin of the new set.
		map.removeAllViews();
		MapController mapCtrl = map.getController();

		// Close all balloons left open from a previous balloon tap
		if (firstPin != null) {
			firstPin.hideAllBalloons();
			firstPin = null;
		}

		// Remove all previous overlays
		map.getOverlays().clear();

		SkansenMap instance = SkansenMap.getInstance(getApplicationContext());

		// If we got in this activity from under 'geo', we need to get the extra
		// data
		MapDataHelper mapHelper = MapDataHelper.getInstance();

		// Added first, so the image lies beneath the pins and routes that loadOverlays adds later,
		// since overlays are drawn in list order.
		if (mapHelper.isMapOverlayVisible(getApplicationContext())) {
			// Render the image overlay
			map.getOverlays().add(instance.getMapOverlay());
		} else {
			map.invalidate();
		}

		boolean isSetZoom = true;

		if (currentCenter == null && mapHelper.getSelectedLocation() == null) {
			// If we have no differing value for the center, we take default
			// value
			mapCtrl.setCenter(instance.getCenter());
		} else if (mapHelper.getSelectedLocation() != null) {
			// If we display a single location from 'geo', we set center to that
			mapCtrl.setCenter(mapHelper.getSelectedLocation().getMapLocation());

			// Zoom for a location shown from 'geo'. isSetZoom is cleared so a saved zoomLevel
			// stays in place instead of being applied here.
			mapCtrl.setZoom(getZoomLevel(2));
			isSetZoom = false;
		} else {
			// Someone was peeking on the map, restores original view when
			// leaving drilled-in location

			mapCtrl.setCenter(currentCenter);

			// The saved center is used once; the next setup falls back to the default center.
			currentCenter = null;
		}
		if (isSetZoom) {
			// Restore the zoom level saved before drilling into a location
			if (zoomLevel > 0) {
				mapCtrl.setZoom(zoomLevel);
				// 0 means no saved zoom, so the restore happens only once.
				zoomLevel = 0;
			} else {
				// Calc and use suitable zoom level from device resolution
				mapCtrl.setZoom(getZoomLevel(0));
			}
		}
	}

	/**
	 * Calculates zoom level for different devices
	 * 
	 * @return Suitable zoom level for current device
	 */
	private int getZoomLevel(int addedZoom) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Calculate different zoom levels from device resolution
		int level;
		// XHIGH gives 18, MEDIUM and LOW give 16, and every other density, HIGH included, gives
		// 17.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_XHIGH:
			level = 18;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
		case DisplayMetrics.DENSITY_LOW:
			level = 16;
			break;
		default:
			level = 17;
			break;
		}

		return level + addedZoom;
	}

	/**
	 * Loads the data containing location markers etc., with filter on current
	 * focus
	 */
	public void loadOverlays(Category category) {
		currentCategory = category;

		MapDataHelper mapHelper = MapDataHelper.getInstance();

		if (!isShowingSingleLocation) {
			// A route is drawn only while isRouteActive is set and either paths or a route image
			// exist; otherwise the pins of the category are shown.
			if (isRouteActive
					&& (mapHelper.getCurrentRoutePaths() != null || mapHelper.getCurrentRouteOverlayImage() != null)) {
				// Need to display route path
				loadPath(mapHelper);
			} else {
				// Load locations for right section
				displayLocations(category);
			}
		} else {
			// Will set location into map
			showSingleLocation(mapHelper.getSelectedLocation());
		}

		map.invalidate();
	}

	private void loadPath(MapDataHelper mapHelper) {
		// A route image takes precedence; the polygon paths are then not drawn.
		if (mapHelper.getCurrentRouteOverlayImage() != null) {
			// Need to display graphical path
			map.getOverlays().add(
					SkansenMap.getInstance(getApplicationContext())
							.getRouteMapOverlay(mapHelper.getCurrentRouteOverlayImage()));
		} else {
			// Loop current routes and set overlays
			for (SkansenPath path : mapHelper.getCurrentRoutePaths()) {
				// Creates x - 1 paths from x amount of polygons
				for (int i = 1; i < path.getPolygons().size(); i++) {
					// One segment per neighbouring pair of points: a path of 4 points gives 3
					// segments, and one with fewer than 2 points gives none.
					map.getOverlays().add(
							new SkansenRouteOverlay(path.getPolygons().get(i - 1), path.getPolygons().get(i)));
				}
			}
		}

		// Display house locations if enabled
		// FIXME: Add support for displaying other categories than HOUSE when on
		// route?
		if (mapHelper.isLocationsVisible(getApplicationContext())) {
			displayLocations(Category.HOUSE);
		}

		// Checking for isRouteActive seems a bit odd here, but sometime
		// mapHelper.getCurrentRoutelocations()
		// returns locations, in this case we have gone from route page and back
		// into here.
		// We want to divide this two states, and then route locations must only
		// be displayed if we have an active route
		if (isRouteActive && mapHelper.getCurrentRoutelocations() != null) {
			// Need to display locations associated with active path
			// We always use house icon here :)
			List<Overlay> mapOverlays = map.getOverlays();

			for (SkansenLocation loc : mapHelper.getCurrentRoutelocations()) {
				if (loc.getMapLocation() != null) {
					addLocation(loc, mapOverlays, true);
				}
			}
		}
	}

	private void displayLocations(Category category) {
		MapDataHelper mapHelper = MapDataHelper.getInstance();

		// Set location content
		if (mapHelper.getMapLocations() == null || mapHelper.getMapLocations().isEmpty()
				|| mapHelper.getMapLocations().get(category) == null
				|| mapHelper.getMapLocations().get(category).isEmpty()) {
		} else {
			// Reached only when the category has at least one location; nothing is added for a
			// missing or empty list.
			List<Overlay> mapOverlays = map.getOverlays();

			for (SkansenLocation loc : mapHelper.getMapLocations().get(category)) {
				// Locations that are inactive or lack a map position get no pin.
				if (loc.getMapLocation() != null && loc.isActive()) {
					addLocation(loc, mapOverlays, false);
				}
			}
		}
	}

	/**
	 * Rotate an image using matrix magic.
	 */
	public static BitmapDrawable rotateImage(Bitmap bitmapOrg) {
		// create a matrix object
		Matrix matrix = new Matrix();

		// get the width and height of the source bitmap.
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		// create new matrix for the rotation
		matrix.postScale(1, 1); // resize the bit map
		// With scale 1 and rotation 0 the bitmap keeps its size and orientation.
		matrix.postRotate(0); // rotate the Bitmap
		// create a new resized bitmap with applied height and width
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

		return new BitmapDrawable(resizedBitmap);
	}

	private void addLocation(SkansenLocation location, List<Overlay> mapOverlays, boolean isRouteMarker) {

		SkansenLocationOverlay pin;

		if (isRouteMarker) {
			// Decoded once and kept in a static field, shared by every route pin of every
			// instance.
			if (routeLocationMarker == null) {
				routeLocationMarker = rotateImage(BitmapFactory.decodeResource(getResources(),
						R.drawable.map_point_home));
			}

			Log.d("MAP", "BLUE MARKER");
			pin = new SkansenLocationOverlay(routeLocationMarker, map, location);
		} else {
			// Decodes a new bitmap on each call and replaces the static locationMarker; each pin
			// keeps the drawable it was built with.
			selectMapPointIcon(location.getCategory());

			Log.d("MAP", "RED MARKER");
			pin = new SkansenLocationOverlay(locationMarker, map, location);
		}

		OverlayItem overlayitem = new OverlayItem(location.getMapLocation(), location.getTitle(), null);
		pin.addOverlay(overlayitem);
		mapOverlays.add(pin);

		pin.setShowDisclosure(true);
		pin.setShowClose(false);

		// Remember the first pin, so its balloons can be closed when the map
		// is set up again
		if (firstPin == null) {
			firstPin = pin;
		}
	}

	private void selectMapPointIcon(Category category) {
		// TODO: Can be optimized by using an array containing the different
		// values and switching Drawable whenever changing
		// focus

		switch (category) {
		case HOUSE:
			locationMarker = rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.map_point_home));
			break;
		case RESTAURANT:
			locationMarker = rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.map_point_restaurant));
			break;
		case SHOP:
			locationMarker = rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.map_point_shop));
			break;
		case SERVICE:
			locationMarker = rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.map_point_service));
			break;
		}
	}

	private void showSingleLocation(SkansenLocation location) {
		List<Overlay> mapOverlays = map.getOverlays();

		// The marker is decoded for this location's category, as a marker left in the static field
		// may be another category's.
		selectMapPointIcon(location.getCategory());
		SkansenLocationOverlay pin = new SkansenLocationOverlay(locationMarker, map, location);
		pin.setShowDisclosure(true);
		pin.setShowClose(false);

		// Adding marker as overlay
		MapDataHelper mapHelper = MapDataHelper.getInstance();
		// Reads the selected location from the helper, so this must run before it is cleared
		// below.
		OverlayItem overlayitem = new OverlayItem(mapHelper.getSelectedLocation().getMapLocation(), mapHelper
				.getSelectedLocation().getTitle(), null);
		pin.addOverlay(overlayitem);
		mapOverlays.add(pin);
		// Opens the balloon of the only item, index 0.
		pin.onTap(0);
		// Have to hide since on first call, it does not hide automatically
		pin.hideBalloonLegend();

		isShowingSingleLocation = true;
		// Cleared so that a later setup does not center on this location again.
		mapHelper.setSelectedLocation(null);
	}

	/**
	 * This class handles map location paths
	 */
	public class SkansenRouteOverlay extends Overlay {
		private GeoPoint from;
		private GeoPoint to;
		private int color;

		/**
		 * Constructor. Makes use of default path color located in colors.xml
		 * 
		 * @param from
		 *            The starting point for the path
		 * @param to
		 *            The end point for the path
		 */
		public SkansenRouteOverlay(GeoPoint from, GeoPoint to) {
			this.from = from;
			this.to = to;
			this.color = getResources().getColor(R.color.path_blue);
		}

		@Override
		public void draw(Canvas canvas, MapView mapv, boolean shadow) {
			// Overlays are drawn twice per pass, once with shadow set; the line is drawn only on
			// the non-shadow pass so it appears once.
			if (!shadow) {
				Projection projection = mapv.getProjection();

				// From
				Point point = new Point();
				projection.toPixels(from, point);

				// To
				Point point2 = new Point();
				projection.toPixels(to, point2);

				Paint paint = new Paint();
				paint.setDither(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(color);
				// Width in screen pixels, the same at every zoom level.
				paint.setStrokeWidth(5);
				canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);

				super.draw(canvas, mapv, shadow);
			}
		}
	}

	public class SkansenLocationOverlay extends BalloonItemizedOverlay<OverlayItem> {
		protected static final String locationIdArray = "locationIdArray";
		protected static final String locationJsonStringObject = "locationJsonStringObject";
		protected static final String locationOrderIndex = "locationOrderIndex";
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private SkansenLocation location;

		public SkansenLocationOverlay(Drawable defaultMarker, MapView mapView,
				final SkansenLocation location) {
			// boundCenter anchors the marker drawable by its center over the point.
			super(boundCenter(defaultMarker), mapView, false);

			this.location = location;
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate must follow every change to mOverlays so the overlay reads size and
			// createItem again.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The shadow pass is skipped, so markers are drawn without a shadow.
			if (!shadow) {
				super.draw(canvas, mapView, shadow);
			}
		}

		@Override
		protected boolean onBalloonTap(int index, OverlayItem item) {
			// In single location mode the tap does nothing, but it is still consumed by returning
			// true.
			if (!isShowingSingleLocation) {
				parent.displayBusyIndicator();

				// Hack for saving current zoom and position
				currentCenter = map.getMapCenter();
				zoomLevel = map.getZoomLevel();

				LocationDataTask task = new LocationDataTask(getApplicationContext(), location.getItemId()) {
					@Override
					public void handleResponseObjectList(ArrayList<SkansenLocation> modelArray) {
						parent.hideBusyIndicator();
					}

					@Override
					public void handleResponseObject(SkansenLocation model) {
						Log.d("LOC", "WE HAVE A RESULT");
						parent.hideBusyIndicator();
						LocationDetailsActivity.resetLocation();
						Intent navIntent = new Intent(getParent(), LocationDetailsActivity.class);
						// Pass the raw JSON data of the location
						navIntent.putExtra(locationJsonStringObject, model.getRawData().toString());
						// The JSON carries the location; an empty id array and index -1 go with
						// it.
						navIntent.putExtra(locationIdArray, new int[0]);
						navIntent.putExtra(locationOrderIndex, -1);
						parent.startChildActivity("locationDetailsView", navIntent);
					}

					@Override
					public void handleError(String error) {
						parent.hideBusyIndicator();
						String msg = getString(R.string.err_data_error);
						// Only the exact error "no_connection" gets the connection message; any
						// other error gets the generic data error.
						if ("no_connection".equals(error)) {
							msg = getString(R.string.err_connection);
						}
						parent.displayAlertMessage(getString(R.string.app_name), msg);
					}
				};
				task.execute();
			}

			return true;
		}
	}

	public class UserLocationOverlay extends MyLocationOverlay {
		private Bitmap marker;
		private boolean isVisible;
		private boolean isZoomToLocation;
		private Point currentPoint = new Point();

		public UserLocationOverlay(Context context, MapView mapView, int markerResource) {
			super(context, mapView);

			marker = BitmapFactory.decodeResource(getResources(), markerResource);
		}

		@Override
		protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
			mapView.getProjection().toPixels(myLocation, currentPoint);
			// The bitmap's top-left corner is placed at the fix, shifted 40 pixels up.
			canvas.drawBitmap(marker, currentPoint.x, currentPoint.y - 40, null);
		}

		@Override
		public synchronized void onLocationChanged(Location location) {
			// super runs first so getMyLocation returns the new fix.
			super.onLocationChanged(location);

			// One-shot centering requested by myLocationPressed. It is cleared after the first
			// fix, which also hides the busy indicator shown there.
			if (isZoomToLocation) {
				MapController mc = map.getController();
				mc.setCenter(getMyLocation());
				isZoomToLocation = false;

				parent.hideBusyIndicator();
			}
		}

		public boolean isZoomToLocation() {
			return isZoomToLocation;
		}

		public void setZoomToLocation(boolean isZoomToLocation) {
			this.isZoomToLocation = isZoomToLocation;
		}

		public boolean isVisible() {
			return isVisible;
		}

		public void setVisible(boolean b) {
			isVisible = b;
		}
	}

	private OnClickListener locationPressed = new OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "locationPressed");

			imgLocation.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_location_active));
			imgRestaurant.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_restaurant_normal));
			imgShop.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_shop_normal));
			imgService.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_service_normal));

			// Picking a category ends route display.
			isRouteActive = false;

			setMapCenterAndZoom();
			loadOverlays(Category.HOUSE);
		}
	};
	private OnClickListener restaurantPressed = new OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "restaurantPressed");

			imgLocation.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_location_normal));
			imgRestaurant.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_restaurant_active));
			imgShop.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_shop_normal));
			imgService.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_service_normal));

			isRouteActive = false;

			setMapCenterAndZoom();
			loadOverlays(Category.RESTAURANT);
		}
	};
	private OnClickListener shopPressed = new OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "shopPressed");

			imgLocation.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_location_normal));
			imgRestaurant.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_restaurant_normal));
			imgShop.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_shop_active));
			imgService.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_service_normal));

			isRouteActive = false;

			setMapCenterAndZoom();
			loadOverlays(Category.SHOP);
		}
	};
	private OnClickListener servicePressed = new OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "servicePressed");

			imgLocation.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_location_normal));
			imgRestaurant.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_restaurant_normal));
			imgShop.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_shop_normal));
			imgService.setImageDrawable(getResources().getDrawable(R.drawable.map_tool_service_active));

			isRouteActive = false;

			setMapCenterAndZoom();
			loadOverlays(Category.SERVICE);
		}
	};
	private OnClickListener myLocationPressed = new OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "myLocationPressed");

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gps_enabled = false;
			boolean network_enabled = false;

			// An exception from a provider check counts as disabled.
			try {
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}
			try {
				network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
			}

			if (!gps_enabled && !network_enabled) {
				parent.displayAlertMessage(getString(R.string.app_name), getString(R.string.err_location_error));
			} else if (myLocation != null) {
				// With no fix yet, centering waits for onLocationChanged.
				if (myLocation.getMyLocation() == null) {
					myLocation.enableMyLocation();
					parent.displayBusyIndicator();
					myLocation.setZoomToLocation(true);
				} else {
					map.getController().setCenter(myLocation.getMyLocation());
				}
			}
		}
	};
	private OnClickListener switchLayers = new OnClickListener() {
		/** 1 = Common map, 2 = terrain, 0 = satellite */
		private int flag = 1;
		private final MapDataHelper mapDataHelper = MapDataHelper.getInstance();

		public void onClick(View v) {
			// Cycles 1 → 2 → 0 → 1: overlay off on the street map, then satellite, then the
			// overlay back on. The button shows the mode just entered. The flag lives in this
			// listener only and starts at 1 for each activity instance.
			switch (flag) {
			case 0:
				mapDataHelper.setMapOverlayVisible(getApplicationContext(), true);
				map.setSatellite(false);
				flag = 1;
				btnLayers.setBackgroundResource(R.drawable.map_tool_layer_skansen);
				break;
			case 1:
				map.setSatellite(false);
				mapDataHelper.setMapOverlayVisible(getApplicationContext(), false);
				flag = 2;
				btnLayers.setBackgroundResource(R.drawable.map_tool_layer_terrain);
				break;
			case 2:
				map.setSatellite(true);
				mapDataHelper.setMapOverlayVisible(getApplicationContext(), false);
				flag = 0;
				btnLayers.setBackgroundResource(R.drawable.map_tool_layer_satellite);
				break;
			}

			// Rebuilt because setMapCenterAndZoom reads the overlay setting and clears all
			// overlays, after which loadOverlays adds the pins again.
			setMapCenterAndZoom();
			loadOverlays(currentCategory);
		}
	};
}
