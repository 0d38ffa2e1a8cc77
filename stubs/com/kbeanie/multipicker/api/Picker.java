// Stand-in for android-multipicker (com.kbeanie.multipicker): the served 1.1.31 takes support-library
// Fragments and has no setQuality, so the project's calls cannot compile against it. Request codes of
// the two pickers.
package com.kbeanie.multipicker.api;

public final class Picker {
    public static final int PICK_IMAGE_DEVICE = 3111;
    public static final int PICK_IMAGE_CAMERA = 4222;

    private Picker() {
    }
}
