package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import se.dorletro.skansen.R;

/**
 * An ItemizedOverlay that opens a balloon with the item's title over a tapped item. A tap on the
 * balloon is handed to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	/** The angle of the rotated museum map, which a rotated balloon follows. */
	private static final float ROTATION = 17.5f;

	private final MapView mapView;
	private final boolean isRotated;
	private View balloonView;
	private boolean showClose = true;
	private boolean showDisclosure = false;
	private int currentIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, boolean isRotated) {
		super(defaultMarker);
		this.mapView = mapView;
		this.isRotated = isRotated;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public void setShowDisclosure(boolean showDisclosure) {
		this.showDisclosure = showDisclosure;
	}

	/**
	 * Opens the balloon of the item at index over the map.
	 */
	@Override
	public boolean onTap(int index) {
		currentIndex = index;
		Item item = getItem(index);
		if (balloonView == null) {
			balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
			balloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(currentIndex, getItem(currentIndex));
				}
			});
			balloonView.findViewById(R.id.balloon_close).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideBalloon();
				}
			});
			if (isRotated && RotatedBalloonLayout.isRequiredApiLevel(Build.VERSION_CODES.HONEYCOMB)) {
				balloonView.setRotation(ROTATION);
			}
		}
		((TextView) balloonView.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		((TextView) balloonView.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());
		balloonView.findViewById(R.id.balloon_close).setVisibility(showClose ? View.VISIBLE : View.GONE);
		balloonView.findViewById(R.id.balloon_disclosure).setVisibility(showDisclosure ? View.VISIBLE : View.GONE);
		mapView.removeView(balloonView);
		mapView.addView(balloonView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		balloonView.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Called when the open balloon is tapped.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/**
	 * Hides the snippet line under the balloon's title.
	 */
	public void hideBalloonLegend() {
		if (balloonView != null) {
			balloonView.findViewById(R.id.balloon_item_snippet).setVisibility(View.GONE);
		}
	}

	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the balloons of every balloon overlay on the map.
	 */
	public void hideAllBalloons() {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof BalloonItemizedOverlay) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
	}
}
