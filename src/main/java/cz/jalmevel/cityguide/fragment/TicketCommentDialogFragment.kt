/*
 * Shows a dialog for writing a comment on a ticket with up to three photos and sends it through
 * TicketRepository for the ticket of the parent TicketDetailFragment. showDialog puts the public
 * and close flags in the arguments. onCreateDialog restores saved state, builds the AlertDialog
 * around a RecyclerView of widgets, and creates the picker helper, whose callback stores a chosen
 * image at the slot held in pickedKey. showData rebuilds the widget list from comment and
 * imagePickerPaths, and updateButton decides whether sending is allowed. On send, each photo file
 * is Base64-encoded and typed by its extension, and the dialog closes once the request is no
 * longer loading.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.app.Dialog
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.utils.TicketProfiPrefs
import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.tickets.Image
import cz.jalmevel.et_kutils.tickets.TicketCommentReq
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import java.io.File
import java.util.Locale
import org.jetbrains.anko.selector
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class TicketCommentDialogFragment : DialogFragment(), EasyPermissions.PermissionCallbacks {

    var sectionColor: Int = getThemeColor(appContext, R.attr.primaryEtColor)
    val accessibilityIsList: Boolean = false
    lateinit var pickerHelper: EternalPickerHelper
    /**
     * Paths of chosen photos in slot order. Index i is shown by the picker widget keyed
     * KEY_IMAGE_PICKER_PATHS_i.
     */
    var imagePickerPaths: ArrayList<String> = ArrayList()
    protected var adapter: MyDynamicWidgetRecyclerAdapter? = null
    /**
     * Slot index the user tapped last. The picker callback writes the chosen path at this index.
     */
    var pickedKey: Int? = null
    protected var recyclerView: RecyclerView? = null
    /**
     * Null until the user types or state is restored. While it is null, comment falls back to a
     * default taken from the arguments.
     */
    private var typedComment: String? = null
    // Read when the dialog is built, after showDialog has set the arguments.
    var comment: String
        get() = typedComment ?: if (arguments?.getBoolean(CLOSE_ON_COMMENT) == true) "Závada byla odstraněna." else ""
        set(value) { typedComment = value }
    var sectionGuid : Long? = null
    var title : String = ""
    /**
     * Set in onStart. While it is null, updateButton changes nothing.
     */
    var positiveButton: Button? = null
    var layoutManager: RecyclerView.LayoutManager? = null

    override fun onPause() {
        super.onPause()

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // What onSaveInstanceState kept while the camera or gallery app was in front.
        savedInstanceState?.let {
            // A missing list keeps the current paths. pickedKey is read only when present, because
            // getInt would otherwise return 0 and target the first slot.
            imagePickerPaths = it.getStringArrayList(KEY_PATHS) ?: imagePickerPaths
            if (it.containsKey(KEY_PICKED)) pickedKey = it.getInt(KEY_PICKED)
            // A null value here brings back the default text from the arguments.
            typedComment = it.getString(KEY_COMMENT)
        }
        if (recyclerView?.parent == null) {
            recyclerView = RecyclerView(requireContext())
        } else {
            recyclerView = null
            recyclerView = RecyclerView(requireContext())
        }

        val dialogLayout = requireActivity().layoutInflater.inflate(R.layout.dialog_filter, null)
        // From here on, the RecyclerView is the one inside the inflated dialog layout, not any
        // view created above.
        recyclerView = dialogLayout.findViewById(R.id.recyclerView)
        recyclerView?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT

        layoutManager = LinearLayoutManager(activity)
        if (recyclerView?.layoutManager == null) {
            recyclerView?.layoutManager = layoutManager
        }

        // An adapter already held by this instance is reused rather than created again.
        if (adapter == null)
            adapter = createAdapter()

        // Fills the adapter with the comment field and photo slots before it is attached.
        loadData()

        if (recyclerView?.adapter == null)
        recyclerView?.adapter = adapter

        // AlertDialog closes after either button click. The send result is therefore observed on
        // the parent fragment's view lifecycle, not on this dialog.
        val dialog = AlertDialog.Builder(requireActivity())
            .setView(dialogLayout)
            .setPositiveButton("Odeslat") { _, _ ->
                sendData()
            }
            .setNegativeButton("Zrušit") { _, _ ->
                this@TicketCommentDialogFragment.dialog?.dismiss()
            }
            .create()


        pickerHelper = EternalPickerHelper(this@TicketCommentDialogFragment, object : ImagePickerCallback {
            override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                // Only the first chosen image is used, and only when both pickedKey and its path
                // are non-null. An existing slot is replaced; otherwise the path is inserted at
                // key. Example: with [a, b], key 1 gives [a, new] and key 2 appends, giving [a, b,
                // new].
                lets(pickedKey, images?.firstOrNull()?.originalPath) { key, path ->
                    if (imagePickerPaths.size > key) {
                        imagePickerPaths.removeAt(key)
                    }
                    imagePickerPaths.add(key, path)
                }

                showData()
            }

            override fun onError(message: String) {
                // context is null once the fragment is detached, so the toast is skipped then.
                context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
            }
        })

        // Let the soft keyboard show up for the comment field
        dialog.setOnShowListener {
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }

        return dialog
    }

    fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(
            requireActivity(),
            MyMapperContext()
        )
    }

    fun loadData() {
        showData()
    }

    fun sendData() {
        // Photos are read from the ImagePickWidget2 entries in the adapter model. The empty
        // trailing slot has no imagePath and is skipped.
        val imagesw = adapter?.model?.filterIsInstance<ImagePickWidget2>()
        var images = ArrayList<Image>()

        imagesw?.forEach {
            val path = it.imagePath
            path?.let {
                val file = File(path)
                // Reads the whole file into memory before encoding it.
                val base64 = convertToBase64(file)
                val uri: Uri = Uri.fromFile(file)
                // Uri.fromFile gives a file-scheme Uri, so getMimeType takes the extension branch.
                // The type is null for an unknown extension.
                val mimeType = getMimeType(uri)

                images.add(Image(mimeType, base64, null, file.name))
            }
        }

        val ticketComment = TicketCommentReq()
        ticketComment.text = comment
        ticketComment.images = images
        // Missing arguments make the comment non-public and non-closing.
        ticketComment.public = arguments?.getBoolean(PUBLIC_COMMENT) ?: false
        ticketComment.close = arguments?.getBoolean(CLOSE_ON_COMMENT) ?: false
        // userId is null when no stored response or data is present.
        ticketComment.userId = TicketProfiPrefs.getResponse()?.data?.id

        val detailFragment = (parentFragment as? TicketDetailFragment)
        // A request is made only when the parent is a TicketDetailFragment with a loaded ticket
        // id. Otherwise the button click just closes the dialog.
        detailFragment?.ticketDetailViewModel?.ticket?.value?.id?.let { ticketId ->
            val commentData = TicketRepository.createCommentForTicket(ticketId, ticketComment)
            // The handler shows the parent's loading view while the status is LOADING. Any other
            // status leads to the cleanup below.
            commentData.observeOnceWhenFinished(requireParentFragment().viewLifecycleOwner) { result ->

                when (result.status) {
                    Status.SUCCESS -> {
                        detailFragment?.ticketDetailViewModel?.ticketId?.postValue(ticketId)
                        detailFragment?.mapParrentFragment?.refreshRefreshableData()
                    }
                    Status.LOADING -> {detailFragment?.w?.showLoading()}
                    else -> {
                        // Any status other than SUCCESS or LOADING shows the error dialog on the
                        // parent's context.
                        detailFragment?.context?.showOkDialog("Chyba", "Komentář se nepodařilo odeslat, zkuzte to prosím později.")
                    }
                }

                // Runs for success and failure alike, so the dialog is dismissed and the loading
                // view hidden whatever the outcome.
                if (result.status != Status.LOADING) {

                    dialog?.dismiss()
                    detailFragment?.w?.hideLoading()
                }
            }
        }
    }

    fun getMimeType(uri: Uri): String? {
        var mimeType: String? = null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            val cr: ContentResolver = appContext.contentResolver
            mimeType = cr.getType(uri)
        } else {
            val fileExtension: String = MimeTypeMap.getFileExtensionFromUrl(
                uri
                    .toString()
            )
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.lowercase(
                    Locale.getDefault()
                )
            )
        }
        return mimeType
    }

    /**
     * NO_WRAP keeps the encoded string on one line, without line breaks.
     */
    fun convertToBase64(attachment: File): String {
        return Base64.encodeToString(
            attachment.readBytes(),
            Base64.NO_WRAP
        )
    }

    /**
     * Builds a new model each time, with the comment field first and then the photo slots, and
     * replaces the adapter data with it.
     */
    fun showData() {
        val model: MyDynamicWidgetListModel = MyDynamicWidgetListModel()

        model.add(EditTextWidget("comment").apply {
            hint = "Komentář"
            editable = true
            isSingleLine = false
            required = true
            // The field starts from comment, so a rebuild keeps what was typed.
            textValue = this@TicketCommentDialogFragment.comment
            paddingBottomPx = getDp(0)
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(title: String, valid: Boolean) {
                    // Typing updates only comment and the button, not the list, so the field being
                    // edited is never rebuilt.
                    this@TicketCommentDialogFragment.comment = title
                    updateButton()
                }
            }
            inputTypeEditText = InputType.TYPE_CLASS_TEXT
            imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        })
        val widgets = getPickerWidgets()

        model.addAll(widgets)
        adapter?.updateData(model)
        // A photo added or removed changes whether a closing comment may be sent.
        updateButton()
    }

    /**
     * Sending needs non-blank text, and a closing comment also needs at least one photo. Example:
     * with the close flag set, the preset text alone leaves the button disabled until a photo is
     * added.
     */
    fun updateButton() {
        val isEnabled = comment.isNotBlank() && ((arguments?.getBoolean(CLOSE_ON_COMMENT) != true) ||
                imagePickerPaths.isNotEmpty())
        positiveButton?.isEnabled = isEnabled
    }

    /**
     * Makes one slot per stored path plus one empty slot while fewer than three paths are stored.
     * Example: 2 paths give filled slots 0 and 1 and empty slot 2; 3 paths give no empty slot.
     */
    fun getPickerWidgets(): List<MyDynamicWidget<DynamicViewHolder>> {
        val widgets = mutableListOf<MyDynamicWidget<DynamicViewHolder>>()
        imagePickerPaths.forEachIndexed { i, path ->
            widgets.add(getPickerWidget("KEY_IMAGE_PICKER_PATHS_$i", i, path))
        }

        if (imagePickerPaths.size < 3) {
            widgets.add(getPickerWidget("KEY_IMAGE_PICKER_PATHS_${imagePickerPaths.size}", imagePickerPaths.size))
        }

        return widgets
    }

    /**
     * Both listeners capture index. Tapping sets pickedKey so the chosen image lands in this slot,
     * and photoChanged removes this slot's path.
     */
    fun getPickerWidget(key: String, index: Int, path: String? = null, url: String? = null): MyDynamicWidget<DynamicViewHolder> {
        return ImagePickWidget2(idString = key).apply {
            // Only filled slots get a delete control.
            showDelete = path != null || url != null

            btnOnClick = android.view.View.OnClickListener {
                pickedKey = index
                addPhotoSelector()
            }
            paddingBottomPx = getDp(0)
            delegate = object : IImagePicker2Delegate {
                override fun photoChanged(path: String?, thumbnailPath: String?) {
                    // Removing the path shifts the later ones down. showData then rebuilds the
                    // slots with keys numbered from 0.
                    imagePickerPaths.removeAt(index)

                    showData()
                }
            }

            imagePath = path
            imageUrl = url
        }
    }

    /**
     * Choice 0 opens the gallery and any other choice opens the camera, matching the order of the
     * listed strings.
     */
    private fun addPhotoSelector() {
        activity?.selector(appContext.getString(R.string.select_photo_kutils), listOf(
            appContext.getString(R.string.gallery_kutils),
            appContext.getString(R.string.camera_kutils))
        ) { _, i ->
            if (i == 0) {
                pickImageGallery()
            } else {
                pickImageCamera()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The dialog is shown in super.onStart, so the button exists only from here on. Its state
        // follows the text and photos, also when the screen starts again after the photo picker.
        positiveButton = (dialog as AlertDialog?)?.getButton(AlertDialog.BUTTON_POSITIVE)
        updateButton()
    }

    /**
     * EasyPermissions calls this method again once request 1005 is granted, so the gallery opens
     * without a second tap.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        activity ?: return
        // From TIRAMISU on, gallery access uses READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        }
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            // The helper is set up for the gallery before each pick.
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()

        } else {
            EasyPermissions.requestPermissions(this, appContext.getString(R.string.perms_req_storage_kutils),
                1005, *perms)
        }
    }

    /**
     * Results from the camera or gallery are handed to the picker helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
    }
    /**
     * Saves the helper's own state plus the paths, tapped slot and typed text, so that
     * onCreateDialog can restore them after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pickerHelper.saveInstanceState(outState)
        outState.putStringArrayList(KEY_PATHS, imagePickerPaths)
        // pickedKey is written only when set, matching the containsKey check on restore.
        pickedKey?.let { outState.putInt(KEY_PICKED, it) }
        outState.putString(KEY_COMMENT, typedComment)
    }

    /**
     * pickerHelper is assigned in onCreateDialog, which runs before this callback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        pickerHelper.loadInstanceState(savedInstanceState)
    }


    /**
     * Granted requests are handled by the methods marked with AfterPermissionGranted.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * Only a permanent denial opens the dialog that leads to the app's system settings. A plain
     * denial does nothing.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(appContext.getString(R.string.permanently_denied_kutils))
                .setRationale(appContext.getString(R.string.permanently_denied_defect_text_kutils))
                .build()
                .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // EasyPermissions turns the result into the granted or denied callbacks and reruns the
        // matching annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * EasyPermissions calls this again once request 1004 is granted.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        activity ?: return
        // The camera also needs storage write access before TIRAMISU and media image read access
        // from then on.
        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        }
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            EasyPermissions.requestPermissions(this, appContext.getString(R.string.perms_req_storage_camera_kutils),
                1004, *perms)
        }
    }

    companion object {
        /**
         * Keys for the arguments set by showDialog and for the state saved in onSaveInstanceState.
         */
        const val PUBLIC_COMMENT = "PUBLIC_COMMENT"
        const val CLOSE_ON_COMMENT = "CLOSE_ON_COMMENT"
        const val KEY_PATHS = "KEY_IMAGE_PICKER_PATHS"
        const val KEY_PICKED = "KEY_PICKED_IMAGE"
        const val KEY_COMMENT = "KEY_COMMENT"
        fun showDialog(
            childFragmentManager: FragmentManager,
            closeOnComment: Boolean = false,
            isPublic: Boolean = false,
        ) {
            // The transaction is begun before the check, but only show commits it.
            val ft = childFragmentManager.beginTransaction()
            val prev = childFragmentManager.findFragmentByTag("dialog_ticket_comment")
            // If a dialog with this tag already exists in the same manager, a second one is not
            // opened.
            if (prev != null) {
                return
            }
            val newFragment = TicketCommentDialogFragment()
            newFragment.arguments = Bundle().apply {
                putBoolean(CLOSE_ON_COMMENT, closeOnComment)
                putBoolean(PUBLIC_COMMENT, isPublic)
            }
            // show adds the fragment under the tag checked above and commits the transaction.
            newFragment.show(ft, "dialog_ticket_comment")
        }
    }
}
