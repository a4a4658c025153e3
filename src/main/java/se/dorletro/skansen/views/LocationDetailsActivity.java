/*
 * Shows one location's title, description and images, with buttons for audio, sign-language video,
 * the map and sharing, and steps through a list of location ids with two arrow buttons. The
 * location, the id array and the current index are static, so they outlive a single instance.
 * onCreate binds the stored location if there is one; otherwise bindData reads all three from the
 * intent extras, and resetLocation clears them so the next open reads the extras again. Arrow
 * presses load the neighbouring location through a task whose result goes back into bindData.
 * Audio keeps its own state in isPlaying, isPaused and a player that is created for each start and
 * released by stopMediaPlayer.
 */
package se.dorletro.skansen.views;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.R;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.tabs.BaseTabGroupActivity;
import se.dorletro.skansen.tasks.LocationDataTask;
import se.dorletro.skansen.tasks.RTSPURLTask;
import se.dorletro.skansen.util.CommonUtils;
import se.dorletro.skansen.util.ImageManager;
import se.dorletro.skansen.util.MapDataHelper;

/**
 * 
 * Locations detail view
 * 
 */
public class LocationDetailsActivity extends BaseActivity {

	/**
	 * Shared by every instance; bindData stores it at its end and the touch listeners read it from
	 * there.
	 */
	private static SkansenLocation currentLocation;
	private TextView txtHeader;
	private TextView txtListen;
	private TextView txtDescription;
	private ImageView imgBanner;
	private ImageView imgSignLang;
	private ImageView imgListen;

	/**
	 * isPlaying is true from the moment playback is requested until stopMediaPlayer runs, and
	 * isPaused only matters while isPlaying is true; together they decide whether a tap on the
	 * listen box starts, resumes or pauses.
	 */
	private boolean isPlaying;
	private boolean isPaused;
	private ImageButton imgArrowUp;
	private ImageButton imgArrowDown;
	
	/**
	 * Set as tags on the two arrow buttons so that the one shared click listener can tell them
	 * apart.
	 */
	private String upTag = "upTag";
	private String downTag = "downTag";

	/**
	 * Ids in display order and the position of the shown location among them, where -1 means there
	 * is no list; canGoBackAndForward reads locationArray.length, so the array must be set before
	 * it runs.
	 */
	private static int[] locationArray;
	private static int orderIndex;
	/**
	 * Written only by canGoBackAndForward and read by the arrow listener to decide whether a press
	 * may move the index.
	 */
	private boolean canGoBack;
	private boolean canGoFwd;
	private MediaPlayer mediaPlayer;
	/**
	 * The hosting tab group, which owns the busy indicator, the alert dialogs and the stack of
	 * child screens that the listeners open.
	 */
	private BaseTabGroupActivity parent;

	/**
	 * (non-Javadoc)
	 * 
	 * @see se.dorletro.skansen.views.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_details_view);

		imgArrowUp = (ImageButton) findViewById(R.id.btnArrowUp);
		imgArrowUp.setTag(upTag);
		imgArrowUp.setOnClickListener(btnArrowPressed);
		
		imgArrowDown = (ImageButton) findViewById(R.id.btnArrowDown);
		imgArrowDown.setTag(downTag);
		imgArrowDown.setOnClickListener(btnArrowPressed);

		txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtListen = (TextView) findViewById(R.id.txtListen);
		imgBanner = (ImageView) findViewById(R.id.imgBanner);
		imgListen = (ImageView) findViewById(R.id.imgPlay);
		imgSignLang = (ImageView) findViewById(R.id.imgSignLang);
		txtDescription = (TextView) findViewById(R.id.txtDescription);
		
		TextView txtShare = (TextView) findViewById(R.id.txtShare);
		txtShare.setText(getString(R.string.btn_share));
		txtShare.setOnTouchListener(boxSharePressed);
		
		parent = (BaseTabGroupActivity) this.getParent();

		// On first open currentLocation is null, so bindData falls back to the intent extras;
		// after resetLocation the same happens again.
		bindData(currentLocation);
		
	}

	/**
	 * Reset all static fields for location 
	 */
	public static void resetLocation() {
		// Clearing these makes the next onCreate read the location, id array and index from its
		// intent instead of reusing the last one shown.
		currentLocation = null;
		locationArray = null;
		orderIndex = 0;
	}
	
