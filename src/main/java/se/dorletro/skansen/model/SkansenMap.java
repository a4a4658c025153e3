/*
 * Keeps one process-wide map setup: fixed centre and corner points, and an ItemizedOverlay that
 * stretches a bitmap over the rectangle between the corners. The first getInstance call builds
 * everything. It loads the base overlay bitmap from StorageHelper and adds one marker at the
 * centre. Later calls return the same object whatever context they pass. Route overlays reuse the
 * same corners and are rebuilt only when a different bitmap is handed in.
 */
package se.dorletro.skansen.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import se.dorletro.skansen.util.StorageHelper;

public class SkansenMap {
	
	// Singleton
	private static SkansenMap instance;
	
	/**
	 * The context of the first getInstance call, kept for the instance's lifetime and used to get
	 * Resources for the marker drawable.
	 */
	private final Context context;
	private GeoPoint topLeft;
	private GeoPoint bottomRight;
	private GeoPoint center;
	private SkansenMapOverlay mapOverlay;
	private SkansenMapOverlay routeMapOverlay;
	
	private SkansenMap(Context ctx) {
		this.context = ctx;
		initMapAndPinPoints();
	}
	
	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static SkansenMap getInstance(Context context) {
		if(instance==null) {
			instance = new SkansenMap(context);
		}
		return instance;
	}

	/**
	 * Built from the bitmap passed in, and built again when another route's bitmap is passed.
	 */
	public SkansenMapOverlay getRouteMapOverlay(Bitmap routeOverlay) {
		// Compares bitmaps by identity through the SoftReference. If the old bitmap was cleared,
		// get() returns null, which differs from any real bitmap and forces a rebuild.
		if(routeMapOverlay==null || routeMapOverlay.bmp.get()!=routeOverlay) {
			routeMapOverlay = new SkansenMapOverlay(topLeft, bottomRight, routeOverlay);
		}
		return routeMapOverlay;
	}

	public void setRouteMapOverlay(SkansenMapOverlay routeMapOverlay) {
		this.routeMapOverlay = routeMapOverlay;
	}

	public SkansenMapOverlay getMapOverlay() {
		return mapOverlay;
	}

	public void setMapOverlay(SkansenMapOverlay mapOverlay) {
		this.mapOverlay = mapOverlay;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public GeoPoint getTopLeft() {
		return topLeft;
	}

	public void setTopLeft(GeoPoint topLeft) {
		this.topLeft = topLeft;
	}

	public GeoPoint getBottomRight() {
		return bottomRight;
	}

	public void setBottomRight(GeoPoint bottomRight) {
		this.bottomRight = bottomRight;
	}
	
	public static Bitmap getOverlayImage() {
		return StorageHelper.getOverlayImage();
	}
	
	/**
	 * Fixed degrees are turned into microdegrees for GeoPoint. topLeft has the larger latitude and
	 * the smaller longitude, and bottomRight the reverse, so the rectangle runs north-west to
	 * south-east.
	 */
	private void initMapAndPinPoints() {
    	double lat  = 59.3266;
        double lon = 18.1055;

        int lat_e6, lon_e6;

        lat_e6 = (int) (lat*1e6);
        lon_e6 = (int) (lon*1e6);

        center = new GeoPoint(lat_e6,lon_e6);

        lat  = 59.3301;
        lon = 18.0976;

        lat_e6 = (int) (lat*1e6);
        lon_e6 = (int) (lon*1e6);

        topLeft = new GeoPoint(lat_e6,lon_e6);

        lat  = 59.3230;
        lon = 18.1123;

        lat_e6 = (int) (lat*1e6);
        lon_e6 = (int) (lon*1e6);

        bottomRight = new GeoPoint(lat_e6,lon_e6);

        // The overlay constructor reads this bitmap's width and height, so it needs a non-null
        // bitmap.
        Bitmap overlayImage = SkansenMap.getOverlayImage();
        	
        mapOverlay = new SkansenMapOverlay(topLeft, bottomRight, overlayImage);

        // Title "Map" and snippet "Skansen" for the single centre marker.
        OverlayItem overlayitem = new OverlayItem(center, "Map", "Skansen");
        mapOverlay.addOverlay(overlayitem);
    }
	
	
	
	/**
	 * A non-static inner class, so it can reach the outer context for Resources.
	 */
	private class SkansenMapOverlay extends ItemizedOverlay<OverlayItem> {
        private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
        	
        private final GeoPoint topLeft;
        private final GeoPoint bottomRight;
        private final int bmpH;
        private final int bmpW;
        /**
         * Held softly, so the system may clear the bitmap under memory pressure. draw and
         * getRouteMapOverlay read it through get().
         */
        private final SoftReference<Bitmap> bmp;
        
        public SkansenMapOverlay(GeoPoint topLeft, GeoPoint bottomRight, Bitmap bmp) {
                // The bitmap also serves as the item marker, anchored at its bottom centre by
                // boundCenterBottom.
                super(boundCenterBottom(new BitmapDrawable(context.getResources(), bmp)));
                this.topLeft = topLeft;
                this.bottomRight = bottomRight;
                this.bmpH = bmp.getHeight();
                this.bmpW = bmp.getWidth();
                this.bmp = new SoftReference<Bitmap>(bmp);
                // ItemizedOverlay needs populate() after the item list changes. It reads the items
                // back through size() and createItem.
                populate();
        }

        public void addOverlay(OverlayItem overlay) {
                mOverlays.add(overlay);
                populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
                return mOverlays.get(i);
        }

        public int size() {
                return mOverlays.size();
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
                // Only the non-shadow pass draws, so the bitmap is painted once per frame.
                if(!shadow) {
                	Point top_left = new Point();
	                // Both corners are converted to screen pixels on every draw, so the image
	                // follows panning and zooming.
	                mapView.getProjection().toPixels(topLeft, top_left);
	
	                Point bottom_right = new Point();
	                mapView.getProjection().toPixels(bottomRight, bottom_right);
	
	                // Stretch the overlay bitmap over the map area between the two corners
	                Rect src = new Rect(0, 0, this.bmpW, this.bmpH);
	                // Mapping the whole bitmap onto this rectangle scales it to the corners' pixel
	                // span. Because topLeft lies north-west of bottomRight, left is less than
	                // right and top is less than bottom.
	                Rect dst = new Rect(top_left.x, top_left.y, bottom_right.x, bottom_right.y);
	
	                Paint paint = new Paint();
	                paint.setAntiAlias(true);
	                // Filtering smooths the scaled bitmap.
	                paint.setFilterBitmap(true);
	                paint.setDither(true);
	
	                canvas.drawBitmap(this.bmp.get(), src, dst, paint);
                }
        }
	}


}
