// Stand-in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation), which is not
// served here: keeps the symbols created on the map and runs their click listeners on map taps.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** A symbol on the map: where it is and the text it shows. */
public class Symbol {
    private final long id;
    private final LatLng latLng;
    private final String textField;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        latLng = options.getLatLng();
        textField = options.getTextField();
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getTextField() {
        return textField;
    }
}