	/**
	 * Bind location details to view
	 * 
	 * @param location
	 */
	private void bindData(SkansenLocation location) {

		// Only a null location reads the extras, so the id array and index come from the intent
		// once and then stay in the static fields while the arrows move through the list.
		if (location == null) {
			Bundle extras = getIntent().getExtras();
			String json = extras.getString("locationJsonStringObject");
			locationArray = extras.getIntArray("locationIdArray");
			orderIndex = extras.getInt("locationOrderIndex");

			try {
				location = new SkansenLocation(new JSONObject(json));
			} catch (JSONException e) {
				// A malformed JSON string leaves the screen unbound, and the navigation setup
				// below is skipped as well, because it runs after this return.
				return;
			}
		}
		
		// An index of -1 means this location was opened without a list to step through.
		if(orderIndex == -1) {
			LinearLayout boxNavigation = (LinearLayout) findViewById(R.id.boxNavigation);
			boxNavigation.setVisibility(View.GONE);
		}
		
		// Sets the arrow icons, their enabled states and the canGoBack and canGoFwd flags from
		// orderIndex before the content is filled in.
		canGoBackAndForward();
		
		if (location != null) {

			txtHeader.setText(location.getTitle());
			txtDescription.setText(location.getBody());

			LinearLayout boxListen = (LinearLayout) findViewById(R.id.boxListen);
			// Each optional feature is shown only when its data is present, and its touch listener
			// is attached only in that case.
			if(location.getAudioUrl() != null && !"".equals(location.getAudioUrl())) {
				boxListen.setVisibility(View.VISIBLE);
				boxListen.setOnTouchListener(boxlistenPressed);
			} else {
				boxListen.setVisibility(View.GONE);
			}

			LinearLayout boxSign = (LinearLayout) findViewById(R.id.boxSignLang);
			if(location.getVideoUrl() != null && !"".equals(location.getVideoUrl())) {
				boxSign.setVisibility(View.VISIBLE);
				boxSign.setOnTouchListener(boxSignLangPressed);
			} else {
				boxSign.setVisibility(View.GONE);
			}

			ImageView boxMap = (ImageView) findViewById(R.id.imgShowMap);
			if(location.getMapLocation() != null) {
				boxMap.setVisibility(View.VISIBLE);
				boxMap.setOnTouchListener(boxShowOnMapPressed);
			} else {
				boxMap.setVisibility(View.GONE);
			}
			
			// The preview picture is drawn into the map button itself, with its URL stored as the
			// view's tag and pic_default_right passed as the fallback image.
			if (location.getPreviewImgUrl() != null) {
				boxMap.setTag(location.getPreviewImgUrl());
				ImageManager.getImageManager(getApplicationContext()).displayImage(
						location.getPreviewImgUrl(), this, boxMap, false, R.drawable.pic_default_right);
			}

			if (location.getPromotionImageUrl() != null) {
				imgBanner.setTag(location.getPromotionImageUrl());
				ImageManager.getImageManager(getApplicationContext()).displayImage(
						location.getPromotionImageUrl(), this, imgBanner, false,
						R.drawable.pic_default_left);
			}

			// Stored only after a successful bind, so the listeners act on the location that was
			// bound last.
			currentLocation = location;
		}
	}

