// Stand-in for the Maps v1 add-on (no registry serves it): while enabled, listens to every enabled
// location provider, keeps the last fix and draws it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	public synchronized boolean enableMyLocation() {
		boolean any = false;
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, this);
			any = true;
		}
		return any;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public GeoPoint getMyLocation() {
		return lastFix == null ? null : new GeoPoint((int) (lastFix.getLatitude() * 1E6),
				(int) (lastFix.getLongitude() * 1E6));
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && lastFix != null) {
			drawMyLocation(canvas, mapView, lastFix, getMyLocation(), lastFix.getTime());
		}
	}

	/**
	 * Empty in this stub, so nothing marks the fix; the real overlay draws a location dot with an
	 * accuracy circle.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
	}
}
