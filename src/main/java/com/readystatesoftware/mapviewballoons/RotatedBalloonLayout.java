/*
 * A plain LinearLayout subclass that can be inflated from XML, plus a static helper that checks
 * the device SDK level against a minimum.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RotatedBalloonLayout extends LinearLayout {

	public RotatedBalloonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static boolean isRequiredApiLevel(int level) {
		int deviceApi = Build.VERSION.SDK_INT;
		return (deviceApi >= level);
	}
}
