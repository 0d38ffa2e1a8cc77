package cz.jalmevel.et_kutils.defects

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import java.util.Locale
import android.text.InputType
import cz.jalmevel.et_kutils.widgetBase.widgets.ButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

/** Request codes for EasyPermissions. */
const val RC_LOCATION = 1003
const val RC_CAMERA = 1004
const val RC_GALLERY = 1005
const val MAX_PHOTOS = 3

private val formClient: OkHttpClient by lazy { OkHttpClient() }

/**
 * What the defect and event forms share: photo picking (gallery or camera, with permissions), the
 * device position, posting the form as JSON and the fragment callbacks the host forwards.
 * The delegates keep no companion object: the hosts create them as object expressions whose
 * constructor arguments use the host's `this`, which a companion in the hierarchy would capture.
 */
abstract class BaseFormDelegate(val fragment: Fragment, val w: BaseWidgetProvider2) {

    var latitude: Double? = null
    var longitude: Double? = null

    /** The position is looked for once a screen; a refused permission is not asked again. */
    var locationAsked = false

    lateinit var pickerHelper: EternalPickerHelper

    /** A picked photo's local path. */
    abstract fun photoPicked(path: String)

    abstract fun showData()

    /** true lets the activity go back. */
    open fun onBackPressed(): Boolean = true

    open fun onCreate() {
        pickerHelper = EternalPickerHelper(fragment, object : ImagePickerCallback {
            override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                images?.firstOrNull()?.originalPath?.let {
                    photoPicked(it)
                    showData()
                }
            }

            override fun onError(message: String?) {
                fragment.context?.let { Toast.makeText(it, message ?: "", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, fragment)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
    }

    open fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)
    }

    open fun onActivityCreated(savedInstanceState: Bundle?) {
        pickerHelper.loadInstanceState(savedInstanceState)
    }

    fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            RC_LOCATION -> locate()
            RC_GALLERY -> pickGallery()
            RC_CAMERA -> pickCamera()
        }
    }

    /** A permission denied for good can only be given in the system settings: offer to go there. */
    fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(fragment, perms)) {
            AppSettingsDialog.Builder(fragment)
                .setTitle(fragment.getString(R.string.permanently_denied_kutils))
                .setRationale(fragment.getString(R.string.permanently_denied_defect_text_kutils))
                .build()
                .show()
        }
    }

    /** Shows the widgets in the host's list. */
    fun setWidgets(widgets: List<MyDynamicWidget<*>>) {
        val model = MyDynamicWidgetListModel()
        model.addAll(widgets)
        w.adapter?.updateData(model)
    }

    /** Asks whether the photo comes from the gallery or the camera. */
    fun addPhotoSelector() {
        val context = fragment.context ?: return
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.select_photo_kutils))
            .setItems(arrayOf(context.getString(R.string.gallery_kutils), context.getString(R.string.camera_kutils))) { _, i ->
                if (i == 0) pickGallery() else pickCamera()
            }
            .show()
    }

    fun pickGallery() {
        val activity = fragment.activity ?: return
        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        }
        if (EasyPermissions.hasPermissions(activity, *perms)) {
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            EasyPermissions.requestPermissions(fragment, activity.getString(R.string.perms_req_storage_kutils), RC_GALLERY, *perms)
        }
    }

    fun pickCamera() {
        val activity = fragment.activity ?: return
        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        }
        if (EasyPermissions.hasPermissions(activity, *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            EasyPermissions.requestPermissions(fragment, activity.getString(R.string.perms_req_storage_camera_kutils), RC_CAMERA, *perms)
        }
    }

    /**
     * Takes the device's last known position (GPS, else network) when location may be read; asks
     * for the permission otherwise. Without a fix the position stays unset.
     */
    @SuppressLint("MissingPermission")
    fun locate() {
        val activity = fragment.activity ?: return
        locationAsked = true
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!EasyPermissions.hasPermissions(activity, *perms)) {
            EasyPermissions.requestPermissions(fragment, activity.getString(R.string.perms_req_location_kutils), RC_LOCATION, *perms)
            return
        }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location: Location? = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        location?.let {
            latitude = it.latitude
            longitude = it.longitude
            positionChanged()
        }
    }

    /** Called when locate() found a position. */
    open fun positionChanged() {}

    /** A text field of the form; [changed] gets every edit. */
    fun editText(
        key: String,
        hint: String,
        value: String?,
        required: Boolean,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        singleLine: Boolean = true,
        changed: (String) -> Unit
    ): EditTextWidget = EditTextWidget(key).apply {
        this.hint = hint
        textValue = value
        editable = true
        this.required = required
        inputTypeEditText = if (singleLine) inputType else inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        isSingleLine = singleLine
        textChangedDelegate = object : IEditTextDelegate {
            override fun afterTextChanged(textNew: String, valid: Boolean) {
                changed(textNew)
            }
        }
    }

    /** The photo rows (a tap removes one), the add-photo button while fewer than MAX_PHOTOS, and send. */
    fun photoAndSendWidgets(photos: MutableList<String>, send: () -> Unit): List<MyDynamicWidget<*>> {
        val list = ArrayList<MyDynamicWidget<*>>()
        photos.forEachIndexed { i, path ->
            list.add(ImageWidget("photo_$i").apply {
                url = path
                accessibilityContentDescription = "Fotografie ${i + 1}, klepnutím odeberete"
                setOnClickListener {
                    photos.remove(path)
                    showData()
                }
            })
        }
        if (photos.size < MAX_PHOTOS) {
            list.add(ButtonWidget("add_photo").apply {
                text = fragment.getString(R.string.select_photo_kutils)
                setOnClickListener { addPhotoSelector() }
            })
        }
        list.add(SpaceWidget().apply { heightPx = 16 })
        list.add(RoundedButtonWidget("send").apply {
            text = fragment.getString(R.string.send_kutils)
            setOnClickListener { send() }
        })
        return list
    }

    /** A picked photo ready to send: file name, mime type from the extension, bytes in base64. */
    fun photoToSend(path: String): FormImage {
        val file = File(path)
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.name).lowercase(Locale.getDefault())
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        return FormImage(file.name, mimeType, Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
    }

    /**
     * Posts json to url (photos are read there too, so the body is built on IO), then calls
     * onResult on the main thread with success and, on failure, a message.
     */
    fun post(url: String?, body: () -> String, onResult: (Boolean, String?) -> Unit) {
        if (url.isNullOrBlank()) {
            onResult(false, "Odeslání není nastaveno.")
            return
        }
        w.showLoading()
        fragment.lifecycleScope.launch {
            val result: Pair<Boolean, String?> = withContext(Dispatchers.IO) {
                try {
                    val request = Request.Builder()
                        .url(url)
                        .post(body().toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()
                    formClient.newCall(request).execute().use {
                        if (it.isSuccessful) Pair(true, null) else Pair(false, "HTTP ${it.code}")
                    }
                } catch (e: Exception) {
                    Pair(false, e.message)
                }
            }
            w.hideLoading()
            onResult(result.first, result.second)
        }
    }
}

/** A photo sent with a form. */
class FormImage(val name: String, val mimeType: String?, val base64: String)
