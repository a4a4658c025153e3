/*
 * A launch screen that deletes a stored overlay image, then on each resume sets the language
 * folder, starts a cache-clearing task and runs an overlay processor. When the overlay processor
 * finishes, its callback checks the shared MapDataHelper singleton. If it has no locations yet, a
 * location task fetches them, groups them by category and stores them before opening the main tab
 * screen. Otherwise the main tab screen opens straight away. A fetch error shows an alert and
 * leaves the splash screen open.
 */
package se.dorletro.skansen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.dorletro.skansen.client.ClientGlobals;
import se.dorletro.skansen.model.PropertyConstants;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.tasks.ClearCacheTask;
import se.dorletro.skansen.tasks.LocationDataTask;
import se.dorletro.skansen.tasks.OverlayProcessor;
import se.dorletro.skansen.util.MapDataHelper;
import se.dorletro.skansen.views.BaseActivity;
import se.dorletro.skansen.views.MainTabActivity;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Try to delete the previously saved overlay image
        final String overlayFileDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/skansen/routes";
        // The file sits under the external storage root at skansen/routes/overlay_img.png and is
        // deleted on every creation; the boolean result of delete is ignored.
        File overlayImgFile = new File(overlayFileDirectory + File.separator + "overlay_img.png");
        if (overlayImgFile.exists()) {
            overlayImgFile.delete();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // This is set on each resume, before any of the tasks below are created.
        ClientGlobals.setLanguageFolder(getString(R.string.lang_folder));

        // This is declared final so the anonymous callbacks below can read and fill the shared
        // location map.
        final MapDataHelper mapHelper = MapDataHelper.getInstance();

        // Clear cached data.
        ClearCacheTask cachetask = new ClearCacheTask(getApplicationContext());
        // The cache task is started without waiting for it; nothing here orders it before or after
        // the overlay processor.
        cachetask.execute();

        // Initialize the OverlayProcessor
        OverlayProcessor olProcessor = new OverlayProcessor(getApplicationContext()) {

            @Override
            protected void onPostExecute(Boolean result) {
                // A failed overlay write is only logged, and startup continues to the location
                // check either way.
                if (!result) {
                    Log.d("olProcessor", "Unable to write overlays");
                }

                // Get the Location Data
                if (mapHelper.getMapLocations() == null) {
                    LocationDataTask task = new LocationDataTask(getApplicationContext(), 0) {

                        @Override
                        public void handleResponseObject(SkansenLocation modelArray) {
                            // There is nothing to do here, since the locations are handled as a list
                        }

                        @Override
                        public void handleResponseObjectList(ArrayList<SkansenLocation> modelArray) {
                            Log.d("SPLASH", "Fetched " + modelArray.size() + " locations");
                            // The grouped map is stored before the main screen starts, so that
                            // screen finds locations already present.
                            mapHelper.setMapLocations(processingLocations(modelArray));

                            Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
                            startActivity(intent);
                            // Finishing removes the splash screen, so pressing back from the main
                            // screen does not return here.
                            finish();
                        }

                        @Override
                        public void handleError(String errorCode) {
                            String msg = getString(R.string.err_data_error);
                            // Only the exact code "no_connection" gets the connection message; any
                            // other code, including null, gets the generic data error.
                            if ("no_connection".equals(errorCode)) {
                                msg = getString(R.string.err_connection);
                            }

                            displayAlertMessage(getString(R.string.app_name), msg);
                        }
                    };
                    task.execute();
                } else {
                    Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
                    startActivity(intent);
                    finish();
                }


            }
        };
        olProcessor.execute();


    }

    /**
     * Splits locations into four category lists, keeping input order. For example, [HOUSE a, SHOP
     * b, null c, HOUSE d] gives HOUSE [a, d], SHOP [b], RESTAURANT [] and SERVICE [].
     */
    private static Map<PropertyConstants.Category, List<SkansenLocation>> processingLocations(ArrayList<SkansenLocation> modelArray) {
        Map<PropertyConstants.Category, List<SkansenLocation>> locations = new HashMap<PropertyConstants.Category, List<SkansenLocation>>();
        List<SkansenLocation> listHouses = new ArrayList<SkansenLocation>();
        List<SkansenLocation> listRestaurants = new ArrayList<SkansenLocation>();
        List<SkansenLocation> listShops = new ArrayList<SkansenLocation>();
        List<SkansenLocation> listService = new ArrayList<SkansenLocation>();
        for (SkansenLocation location : modelArray) {
            // Switching on a null enum throws NullPointerException, so locations without a
            // category are skipped; any category outside the four cases also falls through
            // unadded.
            if (location.getCategory() != null) {
                switch (location.getCategory()) {
                    case HOUSE:
                        listHouses.add(location);
                        break;
                    case RESTAURANT:
                        listRestaurants.add(location);
                        break;
                    case SERVICE:
                        listService.add(location);
                        break;
                    case SHOP:
                        listShops.add(location);
                        break;
                }
            }
        }
        // All four keys are always put, even with empty lists, so lookups for these categories
        // never return null.
        locations.put(PropertyConstants.Category.HOUSE, listHouses);
        locations.put(PropertyConstants.Category.RESTAURANT, listRestaurants);
        locations.put(PropertyConstants.Category.SHOP, listShops);
        locations.put(PropertyConstants.Category.SERVICE, listService);
        return locations;
    }

}
