// Stand-in for android-multipicker (com.kbeanie.multipicker): the served 1.1.31 takes support-library
// Fragments and has no setQuality, so the project's calls cannot compile against it. Takes a photo
// with the camera app for a fragment, into a file of the picker's cache.
package com.kbeanie.multipicker.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.core.ImagePickerImpl;

import java.io.File;
import java.io.IOException;

public class CameraImagePicker extends ImagePickerImpl {
    private String path;

    public CameraImagePicker(Fragment fragment) {
        super(fragment);
    }

    /**
     * Opens the camera app, which writes the photo to a new file shared through the FileProvider
     * "<package>.multipicker.fileprovider"; returns that file's path (keep it for reinitialize). The
     * result comes back to the fragment with PICK_IMAGE_CAMERA.
     */
    public String pickImage() {
        Context context = fragment.requireContext();
        File file = new File(cacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        path = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".multipicker.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(intent, Picker.PICK_IMAGE_CAMERA);
        return path;
    }

    /** Gives a picker made anew (e.g. after the activity was recreated) the path of the photo being taken. */
    public void reinitialize(String path) {
        this.path = path;
    }

    @Override
    protected String pickedImage(Intent data) throws IOException {
        if (path == null || !new File(path).exists()) {
            throw new IOException("The camera wrote no photo");
        }
        return path;
    }
}
