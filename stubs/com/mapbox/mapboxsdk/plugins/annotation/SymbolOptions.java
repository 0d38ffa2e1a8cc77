// Stand-in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation), which is not
// served here: keeps the symbols created on the map and runs their click listeners on map taps.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** Where a new symbol goes and its text; the icon settings are accepted and dropped, as nothing is drawn. */
public class SymbolOptions {
    private LatLng latLng;
    private String textField;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        return this;
    }

    public SymbolOptions withIconAnchor(String iconAnchor) {
        return this;
    }

    public SymbolOptions withTextField(String textField) {
        this.textField = textField;
        return this;
    }

    public SymbolOptions withDraggable(boolean draggable) {
        return this;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getTextField() {
        return textField;
    }
}
