// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps the camera and the loaded state of the style and runs the callbacks (map
// ready, style loaded, clicks, location).
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's location on the map, from the default LocationEngine of the real mapbox-android-core.
 * While enabled it listens to the engine; in a tracking camera mode each location moves the camera.
 */
public final class LocationComponent {
    private static final long UPDATE_INTERVAL_MS = 1000;

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result != null && result.getLastLocation() != null) {
                forceLocationUpdate(result.getLastLocation());
            }
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };
    private LocationEngine locationEngine;
    private boolean activated;
    private boolean enabled;
    private boolean listening;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        locationEngine = LocationEngineProvider.getBestLocationEngine(options.context());
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        this.enabled = enabled;
        if (enabled) {
            onStart();
        } else {
            onStop();
        }
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setCameraMode(int cameraMode) {
        checkActivated();
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
            listener.onCameraTrackingChanged(cameraMode);
        }
        follow();
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setRenderMode(int renderMode) {
        checkActivated();
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    /** A new location of the user, as the engine gives them. */
    public void forceLocationUpdate(Location location) {
        lastLocation = location;
        follow();
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) {
        trackingListeners.add(listener);
    }

    /** Starts listening to the engine when enabled (the map view calls it in onStart). */
    public void onStart() {
        if (!enabled || listening || locationEngine == null) {
            return;
        }
        listening = true;
        locationEngine.getLastLocation(callback);
        locationEngine.requestLocationUpdates(new LocationEngineRequest.Builder(UPDATE_INTERVAL_MS).build(), callback, Looper.getMainLooper());
    }

    /** Stops listening to the engine (the map view calls it in onStop and onDestroy). */
    public void onStop() {
        if (listening) {
            listening = false;
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /** The user moved the map: a tracking camera stops following. */
    public void onUserPan() {
        if (cameraMode == CameraMode.NONE || cameraMode == CameraMode.NONE_COMPASS || cameraMode == CameraMode.NONE_GPS) {
            return;
        }
        for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
            listener.onCameraTrackingDismissed();
        }
        setCameraMode(CameraMode.NONE);
    }

    private void follow() {
        boolean tracking = cameraMode == CameraMode.TRACKING || cameraMode == CameraMode.TRACKING_COMPASS
                || cameraMode == CameraMode.TRACKING_GPS || cameraMode == CameraMode.TRACKING_GPS_NORTH;
        if (tracking && lastLocation != null) {
            mapboxMap.moveCamera(map -> new CameraPosition.Builder(map.getCameraPosition())
                    .target(new LatLng(lastLocation)).build());
        }
    }

    private void checkActivated() {
        if (!activated) {
            throw new IllegalStateException("Activate the location component (activateLocationComponent) before using it.");
        }
    }
}
