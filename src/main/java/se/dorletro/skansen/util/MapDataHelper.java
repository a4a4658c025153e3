/*
 * Keeps map screen state for the process in a single lazily created instance. It holds locations
 * by category, all routes, the selected route's paths and locations, the route overlay bitmap and
 * the selected location. These in-memory fields stay null until a setter fills them, and getters
 * return the stored objects themselves. Two visibility flags are the only persisted state; they
 * live in a private SharedPreferences file and are read and written through a Context on each
 * call.
 */
package se.dorletro.skansen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.dorletro.skansen.model.PropertyConstants;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.model.SkansenPath;
import se.dorletro.skansen.model.SkansenRoute;

public class MapDataHelper {
	
	/**
	 * Created on the first getInstance call.
	 */
	private static MapDataHelper mapHelper;

	/**
	 * Private SharedPreferences file holding the map visibility flags.
	 */
	private static final String mapSettingsFile = "mapSettingsFile";
	private static final String keyLocations = "keyLocations";
	private static final String keyOverlay = "keyOverlay";
	private static final String keyRestRooms = "keyRestRooms";
	
	private Map<PropertyConstants.Category,List<SkansenLocation>> mapLocations;
	private ArrayList<SkansenLocation> currentRoutelocations;
	private ArrayList<SkansenPath> currentRoutePaths;
	private ArrayList<SkansenRoute> skansenRoutes;
	private Bitmap currentRouteOverlayImage;
	private SkansenLocation selectedLocation;
	
	public static MapDataHelper getInstance() {
		if (mapHelper == null) {
			mapHelper = new MapDataHelper();
		}
		return mapHelper;
	}
	
	public Bitmap getCurrentRouteOverlayImage() {
		return currentRouteOverlayImage;
	}

	public void setCurrentRouteOverlayImage(Bitmap currentRouteOverlayImage) {
		this.currentRouteOverlayImage = currentRouteOverlayImage;
	}

	public boolean isLocationsVisible(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(mapSettingsFile, Context.MODE_PRIVATE);
		// Locations are hidden by default until set.
		return prefs.getBoolean(keyLocations, false);
	}
	
	public void setLocationsVisible(Context ctx, boolean visible) {
		SharedPreferences prefs = ctx.getSharedPreferences(mapSettingsFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(keyLocations, visible);
		// commit writes synchronously before returning.
		edit.commit();
	}
	
	public boolean isMapOverlayVisible(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(mapSettingsFile, Context.MODE_PRIVATE);
		// Unlike locations, the overlay is shown by default.
		return prefs.getBoolean(keyOverlay, true);
	}
	
	public void setMapOverlayVisible(Context ctx, boolean visible) {
		SharedPreferences prefs = ctx.getSharedPreferences(mapSettingsFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(keyOverlay, visible);
		edit.commit();
	}

	/**
	 * Paths come from the caller, while locations are taken from route, which must not be null;
	 * the old selection is replaced, not merged.
	 */
	public void setSelectedRoute(ArrayList<SkansenPath> routePaths, SkansenRoute route) {
		currentRoutePaths = routePaths;
		currentRoutelocations = route.getLocations();
	}

	public ArrayList<SkansenRoute> getSkansenRoutes() {
		return skansenRoutes;
	}

	public void setSkansenRoutes(ArrayList<SkansenRoute> skansenRoutes) {
		this.skansenRoutes = skansenRoutes;
	}

	public Map<PropertyConstants.Category, List<SkansenLocation>> getMapLocations() {
		return mapLocations;
	}

	public void setMapLocations(Map<PropertyConstants.Category, List<SkansenLocation>> mapLocations) {
		this.mapLocations = mapLocations;
	}

	public ArrayList<SkansenPath> getCurrentRoutePaths() {
		return currentRoutePaths;
	}

	public void setCurrentRoutePaths(ArrayList<SkansenPath> currentRoutePaths) {
		this.currentRoutePaths = currentRoutePaths;
	}

	public ArrayList<SkansenLocation> getCurrentRoutelocations() {
		return currentRoutelocations;
	}

	public void setCurrentRoutelocations(
			ArrayList<SkansenLocation> currentRoutelocations) {
		this.currentRoutelocations = currentRoutelocations;
	}

	public SkansenLocation getSelectedLocation() {
		return selectedLocation;
	}

	public void setSelectedLocation(SkansenLocation selectedLocation) {
		this.selectedLocation = selectedLocation;
	}
}
