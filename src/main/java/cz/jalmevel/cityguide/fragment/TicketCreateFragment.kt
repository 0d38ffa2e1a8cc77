/*
 * Builds and runs a form that creates a new ticket or edits an existing profi ticket, made of
 * title, description, category, place, an optional phone number and up to five photos. onCreate
 * picks the starting draft from a stored incomplete ticket, a profi-ticket argument or a fresh
 * TicketDraftLocal, then lays saved instance state over it. showData rebuilds the whole widget
 * list from the ticket, lat, lon and address fields each time photos or location change.
 * Coordinates come from the device location or a child location picker, and
 * FetchAddressIntentService turns them into an address that comes back through
 * AddressResultReceiver. A floating send button shows only while the required fields pass, and it
 * calls sendData (new ticket with Base64 photos) or updateProfi.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.livedata.LocationLiveData
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.hideSoftKeyboard2
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketDraft
import cz.jalmevel.et_kutils.tickets.TicketDraftLocal
import cz.jalmevel.et_kutils.tickets.TicketImage
import cz.jalmevel.et_kutils.tickets.TicketPrefs
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

import java.io.File
import java.util.Locale
import java.util.TreeMap

import org.jetbrains.anko.selector

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * The ticket field is the working copy of the form. Widget callbacks write edits back into it and
 * into the savedInstanceState field, and every showData rebuild reads from it. The presence of the
 * TICKET_PROFI_EDIT argument switches the whole screen into edit mode.
 */