	private OnTouchListener boxShowOnMapPressed = new OnTouchListener() {

		// Returning true for every event lets this view receive the ACTION_UP that follows
		// ACTION_DOWN, so the map opens on release only.
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_UP:

				Log.d("EVENT", "Show on map.. Lat = " + currentLocation.getMapLocation().getLatitudeE6() +
						" Lng = " + currentLocation.getMapLocation().getLongitudeE6());

				// Set location to show in map
				MapDataHelper.getInstance().setSelectedLocation(currentLocation);
				
				// The map screen is pushed as a child of the parent tab group under the id
				// mapLocationView, with the isMapSubView extra set to true.
				Intent navIntent = new Intent(getParent(), SkansenMapActivity.class);
				navIntent.putExtra("isMapSubView", true);
				parent.startChildActivity("mapLocationView", navIntent);

				break;
			}
			return true;
		}
	};

	private OnClickListener btnArrowPressed = new OnClickListener() {

		// Stops any playback first, then moves orderIndex one step if the pressed arrow's
		// direction is open, recomputes the arrows and loads the location at the resulting index.
		// For example, with three ids and orderIndex 1, a press on the down arrow sets the index
		// to 2; after that only the back arrow stays enabled, and locationArray[2] is fetched.
		public void onClick(View v) {

			// Stop current audio if it is playing
			if (isPlaying) {
				stopMediaPlayer();
			}
			// Captured before the index changes.
			final int shownIndex = orderIndex;

			if (v.getTag().equals(upTag) && canGoBack) {
				orderIndex--;
				Log.d("", "Page " + orderIndex + " of " + (locationArray.length-1));
			} else if(v.getTag().equals(downTag) && canGoFwd) {
				orderIndex++;
				Log.d("", orderIndex + " of " + (locationArray.length-1));
			}
			
			canGoBackAndForward();
			
			if (canGoFwd || canGoBack) {

				int locationId = locationArray[orderIndex];

				// Each of the three callbacks hides the busy indicator, so every outcome of the
				// task clears it.
				parent.displayBusyIndicator();
				
				LocationDataTask task = new LocationDataTask(
						getApplicationContext(), locationId) {

					@Override
					public void handleResponseObjectList(
							ArrayList<SkansenLocation> modelArray) {
						parent.hideBusyIndicator();
					}

					@Override
					public void handleResponseObject(SkansenLocation model) {
						// With a non-null model, bindData skips the extras, redraws the screen and
						// stores the model as currentLocation.
						bindData(model);
						parent.hideBusyIndicator();
					}

					@Override
					public void handleError(String strErr) {
						
						parent.hideBusyIndicator();
						// The shown location stays, so the index and arrows go back to it.
						orderIndex = shownIndex;
						canGoBackAndForward();
						
						String msg = getString(R.string.err_data_error);
						// no_connection is the only error string with its own message; any other
						// text gets the generic data error.
						if("no_connection".equals(strErr)) {
							msg = getString(R.string.err_connection);
						}
						parent.displayAlertMessage(
							getString(R.string.app_name),
							msg);
					}
				};

				task.execute();
			}
		}
	};

	private OnTouchListener boxSignLangPressed = new OnTouchListener() {

		// On press the icon switches to its active form. On release it goes back to normal, and
		// the video URL is passed to RTSPURLTask, whose result string is parsed into a Uri and
		// opened with an ACTION_VIEW intent for whichever activity handles it.
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				imgSignLang.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_signlanguage_active));
				break;

			case MotionEvent.ACTION_UP:

				imgSignLang.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_signlanguage));
				Log.d("EVENT", "Sign lang..");
				
				if(currentLocation.getVideoUrl() != null && !"".equals(currentLocation.getVideoUrl())) {
				
					RTSPURLTask task = new RTSPURLTask(getApplicationContext(), currentLocation.getVideoUrl()) {
			
						@Override
						public void handleResponseObjectList(
								ArrayList<String> modelArray) {
						}
			
						@Override
						public void handleResponseObject(String obj) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(obj)));
						}
			
						@Override
						public void handleError(String strErr) {
							parent.displayAlertMessage(getString(R.string.app_name), getString(R.string.err_data_error));
						}
					};
				
					task.execute();
				} else {
					
					parent.displayAlertMessage(getString(R.string.app_name), getString(R.string.err_no_video));
				}

				break;
			}
			return true;
		}
	};

	private OnTouchListener boxlistenPressed = new OnTouchListener() {

		// ACTION_DOWN shows the hover icon for the action that a release will take: listen when
		// idle or paused, pause while playing. ACTION_UP then starts, resumes or pauses to match.
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (isPaused || !isPlaying) {

					imgListen.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_listen_hover));
				} else {
					imgListen.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_pause_hover));
				}
				break;

			case MotionEvent.ACTION_UP:

				Log.d("EVENT", "Listen..");

				if (!isPlaying) {

					// Start play audio
					isPlaying = true;
					// A fresh player is created for each start. The stream is prepared off the main
					// thread; the box takes no taps until start() runs once it is ready, and a
					// stream that fails stops the player.
					mediaPlayer = new MediaPlayer();
					txtListen.setText(getString(R.string.btn_stop));
					imgListen.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_pause_normal));

					try {
						mediaPlayer.setDataSource(currentLocation.getAudioUrl());
						v.setEnabled(false);
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								v.setEnabled(true);
								mp.start();
							}
						});
						// Returning true marks the error as handled, and stopMediaPlayer releases
						// the player and re-enables the box.
						mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							public boolean onError(MediaPlayer mp, int what, int extra) {
								stopMediaPlayer();
								return true;
							}
						});
						mediaPlayer.prepareAsync();
				} catch (IOException e) {
					Log.e("Location", "prepare() failed");
					stopMediaPlayer();
				}

			} else {
				// While playing, a release pauses; the next release resumes the same player from
				// where it was paused and restores the stop label.
				if (isPaused) {
					mediaPlayer.start();
					isPaused = false;
					txtListen.setText(getString(R.string.btn_stop));
					imgListen.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_pause_normal));
				} else {
					pauseMediaPlayer();
				}
			}
				break;
			}
			return true;
		}
	};

	private OnTouchListener boxSharePressed = new OnTouchListener() {

		// Sends the app's landing page URL as plain text through the system chooser, which is
		// started from the parent activity.
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_UP:

				Log.d("EVENT", "Share route..");

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, CommonUtils.getAppLandingPageUrl());
				parent.startActivity(Intent.createChooser(sharingIntent, getString(R.string.txt_share_via)));

				break;
			}
			return true;

		}
	};

	/**
	 * Check if can navigate up or down or disable navigation buttons.
	 */
	private void canGoBackAndForward() {
		
		// Compares orderIndex with the last index to choose an arrow state. With three ids, index
		// 0 enables only forward, 1 enables both and 2 enables only back, while a single id
		// disables both.
		int lastIndex = locationArray.length - 1;
		
		// -1 disables both arrows and clears both flags.
		if(orderIndex == -1) {
			
			imgArrowUp.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_left));
		
			imgArrowDown.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_right));
			
			imgArrowUp.setEnabled(false);
			imgArrowDown.setEnabled(false);
			
			canGoBack = false;
			canGoFwd = false;
		}
		
		if(orderIndex == 0 && lastIndex == 0) {
			
			imgArrowUp.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_left));
		
			imgArrowDown.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_right));
			
			imgArrowUp.setEnabled(false);
			imgArrowDown.setEnabled(false);
			
			canGoBack = false;
			canGoFwd = false;
			
		} else if(orderIndex == 0 && lastIndex > 0) {
			
			imgArrowDown.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_right_active));
			
			imgArrowUp.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_left));
			
			imgArrowUp.setEnabled(false);
			imgArrowDown.setEnabled(true);
			
			canGoBack = false;
			canGoFwd = true;
			
		} else if (orderIndex > 0 && lastIndex > orderIndex) {
			
			imgArrowUp.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_left_active));
		
			imgArrowDown.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_right_active));
			
			imgArrowUp.setEnabled(true);
			imgArrowDown.setEnabled(true);
			
			canGoBack = true;
			canGoFwd = true;
			
		} else if (orderIndex == lastIndex) {
			
			imgArrowUp.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_left_active));
			
			imgArrowDown.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_arrow_right));
			
			imgArrowUp.setEnabled(true);
			imgArrowDown.setEnabled(false);
			
			canGoBack = true;
			canGoFwd = false;
		}
	}
	
	/**
	 * React on events for stop mediaplayer.
	 */
	private void stopMediaPlayer() {

		// Puts the listen box back to its idle look and re-enables it, which undoes the disabling
		// done while the stream prepares. The player must be non-null here, since it is released
		// and dropped, and the next tap creates a new one.
		txtListen.setText(getString(R.string.btn_listen));
		imgListen.setImageDrawable(getResources().getDrawable(
				R.drawable.icon_listen_normal));

		findViewById(R.id.boxListen).setEnabled(true);
		isPlaying = false;
		isPaused = false;
		mediaPlayer.release();
		mediaPlayer = null;
	}
	
	/**
	 * React on events for pause mediaplayer.
	 */
	private void pauseMediaPlayer() {
		
		// Only the look and isPaused change; isPlaying stays true, so the next tap resumes instead
		// of starting again.
		txtListen.setText(getString(R.string.btn_listen));
		imgListen.setImageDrawable(getResources().getDrawable(
				R.drawable.icon_listen_normal));
		
		isPaused = true;
		mediaPlayer.pause();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Any existing player is stopped and released when the activity pauses, so audio does not
		// carry on after it leaves the foreground.
		if (mediaPlayer != null) {
			stopMediaPlayer();
		}
	}
}
