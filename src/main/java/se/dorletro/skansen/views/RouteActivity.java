/*
 * Shows a list of routes and opens the details of the route the user taps. onResume binds the
 * routes held in the static list if there are any; otherwise loadData fetches them with a
 * RouteDataTask, stores them, passes them to MapDataHelper and builds the adapter. A tap finds the
 * route by row index in that same list and fetches its first location to get a preview image URL.
 * It then starts RouteDetailActivity as a child of the tab group, passing the preview URL and the
 * route's raw JSON. Both fetches show the parent's busy indicator and hide it on each result and
 * on each error.
 */
package se.dorletro.skansen.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import se.dorletro.skansen.R;
import se.dorletro.skansen.adapters.SkansenRouteAdapter;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.model.SkansenRoute;
import se.dorletro.skansen.tabs.BaseTabGroupActivity;
import se.dorletro.skansen.tabs.RouteGroupActivity;
import se.dorletro.skansen.tasks.LocationDataTask;
import se.dorletro.skansen.tasks.RouteDataTask;
import se.dorletro.skansen.util.MapDataHelper;

public class RouteActivity extends BaseActivity {
	private ListView listView;
	private BaseTabGroupActivity parent;
	/**
	 * The list is static, so the fetched routes outlive this activity instance, and a later
	 * onResume, even in a new instance, rebinds them without fetching again.
	 */
	private static ArrayList<SkansenRoute> currentRoutes; 
	
	private final AdapterView.OnItemClickListener listItemSelected = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View row, int index, long longIndex) {
			// The row index maps straight into currentRoutes because the adapter is built from
			// this same list.
			final SkansenRoute selectedRoute = currentRoutes.get(index);
			parent.displayBusyIndicator();
	        LocationDataTask task=new LocationDataTask(getApplicationContext(),selectedRoute.getLocations().get(0).getItemId()) {
	            @Override
	            public void handleResponseObjectList(
	                    ArrayList<SkansenLocation> modelArray) {
	            	parent.hideBusyIndicator();
	            }
					@Override
					public void handleResponseObject(SkansenLocation model) {
						Log.d("LOC", "WE HAVE A RESULT");
		            	parent.hideBusyIndicator();
		            	// RouteDetailActivity reads these two extra keys in its bindData, and only
		            	// the preview image URL comes from the fetched location.
		            	Intent navIntent = new Intent(getParent(), RouteDetailActivity.class);
		            	navIntent.putExtra("previewImgJsonStringObject", model.getPreviewImgUrl());
		            	navIntent.putExtra("routeJsonStringObject", selectedRoute.getRawData().toString());
		                parent.startChildActivity("routeDetailsView", navIntent);
	
			}
				@Override
				public void handleError(String errCode) {
	            	parent.hideBusyIndicator();
					String message = getString(R.string.err_data_error);
					// Only the "no_connection" code gets the connection message; any other code,
					// null included, keeps the generic data error.
					if ("no_connection".equals(errCode)) {
						message = getString(R.string.err_connection);
					}
	        		parent.displayAlertMessage(getString(R.string.app_name), message);	
				}
	        };
	        task.execute();
		}
		
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_activity);
        listView = (ListView) this.findViewById(R.id.listRoutes);
        listView.setOnItemClickListener(listItemSelected);
        // The route tab group supplies the busy indicator, the alerts and the child navigation
        // that both tasks use.
        parent = (RouteGroupActivity)this.getParent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentRoutes != null) {
            bindData(currentRoutes);
        } else {
        	loadData(true);
        }
        
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }

    private void loadData(boolean showBusyView) {
    	if (showBusyView) {
    		parent.displayBusyIndicator();
    	}
    	// Dropping the old list first means that if this fetch fails, the next onResume finds null
    	// and fetches again instead of binding the old routes.
    	if (currentRoutes != null) {
    		currentRoutes.clear();
    		currentRoutes = null;
    	}
        RouteDataTask task=new RouteDataTask(getApplicationContext()) {
            @Override
            public void handleResponseObjectList(
                    ArrayList<SkansenRoute> modelArray) {
            	Log.d("ROUTE", "Fetched " +  modelArray.size() + "routes");
            	currentRoutes = modelArray;
            	parent.hideBusyIndicator();
            	MapDataHelper.getInstance().setSkansenRoutes(currentRoutes);
		        SkansenRouteAdapter adapter = new SkansenRouteAdapter(RouteActivity.this, R.layout.route_cell, currentRoutes);
		        listView.setAdapter(adapter);
		        SkansenMapActivity.isRouteActive = true;
            }

			@Override
			public void handleError(String errCode) {
            	parent.hideBusyIndicator();
				String message = getString(R.string.err_data_error);
				if ("no_connection".equals(errCode)) {
					message = getString(R.string.err_connection);
				}
        		parent.displayAlertMessage(getString(R.string.app_name), message);	
			}
        };
        task.execute();
    }
    
    private void bindData(ArrayList<SkansenRoute> dataList) {
    	currentRoutes = dataList;
        SkansenRouteAdapter adapter = new SkansenRouteAdapter(RouteActivity.this, R.layout.route_cell, currentRoutes);
        listView.setAdapter(adapter);
    }
}
