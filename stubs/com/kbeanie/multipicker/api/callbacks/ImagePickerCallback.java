// Stand-in for android-multipicker (com.kbeanie.multipicker): the served 1.1.31 takes support-library
// Fragments and has no setQuality, so the project's calls cannot compile against it. Told the images
// picked, or why picking failed.
package com.kbeanie.multipicker.api.callbacks;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.List;

public interface ImagePickerCallback {
    void onImagesChosen(List<ChosenImage> images);

    void onError(String message);
}
