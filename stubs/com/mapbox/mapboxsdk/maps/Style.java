// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps the camera and the loaded state of the style and runs the callbacks (map
// ready, style loaded, clicks, location).
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

/** A map style: loaded a moment after MapboxMap.setStyle. It draws nothing, so it keeps no images. */
public class Style {
    public static final String MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11";

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private boolean fullyLoaded;

    Style() {
    }

    /** From now on the style counts as loaded. */
    void load() {
        fullyLoaded = true;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    /** Accepted and dropped: nothing is drawn with the image. */
    public void addImage(String name, Bitmap image) {
    }
}
