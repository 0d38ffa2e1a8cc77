// Stand-in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation), which is not
// served here: keeps the lines drawn on the map.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/** The points of a new line; colour and width are accepted and dropped, as nothing is drawn. */
public class LineOptions {
    private List<LatLng> latLngs = new ArrayList<>();

    public LineOptions withLatLngs(List<LatLng> latLngs) {
        this.latLngs = new ArrayList<>(latLngs);
        return this;
    }

    public LineOptions withLineColor(String lineColor) {
        return this;
    }

    public LineOptions withLineWidth(Float lineWidth) {
        return this;
    }

    public List<LatLng> getLatLngs() {
        return latLngs;
    }
}
