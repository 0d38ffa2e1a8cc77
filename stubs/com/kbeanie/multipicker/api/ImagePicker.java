// Stand-in for android-multipicker (com.kbeanie.multipicker): the served 1.1.31 takes support-library
// Fragments and has no setQuality, so the project's calls cannot compile against it. Picks an image
// from the gallery (or any app that gives images) for a fragment.
package com.kbeanie.multipicker.api;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.core.ImagePickerImpl;

import java.io.IOException;
import java.io.InputStream;

public class ImagePicker extends ImagePickerImpl {

    public ImagePicker(Fragment fragment) {
        super(fragment);
    }

    /** Opens the image chooser; its result comes back to the fragment with PICK_IMAGE_DEVICE. */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(intent, Picker.PICK_IMAGE_DEVICE);
    }

    @Override
    protected String pickedImage(Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null && data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
            uri = data.getClipData().getItemAt(0).getUri();
        }
        if (uri == null) {
            throw new IOException("No image was picked");
        }
        try (InputStream input = fragment.requireContext().getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IOException("Cannot read " + uri);
            }
            return copyToCache(input);
        }
    }
}
