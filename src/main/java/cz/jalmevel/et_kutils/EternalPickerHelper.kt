/*
 * Wraps a gallery picker and a camera picker bound to one fragment, both set up with the same
 * callback and size settings. A setup method must run before its pick method, because the pick
 * methods force-unwrap the picker fields. The camera path from pickCamera is saved to the bundle
 * and restored from it. After the fragment is recreated, handleOnActivityResult rebuilds the
 * camera picker from that path before submitting the result.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.CameraImagePicker
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.core.ImagePickerImpl

class EternalPickerHelper(
        private val fragment: Fragment,
        private val imagePickerCallback: ImagePickerCallback) {

    private var imagePicker: ImagePicker? = null
    private var cameraImagePicker: CameraImagePicker? = null
    private var pickerPath: String? = null

    /**
     * Read only inside setupImagePicker and used as both width and height bound, so changing it
     * affects only pickers set up afterwards.
     */
    var maxSize = 1024

    fun pickGallery() {
        imagePicker!!.pickImage()
    }

    fun pickCamera() {
        // Kept so that a rebuilt camera picker can be reinitialized with the same path.
        pickerPath = cameraImagePicker!!.pickImage()
    }

    fun setupGalleryPicker() {
        imagePicker = ImagePicker(fragment)
        setupImagePicker(imagePicker!!)
    }

    fun setupCameraPicker(reinit: Boolean = false) {
        cameraImagePicker = CameraImagePicker(fragment)
        setupImagePicker(cameraImagePicker!!)
        if (reinit)
            cameraImagePicker!!.reinitialize(pickerPath)
    }

    private fun setupImagePicker(imagePicker: ImagePickerImpl) {
        // cache location code used by the picker library
        imagePicker.setCacheLocation(400)
        imagePicker.setImagePickerCallback(imagePickerCallback)
        imagePicker.shouldGenerateMetadata(false)
        imagePicker.ensureMaxSize(maxSize, maxSize)
        imagePicker.setQuality(100)
    }

    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and unrelated request codes fall through and are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Picker.PICK_IMAGE_DEVICE -> {
                    // A null picker here means the helper was recreated after the pick started, so
                    // a fresh picker is built before submitting.
                    if (imagePicker == null) {
                        setupGalleryPicker()
                    }
                    imagePicker?.submit(data)
                }
                Picker.PICK_IMAGE_CAMERA -> {
                    if (cameraImagePicker == null) {
                        setupCameraPicker(true)
                    }
                    cameraImagePicker?.submit(data)
                }
            }
        }
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putString("picker_path", pickerPath)
    }

    fun loadInstanceState(savedInstanceState: Bundle?) {
        // Without the key, pickerPath keeps its current value.
        if (savedInstanceState != null && savedInstanceState.containsKey("picker_path")) {
            pickerPath = savedInstanceState.getString("picker_path")
        }
    }
}
