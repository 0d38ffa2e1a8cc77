// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps the camera and the loaded state of the style and runs the callbacks (map
// ready, style loaded, clicks, location).
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    /** The user moved the map, so tracking stopped. */
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
