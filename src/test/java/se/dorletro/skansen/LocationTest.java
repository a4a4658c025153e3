/*
 * Robolectric tests for the place screen that opens from a route row: its arrows, audio,
 * sign-language and share actions, and its map button. The file also covers MediaActivity, the
 * RTSP stream lookup task and location parsing. Most tests start with openPlace, which opens the
 * route tab, the first route and one of its rows. openPlace then waits until the route group holds
 * a child named locationDetailsView. The group is kept in a field so that later steps can press
 * back or read the intents it started. The audio tests register a fake media entry with
 * ShadowMediaPlayer before the screen prepares its player, and they read that player through the
 * field named mediaPlayer.
 */
package se.dorletro.skansen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import se.dorletro.skansen.model.PropertyConstants.Category;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.tabs.RouteGroupActivity;
import se.dorletro.skansen.tasks.RTSPURLTask;
import se.dorletro.skansen.views.LocationDetailsActivity;
import se.dorletro.skansen.views.MediaActivity;
import se.dorletro.skansen.views.SkansenMapActivity;

public class LocationTest extends AppTest {
	/**
	 * Route tab group, set by openPlace; tests use it for back presses, reading started intents
	 * and looking up child screens by name.
	 */
	private RouteGroupActivity group;

	/** Opens the first route's place at the given row, as a visitor would from the route tab. */
	private LocationDetailsActivity openPlace(int row) {
		group = openRoutes();
		LinearLayout rows = (LinearLayout) openRoute(group, 0).findViewById(R.id.routeLinear);
		tap(rows.getChildAt(row));
		// Tapping a row starts the place screen asynchronously, so the test waits until the group
		// holds it before reading any view.
		waitFor(() -> child(group, "locationDetailsView") != null);
		return child(group, "locationDetailsView");
	}

	/**
	 * Reads a TextView's current text as a plain String so it can be compared with equals.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id that the ImageView's drawable was created from, read from its
	 * Robolectric shadow, so a test can tell which icon is showing.
	 */
	private static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsAPlaceAndStepsThroughTheRoute() {
		LocationDetailsActivity place = openPlace(0);
		assertEquals("Old Farmstead", text(place, R.id.txtHeader));
		assertEquals("About Old Farmstead.", text(place, R.id.txtDescription));
		assertEquals("http://www.skansen.se/images/banner.png", place.findViewById(R.id.imgBanner).getTag());
		assertEquals("http://www.skansen.se/images/place.png", place.findViewById(R.id.imgShowMap).getTag());
		// The first of the route's three places has the up arrow disabled and the down arrow
		// enabled.
		assertFalse(place.findViewById(R.id.btnArrowUp).isEnabled());
		assertTrue(place.findViewById(R.id.btnArrowDown).isEnabled());

		place.findViewById(R.id.btnArrowDown).performClick();
		waitFor(() -> text(place, R.id.txtHeader).equals("Glassworks"));
		assertTrue(place.findViewById(R.id.btnArrowUp).isEnabled());
		// Glassworks is expected to hide its sign-language box, so the box is shown only for some
		// places.
		assertEquals(View.GONE, place.findViewById(R.id.boxSignLang).getVisibility());
		place.findViewById(R.id.btnArrowDown).performClick();
		waitFor(() -> text(place, R.id.txtHeader).equals("Town Quarter"));
		// Town Quarter is the last place, so down is disabled; it also has no listen box, and
		// pressing up goes back to Glassworks.
		assertFalse(place.findViewById(R.id.btnArrowDown).isEnabled());
		assertEquals(View.GONE, place.findViewById(R.id.boxListen).getVisibility());
		place.findViewById(R.id.btnArrowUp).performClick();
		waitFor(() -> text(place, R.id.txtHeader).equals("Glassworks"));
	}

	@Test
	public void playsPausesResumesAndReleasesTheAudio() {
		// Registers a 60000 ms track with a 1000 ms preparation delay for this URL, so preparation
		// does not finish until the main looper advances.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.skansen.se/audio/farmstead.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 1000));
		LocationDetailsActivity place = openPlace(0);
		View listen = place.findViewById(R.id.boxListen);
		tap(listen);
		ShadowMediaPlayer audio = Shadow.extract(ReflectionHelpers.getField(place, "mediaPlayer"));
		// The first tap starts asynchronous preparation and disables the box until preparation
		// ends or fails, which keeps a second tap from starting another prepare.
		assertEquals(ShadowMediaPlayer.State.PREPARING, audio.getState());
		assertFalse(listen.isEnabled());
		// A simulated error resets the label to listen and enables the box again, so the next tap
		// can retry.
		audio.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(place.getString(R.string.btn_listen), text(place, R.id.txtListen));
		assertTrue(listen.isEnabled());
		tap(listen);
		// Advancing the main looper by one second passes the 1000 ms preparation delay, so the
		// player reaches STARTED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Reads the field again instead of reusing the earlier shadow, because the retry may hold
		// a different player instance.
		MediaPlayer player = ReflectionHelpers.getField(place, "mediaPlayer");
		audio = Shadow.extract(player);
		assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
		assertEquals(place.getString(R.string.btn_stop), text(place, R.id.txtListen));
		assertEquals(R.drawable.icon_pause_normal, image(place, R.id.imgPlay));
		// A tap while playing pauses and swaps to the listen label and icon; the tap after that
		// resumes the same player.
		tap(listen);
		assertEquals(ShadowMediaPlayer.State.PAUSED, audio.getState());
		assertEquals(place.getString(R.string.btn_listen), text(place, R.id.txtListen));
		assertEquals(R.drawable.icon_listen_normal, image(place, R.id.imgPlay));
		tap(listen);
		assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
		// Pressing back on the group is expected to release the player, which leaves its shadow in
		// END.
		group.onBackPressed();
		assertEquals(ShadowMediaPlayer.State.END, audio.getState());
	}

