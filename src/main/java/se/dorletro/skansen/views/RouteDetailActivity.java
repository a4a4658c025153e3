/*
 * Shows one route from the JSON passed in its launching intent: a banner, a title, a description,
 * one tappable row per location, and actions to share, listen, watch sign language and show the
 * route on the map. bindData runs once from onCreate and parses the route. It attaches the listen
 * and sign-language handlers only when the first location has the matching URL, and it records
 * each location's id and order for the location-detail screen. Each handler acts on ACTION_UP,
 * uses ACTION_DOWN only for pressed icons, and returns true to take the whole gesture. Audio state
 * lives in isPlaying, isPaused and mediaPlayer, and onPause stops any playback.
 */
package se.dorletro.skansen.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import se.dorletro.skansen.R;
import se.dorletro.skansen.model.SkansenLocation;
import se.dorletro.skansen.model.SkansenPath;
import se.dorletro.skansen.model.SkansenRoute;
import se.dorletro.skansen.tabs.BaseTabGroupActivity;
import se.dorletro.skansen.tasks.GoogleRouteDataTask;
import se.dorletro.skansen.tasks.LocationDataTask;
import se.dorletro.skansen.tasks.RTSPURLTask;
import se.dorletro.skansen.tasks.RouteMapDownloadTask;
import se.dorletro.skansen.util.CommonUtils;
import se.dorletro.skansen.util.ImageManager;
import se.dorletro.skansen.util.MapDataHelper;
import se.dorletro.skansen.util.StorageHelper;

public class RouteDetailActivity extends BaseActivity {
	private static final String TAG = "RouteDetail";

	private MediaPlayer mediaPlayer;
	private boolean isToolbarRemoved;
	/**
	 * Together with isPaused this encodes three states: not playing with no player, playing or
	 * preparing, and paused with isPlaying still true.
	 */
	private boolean isPlaying;
	private boolean isPaused;
	private TextView txtHeader, txtDescription, txtListen;
	private ImageView imgListen, imgSignLang, boxShowOnMap;
	private LinearLayout contentScroll, routeLinear, toolBar, mainContent;
	private SkansenRoute currentRoute;
	private String previewImgUrl;
	private BaseTabGroupActivity parent;
	private SkansenLocation firstLocation;
	/**
	 * Location item ids in route order, filled by bindData and sent to the location-detail screen
	 * together with the tapped row's order index.
	 */
	private int[] locationArray;
	private int IMAGE_HEIGHT;

