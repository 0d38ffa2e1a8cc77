// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps what the code adds (camera, style, sources, layers, symbols) and runs the
// callbacks (map ready, style loaded, clicks, camera moves, location).
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    /** The user moved the map, so tracking stopped. */
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