	@Test
	public void handsTheSignLanguageStreamToAViewer() {
		LocationDetailsActivity place = openPlace(0);
		tap(place.findViewById(R.id.boxSignLang));
		// The tap is expected to start a viewer with the RTSP stream resolved from the place's
		// video page.
		assertEquals("rtsp://gdata.youtube.com/farm01/1.3gp", viewer());
	}

	@Test
	public void showsThePlaceOnTheMapAndSharesIt() {
		LocationDetailsActivity place = openPlace(0);
		tap(place.findViewById(R.id.txtShare));
		// Share starts a chooser through the group; the intent wrapped in EXTRA_INTENT carries the
		// landing-page text.
		Intent chooser = shadowOf((Activity) group).getNextStartedActivity();
		assertEquals("http://www.openairmuseum.example/en/app_landingpage",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		tap(place.findViewById(R.id.imgShowMap));
		// The map screen opened from a place is expected to show only that place's single pin.
		SkansenMapActivity map = child(group, "mapLocationView");
		assertEquals(Arrays.asList("Old Farmstead"), pins((MapView) map.findViewById(R.id.mapview)));
	}

	@Test
	public void mediaActivityResolvesVideoAndShowsNothingForAudio() {
		Intent video = new Intent(app(), MediaActivity.class).putExtra("mediaUrl", "http://www.youtube.com/watch?v=farm01")
				.putExtra("mediaType", "video");
		// With mediaType set to video, the activity resolves the stream, starts a viewer and keeps
		// one content child.
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class, video).setup().get();
		assertEquals("rtsp://gdata.youtube.com/farm01/1.3gp", viewer());
		assertEquals(1, ((ViewGroup) media.findViewById(android.R.id.content)).getChildCount());

		// A copy of the intent with mediaType switched to audio leaves the content view empty and
		// starts no activity.
		Intent audio = new Intent(video).putExtra("mediaType", "audio");
		media = Robolectric.buildActivity(MediaActivity.class, audio).setup().get();
		assertEquals(0, ((ViewGroup) media.findViewById(android.R.id.content)).getChildCount());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** Runs the stream lookup for a video page; null when none was found. */
	private static String stream(String url) {
		// Holds the first callback's result: the stream URL on success, or null on error, so
		// either outcome ends the wait. The list callback is left empty because this lookup
		// reports one stream.
		final ArrayList<String> got = new ArrayList<String>();
		new RTSPURLTask(app(), url) {
			public void handleResponseObjectList(ArrayList<String> list) {
			}

			public void handleResponseObject(String stream) {
				got.add(stream);
			}

			public void handleError(String message) {
				got.add(null);
			}
		}.execute();
		// The task finishes asynchronously, so the helper waits until a callback has added
		// something and then returns the first entry.
		waitFor(() -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void findsTheVideoIdAndPicksFormatOne() {
		// The v parameter is found even when it is not the first query parameter. Short links
		// carry the id in the path, and both forms give the same 1.3gp RTSP pattern.
		assertEquals("rtsp://gdata.youtube.com/abc/1.3gp", stream("http://www.youtube.com/watch?t=5&v=abc"));
		assertEquals("rtsp://gdata.youtube.com/xyz/1.3gp", stream("http://youtu.be/xyz"));
		// A v key with no value goes down the error path, so the helper returns null.
		assertNull(stream("http://www.youtube.com/watch?v"));
	}

	@Test
	public void parsesLocations() throws Exception {
		// Degrees are stored as microdegrees: 59.5 becomes 59500000 and 18.25 becomes 18250000.
		SkansenLocation loc = new SkansenLocation(new JSONObject().put("category", "HOUSE").put("field_map_active", "1")
				.put("field_latitude", 59.5).put("field_longitude", 18.25));
		assertEquals(Category.HOUSE, loc.getCategory());
		assertTrue(loc.isActive());
		assertEquals(new GeoPoint(59500000, 18250000), loc.getMapLocation());
		// A lowercase unknown category gives null, a map-active value of "yes" counts as inactive,
		// and latitude -1 with longitude 0 gives no map location.
		loc = new SkansenLocation(new JSONObject().put("category", "barn").put("field_map_active", "yes")
				.put("field_latitude", -1).put("field_longitude", 0));
		assertNull(loc.getCategory());
		assertFalse(loc.isActive());
		assertNull(loc.getMapLocation());
	}
}