class TicketCreateFragment :
    BaseDynamicWidgetFragmentV2(),
    EasyPermissions.PermissionCallbacks,
    ILocationPickerFragment {

    /**
     * Text shown in the place field. AddressResultReceiver fills it, and it is restored from
     * KEY_ADDRESS after recreation.
     */
    var address: String? = null

    /**
     * Created by addFab once the view exists. updateSendButton shows, hides and enables it.
     */
    var fab: FloatingActionButton? = null
    /**
     * The current coordinates come from the stored draft, the profi ticket, saved state, the
     * device location or the location picker. While lat is null, showData asks for the device
     * location instead of geocoding.
     */
    var lat: Double? = null
    var lon: Double? = null
    /**
     * Index of the image slot whose button was tapped last. onImagesChosen uses it to decide
     * whether the chosen photo replaces a slot or is appended.
     */
    var pickedKey: Int? = null
    lateinit var pickerHelper: EternalPickerHelper
    /**
     * Not null after onCreate. Text widgets store their latest text here under their own key and
     * read it back first, so typed text survives each showData rebuild.
     */
    var savedInstanceState: Bundle? = null
    var sectionCategories: HashMap<String, String>? = null
    /**
     * Set only after a server success, so onBackPressed can leave without offering to save the
     * draft.
     */
    private var successfullySend = false
    /**
     * This object is what the save dialog stores through TicketPrefs and what sendData reads the
     * category from.
     */
    var ticket: TicketDraftLocal = TicketDraftLocal()
    var categoryList: ArrayList<TicketCategory> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        // A bundle is kept even on first start so that the text-change callbacks always have
        // somewhere to write.
        this.savedInstanceState = savedInstanceState ?: Bundle()

        categoryList = arguments?.getParcelableArrayList<TicketCategory>(CATEGORY_LIST) ?: arrayListOf()

        val idTicketDraft = arguments?.getString(TICKET_DRAFT_ID)
        // The draft id is matched against the stored incomplete tickets. When no id matches, or no
        // id was passed, the code falls through to the profi-edit or fresh-draft path.
        val incompleteTicket = idTicketDraft?.let { localId ->
            TicketPrefs.getInCompleteTickets()?.firstOrNull {
                it.id == localId
            }
        }
        // A stored draft takes priority over a profi ticket. Each factory in the companion sets
        // only one of the two.
        if (incompleteTicket != null) {
            ticket = incompleteTicket
            lat = incompleteTicket.latitude
            lon = incompleteTicket.longitude
        } else {
            // is profi edit?
            arguments?.let {
                val profiEdit: Ticket? = it.getParcelable(TICKET_PROFI_EDIT)
                profiEdit?.let {

                    // Only id, title, category, description and coordinates are copied. Images and
                    // phone number start from the TicketDraftLocal defaults.
                    ticket = TicketDraftLocal().apply {
                        this.id = it.id
                        this.title = it.title
                        this.ticketCategoryId = it.category?.id
                        this.description = it.description
                        latitude = it.latitude
                        longitude = it.longitude
                    }

                    lat = it.latitude
                    lon = it.longitude
                }
            }
        }

        sectionCategories = arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES) as? HashMap<String, String>

        // This reads the onCreate parameter, not the field. On first creation it is null, so the
        // draft's own image paths stay.
        ticket?.imagesPath = savedInstanceState?.getSerializable(KEY_IMAGE_PICKER_PATHS) as? ArrayList<String>
            ?: ticket.imagesPath
        // The picked category ("sortIndex_id") kept across recreation.
        savedInstanceState?.getString(KEY_CATEGORY)?.let { ticket?.ticketCategoryId = it.split("_").getOrNull(1) }

        // On first creation this is null. After recreation Bundle.getInt gives 0 if no index was
        // saved.
        pickedKey = savedInstanceState?.getInt(KEY_PICKED_IMAGE)

        // containsKey is checked because getDouble returns 0.0 for a missing key, which would
        // overwrite a coordinate taken from the draft with 0.0.
        if (savedInstanceState?.containsKey(KEY_LAT) == true) {
            lat = savedInstanceState.getDouble(KEY_LAT)
        }
        if (savedInstanceState?.containsKey(KEY_LON) == true) {
            lon = savedInstanceState.getDouble(KEY_LON)
        }
        address = savedInstanceState?.getString(KEY_ADDRESS)

        // The helper is built before super.onCreate so it already exists for onActivityCreated,
        // onActivityResult and onSaveInstanceState.
        pickerHelper =
            EternalPickerHelper(this, object : ImagePickerCallback {
                override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                    // Only the first chosen image is used. The photo goes into the slot pickedKey
                    // points at if that slot exists, otherwise it is appended. With two paths,
                    // index 1 replaces the second and index 2 adds a third. Nothing is stored if
                    // imagesPath is not an ArrayList.
                    lets(
                        pickedKey,
                        images?.firstOrNull()?.originalPath,
                    ) { index, path ->
                        // replace the picked image or append a new one
                        (ticket.imagesPath as? ArrayList<String>)?.let { paths ->
                            if (index < paths.size) {
                                paths[index] = path
                            } else {
                                paths.add(path)
                            }
                        }
                    }

                    // Rebuilding shows the new photo and, while there are fewer than five, a fresh
                    // empty slot after it.
                    showData()
                }

                override fun onError(p0: String?) {
                }
            })
        super.onCreate(savedInstanceState)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.let {
            it.showToolbar(sectionColor, "Nový ticket", true)
        }

        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    /**
     * The method returns false on every path, after handling back itself in one of three ways.
     */
    override fun onBackPressed(): Boolean {

        // After a successful send, or in profi edit without the location picker open, there is
        // no draft to keep, so the screen pops directly.
        if (successfullySend || arguments?.containsKey(TICKET_PROFI_EDIT) == true && childFragmentManager.backStackEntryCount < 1) {
            activity?.supportFragmentManager?.popBackStack()
            return false
        }

        // No location picker is open, so the user is asked whether to keep the unfinished ticket.
        // The dialog buttons do the popping.
        if (childFragmentManager.backStackEntryCount < 1) {
            showNoCompleteDialog()
            return false
        }
        // A location picker is open. Closing it returns to the form, and back() restores the
        // toolbar and the send button.
        childFragmentManager.popBackStack()

        back()
        return false
    }

    companion object {

        const val BASIC_CONF = "BASIC_CONF"
        const val BUNDLE_EDITOR_ITEM = "BUNDLE_EDITOR_ITEM"
        const val BUNDLE_EDITOR_ITEM_TYPE = "BUNDLE_EDITOR_ITEM_TYPE"
        const val CATEGORY_LIST = "CATEGORY_LIST"
        const val FILTER_CONF = "FILTER_CONF"

        const val KEY_IMAGE_PICKER_PATHS = "KEY_IMAGE_PICKER_PATHS"
        const val KEY_PICKED_FILE = "KEY_PICKED_FILE"
        const val KEY_PICKED_IMAGE = "KEY_PICKED_IMAGE"
        const val KEY_FILES_PATHS = "KEY_FILES_PATHS"

        const val KEY_LAT = "KEY_LAT"
        const val KEY_LON = "KEY_LON"

        const val KEY_NAME = "KEY_NAME"
        const val KEY_CATEGORY = "KEY_CATEGORY"
        const val KEY_FILTER_CAT = "KEY_FILTER_CAT"
        const val KEY_DESCRIPTION = "KEY_DESCRIPTION"
        const val KEY_WHERE = "KEY_WHERE"
        const val KEY_WHEN = "KEY_WHEN"
        const val KEY_DMS_PHONE = "KEY_DMS_PHONE"
        const val KEY_DMS_MESSAGE = "KEY_DMS_MESSAGE"
        const val KEY_QR_COST = "KEY_QR_COST"
        const val KEY_QR_BANK = "KEY_QR_BANK"
        const val KEY_EMAIL = "KEY_EMAIL"
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_PRICE = "KEY_PRICE"
        const val KEY_SOLD = "KEY_SOLD"
        const val KEY_CONTACT_EMAIL = "KEY_CONTACT_EMAIL"
        const val KEY_CONTACT_PHONE_NUMBER = "KEY_CONTACT_PHONE_NUMBER"
        const val KEY_CONTACT_NAME = "KEY_CONTACT_NAME"

        const val KEY_ADDRESS = "KEY_ADDRESS"
        const val RC_FILE = 11221
        const val BUNDLE_SECTION_CATEGORIES = "BUNDLE_SECTION_CATEGORIES"
        const val BUNDLE_SECTION_SLUG = "BUNDLE_SECTION_SLUG"
        const val KEY_EDIT_MODE = "KEY_EDIT_MODE"
        const val SECTION_TITLE = "SECTION_TITLE"
        const val TICKET_DRAFT = "TICKET_DRAFT"
        const val TICKET_DRAFT_ID = "TICKET_DRAFT_ID"
        const val TICKET_PROFI_EDIT = "TICKET_PROFI_EDIT"

        /**
         * Resumes the stored incomplete ticket whose id equals localId.
         */
        fun newInstance(
            localId: String,
            categoryList: List<TicketCategory>,
        ): TicketCreateFragment = TicketCreateFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(CATEGORY_LIST, ArrayList(categoryList))
                putString(TICKET_DRAFT_ID, localId)
            }
        }

        /**
         * Starts an empty ticket. Only the category list is passed.
         */
        fun newInstance(categoryList: List<TicketCategory>): TicketCreateFragment = TicketCreateFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(CATEGORY_LIST, ArrayList(categoryList))
            }
        }

        /**
         * Opens an existing ticket for editing. This mode hides the phone and photo widgets, drops
         * the photo requirement from updateSendButton, routes the button to updateProfi and lets
         * back skip the save dialog.
         */
        fun newInstanceForProfiEdit(ticket: Ticket, categoryList: List<TicketCategory>): TicketCreateFragment = TicketCreateFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(CATEGORY_LIST, ArrayList(categoryList))
                putParcelable(TICKET_PROFI_EDIT, ticket)
            }
        }
    }

    /**
     * The current texts are read straight from the widgets by key, not from the ticket. Category
     * and coordinates come from the fields, and no images are sent. A missing ticket id is sent as
     * an empty string.
     */
    fun updateProfi() {
        val ticketId = arguments?.getParcelable<Ticket>(TICKET_PROFI_EDIT)?.id

        val title = (w.adapter?.model?.firstOrNull { it.idString == KEY_NAME } as? EditTextWidget)?.textValue
        val description = (w.adapter?.model?.firstOrNull { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue
        val phone = (w.adapter?.model?.firstOrNull { it.idString == KEY_PHONE } as? EditTextWidget)?.textValue
        val draft =
            TicketDraft()
        draft.title = title
        draft.description = description ?: ""
        draft.latitude = lat
        draft.longitude = lon
        draft.ticketCategoryId = ticket.ticketCategoryId
        draft.phoneNumber = phone
        w.showLoading()
        // The repository result is nullable, and only a non-null result is observed. LOADING keeps
        // the spinner, SUCCESS closes the screen, and any other status shows a failure toast.
        TicketRepository.editProfiTickets(ticketId ?: "", draft)?.let { networkResource ->
            networkResource.observeOnceWhenFinished(this) { resource ->
                if (resource.status == Status.LOADING) {
                    w.showLoading()
                } else {
                    w.hideLoading()

                    when (resource.status) {
                        Status.SUCCESS -> {
                            // Set before onBackPressed so that call pops the screen directly
                            // instead of opening the save dialog.
                            successfullySend = true

                            context?.toast("Ticket upraven")
                            activity?.onBackPressed()
                        }

                        else -> {
                            context?.toast("Ticket se nepodařilo upravit")
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a TicketDraft from the widget texts and all filled photo slots, then posts it. After
     * success the matching stored incomplete ticket is deleted and the screen closes.
     */
    fun sendData() {
        val title = (w.adapter?.model?.firstOrNull { it.idString == KEY_NAME } as? EditTextWidget)?.textValue
        val description = (w.adapter?.model?.firstOrNull { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue

        val base64List = arrayListOf<TicketImage>()

        // Photo widgets are found by the KEY_IMAGE_PICKER_PATHS prefix in list order. The trailing
        // empty slot has no imagePath and is skipped, so three photos give three TicketImage
        // entries.
        w.adapter?.model?.filter { it.idString.startsWith(KEY_IMAGE_PICKER_PATHS) }?.forEach { widget ->
            (widget as? cz.jalmevel.cityguide.widget.ImagePickWidget2)?.imagePath?.let { path ->
                val file = File(path)
                // Each file is read whole into memory before being encoded.
                val base64 = convertToBase64(file)
                val uri = Uri.fromFile(file)
                base64List.add(TicketImage(file.name, getMimeType(uri), base64))
            }
        }

        val phone = (w.adapter?.model?.firstOrNull { it.idString == KEY_PHONE } as? EditTextWidget)?.textValue

        val draft =
            TicketDraft()
        draft.title = title
        draft.description = description ?: ""
        draft.latitude = lat
        draft.longitude = lon
        draft.images = base64List
        draft.ticketCategoryId = ticket.ticketCategoryId
        draft.phoneNumber = phone

        w.showLoading()
        TicketRepository.createTicket(draft).observeOnceWhenFinished(this) { resource ->
            if (resource.status == Status.LOADING) {
                w.showLoading()
            } else {
                w.hideLoading()

                when (resource.status) {
                    Status.SUCCESS -> {
                        successfullySend = true

                        context?.toast("Ticket vytvořen")
                        // The stored copy is removed so a sent ticket is no longer offered as an
                        // incomplete one.
                        TicketPrefs.deleteInCompleteTicketById(ticket.id)
                        activity?.onBackPressed()
                    }

                    else -> {
                        context?.toast("Ticket se nepodařilo vytvořit")
                    }
                }
            }
        }
    }

    /**
     * content: URIs ask the ContentResolver, and anything else is resolved by file extension.
     * sendData passes Uri.fromFile, so it always takes the extension branch. For example,
     * "IMG_1.JPG" is lowercased to "jpg" and maps to "image/jpeg". An unknown extension gives
     * null.
     */
    fun getMimeType(uri: Uri): String? {
        var mimeType: String?
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            val cr: ContentResolver = appContext.contentResolver
            mimeType = cr.getType(uri)
        } else {
            val fileExtension: String = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.lowercase(Locale.getDefault()),
            )
        }
        return mimeType
    }

    /**
     * NO_WRAP yields one unbroken Base64 line without newline characters.
     */
    fun convertToBase64(attachment: File): String {
        val bytes = attachment.readBytes()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Location is refreshed first. With no coordinates the device location is requested, otherwise
     * the address is looked up again. Then the full widget list is rebuilt and the button is
     * re-evaluated.
     */
    override fun showData() {
        if (lat == null) {
            handleLocation()
        } else {
            getPlaceName()
        }

        val list = MyDynamicWidgetListModel()
        list.addAll(getWidgets())

        w.adapter?.updateData(list)

        updateSendButton()
    }

    /**
     * The request code 1003 here and in requestPermissions must match. EasyPermissions then calls
     * this method again once the permission is granted.
     */
    @AfterPermissionGranted(1003)
    fun handleLocation() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            locationLiveData()
        } else {
            val permsText = appContext.getString(cz.jalmevel.et_kutils.R.string.perms_req_location_kutils)
            EasyPermissions.requestPermissions(
                this,
                permsText,
                1003,
                *perms,
            )
        }
    }

    fun locationLiveData() {

        // Only the second element of the emitted pair, the location, is used.
        observeOnce(LocationLiveData(requireActivity())) { pair ->
            handleRecievedLocation(pair.second)
        }
    }

    /**
     * A null location leaves lat null, so the next showData asks for the location again.
     */
    fun handleRecievedLocation(loc: Location?) {
        loc?.let {
            lat = loc?.latitude
            lon = loc?.longitude
            getPlaceName()
        }
    }

    /**
     * Handler() binds to the looper of the thread that first touches resultReceiver, which is the
     * thread calling getPlaceName.
     */
    private val resultReceiver by lazy { AddressResultReceiver(Handler()) }

    /**
     * Both coordinates must be set. Without a Geocoder on the device no lookup starts and the
     * place field keeps its current text.
     */
    private fun getPlaceName() {
        if (lat != null && lon != null) {
            if (!Geocoder.isPresent()) {
                return
            }

            startIntentService(lat!!, lon!!)
        }
    }

    /**
     * The button is shown and enabled only if every required EditTextWidget passes its check and
     * either a photo exists or the screen is in profi edit. KEY_CONTACT_EMAIL and KEY_PHONE use
     * ValidatorUtil, and others only need text. A null model counts as passing. For example, a new
     * ticket with title, description and place but no photo keeps the button hidden.
     */
    fun updateSendButton() {
        val isAllOk = w.adapter?.model?.filterIsInstance(EditTextWidget::class.java)
            ?.filter { it.required }
            ?.all {
                when {
                    it.idString == KEY_CONTACT_EMAIL -> ValidatorUtil.isEmailValid(it.textValue ?: "")
                    it.idString == KEY_PHONE -> ValidatorUtil.isPhoneValid(it.textValue ?: "")
                    else -> !it.textValue.isNullOrEmpty()
                }
            } != false &&
            (
                !ticket.imagesPath.isNullOrEmpty() ||
                    arguments?.containsKey(TICKET_PROFI_EDIT) == true
                )

        if (isAllOk) {
            fab?.show()
        } else {
            fab?.hide()
        }

        fab?.isEnabled = isAllOk
    }

    /**
     * Builds the widgets in screen order: optional info text, title, description, category,
     * separator, place, optional phone, photo slots and a bottom spacer.
     */
    fun getWidgets(): List<MyDynamicWidget<DynamicViewHolder>> {
        val w = mutableListOf<MyDynamicWidget<DynamicViewHolder>>()

        // The info text is added only when the remote config provides a non-blank value.
        val infoText = RC.ticketing.infoText
        if (!infoText.isNullOrBlank()) {
            w.add(
                cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget("INFO_TEXT").apply {
                    text = infoText
                    paddingBottomPx = 0
                },
            )
        }

        w.add(
            getEditTextWidget(
                KEY_NAME,
                "Název",
                ticket.title,
                true,
            ) { item ->
                ticket.title = item
            },
        )

        w.add(
            getEditTextWidget(
                KEY_DESCRIPTION,
                "Popis",
                ticket.description,
                true,
            ) { item ->
                ticket.description = item
            },
        )

        // Keys are "sortIndex_id", so the TreeMap orders by sortIndex compared as numbers. "2_b"
        // sorts before "10_a". The id after "_" is what gets stored on the ticket.
        w.add(
            getCategoryWidget(
                TreeMap(
                    categoryList.map {
                        "${it.sortIndex}_${it.id}" to it.name
                    }.toMap().toSortedMap(compareBy({ it.substringBefore("_").toIntOrNull() }, { it })),
                ),
            ),
        )

        w.add(getSeparatorWidget())

        w.add(
            getWhereWidget(
                KEY_WHERE,
                required = true,
            ),
        )

        // The phone field appears only when the config enables it, and never in profi edit.
        // Whether it is required also comes from the config.
        if (RC.ticketing.hasPhoneNumber && arguments?.containsKey(TICKET_PROFI_EDIT) != true) {
            w.add(getPhoneWidget(KEY_PHONE, ticket.phoneNumber, RC.ticketing.phoneNumberRequired))
        }

        // Photo slots are offered only for new tickets.
        if (arguments?.containsKey(TICKET_PROFI_EDIT) != true) {
            w.addAll(getPickerWidgets())
        }

        w.add(
            SpaceWidget().apply {
                // Leaves 80dp of empty space below the last field, where the floating button sits.
                heightPx = getDp(80)
            },
        )

        return w
    }

    fun getSeparatorWidget(): MyDynamicWidget<DynamicViewHolder> =
        SpaceWidget().apply {
            heightPx = getDp(1.5).toInt()
            marginLeftPx = getDp(16)
            marginRightPx = getDp(16)
            backgroundColor =
                appContext.getETColor(
                    R.color.grayDelimiter,
                )
        }

    /**
     * The phone field validates with ValidatorUtil.isPhoneValid and copies each change into the
     * ticket and the saved bundle before re-checking the button.
     */
    fun getPhoneWidget(
        key: String,
        textFromItem: String?,
        req: Boolean = true,
    ): MyDynamicWidget<DynamicViewHolder> {
        return EditTextWidget(key).apply {
            hint = "Telefonní číslo"
            textValue = savedInstanceState?.getString(key) ?: textFromItem
            editable = true
            required = req

            textChangedDelegate =
                object : IEditTextDelegate {
                    override fun afterTextChanged(
                        textNew: String,
                        valid: Boolean,
                    ) {
                        savedInstanceState?.putString(key, textNew)
                        ticket.phoneNumber = textNew
                        updateSendButton()
                    }
                }
            validator = { ValidatorUtil.isPhoneValid(it) }
            inputTypeEditText = InputType.TYPE_CLASS_PHONE
            imeOptionsEditText = EditorInfo.IME_ACTION_NONE
        }
    }

    /**
     * Adds one slot per stored path, keyed prefix_index, plus one empty slot while there are fewer
     * than five. Two paths give _0 and _1 filled and _2 empty, while five paths give no empty
     * slot. A null imagesPath gives no slots at all.
     */
    fun getPickerWidgets(): List<MyDynamicWidget<DynamicViewHolder>> {
        val w = mutableListOf<MyDynamicWidget<DynamicViewHolder>>()
        var index = 0

        ticket.imagesPath?.forEach {
            w.add(getPickerWidget("$KEY_IMAGE_PICKER_PATHS" + "_$index", index, it))
            index++
        }

        val imagesPath = ticket.imagesPath
        if (imagesPath != null && imagesPath.size < 5) {
            // add one
            w.add(
                getPickerWidget(
                    "$KEY_IMAGE_PICKER_PATHS" + "_${imagesPath.size}",
                    imagesPath.size,
                ),
            )
        }

        return w
    }

    /**
     * Delete is offered only when the slot holds an image. Tapping records this slot's index in
     * pickedKey before the source chooser opens.
     */
    fun getPickerWidget(
        key: String,
        index: Int,
        path: String? = null,
        url: String? = null,
    ): MyDynamicWidget<DynamicViewHolder> =
        cz.jalmevel.cityguide.widget.ImagePickWidget2(idString = key).apply {
            showDelete = (path != null || url != null)
            btnOnClick = View.OnClickListener {
                pickedKey = index
                addPhotoSelector()
            }
            paddingBottomPx = getDp(0)
            // Any photo change from the widget removes this slot's path and rebuilds. Keys
            // renumber, so removing index 0 from [a, b] leaves b as slot _0.
            delegate = object : IImagePicker2Delegate {
                override fun photoChanged(path: String?, thumbnailPath: String?) {
                    (ticket?.imagesPath as? ArrayList<String>?)?.removeAt(index)
                    showData()
                }
            }
            imagePath = path
            imageUrl = url
        }

    /**
     * The copy keeps the caller's comparator so the sortIndex order survives. Keys look like
     * "3_17", and the part after "_" ("17") is the category id.
     */
    fun getCategoryWidget(
        categories: TreeMap<String, String>,
        backroundColor: Int = appContext.getETColor(R.color.transparent),
    ): MyDynamicWidget<DynamicViewHolder> {
        val cats = TreeMap<String, String>(categories.comparator())
        cats.putAll(categories)

        return TextPickerWidget<String>(KEY_CATEGORY).apply {
            // With no category chosen yet, the first key in sorted order supplies the default, so
            // the ticket always carries a category when the list is not empty.
            if (ticket?.ticketCategoryId == null) {
                ticket?.ticketCategoryId = categories.keys.firstOrNull()?.split("_")?.getOrNull(1)
            }
            selectedItem = categories.keys.firstOrNull {
                it.split("_").getOrNull(1) == ticket?.ticketCategoryId
            }
            title = "Kategorie"
            texts = cats
            paddingLeftPx = getDp(10)
            paddingRightPx = getDp(16)
            paddingBottomPx = getDp(0)

            onSelected = { keyCat ->
                ticket?.ticketCategoryId = keyCat.split("_").getOrNull(1)
            }

            this.bgColor = backroundColor
        }
    }

    /**
     * The place field shows the geocoded address, and a tap opens the location picker. It is
     * required, so updateSendButton needs its text filled.
     */
    fun getWhereWidget(
        key: String,
        showLocation: Boolean = false,
        backroundColor: Int = appContext.getETColor(R.color.transparent),
        required: Boolean,
    ): MyDynamicWidget<DynamicViewHolder> =
        EditTextWidget(key).apply {
            hint = appContext.getString(R.string.where_kutils)
            textValue = this@TicketCreateFragment.address
            paddingBottomPx = getDp(0)
            editable = true
            clickable = true
            this.required = required
            // Coordinates already set on the ticket override lat and lon on every rebuild. For
            // that reason locationPicked writes to both.
            if (ticket?.latitude != null) {
                lat = ticket?.latitude
            }
            if (ticket?.longitude != null) {
                lon = ticket?.longitude
            }

            textChangedDelegate =
                object : IEditTextDelegate {
                    override fun afterTextChanged(
                        textNew: String,
                        valid: Boolean,
                    ) {
                        updateSendButton()
                    }
                }

            // The button is hidden while the picker covers the form. back() re-evaluates it when
            // the picker closes.
            setOnClickListener {
                fab?.hide()

                activity?.hideSoftKeyboard2()

                showLocationPicker()
            }

            bgColor = backroundColor
        }

    /**
     * Text saved in the bundle under this key wins over the item value, so an edit survives
     * rebuilds and recreation.
     */
    fun getEditTextWidget(
        key: String,
        hint: String,
        textFromItem: String?,
        required: Boolean = false,
        textChanged: ((String) -> Unit),
    ): MyDynamicWidget<DynamicViewHolder> {
        return EditTextWidget(key).apply {
            this.hint = hint
            editable = true
            textValue = savedInstanceState?.getString(key) ?: textFromItem

            paddingBottomPx = getDp(0)
            this.textChangedDelegate =
                object : IEditTextDelegate {
                    override fun afterTextChanged(
                        textNew: String,
                        valid: Boolean,
                    ) {
                        // The order matters: the bundle and the ticket are updated before the
                        // button check reads the widgets.
                        savedInstanceState?.putString(key, textNew)
                        textChanged(textNew)
                        updateSendButton()
                    }
                }
            this.required = required

            this.validator = validator
            inputTypeEditText = InputType.TYPE_CLASS_TEXT
            imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        }
    }

    /**
     * The first choice (index 0) opens the gallery, and any other choice opens the camera.
     */
    private fun addPhotoSelector() {
        activity?.selector(
            appContext.getString(
                R.string.select_photo_kutils,
            ),
            listOf(
                appContext.getString(
                    R.string.gallery_kutils,
                ),
                appContext.getString(R.string.camera_kutils),
            ),
        ) { _, i ->
            if (i == 0) {
                pickImageGallery()
            } else {
                pickImageCamera()
            }
        }
    }

    /**
     * The picker goes on the child back stack, which makes onBackPressed see at least one entry
     * and close the picker instead of the form.
     */
    fun showLocationPicker() {
        childFragmentManager.beginTransaction()
            .add(
                R.id.containerCoordinatorLayout,
                LocationPickerFragment.newInstance(
                    lat, lon,
                ),
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * Receives the geocoding result from FetchAddressIntentService and writes it into the place
     * field.
     */
    inner class AddressResultReceiver(
        handler: Handler,
    ) : ResultReceiver(handler) {

        override fun onReceiveResult(
            resultCode: Int,
            resultData: Bundle?,
        ) {
            // A result code of 0 is treated as success. The string keys here and in
            // startIntentService must match the ones the service uses.
            if (resultCode == 0) {
                showResult(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            } else {
                showResult()

                Timber.e(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            }
        }

        fun showResult(toDisplay: String? = null) {
            // A blank or missing address falls back to the raw coordinates, for example "50.08 ,
            // 14.42".
            address = if (toDisplay.isNullOrBlank()) "$lat , $lon" else toDisplay
            (w.adapter?.model?.firstOrNull { it.idString == KEY_WHERE } as? EditTextWidget)?.let {
                it.textValue = address
                w.adapter?.updateWidget(it)
            }
            // The place is a required field: the send button follows it.
            updateSendButton()
        }
    }

    /**
     * Does nothing when the fragment is detached. The Location object only carries the two
     * coordinates to the service.
     */
    private fun startIntentService(
        lat: Double,
        lng: Double,
    ) {
        val activity = activity ?: return
        val intent = Intent(activity, FetchAddressIntentService::class.java)
        intent.putExtra(
            "cz.jalmevel.cityguide.locationaddress.RECEIVER",
            resultReceiver,
        )
        val location =
            Location("").apply {
                latitude = lat
                longitude = lng
            }
        intent.putExtra("cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA", location)
        activity.startService(intent)
    }

    /**
     * "Save" stores the current ticket as incomplete before leaving, and "Don't save" just leaves.
     * Both pop the parent back stack immediately.
     */
    private fun showNoCompleteDialog() {
        context?.let {
            AlertDialog.Builder(it)
                .setTitle(appContext.getString(cz.jalmevel.et_kutils.R.string.save_defect_kutils))
                .setMessage(appContext.getString(cz.jalmevel.et_kutils.R.string.save_defect_message_kutils))
                .setPositiveButton(
                    appContext.getString(cz.jalmevel.et_kutils.R.string.save_kutils),
                ) { _, _ ->
                    // store here
                    TicketPrefs.addUnCompleteTicket(ticket)

                    parentFragmentManager?.popBackStackImmediate()
                }
                .setNegativeButton(
                    appContext.getString(cz.jalmevel.et_kutils.R.string.dont_save_kutils),
                ) { _, _ ->
                    parentFragmentManager?.popBackStackImmediate()
                }
                .create()
                .show()
        }
    }

    /**
     * Below Android 13 (TIRAMISU) the gallery needs READ_EXTERNAL_STORAGE, and from 13 on it needs
     * READ_MEDIA_IMAGES. Request code 1005 re-runs this method after the grant.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        activity ?: return

        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        }
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            EasyPermissions.requestPermissions(
                this,
                appContext.getString(
                    R.string.perms_req_storage_kutils,
                ),
                1005,
                *perms,
            )
        }
    }

    /**
     * The camera always needs CAMERA, plus a storage or media permission that depends on the API
     * level. Request code 1004 re-runs this method after the grant.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        activity ?: return

        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        } else {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES,
            )
        }

        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            EasyPermissions.requestPermissions(
                this,
                appContext.getString(R.string.perms_req_storage_camera_kutils),
                1004,
                *perms,
            )
        }
    }

    /**
     * Picker results come back here and are handed to pickerHelper, which then calls
     * onImagesChosen.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        pickerHelper?.handleOnActivityResult(requestCode, resultCode, data)
    }

    /**
     * The button is added here because it needs the inflated view's CoordinatorLayout. The picker
     * state saved in onSaveInstanceState is restored first.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        pickerHelper.loadInstanceState(savedInstanceState)

        val context = requireContext()
        addFab(context)
        updateSendButton()
    }

    override fun onPermissionsGranted(
        requestCode: Int,
        perms: MutableList<String>,
    ) {
    }

    /**
     * Only a permanent denial opens the settings dialog. Ordinary denials are ignored, and grants
     * are handled through AfterPermissionGranted.
     */
    override fun onPermissionsDenied(
        requestCode: Int,
        perms: MutableList<String>,
    ) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog
                .Builder(this)
                .setTitle(
                    appContext.getString(
                        R.string.permanently_denied_kutils,
                    ),
                )
                .setRationale(
                    appContext
                        .getString(
                            R.string.permanently_denied_defect_text_kutils,
                        ),
                )
                .build().show()
        }
    }

    /**
     * Forwarding to EasyPermissions is what triggers the AfterPermissionGranted methods and
     * onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this,
        )
    }

    /**
     * Each key is saved only when a widget with that id is in the current model. The category is
     * saved as its "sortIndex_id" key, which onCreate splits back into the id.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)

        (w.adapter?.model?.firstOrNull { it.idString == KEY_PRICE } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_PRICE,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_CONTACT_EMAIL,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_CONTACT_NAME,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_CONTACT_PHONE_NUMBER } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_CONTACT_PHONE_NUMBER,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_NAME,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_DESCRIPTION,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_CATEGORY } as? TextPickerWidget<*>)?.selectedItem?.let {
            outState.putString(
                KEY_CATEGORY,
                it as String,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_WHEN } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_WHEN,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_DMS_PHONE,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_DMS_MESSAGE,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_QR_COST } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_QR_COST,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_QR_BANK } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_QR_BANK,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_PHONE,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_EMAIL,
                it,
            )
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_SOLD } as? SwitchWidget)?.checked?.let {
            outState.putBoolean(
                KEY_SOLD,
                it,
            )
        }
        // Coordinates and address are written only when set, matching the containsKey checks in
        // onCreate.
        lat?.let { outState.putDouble(KEY_LAT, it) }
        lon?.let { outState.putDouble(KEY_LON, it) }
        address?.let { outState.putString(KEY_ADDRESS, it) }
        // If imagesPath is not an ArrayList, null is saved and onCreate falls back to the ticket's
        // own paths.
        outState.putSerializable(KEY_IMAGE_PICKER_PATHS, ticket.imagesPath as? ArrayList<String>)

        pickedKey?.let { outState.putInt(KEY_PICKED_IMAGE, it) }

        super.onSaveInstanceState(outState)
    }

    /**
     * Creates the send button once per view and attaches it to the container at the bottom right
     * with 16dp margins.
     */
    fun addFab(context: Context) {
        val parentView =
            (view?.findViewById(R.id.containerCoordinatorLayout) as? CoordinatorLayout)

        // After the view is recreated, the old button belongs to the previous parent. Clearing it
        // forces a new one into the current layout.
        if (fab?.parent != parentView) {
            fab = null
        }

        if (fab == null) {
            fab =
                LayoutInflater
                    .from(context)
                    .inflate(R.layout.layout_fab_add, null) as?
                    FloatingActionButton
            parentView?.addView(fab)

            val params =
                (fab?.layoutParams as?
                    CoordinatorLayout.LayoutParams)
            params?.gravity = Gravity.BOTTOM or Gravity.RIGHT
            params?.bottomMargin = getDp(16)
            params?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.leftMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            fab?.layoutParams =
                params

            fab?.setImageResource(R.drawable.icon_send_2)
            // The mode is decided at click time from the arguments: profi edit updates, anything
            // else creates.
            fab?.setOnClickListener {
                if (arguments?.containsKey(TICKET_PROFI_EDIT) == true) {
                    updateProfi()
                } else {
                    sendData()
                }
            }
            fab?.visibility = View.VISIBLE
        }
    }

    /**
     * Called by the location picker. Coordinates go into both the fields and the ticket so that
     * getWhereWidget does not restore older ones on the next rebuild. The address lookup runs only
     * when both values are non-null.
     */
    override fun locationPicked(
        lat: Double?,
        lon: Double?,
    ) {
        // This runs before the new coordinates are stored. The place text, and with it the button,
        // is updated later by AddressResultReceiver.showResult.
        updateSendButton()

        this.lat = lat
        this.lon = lon
        ticket.latitude = lat
        ticket.longitude = lon

        lets(lat, lon) { a, b ->
            startIntentService(a, b)
        }
        (activity as? MainActivity)?.showToolbar(sectionColor, arguments?.getString(SECTION_TITLE) ?: "", true)
    }

    /**
     * Runs after the child picker is popped. It restores the toolbar and bottom navigation and
     * re-shows the button if the fields still pass.
     */
    override fun back() {
        activity?.let {
            prepareNavigation(it)

            updateSendButton()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
