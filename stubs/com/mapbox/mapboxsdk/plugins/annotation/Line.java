// Stand-in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation), which is not
// served here: keeps the lines drawn on the map.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class Line {
    private final long id;
    private final List<LatLng> latLngs;

    Line(long id, LineOptions options) {
        this.id = id;
        latLngs = options.getLatLngs();
    }

    public long getId() {
        return id;
    }

    public List<LatLng> getLatLngs() {
        return latLngs;
    }
}
