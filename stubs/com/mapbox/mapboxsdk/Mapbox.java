// Stand-in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), which is not served here. It
// renders no map: it keeps the camera and the loaded state of the style and runs the callbacks (map
// ready, style loaded, clicks, location).
package com.mapbox.mapboxsdk;

import android.content.Context;

/** Holds the application context and the access token the app starts the SDK with. */
public final class Mapbox {
    private static Mapbox instance;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !String.valueOf(accessToken).equals(String.valueOf(instance.accessToken))) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }
}
