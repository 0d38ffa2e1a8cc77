// Stand-in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation), which is not
// served here: keeps the lines drawn on the map.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.collection.LongSparseArray;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

/** Keeps the lines created on one map and style. */
public class LineManager {
    private final LongSparseArray<Line> lines = new LongSparseArray<>();
    private long nextId;

    public LineManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        if (!style.isFullyLoaded()) {
            throw new RuntimeException("Lines need a style that has finished loading.");
        }
    }

    public Line create(LineOptions options) {
        Line line = new Line(nextId++, options);
        lines.put(line.getId(), line);
        return line;
    }

    public void deleteAll() {
        lines.clear();
    }

    public LongSparseArray<Line> getAnnotations() {
        return lines;
    }

    public void onDestroy() {
        lines.clear();
    }
}
