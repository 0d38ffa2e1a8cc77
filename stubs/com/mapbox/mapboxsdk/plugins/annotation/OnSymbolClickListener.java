// Stand-in for the Mapbox annotation plugin (com.mapbox.mapboxsdk.plugins.annotation), which is not
// served here: keeps the symbols created on the map and runs their click listeners on map taps.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {
    /** True when the click is handled, so the map's own click listeners do not get it. */
    boolean onAnnotationClick(Symbol symbol);
}
