/*
 * Starts the app against a local StandInServer that serves a data folder, and routes the app's
 * HTTP through it as a proxy. It then prints each tab's label, marking the selected one, and the
 * title of every balloon pin on the map tab, and finally stops the server.
 */
package se.dorletro.skansen;

import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.dorletro.skansen.tabs.MapGroupActivity;
import se.dorletro.skansen.views.MainTabActivity;

/**
 * The start: runs the stand-in on a data folder (-Ddata, default stubs/data) and port (-Dport),
 * starts the app from its launcher and prints what the tab screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Without -Dport the port is 0; the proxy port below is taken from getPort, not from the
		// property.
		standin.StandInServer server = new standin.StandInServer(new File(System.getProperty("data", "stubs/data")),
				Integer.getInteger("port", 0));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.out.println("Stand-in on 127.0.0.1:" + server.getPort());
		MainTabActivity main = AppTest.startApp();
		TabHost tabs = main.getTabHost();
		// Each tab's label view has its own id, so this array and the tab indexes must stay in
		// step.
		int[] labels = { R.id.txtTab1, R.id.txtTab2, R.id.txtTab3, R.id.txtTab4 };
		for (int i = 0; i < labels.length; i++) {
			TextView label = (TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(labels[i]);
			System.out.println("Tab: " + label.getText() + (i == tabs.getCurrentTab() ? " (selected)" : ""));
		}
		// The map tab's group is t2, and its child mapView holds the MapView.
		MapGroupActivity group = (MapGroupActivity) main.getLocalActivityManager().getActivity("t2");
		MapView map = (MapView) group.getLocalActivityManager().getActivity("mapView").findViewById(R.id.mapview);
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof BalloonItemizedOverlay) {
				System.out.println("Pin: " + ((BalloonItemizedOverlay<?>) overlay).getItem(0).getTitle());
			}
		}
		server.stop();
	}
}