	private View.OnTouchListener boxSharePressed = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				Log.d("EVENT", "Share route..");
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, CommonUtils.getAppLandingPageUrl());
				parent.startActivity(Intent.createChooser(intent, getString(R.string.txt_share_via)));
				break;
			}
			// Returning true on ACTION_DOWN as well is what lets this view receive the ACTION_UP
			// that the switch acts on.
			return true;
		}
	};

	private View.OnTouchListener boxNodePressed = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// The tag is the SkansenLocation that bindData attached to this row.
				final SkansenLocation loc = (SkansenLocation) v.getTag();
				Log.d("EVENT", "Show location details: " + loc.getItemId());
				parent.displayBusyIndicator();
				LocationDataTask task = new LocationDataTask(getApplicationContext(), loc.getItemId()) {
					@Override
					public void handleResponseObjectList(ArrayList<SkansenLocation> modelArray) {
						parent.hideBusyIndicator();
					}

					@Override
					public void handleResponseObject(SkansenLocation model) {
						Log.d("LOC", "WE HAVE A RESULT");
						parent.hideBusyIndicator();
						LocationDetailsActivity.resetLocation();
						Intent navIntent = new Intent(getParent(), LocationDetailsActivity.class);
						navIntent.putExtra("locationJsonStringObject", model.getRawData().toString());
						// The id array and the row's order index let the detail screen know where
						// the location sits in the route; for example, the third row sends index
						// 2, and locationArray[2] holds its id.
						navIntent.putExtra("locationIdArray", locationArray);
						navIntent.putExtra("locationOrderIndex", loc.getOrderIndex());
						parent.startChildActivity("locationDetailsView", navIntent);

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
				break;
			}
			return true;
		}
	};

	private View.OnTouchListener boxSignLangPressed = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				imgSignLang.setImageDrawable(getResources().getDrawable(R.drawable.icon_signlanguage_active));
				break;
			case MotionEvent.ACTION_UP:
				imgSignLang.setImageDrawable(getResources().getDrawable(R.drawable.icon_signlanguage));
				Log.d("EVENT", "Sign lang..");
				// The check is repeated here even though bindData attaches this handler only when
				// a video URL exists.
				if (firstLocation.getVideoUrl() != null && !"".equals(firstLocation.getVideoUrl())) {
					final RTSPURLTask task = new RTSPURLTask(getApplicationContext(), firstLocation.getVideoUrl()) {
						@Override
						public void handleResponseObjectList(ArrayList<String> modelArray) {
						}

						@Override
						public void handleResponseObject(String model) {
							// The task resolves the stream URL, and the result opens in whatever
							// app handles that URI.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model)));
						}

						@Override
						public void handleError(String errCode) {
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

	private View.OnTouchListener boxlistenPressed = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The pressed icon follows the state: stopped or paused shows the listen icon, and
				// playing shows the pause icon.
				if (isPaused || !isPlaying) {
					imgListen.setImageDrawable(getResources().getDrawable(R.drawable.icon_listen_hover));
				} else {
					imgListen.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_hover));
				}
				break;
			case MotionEvent.ACTION_UP:
				Log.d("EVENT", "Listen..");

				// Each tap moves the cycle on: stopped creates and prepares a new player, paused
				// resumes, and playing pauses.
				if (!isPlaying) {
					// isPlaying is set before preparing, so a second tap during preparation could
					// not create a second player even if the box were still enabled.
					isPlaying = true;
					mediaPlayer = new MediaPlayer();

					txtListen.setText(getString(R.string.btn_stop));
					imgListen.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_normal));

					try {
						// setDataSource may throw IOException; the catch below then calls
						// stopMediaPlayer, which releases the new player and restores the listen
						// label.
						mediaPlayer.setDataSource(firstLocation.getAudioUrl());
						// The source is prepared off the main thread; the box takes no taps until
						// start() runs once it is ready, and a source that fails stops the player.
						v.setEnabled(false);
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								v.setEnabled(true);
								mp.start();
							}
						});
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
				} else if (isPaused) {
					mediaPlayer.start();
					isPaused = false;
					txtListen.setText(getString(R.string.btn_stop));
					imgListen.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_normal));
				} else {
					pauseMediaPlayer();
				}
				break;
			}
			return true;
		}
	};

	private View.OnTouchListener boxShowOnMapPressed = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				Log.d("EVENT", "Show on map..");
				
				// For example, a medium-density screen gets a sample size of 2 and so the low-res
				// URL, while a high-density screen gets 1 and keeps the high-res URL. On a low or
				// medium screen the low-res URL replaces the high-res one even when it is empty,
				// which sends control to the path branch.
				String routeImageUrl = currentRoute.getRouteOverlayImageHiRes();
				int imgSampleSize = getSampleSize();
				if (imgSampleSize > 1) {
					routeImageUrl = currentRoute.getRouteOverlayImageLoRes();
				}
				parent.displayBusyIndicator();
				
				// Use the overlay image when there is one, otherwise fetch the route paths
				if (routeImageUrl != null && !"".equals(routeImageUrl)) {
					RouteMapDownloadTask task = new RouteMapDownloadTask(getApplicationContext(), routeImageUrl,
							getSampleSize()) {
						@Override
						protected void onPostExecute(Bitmap result) {
							parent.hideBusyIndicator();
							// A null bitmap only hides the busy indicator, so the user stays on
							// this screen and sees no alert.
							if (result != null) {
								// The overlay image stands in for path data, so no path list is
								// passed here. The path branch below passes its fetched paths
								// instead and clears the image.
								MapDataHelper.getInstance().setSelectedRoute(null, currentRoute);
								MapDataHelper.getInstance().setCurrentRouteOverlayImage(result);
								MapDataHelper.getInstance().setMapOverlayVisible(getApplicationContext(), true);
								SkansenMapActivity.isRouteActive = true;
								// The route JSON is stored under "specificroute" in both branches,
								// so the map's route state matches whichever branch ran.
								StorageHelper.persistJson(currentRoute.getRawData().toString(), "specificroute", getApplicationContext());
								Intent navIntent = new Intent(getParent(), SkansenMapActivity.class);
								navIntent.putExtra("isMapSubView", false);
								parent.startChildActivity("routeMapView", navIntent);
							}
						}
					};
					task.execute();
				} else {

					// The path branch runs only when no usable overlay URL was chosen; it fetches
					// paths for the whole route object.
					GoogleRouteDataTask task = new GoogleRouteDataTask(getApplicationContext(), currentRoute) {
						@Override
						public void handleResponseObjectList(ArrayList<SkansenPath> modelArray) {
							parent.hideBusyIndicator();
							Log.d("PATHS", "Fetched " + modelArray.size() + " paths");
							MapDataHelper.getInstance().setSelectedRoute(modelArray, currentRoute);
							MapDataHelper.getInstance().setCurrentRouteOverlayImage(null);
							MapDataHelper.getInstance().setMapOverlayVisible(getApplicationContext(), true);
							SkansenMapActivity.isRouteActive = true;
							StorageHelper.persistJson(currentRoute.getRawData().toString(), "specificroute", getApplicationContext());
							Intent navIntent = new Intent(getParent(), SkansenMapActivity.class);
							navIntent.putExtra("isMapSubView", false);

							parent.startChildActivity("routeMapView", navIntent);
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
				break;
			}
			return true;
		}
	};


	  @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.route_details);
          
          IMAGE_HEIGHT = CommonUtils.getDpiValue(getApplicationContext(), 100);
          
          txtHeader = (TextView)this.findViewById(R.id.txtHeader);
          
          TextView txtShare = (TextView)this.findViewById(R.id.txtShare);
          txtShare.setOnTouchListener(boxSharePressed);
          txtDescription = (TextView)this.findViewById(R.id.txtDescription);
          imgListen = (ImageView)this.findViewById(R.id.imgPlay);
          imgSignLang = (ImageView)this.findViewById(R.id.imgSignLang);
          txtListen = (TextView)this.findViewById(R.id.txtListen);
          
          contentScroll = (LinearLayout)this.findViewById(R.id.scrollContent);
          routeLinear = (LinearLayout)this.findViewById(R.id.routeLinear);
          toolBar = (LinearLayout)this.findViewById(R.id.toolBarView);
          mainContent = (LinearLayout)this.findViewById(R.id.mainContent);

          boxShowOnMap = (ImageView)this.findViewById(R.id.imgShowMap);
          boxShowOnMap.setOnTouchListener(boxShowOnMapPressed);
          
          // The hosting tab group supplies the busy indicator, the alerts and child navigation for
          // every handler here.
          parent = (BaseTabGroupActivity)this.getParent();	      
          bindData();
      }
	
	  @Override
	  protected void onPause() {
		  super.onPause();
		  // Stopping here releases the player whenever the screen loses focus, so audio never
		  // continues behind another screen, and the next listen tap builds a fresh player.
		  if (mediaPlayer != null) 
			  stopMediaPlayer();
	  }

	  private void bindData() {
		  SkansenRoute route = null;
		  
		  try {
			  Bundle extras = getIntent().getExtras();
			  // A missing extra still goes to the parser, and the resulting JSONException leaves
			  // route null, so nothing below is bound.
			  String data = extras.getString("routeJsonStringObject");
			  previewImgUrl = extras.getString("previewImgJsonStringObject");
			  if (data == null) data = "";
			  route = new SkansenRoute(new JSONObject(data));
		  } catch (JSONException e) {
	          Log.d(TAG, "ROUTE NOT FOUND");
		  }
		  
		  if (route != null) {
			  currentRoute = route;
			  // The audio and sign-language actions always use the first location only; a route
			  // without locations has neither.
			  firstLocation = currentRoute.getLocations().isEmpty() ? null : currentRoute.getLocations().get(0);
			  ImageView imgBanner = (ImageView) findViewById(R.id.imgRouteImage);
			  
			  if (currentRoute.getPromotionImageUrl() != null) {
		      imgBanner.setTag(currentRoute.getPromotionImageUrl());
			      ImageManager.getImageManager(getApplicationContext()).displayImage(currentRoute.getPromotionImageUrl(), this,
			          imgBanner, false, R.drawable.pic_default_left);
			  }
			  if (previewImgUrl != null) {
				  boxShowOnMap.setTag(previewImgUrl);
				  ImageManager.getImageManager(getApplicationContext()).displayImage(previewImgUrl, this,
						  boxShowOnMap, false, R.drawable.pic_default_right);
			  }

			  txtHeader.setText(currentRoute.getLongTitle());
			  
			  LinearLayout boxListen = (LinearLayout)findViewById(R.id.boxListen);
			  
			  // The listen box is visible, and takes touches, only when the first location has a
			  // non-empty audio URL; the sign-language box below follows the same rule with the
			  // video URL.
			  if (firstLocation != null && firstLocation.getAudioUrl() != null && !"".equals(firstLocation.getAudioUrl())) {
				  boxListen.setVisibility(View.VISIBLE);
				  boxListen.setOnTouchListener(boxlistenPressed);
			  } else {
				  boxListen.setVisibility(View.GONE);
			  }
			  
			  LinearLayout boxSignLang = (LinearLayout)findViewById(R.id.boxSignLang);
			  
			  if (firstLocation != null && firstLocation.getVideoUrl() != null && !"".equals(firstLocation.getVideoUrl())) {
				  boxSignLang.setVisibility(View.VISIBLE);
				  boxSignLang.setOnTouchListener(boxSignLangPressed);
			  } else {
				  boxSignLang.setVisibility(View.GONE);
			  }
			  
			  txtDescription.setText(route.getBody());
			  
			  LayoutInflater inflater = getLayoutInflater();
			  
			  // The array is allocated only when there are locations; with none, the loop below
			  // never runs and locationArray stays null.
			  if (!route.getLocations().isEmpty()) {
				  locationArray = new int[route.getLocations().size()];
			  }
			  
			  int index = 0;
		      for (SkansenLocation node : route.getLocations()) {
		          LinearLayout layoutNode = (LinearLayout)inflater.inflate(R.layout.route_node_cell, null);
		          TextView nodeName = (TextView)layoutNode.findViewById(R.id.txtNodeName);
		          nodeName.setText(node.getTitle());

		          layoutNode.setTag(node);
		          layoutNode.setOnTouchListener(boxNodePressed);

		          locationArray[index] = node.getItemId();
		          // Each location's order index is its position in the loop, which the row handler
		          // reads back through getOrderIndex.
		          node.setOrderIndex(index);
		          
		          index++;
		          
		          // Rows are appended to routeLinear, which fills correctly because bindData runs
		          // only once, from onCreate.
		          routeLinear.addView(layoutNode);
		      }		      
		  } 
	  }

	  /**
	   * This needs a non-null player. It leaves isPlaying true and sets isPaused, so the next tap
	   * resumes the same player instead of creating one.
	   */
	  private void pauseMediaPlayer() {
		  txtListen.setText(getString(R.string.btn_listen));
		  imgListen.setImageDrawable(getResources().getDrawable(R.drawable.icon_listen_normal));
		  
		  isPaused = true;
		  mediaPlayer.pause();
	  }

	  /**
	   * This needs a non-null player. It is the one shared teardown for onPause, for player errors
	   * and for a failed setDataSource. It re-enables the listen box, which stays disabled while a
	   * source is preparing, and resets both flags so the next tap starts from the stopped state.
	   */
	  private void stopMediaPlayer() {
		  txtListen.setText(getString(R.string.btn_listen));
		  imgListen.setImageDrawable(getResources().getDrawable(R.drawable.icon_listen_normal));
		  
		  findViewById(R.id.boxListen).setEnabled(true);
		  isPlaying = false;
		  isPaused = false;
		  mediaPlayer.release();
		  mediaPlayer = null;
	  }
	  
	  // Low and medium density screens load the route overlay downsampled
	  private int getSampleSize(){
		  DisplayMetrics dm = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(dm);
	      switch(dm.densityDpi){
	      case DisplayMetrics.DENSITY_LOW:
	      case DisplayMetrics.DENSITY_MEDIUM:
	          return 2;
	      default:
	          return 1;
	      }      
	  }

}
