// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps the camera and the loaded state of the style and runs the callbacks (map
// ready, style loaded, clicks, location).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's view. The map is ready after onCreate (posted, as the real one waits for its surface);
 * a tap is a map click, a drag pans the camera.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA_LAT = "mapbox_camera_lat";
    private static final String STATE_CAMERA_LON = "mapbox_camera_lon";
    private static final String STATE_CAMERA_ZOOM = "mapbox_camera_zoom";
    private static final String STATE_CAMERA_BEARING = "mapbox_camera_bearing";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> readyCallbacks = new ArrayList<>();
    private MapboxMap mapboxMap;
    private boolean destroyed;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean panning;

    /** The layout inflater's constructor (fragment_mapbox_map). */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        final MapboxMap map = new MapboxMap(this);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CAMERA_ZOOM)) {
            map.setCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble(STATE_CAMERA_LAT), savedInstanceState.getDouble(STATE_CAMERA_LON)))
                    .zoom(savedInstanceState.getDouble(STATE_CAMERA_ZOOM))
                    .bearing(savedInstanceState.getDouble(STATE_CAMERA_BEARING))
                    .build());
        }
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            mapboxMap = map;
            List<OnMapReadyCallback> callbacks = new ArrayList<>(readyCallbacks);
            readyCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapboxMap == null) {
            readyCallbacks.add(callback);
        } else {
            callback.onMapReady(mapboxMap);
        }
    }

    public void onStart() {
        if (mapboxMap != null) {
            mapboxMap.getLocationComponent().onStart();
        }
    }

    /**
     * The body is empty in this stub, as in onPause and onLowMemory; the SDK's MapView passes
     * these calls on to its map renderer and native map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        if (mapboxMap != null) {
            mapboxMap.getLocationComponent().onStop();
        }
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        readyCallbacks.clear();
        if (mapboxMap != null) {
            mapboxMap.getLocationComponent().onStop();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mapboxMap != null) {
            CameraPosition camera = mapboxMap.getCameraPosition();
            outState.putDouble(STATE_CAMERA_LAT, camera.target.getLatitude());
            outState.putDouble(STATE_CAMERA_LON, camera.target.getLongitude());
            outState.putDouble(STATE_CAMERA_ZOOM, camera.zoom);
            outState.putDouble(STATE_CAMERA_BEARING, camera.bearing);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mapboxMap == null) {
            return super.onTouchEvent(event);
        }
        // This stub handles only a one-finger drag and a tap; the SDK's MapView also zooms on
        // pinch and double tap, and rotates and tilts with two fingers.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                panning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!panning && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    panning = true;
                }
                if (panning) {
                    mapboxMap.pan(lastX - event.getX(), lastY - event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!panning) {
                    performClick();
                    mapboxMap.click(new PointF(event.getX(), event.getY()));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
