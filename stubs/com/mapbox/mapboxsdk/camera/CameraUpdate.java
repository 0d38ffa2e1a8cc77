// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps the camera and the loaded state of the style and runs the callbacks (map
// ready, style loaded, clicks, location).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/** A change of the camera, worked out from the map's current one. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
