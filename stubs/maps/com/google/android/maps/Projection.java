// Stand-in for the Maps v1 add-on (no registry serves it): Mercator projection of the view's centre and zoom,
// 256 pixels for the world at zoom 0.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * (1 << mapView.zoom);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.getMapCenter();
		out.x = (int) Math.round(worldX(in) - worldX(c) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in) - worldY(c) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		double wx = worldX(c) + x - mapView.getWidth() / 2.0;
		double wy = worldY(c) + y - mapView.getHeight() / 2.0;
		double lon = wx / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}
}
