/*
 * Lists information entries, cached in a static list across instances. onResume downloads with
 * AppInfoDataTask when nothing is cached or UpdateSchedule reports that an INFO update is due, and
 * otherwise rebinds the cache. A successful download is registered with UpdateSchedule, so later
 * resumes use the cache until another update falls due. Tapping a row passes its raw JSON to
 * InfoSubActivity through the parent InfoGroupActivity.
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
import se.dorletro.skansen.adapters.SkansenInfoAdapter;
import se.dorletro.skansen.model.SkansenInfo;
import se.dorletro.skansen.tabs.InfoGroupActivity;
import se.dorletro.skansen.tasks.AppInfoDataTask;
import se.dorletro.skansen.util.UpdateSchedule;

public class InfoListActivity extends BaseActivity {
    
    private ListView listView;
	private SkansenInfoAdapter adapter;
	/**
	 * Static so it survives recreation; each successful download replaces it wholesale.
	 */
	private static ArrayList<SkansenInfo> dataList;
    private InfoGroupActivity parent;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			setContentView(R.layout.info_listview);
		    listView = (ListView)findViewById(R.id.listInfoViews);
	        listView.setOnItemClickListener(listItemSelected);
	        parent = (InfoGroupActivity)getParent();
	}
	
    @Override
	protected void onResume() {
    	super.onResume();       
    	
    	// Downloads on the first visit, or when the schedule says an update is due even though
    	// data is cached.
    	if (dataList == null || UpdateSchedule.isUpdateScheduled(UpdateSchedule.UpdateType.INFO, getApplicationContext())) {
    		// The indicator belongs to the parent group, and every callback below hides it.
    		parent.displayBusyIndicator();
	        AppInfoDataTask task = new AppInfoDataTask(getApplicationContext(), 0) {
	
				@Override
				public void handleResponseObjectList(ArrayList<SkansenInfo> modelArray) {
					parent.hideBusyIndicator();
					// A null result keeps the old list and records no success, so the next resume
					// tries again.
					if (modelArray != null) {
						Log.d("INFO", "Fetched " + modelArray.size() + " info objects");
						bindData(modelArray);	
						// Success is recorded only after the new list is bound.
						UpdateSchedule.registerUpdateSuccess(UpdateSchedule.UpdateType.INFO, getApplicationContext());
					}        
				}
				
				@Override
				public void handleResponseObject(SkansenInfo model) {
					parent.hideBusyIndicator();
				}
				
				@Override
				public void handleError(String error) {
					parent.hideBusyIndicator();
					String msg = getString(R.string.err_data_error);
					if ("no_connection".equals(error)) msg = getString(R.string.err_connection);
					parent.displayAlertMessage(getString(R.string.app_name), msg);
				}
	        };
	        task.execute(new String[]{});
    	} else {
        	// Cached path: a new adapter over the same static list on each resume.
        	adapter = new SkansenInfoAdapter(this, R.layout.info_header_cell, dataList);
        	listView.setAdapter(adapter);
    	}
	}

    @Override 
	public void onLowMemory() {
		super.onLowMemory();
	}
    
    private void bindData(ArrayList<SkansenInfo> modelArray) {
    	dataList = modelArray;
    	adapter = new SkansenInfoAdapter(this, R.layout.info_header_cell, dataList);
    	listView.setAdapter(adapter);
    }

    private final AdapterView.OnItemClickListener listItemSelected = new AdapterView.OnItemClickListener() {
        
		@Override
        public void onItemClick(AdapterView<?> listView, View row, int index, long longIndex) {
			// The row index maps straight into dataList because the adapter is built over it.
			SkansenInfo info = dataList.get(index);
			Intent navIntent = new Intent(getParent(), InfoSubActivity.class);
		    // InfoSubActivity parses this JSON back into a SkansenInfo.
		    navIntent.putExtra(BaseActivity.infoType, info.getRawData().toString());
			parent.startChildActivity("infoSubView", navIntent);
        }
    };
    
}
