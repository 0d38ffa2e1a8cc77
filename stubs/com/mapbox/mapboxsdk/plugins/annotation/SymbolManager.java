// Stand-in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation), which is not
// served here: keeps the symbols created on the map and runs their click listeners on map taps.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;

import androidx.collection.LongSparseArray;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the symbols created on one map and style. A map tap within reach of a symbol (the topmost,
 * i.e. the last created) goes to the click listeners.
 */
public class SymbolManager {
    private static final float HIT_RADIUS_DP = 24;

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final LongSparseArray<Symbol> symbols = new LongSparseArray<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private final MapboxMap.OnMapClickListener mapClickListener = this::onMapClick;
    private long nextId;
    private Boolean iconAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        if (!style.isFullyLoaded()) {
            throw new RuntimeException("Symbols need a style that has finished loading.");
        }
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnMapClickListener(mapClickListener);
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(nextId++, options);
        symbols.put(symbol.getId(), symbol);
        return symbol;
    }

    public void delete(Symbol symbol) {
        symbols.remove(symbol.getId());
    }

    public void deleteAll() {
        symbols.clear();
    }

    public LongSparseArray<Symbol> getAnnotations() {
        return symbols;
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * This stub only stores the value and changes no hit test; the plugin's SymbolManager sets it
     * on its symbol layer.
     */
    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    public Boolean getIconAllowOverlap() {
        return iconAllowOverlap;
    }

    public void onDestroy() {
        mapboxMap.removeOnMapClickListener(mapClickListener);
        clickListeners.clear();
        symbols.clear();
    }

    private boolean onMapClick(com.mapbox.mapboxsdk.geometry.LatLng point) {
        if (clickListeners.isEmpty()) {
            return false;
        }
        PointF tap = mapboxMap.getProjection().toScreenLocation(point);
        // A hit is any tap within 24 dp of the symbol's point, whatever its icon or text; the
        // plugin's SymbolManager tests the symbol as it is drawn.
        float radius = HIT_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
        for (int i = symbols.size() - 1; i >= 0; i--) {
            Symbol symbol = symbols.valueAt(i);
            if (symbol.getLatLng() == null) {
                continue;
            }
            PointF at = mapboxMap.getProjection().toScreenLocation(symbol.getLatLng());
            if (Math.hypot(tap.x - at.x, tap.y - at.y) <= radius) {
                boolean handled = false;
                for (OnSymbolClickListener listener : new ArrayList<>(clickListeners)) {
                    handled |= listener.onAnnotationClick(symbol);
                }
                return handled;
            }
        }
        return false;
    }
}
