package se.dorletro.skansen.views;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

/**
 * The Skansen map view built upon {@link MapView}.
 * 
 *
 */
public class SkansenMapView extends MapView {
    
    // Constructors
    /**
     * {@inheritDoc}
     */
    public SkansenMapView(Context context, AttributeSet attrs) {
        // Layout inflation calls this two-argument constructor, so removing it stops the view
        // loading from XML.
        super(context, attrs);
    }
    
    /**
     * {@inheritDoc}
     */
    public SkansenMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
}
