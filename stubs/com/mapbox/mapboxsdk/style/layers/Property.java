// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps the camera and the loaded state of the style and runs the callbacks (map
// ready, style loaded, clicks, location).
package com.mapbox.mapboxsdk.style.layers;

/** Values of symbol properties. */
public final class Property {
    public static final String ICON_ANCHOR_CENTER = "center";

    private Property() {
    }
}
