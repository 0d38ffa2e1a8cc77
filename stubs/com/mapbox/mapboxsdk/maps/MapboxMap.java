// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps what the code adds (camera, style, sources, layers, symbols) and runs the
// callbacks (map ready, style loaded, clicks, camera moves, location).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map: camera, style, click and camera listeners, location component and projection. */
public final class MapboxMap {
    /** Distance in dp from a point feature or symbol within which a tap hits it. */
    static final float HIT_RADIUS_DP = 24;
    static final double MAX_ZOOM = 22;

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final LocationComponent locationComponent;
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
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
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onCameraMove();
        }
        notifyCameraIdle();
    }

    /** Not animated here: the camera is where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public void easeCamera(CameraUpdate update) {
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

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.remove(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.remove(listener);
    }

    void notifyCameraIdle() {
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
            listener.onCameraIdle();
        }
    }

    /** A drag by the user: the camera follows the finger and location tracking stops. */
    void pan(float dx, float dy) {
        locationComponent.onUserPan();
        PointF centre = new PointF(mapView.getWidth() / 2f + dx, mapView.getHeight() / 2f + dy);
        LatLng target = projection.fromScreenLocation(centre);
        cameraPosition = new CameraPosition.Builder(cameraPosition).target(target).build();
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onCameraMove();
        }
    }

    // style

    /** Null until a style has loaded. */
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    /** Runs now when a style is loaded, else when the next one loads. */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (getStyle() != null) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            awaitingStyle.add(onStyleLoaded);
        }
    }

    public void setStyle(String uri) {
        setStyle(new Style.Builder().fromUri(uri), null);
    }

    public void setStyle(String uri, Style.OnStyleLoaded onStyleLoaded) {
        setStyle(new Style.Builder().fromUri(uri), onStyleLoaded);
    }

    public void setStyle(Style.Builder builder) {
        setStyle(builder, null);
    }

    /** The style loads after this call returns, as the real one does; then onStyleLoaded runs. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded onStyleLoaded) {
        final Style newStyle = new Style(builder);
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

    /** True when the two points of the view are within a tap's reach of each other. */
    boolean hits(PointF a, PointF b) {
        float radius = HIT_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
        return Math.hypot(a.x - b.x, a.y - b.y) <= radius;
    }

    /**
     * The point features of visible symbol layers (all, or those named) shown within a tap's reach of
     * the point, topmost layer first.
     */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (getStyle() == null) {
            return found;
        }
        List<String> wanted = Arrays.asList(layerIds);
        List<Layer> layers = new ArrayList<>(style.getLayers());
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (!(layer instanceof SymbolLayer) || (!wanted.isEmpty() && !wanted.contains(layer.getId()))
                    || Property.NONE.equals(layer.getVisibility().getValue())) {
                continue;
            }
            Source source = style.getSource(((SymbolLayer) layer).getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).getFeatures()) {
                if (feature.geometry() instanceof Point) {
                    Point p = (Point) feature.geometry();
                    if (hits(point, projection.toScreenLocation(new LatLng(p.latitude(), p.longitude())))) {
                        found.add(feature);
                    }
                }
            }
        }
        return found;
    }
}
