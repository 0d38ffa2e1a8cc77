// Stand-in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation), which is not
// served here: keeps the symbols created on the map and runs their click listeners on map taps.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/** A symbol on the map; changes show after SymbolManager.update. */
public class Symbol {
    private final long id;
    private LatLng latLng;
    private String iconImage;
    private Float iconSize;
    private String iconAnchor;
    private String textField;
    private boolean draggable;
    private JsonElement data;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        latLng = options.getLatLng();
        iconImage = options.getIconImage();
        iconSize = options.getIconSize();
        iconAnchor = options.getIconAnchor();
        textField = options.getTextField();
        draggable = options.getDraggable();
        data = options.getData();
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Point getGeometry() {
        return Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public Float getIconSize() {
        return iconSize;
    }

    public void setIconSize(Float iconSize) {
        this.iconSize = iconSize;
    }

    public String getIconAnchor() {
        return iconAnchor;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }
}
