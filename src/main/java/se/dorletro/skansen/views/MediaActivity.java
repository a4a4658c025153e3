/*
 * Opens a media URL passed in the intent. For the video type it sets a layout, runs RTSPURLTask on
 * the URL and opens the resulting string with an ACTION_VIEW intent; for audio or any other type
 * it sets up nothing. The player callbacks are empty, and no player here is given this activity as
 * a listener.
 */
package se.dorletro.skansen.views;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import se.dorletro.skansen.R;
import se.dorletro.skansen.tasks.RTSPURLTask;

/**
 * 
 * Media player for video and audio
 * 
 */
public class MediaActivity extends BaseActivity implements OnPreparedListener,
		OnCompletionListener {

	/**
	 * (non-Javadoc)
	 * 
	 * @see se.dorletro.skansen.views.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String mediaUrl = extras.getString("mediaUrl");
		String mediaType = extras.getString("mediaType");

		// The mediaType extra must be present, since equals is called on it directly.
		if (mediaType.equals("audio")) {

			// Nothing is shown for audio
		} else if (mediaType.equals("video")) {

			setContentView(R.layout.video_view);

			RTSPURLTask task = new RTSPURLTask(
					getApplicationContext(), mediaUrl) {

				@Override
				public void handleResponseObjectList(
						ArrayList<String> modelArray) {
				}

				@Override
				public void handleResponseObject(String obj) {
					
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(obj)));
				}

				// Task failures are ignored, which leaves the video layout on screen.
				@Override
				public void handleError(String strErr) {
				}
			};
		
			task.execute();

		} else {
			return;
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	public void onPrepared(MediaPlayer mp) {
	}
}
