/*
 * Pairs a route order index with the list of GeoPoints that make up one path.
 */
package se.dorletro.skansen.model;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class SkansenPath {
	private int routeOrderIndex;
	private ArrayList<GeoPoint> polygons;

	public SkansenPath(int orderIndex, ArrayList<GeoPoint> polys) {
		polygons = new ArrayList<GeoPoint>();
		routeOrderIndex = orderIndex;
		// Keeps the caller's list itself in place of the empty one made above, so later changes to
		// that list show here.
		polygons = polys;
	}
	
	public int getRouteOrderIndex() {
		return routeOrderIndex;
	}
	public void setRouteOrderIndex(int routeOrderIndex) {
		this.routeOrderIndex = routeOrderIndex;
	}
	public ArrayList<GeoPoint> getPolygons() {
		return polygons;
	}
	public void setPolygons(ArrayList<GeoPoint> polygons) {
		this.polygons = polygons;
	}
	
	
}
