/*
 * Robolectric tests of the start-up path. The first starts the app through the shared helper and
 * checks three things: the overlay image written under external storage, the locations the
 * MapDataHelper singleton holds grouped by category, and that the tab activity stays open. The
 * second makes the service unreachable before building SplashActivity. It then checks that the
 * splash shows the data-error alert, stays on screen, starts no activity and leaves the location
 * map null.
 */
package se.dorletro.skansen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import se.dorletro.skansen.model.PropertyConstants.Category;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.util.MapDataHelper;
import se.dorletro.skansen.views.MainTabActivity;

public class SplashTest extends AppTest {

	@Test
	public void writesTheOverlayGroupsLocationsAndOpensTheTabs() {
		MainTabActivity main = startApp();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "skansen/routes/overlay_img.png").isFile());
		Map<Category, List<SkansenLocation>> locations = MapDataHelper.getInstance().getMapLocations();
		// Four categories in all; SERVICE is checked by the title of its first entry rather than
		// by a count.
		assertEquals(4, locations.size());
		assertEquals(12, locations.get(Category.HOUSE).size());
		assertEquals(2, locations.get(Category.RESTAURANT).size());
		assertEquals(1, locations.get(Category.SHOP).size());
		assertEquals("Restrooms North", locations.get(Category.SERVICE).get(0).getTitle());
		assertFalse(main.isFinishing());
	}

	@Test
	public void staysWithAnAlertWhenTheServiceIsUnreachable() throws Exception {
		serviceDown();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The alert shows up only after the failed load, so the test waits for a dialog before
		// reading it.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.err_data_error),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// After the failed load the helper's map is expected to be null, not an empty map.
		assertNull(MapDataHelper.getInstance().getMapLocations());
	}
}
