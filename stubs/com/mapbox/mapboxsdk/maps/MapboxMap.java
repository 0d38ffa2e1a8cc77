// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps the camera and the loaded state of the style and runs the callbacks (map
// ready, style loaded, clicks, location).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

/** The map: camera, style, click listeners, location component and projection. */
public final class MapboxMap {
    static final double MAX_ZOOM = 22;

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final LocationComponent locationComponent;
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
        this.locationComponent = new LocationComponent(this);
    }

    // camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(map -> cameraPosition);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    /** Not animated here: the camera is where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void resetNorth() {
        moveCamera(map -> new CameraPosition.Builder(cameraPosition).bearing(0).build());
    }

    /** The camera that shows the bounds in the view less the padding (left, top, right, bottom px). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        PointF northWest = Projection.worldPoint(new LatLng(bounds.getLatNorth(), bounds.getLonWest()), 0);
        PointF southEast = Projection.worldPoint(new LatLng(bounds.getLatSouth(), bounds.getLonEast()), 0);
        double width = Math.max(1, mapView.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, mapView.getHeight() - padding[1] - padding[3]);
        double scale = Math.min(width / Math.max(1e-9, southEast.x - northWest.x), height / Math.max(1e-9, southEast.y - northWest.y));
        double zoom = Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        return new CameraPosition.Builder(cameraPosition).target(bounds.getCenter()).zoom(zoom).build();
    }

    /** A drag by the user: the camera follows the finger and location tracking stops. */
    void pan(float dx, float dy) {
        locationComponent.onUserPan();
        PointF centre = new PointF(mapView.getWidth() / 2f + dx, mapView.getHeight() / 2f + dy);
        LatLng target = projection.fromScreenLocation(centre);
        cameraPosition = new CameraPosition.Builder(cameraPosition).target(target).build();
    }

    // style

    /** Null until a style has loaded. */
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    /**
     * The style loads after this call returns, as the real one does; then onStyleLoaded runs. Nothing
     * is drawn, so the URI is not read.
     */
    public void setStyle(String uri, Style.OnStyleLoaded onStyleLoaded) {
        final Style newStyle = new Style();
        style = newStyle;
        if (onStyleLoaded != null) {
            awaitingStyle.add(0, onStyleLoaded);
        }
        handler.post(() -> {
            if (style != newStyle) {
                return;
            }
            newStyle.load();
            List<Style.OnStyleLoaded> callbacks = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded callback : callbacks) {
                callback.onStyleLoaded(newStyle);
            }
        });
    }

    // location, projection

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Projection getProjection() {
        return projection;
    }

    // clicks

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        clickListeners.remove(listener);
    }

    /** A tap at this point of the view; the first listener that returns true takes it. */
    void click(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }
}
