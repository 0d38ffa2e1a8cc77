/*
 * Builds and submits a form for creating or editing an EditorItem, drawn as a list of dynamic
 * widgets. showData rebuilds that list from scratch out of fragment state: typed values kept in
 * the savedInstanceState field, the item's remote photos and attachments minus the removed URL
 * sets, and locally picked image paths and file Uris. Picker results update that state and then
 * call showData: photos come through pickerHelper, PDFs through onActivityResult, and the location
 * through the child LocationPickerFragment and the address service. sendData reads the current
 * widgets back by their id strings, encodes local files as Base64, and creates or updates the item
 * through CityguideClient; the sold switch changes status on its own through changeState. Photo
 * and file slots share one numbering: visible remote entries first, then local ones, then one
 * empty add slot in edit mode.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.InputType
import android.util.Base64
import android.util.Patterns
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorSingleItemResponse
import cz.jalmevel.cityguide.utils.AttachmentBase64
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.cityguide.utils.SellStatus
import cz.jalmevel.cityguide.widget.FileWidget
import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toDate
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.io.File
import java.util.Calendar
import java.util.TreeMap
import org.jetbrains.anko.selector
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

/**
 * It implements the EasyPermissions callbacks for the gallery and camera pickers. It also
 * implements ILocationPickerFragment, so the child location picker can report back through
 * locationPicked and back. The class is open, and getWhereWidget, getCategoryWidget and
 * getWhenWidget are open as well, so a subclass can change those widgets.
 */
open class EditorItemFragment :
    BaseDynamicWidgetFragmentV2(),
    EasyPermissions.PermissionCallbacks,
    ILocationPickerFragment {
    
    /**
     * The receiver is created lazily, on the first geocoding request. The no-argument Handler
     * binds to the Looper of the thread that creates it, and onReceiveResult is delivered on that
     * thread.
     */
    private val resultReceiver by lazy {
        AddressResultReceiver(Handler())
    }
    /**
     * It is assigned in onCreate, before super.onCreate. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pickerHelper: EternalPickerHelper
    /**
     * These are file paths of locally picked photos. They are shown after the remote photos, sent
     * as Base64 data, and written to outState in onSaveInstanceState.
     */
    var imagePickerPaths: ArrayList<String> = ArrayList()
    /**
     * These are URLs of the item's remote photos that are hidden from the form. getPickerWidgets
     * skips them, and the image callback subtracts them when it maps a slot to an index in
     * imagePickerPaths.
     */
    var removedImageUrls: HashSet<String> = HashSet<String>()
    
    /**
     * These are URLs of remote attachments that were closed or replaced. getFileWigets and
     * sendData skip them. getFileWidget's close handler uses the size of this set in its index
     * math.
     */
    var removedPdfUrls: HashSet<String> = HashSet<String>()
    /**
     * These are locally picked file Uris, in display order after the visible remote attachments.
     * onActivityResult inserts into this list and getFileWidget's close handler removes from it.
     */
    var filesPickerPaths: ArrayList<Uri> = ArrayList()
    /**
     * This is the slot index of the photo widget last tapped. getPickerWidget sets it before
     * opening the selector, and onImagesChosen reads it when the picker returns.
     */
    var pickedKey: Int? = null
    /**
     * This is the slot index of the file widget last tapped. getFileWidget sets it before
     * launching the PDF picker, and onActivityResult reads it.
     */
    var filePickedKey: Int? = null
    /**
     * After onCreate this is never null. Widget factories read their initial text from it, and
     * text delegates write each edit back into it. A rebuild in showData therefore keeps what the
     * user typed.
     */
    var savedInstanceState: Bundle? = null
    
    /**
     * lat and lon hold the item's coordinates, or the ones last reported by the location picker.
     * sendData sends them narrowed to Float.
     */
    var lat: Double? = null
    var lon: Double? = null
    /**
     * This is the text shown in the where widget. It comes from restored state or the item's
     * place, and later from the address service. When no address comes back, it is replaced by the
     * coordinates.
     */
    var address: String? = null
    
    /**
     * When true, fields are editable and shown even if empty, and the sold switch, separators, add
     * slots and send button appear. When false, only fields the item fills are shown, and they are
     * read-only.
     */
    var editMode = true
    
    /**
     * This is the item being edited, and it is null when creating. sendData calls updateItem when
     * its id is set and createItem otherwise.
     */
    var item: EditorItem? = null
    var itemType: ItemType? = null
    
    /**
     * The section slug is passed only by the creating newInstance. createItem receives it, or an
     * empty string when it is missing.
     */
    var sectionSlug: String? = null
    /**
     * These are the categories offered by the picker. The picker is built only when this map is
     * non-null.
     */
    var sectionCategories: HashMap<String, String>? = null
    
    /**
     * Arguments and restored values are read before super.onCreate. The local parameter shadows
     * the field here, so the reads below see null on a first start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The field gets an empty bundle on a first start. Factories can then store edits in it
        // without a null check.
        this.savedInstanceState = savedInstanceState ?: Bundle()
        
        // A missing or wrongly typed argument yields null through as?, and null selects create
        // mode.
        item = arguments?.getSerializable(BUNDLE_EDITOR_ITEM) as? EditorItem
        // An explicit type argument wins over the item's own type. When both are null,
        // getWidgetsByType returns an empty list.
        itemType = arguments?.getSerializable(BUNDLE_EDITOR_ITEM_TYPE) as? ItemType ?: item?.type
        sectionSlug = arguments?.getString(BUNDLE_SECTION_SLUG)
        sectionCategories = arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES) as? HashMap<String, String>
        
        // These lists are empty on a first start. After recreation they restore the picks written
        // by onSaveInstanceState.
        imagePickerPaths = savedInstanceState?.getSerializable(KEY_IMAGE_PICKER_PATHS) as? ArrayList<String>
            ?: ArrayList()
        filesPickerPaths = savedInstanceState?.getSerializable(KEY_FILES_PATHS) as? ArrayList<Uri> ?: ArrayList()
        // Bundle.getInt returns 0 for a missing key. After a restore with no earlier pick, these
        // slot keys become 0; a first start leaves them null.
        pickedKey = savedInstanceState?.getInt(KEY_PICKED_IMAGE)
        filePickedKey = savedInstanceState?.getInt(KEY_PICKED_FILE)
        
        // The containsKey check is needed because getDouble returns 0.0 for a missing key. Without
        // it, a restore with no saved location would move the location to 0,0 instead of using the
        // item's coordinates.
        lat = if (savedInstanceState?.containsKey(KEY_LAT) == true) {
            savedInstanceState?.getDouble(KEY_LAT)
        } else {
            item?.latitude?.toDouble()
        }
        
        lon = if (savedInstanceState?.containsKey(KEY_LON) == true) {
            savedInstanceState?.getDouble(KEY_LON)
        } else {
            item?.longitude?.toDouble()
        }
        
        // A restored address wins over the item's place. If both are missing, the where widget
        // starts empty.
        address = savedInstanceState?.getString(KEY_ADDRESS) ?: item?.place
        
        // Chosen images arrive here after pickerHelper.handleOnActivityResult, which
        // onActivityResult calls for every request code other than RC_FILE.
        pickerHelper = EternalPickerHelper(this, object : ImagePickerCallback {
            // Only the first chosen image is used. It replaces the local photo of the tapped slot,
            // or is appended from the empty slot; both pickedKey and the path must be non-null.
            override fun onImagesChosen(p0: MutableList<ChosenImage>?) {
                pickedKey.lets(p0?.firstOrNull()?.originalPath) { slot, path ->
                    // The slot counts the remote photos shown before the local ones.
                    ImageChosenCallback(this@EditorItemFragment)(slot - (item?.photos?.count { !removedImageUrls.contains(it.url) } ?: 0), path)
                }
                // This runs even when nothing usable was chosen; the list is then rebuilt
                // unchanged.
                showData()
            }
            
            // Picker errors are ignored: the form stays as it is and no message is shown.
            override fun onError(p0: String?) {
            
            }
        })
        
        super.onCreate(savedInstanceState)
    }
    
    /**
     * The section title is set from the item type before the base class builds navigation, and an
     * unknown type gives an empty title. back() calls this again after the child location picker
     * closes.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        sectionTitle = itemType?.title ?: ""
        super.prepareNavigation(activity)
    }
    
    /**
     * With no child fragment stacked, it returns true. Otherwise it pops the top child, such as
     * the location picker, and returns false.
     */
    override fun onBackPressed(): Boolean {
        return if (childFragmentManager.backStackEntryCount < 1) {
            true
        } else {
            childFragmentManager.popBackStack()
            false
        }
    }
    
    /**
     * Every value is read back from the current adapter model by widget id string, so a widget
     * missing from the layout yields null. The built item is then created or updated on the
     * server, and the result is shown as a toast.
     */
    fun sendData() {
        val name = (this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_NAME } as? EditTextWidget)?.textValue
        val desc =
            (this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_DESCRIPTION } as? EditTextWidget)?.textValue
        
        val cat = this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_CATEGORY } as? TextPickerWidget<*>
        // This is whatever the category picker holds as its selection. It is null when nothing is
        // selected or the value is not a String.
        val catVal = cat?.selectedItem as? String
        val email =
            (this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_EMAIL } as? EditTextWidget)?.textValue
        val phone =
            (this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_PHONE } as? EditTextWidget)?.textValue
        
        // No layout in this class adds a KEY_WHEN widget; getWhenWidget is its factory. endDate is
        // therefore null unless such a widget is in the model.
        val endDate = (this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_WHEN } as? EditTextWidget)?.textValue
        
        var paymentInfo: PaymentInfo? = null
        val qrBankWidget =
            this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_QR_BANK } as? EditTextWidget
        val qrCostWidget =
            this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_QR_COST } as? EditTextWidget
        
        val qrBankAccount = qrBankWidget?.textValue
        val qrAmount = qrCostWidget?.textValue
        
        // Payment info is sent only when both the account and the amount are non-blank. The amount
        // is parsed with toFloat, so "250" becomes 250.0 and the saved text "250.0" parses the
        // same way.
        if (!qrBankAccount.isNullOrBlank() && !qrAmount.isNullOrBlank()) {
            paymentInfo = PaymentInfo(qrBankAccount, qrAmount.toFloat())
        }
        
        var smsInfo: SMSInfo? = null
        val dmsPhoneWidget = this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_DMS_PHONE } as? EditTextWidget
        val dmsMessageWidget = this.w.adapter?.model?.firstOrNull { it.getIdString() == KEY_DMS_MESSAGE } as? EditTextWidget
        val dmsPhone = dmsPhoneWidget?.textValue
        val dmsMessage = dmsMessageWidget?.textValue
        // SMS info needs both a phone and a message; if either is blank, no SMS info is sent.
        if (!dmsPhone.isNullOrBlank() && !dmsMessage.isNullOrBlank()) {
            smsInfo = SMSInfo(dmsPhone, dmsMessage)
        }
        
        // Photo slots are matched by the id prefix and processed in display order, so attachment
        // order follows what the user sees.
        val photosBase64 =
            this.w.adapter?.model?.filter { it.getIdString().startsWith(KEY_IMAGE_PICKER_PATHS) }
                ?.let {
                    val listOfAttachments = ArrayList<AttachmentBase64>()
                    it.forEach {
                        // A local path means a newly picked photo. Its file is read and sent as
                        // Base64 with no id and no URL.
                        val imagePath = (it as? ImagePickWidget2)?.imagePath
                        if (imagePath != null) {
                            val file = File(imagePath)
                            val base64 = convertToBase64(file)
                            listOfAttachments.add(AttachmentBase64(null, file.name, base64, null))
                        } else {
                            // A widget with no path is matched to the item's photos by URL. Only a
                            // match is added, carrying the photo's id, name and URL and no data,
                            // so kept remote photos are sent as references. The empty add slot
                            // finds no match and adds nothing.
                            val imageUrl = (it as? ImagePickWidget2)?.imageUrl
                            item?.photos?.let { photos ->
                                photos.firstOrNull { it.url == imageUrl }?.let { photo ->
                                    listOfAttachments.add(AttachmentBase64(photo.id, photo.name, null, imageUrl))
                                }
                            }
                        }
                    }
                    return@let listOfAttachments
                } ?: ArrayList()
        
        // File slots are collected the same way, by prefix and in display order.
        val filesBase64 =
            this.w.adapter?.model?.filter { it.getIdString().startsWith(KEY_FILES_PATHS) }
                ?.let {
                    val listOfAttachments = ArrayList<AttachmentBase64>()
                    it.forEach {
                        val fileWidget = (it as? FileWidget)
                        if (fileWidget != null) {
                            // The "http" prefix, which also covers https, separates remote
                            // attachments from local Uris. A widget with a null Uri turns into the
                            // string "null" and falls into the local branch.
                            if (fileWidget.uri.toString().startsWith("http")) {
                                fileWidget.uri?.let { uri ->
                                    if (removedPdfUrls.contains(uri.toString()).not()) {
                                        item?.attachments?.let { attachments ->
                                            attachments.firstOrNull { it.url == fileWidget.uri?.toString() }
                                                ?.let { attachmentFrom ->
                                                    listOfAttachments.add(
                                                        AttachmentBase64(
                                                            attachmentFrom.id,
                                                            fileWidget.textValue ?: "unknown.pdf",
                                                            null,
                                                            fileWidget.uri?.toString()
                                                        )
                                                    )
                                                }
                                        }
                                    }
                                }
                            } else {
                                // A local entry is encoded only when the widget yields a File, so
                                // the empty add slot contributes nothing.
                                val file = fileWidget.file
                                if (file != null) {
                                    val base64 = convertToBase64(file)
                                    listOfAttachments.add(AttachmentBase64(null, fileWidget.textValue ?: "unknown.pdf", base64, null))
                                }
                            }
                        }
                    }
                    return@let listOfAttachments
                } ?: ArrayList()
        
        // This local val shadows the item field until the end of the method; the code below uses
        // this.item to reach the field. A missing name is sent as an empty string.
        val item = EditorItem(
            itemType!!,
            name ?: "",
            desc,
            lat?.toFloat(),
            lon?.toFloat(),
            address,
            catVal,
            email,
            phone,
            photosBase64,
            filesBase64,
            paymentInfo = paymentInfo,
            smsInfo = smsInfo,
            endDate = endDate,
        )
        val editItem = item.toEditorItemRequestContainer(OneSignalUtils.getId())
        // The loading state stays until the first response reaches one of the observers below.
        this.w.showLoading()
        
        // A response counts as a success only when its errorCode is null: the action word is
        // toasted and the screen goes back. Otherwise the code and message are toasted and the
        // form stays open for another try.
        fun handleSuccessResponse(responseBody: EditorSingleItemResponse, action: String) {
            val errorCode = responseBody.errorCode
            if (errorCode == null) {
                toast("Úspěšně $action")
                activity?.onBackPressed()
            } else {
                val errorMsg = responseBody.message
                toast("ERROR: $errorCode ($errorMsg)")
            }
        }
        
        // This checks the field, not the local item, which never has an id. An existing id means
        // update; no id means create.
        if (this.item?.id == null) {
            CityguideClient.editorInstance.createItem(
                sectionSlug ?: "",
                editItem
            )
                .observe(this) {
                    when (it) {
                        is ApiSuccessResponse -> handleSuccessResponse(it.body, "vytvořeno")
                        is ApiErrorResponse -> toast(it.errorMessage)
                        else -> toast("Neznámá chyba")
                    }
                    // Loading is hidden for success, API error and unknown result alike, so the
                    // form becomes usable again.
                    this.w.hideLoading()
                }
        } else {
            // The update call is keyed by the item id and also carries OneSignalUtils.getId(),
            // which the create request carries only inside the container.
            CityguideClient.editorInstance.updateItem(
                this.item?.id!!,
                OneSignalUtils.getId(),
                editItem
            )
                .observe(this) {
                    when (it) {
                        is ApiSuccessResponse -> handleSuccessResponse(it.body, "upraveno")
                        is ApiErrorResponse -> toast(it.errorMessage)
                        else -> toast("Neznámá chyba")
                    }
                    this.w.hideLoading()
                }
        }
        
    }
    
    /**
     * The whole file is read into memory. NO_WRAP produces one line with no breaks. Base64 turns
     * every 3 bytes into 4 characters, so a 300 KB file becomes a string of about 400 KB.
     */
    fun convertToBase64(attachment: File): String {
        return Base64.encodeToString(attachment.readBytes(), Base64.NO_WRAP)
    }
    
    /**
     * The model is replaced as a whole with widgets built from current state. updateSendButton
     * runs afterwards so the enabled state matches the new widgets.
     */
    override fun showData() {
        val updateModel = MyDynamicWidgetListModel()
        updateModel.addAll(getWidgetsByType())
        this.w.adapter?.updateData(updateModel)
        updateSendButton()
    }
    
    /**
     * POPTAVKA, NABIDKA and DOBROVOLNICTVI share one layout and SBIRKA has another. Any other
     * type, or null, gives an empty form.
     */
    fun getWidgetsByType(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        return when (itemType) {
            ItemType.POPTAVKA, ItemType.NABIDKA, ItemType.DOBROVOLNICTVI -> getInquryOfferWidgets()
            ItemType.SBIRKA -> getCollectionsEventWidgets()
            else -> emptyList()
        }
    }
    
    /**
     * Fields follow a fixed order: sold switch, name, description, email, phone, category,
     * location, photos, files and send button. In edit mode every field appears. In read-only mode
     * a field appears only when the item has a non-blank value for it.
     */
    fun getInquryOfferWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val widgets = ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        
        // The sold switch exists only for an existing item in edit mode, because changeState needs
        // the item's id.
        if (editMode && item != null) {
            widgets.add(getSoldWidget(KEY_SOLD))
            widgets.add(getSeparatorWidget())
        }
        
        // This read-only branch and the edit branch build the same widget; they differ only in
        // when it is added.
        if (!editMode && item?.title.isNullOrBlank().not()) {
            widgets.add(
                getEditTextWidget(
                    key = KEY_NAME,
                    hint = "Název",
                    textFromItem = item?.title,
                    required = true
                )
            )
        } else if (editMode) {
            widgets.add(
                getEditTextWidget(
                    key = KEY_NAME,
                    hint = "Název",
                    textFromItem = item?.title,
                    required = true
                )
            )
        }
        
        if (!editMode && item?.description.isNullOrBlank().not()) {
            widgets.add(
                getEditTextWidget(
                    key = KEY_DESCRIPTION,
                    hint = "Popis",
                    textFromItem = item?.description,
                    required = false
                )
            )
        } else if (editMode) {
            widgets.add(
                getEditTextWidget(
                    key = KEY_DESCRIPTION,
                    hint = "Popis",
                    textFromItem = item?.description,
                    required = false
                )
            )
        }
        
        if (!editMode && item?.email.isNullOrBlank().not()) {
            widgets.add(
                getEmailWidget(
                    key = KEY_EMAIL,
                    textFromItem = item?.email
                )
            )
        } else if (editMode) {
            widgets.add(
                getEmailWidget(
                    key = KEY_EMAIL,
                    textFromItem = item?.email
                )
            )
        }
        
        if (!editMode && item?.phone.isNullOrBlank().not()) {
            widgets.add(
                getPhoneWidget(
                    key = KEY_PHONE,
                    textFromItem = item?.phone
                )
            )
        } else if (editMode) {
            widgets.add(
                getPhoneWidget(
                    key = KEY_PHONE,
                    textFromItem = item?.phone
                )
            )
        }
        
        // This reduces to: edit mode, or a non-blank item category. The picker also needs
        // sectionCategories to be set.
        if ((!editMode && item?.category.isNullOrBlank()).not() || editMode) {
            if (sectionCategories != null) {
                // TreeMap orders the picker by category key; keys "b" and "a" are listed as "a",
                // then "b".
                var sortMap: Map<String, String> = sectionCategories!!.toMutableMap()
                var treeMap = TreeMap(sortMap)
                widgets.add(
                    getCategoryWidget(
                        key = KEY_CATEGORY,
                        title = "Kategorie",
                        categories = treeMap,
                        textFromItem = item?.category
                    )
                )
            }
        }
        
        if (editMode) {
            widgets.add(getSeparatorWidget())
        }
        
        // In read-only mode the location is shown only when the item has both a latitude and a
        // longitude.
        if (!editMode && item?.latitude != null && item?.longitude != null) {
            widgets.add(getWhereWidget(KEY_WHERE))
        } else if (editMode) {
            widgets.add(getWhereWidget(KEY_WHERE))
        }
        
        // Photo slots come before file slots. Each group numbers its slots from 0, and the group's
        // id prefix keeps the ids distinct.
        widgets.addAll(getPickerWidgets())
        widgets.addAll(getFileWigets())
        
        if (editMode) {
            widgets.add(getSendButton { sendData() })
        }
        
        return widgets
    }
    
    /**
     * This layout has the same text fields, location, photos and files as the inquiry layout. It
     * adds DMS and QR payment sections, and has no sold switch, category or separators.
     */
    fun getCollectionsEventWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val widgets = ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        
        if (!editMode && item?.title.isNullOrBlank().not()) {
            widgets.add(
                getEditTextWidget(
                    key = KEY_NAME,
                    hint = "Název",
                    textFromItem = item?.title,
                    required = true
                )
            )
        } else if (editMode) {
            widgets.add(
                getEditTextWidget(
                    key = KEY_NAME,
                    hint = "Název",
                    textFromItem = item?.title,
                    required = true
                )
            )
        }
        
        if (!editMode && item?.description.isNullOrBlank().not()) {
            widgets.add(
                getEditTextWidget(
                    key = KEY_DESCRIPTION,
                    hint = "Popis",
                    textFromItem = item?.description,
                    required = false
                )
            )
        } else if (editMode) {
            widgets.add(
                getEditTextWidget(
                    key = KEY_DESCRIPTION,
                    hint = "Popis",
                    textFromItem = item?.description,
                    required = false
                )
            )
        }
        
        if (!editMode && item?.email.isNullOrBlank().not()) {
            widgets.add(
                getEmailWidget(
                    key = KEY_EMAIL,
                    textFromItem = item?.email
                )
            )
        } else if (editMode) {
            widgets.add(
                getEmailWidget(
                    key = KEY_EMAIL,
                    textFromItem = item?.email
                )
            )
        }
        
        if (!editMode && item?.phone.isNullOrBlank().not()) {
            widgets.add(
                getPhoneWidget(
                    key = KEY_PHONE,
                    textFromItem = item?.phone
                )
            )
        } else if (editMode) {
            widgets.add(
                getPhoneWidget(
                    key = KEY_PHONE,
                    textFromItem = item?.phone
                )
            )
        }
        
        if (!editMode && item?.latitude != null && item?.longitude != null) {
            widgets.add(getWhereWidget(KEY_WHERE))
        } else if (editMode) {
            widgets.add(getWhereWidget(KEY_WHERE))
        }
        
        widgets.addAll(getPickerWidgets())
        widgets.addAll(getFileWigets())
        
        // In read-only mode the DMS section appears only when the item has SMS info. In edit mode
        // it always appears, so the values can be entered.
        if (!editMode && item?.smsInfo != null) {
            widgets.addAll(getDmsWidgets(item?.smsInfo))
        } else if (editMode) {
            widgets.addAll(getDmsWidgets(item?.smsInfo))
        }
        
        // The same rule applies to the QR payment section and the item's payment info.
        if (!editMode && item?.paymentInfo != null) {
            widgets.addAll(getQrCodeWidgets(item?.paymentInfo))
        } else if (editMode) {
            widgets.addAll(getQrCodeWidgets(item?.paymentInfo))
        }
        
        if (editMode) {
            widgets.add(getSendButton { sendData() })
        }
        
        return widgets
    }
    
    /**
     * The switch is not read by sendData. Each toggle is stored under the key and sent to the
     * server at once through changeState.
     */
    fun getSoldWidget(key: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val isSoldStatus =
            item?.sellStatus?.let { it.value == SellStatus.SOLD.value } ?: false
        val soldWigdet = SwitchWidget(key).apply {
            // The title comes from EditorItem.getSoldForType for the item's type, with a fixed
            // fallback text.
            title = EditorItem.getSoldForType(item?.type) ?: "Ukončeno"
            paddingLeftPx = 28.dp
            // The containsKey guard is needed because getBoolean defaults to false, which would
            // hide a sold status taken from the item.
            checked = savedInstanceState?.takeIf { it.containsKey(key) }
                ?.getBoolean(key) ?: isSoldStatus
            backgroundColor = sectionColor
            onCheckedChange = {
                savedInstanceState?.putBoolean(key, it)
                changeState(it)
            }
        }
        // Each factory casts its widget to the common type so it fits into one list.
        return soldWigdet as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * The text is the fragment's address. AddressResultReceiver.showResult later finds this widget
     * by its key and replaces the text after geocoding. In edit mode a tap opens the location
     * picker.
     */
    open fun getWhereWidget(
        key: String,
        showLocation: Boolean = false,
        backroundColor: Int = appContext.getETColor(R.color.transparent)
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val whereWidget = EditTextWidget(key).apply {
            hint = appContext.getString(R.string.where_kutils)
            textValue = this@EditorItemFragment.address
            paddingBottomPx = 0.dp
            isEditable = editMode
            isClickable = true
            setOnClickListener(if (editMode) ({ showLocationPicker() }) else null)
            bgColor = backroundColor
        }
        return whereWidget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * Text in savedInstanceState wins over the item's value. Every edit is written back under the
     * key and re-checks the send button, so fields marked required enable or disable it as the
     * user types.
     */
    fun getEditTextWidget(
        key: String,
        hint: String,
        textFromItem: String?,
        required: Boolean = false
    ):
            MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val nameWidget = EditTextWidget(key).apply {
            this.hint = hint
            isEditable = editMode
            // Because the saved text is read first, a rebuild after a photo or file pick keeps the
            // user's edits instead of restoring the item's text.
            textValue = savedInstanceState?.getString(key) ?: textFromItem
            paddingBottomPx = 0.dp
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(title: String, valid: Boolean) {
                    savedInstanceState?.putString(key, title)
                    updateSendButton()
                }
            }
            this.required = required
            validator = validator
            // IME_ACTION_NEXT moves focus to the following field.
            inputTypeEditText = InputType.TYPE_CLASS_TEXT
            imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        }
        return nameWidget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * This builds a thin divider. The height of 1.5 dp is converted to pixels and truncated to
     * Int.
     */
    fun getSeparatorWidget(): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val navigationMenuDivider = SpaceWidget().apply {
            heightPx = 1.5.dp.toInt()
            marginLeftPx = 16.dp
            marginRightPx = 16.dp
            backgroundColor =
                appContext.getETColor(R.color.grayDelimiter)
        }
        return navigationMenuDivider as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * In edit mode this builds a picker over the sorted categories. In read-only mode it builds
     * plain text with no key, so lookups by KEY_CATEGORY in sendData and onSaveInstanceState do
     * not find it.
     */
    open fun getCategoryWidget(
        key: String,
        title: String,
        categories: TreeMap<String, String>,
        textFromItem: String?,
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        var widget: MyDynamicWidget<*>? = null
        if (editMode) {
            widget = TextPickerWidget<String>(key).apply {
                
                this.title = title
                texts = categories
                // A selection kept in savedInstanceState wins over the item's category.
                selectedItem = savedInstanceState?.getString(key)
                paddingLeftPx = 24.dp
                paddingRightPx = 24.dp
                paddingBottomPx = 0.dp
                // The picked value is stored under the key at once, so a rebuild keeps the
                // selection.
                setOnSelected {
                    savedInstanceState?.putString(key, it)
                }
                // The item's category is used only when nothing was saved. It becomes the
                // selection only when it appears among the picker's values; otherwise the
                // selection becomes an empty string.
                if (textFromItem != null && selectedItem == null) {
                    val key =
                        categories.values.firstOrNull { it == textFromItem }.takeIf { it != null }
                            ?: ""
                    selectedItem = key
                }
            }
        } else {
            widget = EditTextWidget().apply {
                hint = title
                isEditable = this@EditorItemFragment.editMode
                textValue = savedInstanceState?.getString(key) ?: textFromItem
            }
        }
        return widget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * An email field is valid when empty or when it matches Patterns.EMAIL_ADDRESS. Edits are
     * stored, but since the field is not required they do not re-check the send button.
     */
    fun getEmailWidget(key: String, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val emailWidget = EditTextWidget(key).apply {
            hint = appContext.getString(R.string.email_sender_kutils)
            isEditable = editMode
            textValue = savedInstanceState?.getString(key) ?: textFromItem
            paddingBottomPx = 0.dp
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    savedInstanceState?.putString(key, textNew)
                }
            }
            validator = { it.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(it).matches() }
            inputTypeEditText =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        }
        return emailWidget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * The amount becomes text through Float.toString, so 250.0 is shown as "250.0". With no
     * payment info, the field starts empty.
     */
    fun getQrCodeWidgets(info: PaymentInfo?): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        return listOf(
            getTitleWidget("QR Platba"),
            getBankCodeWidget(KEY_QR_BANK, info?.account),
            getCostWidget(KEY_QR_COST, info?.amount?.toString() ?: ""),
        )
    }
    
    /**
     * Unlike the text, email and phone fields, its empty delegate stores nothing in
     * savedInstanceState. Its text reaches the bundle only through onSaveInstanceState.
     */
    fun getBankCodeWidget(
        key: String,
        account: String?
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val bankWidget = EditTextWidget(key).apply {
            hint = "Číslo účtu/kód banky"
            textValue = savedInstanceState?.getString(key) ?: account
            isEditable = editMode
            paddingBottomPx = 0.dp
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                }
            }
            imeOptionsEditText = EditorInfo.IME_ACTION_NONE
        }
        return bankWidget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * The section holds a title, a phone field with tightened padding and a message field. The
     * message field is not required, so it does not gate the send button.
     */
    fun getDmsWidgets(info: SMSInfo?): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        return listOf(
            getTitleWidget("DMS"),
            getPhoneWidget(
                KEY_DMS_PHONE,
                info?.phone
            ).apply {
                paddingTopPx = 4.dp
                paddingBottomPx = 0.dp
            },
            getEditTextWidget(
                KEY_DMS_MESSAGE,
                "Text zprávy",
                info?.text
            )
        )
    }
    
    /**
     * The bottom padding is set in raw pixels as 0, so no dp conversion is needed.
     */
    fun getTitleWidget(title: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val titleVal = TextWidget().apply {
            text = title
            typeface = Typeface.BOLD
            paddingBottomPx = 0
        }
        return titleVal as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * The number input class offers digits to the user. Its empty delegate, like the bank field's,
     * keeps no edits in savedInstanceState.
     */
    fun getCostWidget(
        key: String,
        textFromItem: String?
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val costWidget = EditTextWidget(key).apply {
            hint = "Částka v Kč"
            textValue = savedInstanceState?.getString(key) ?: textFromItem
            isEditable = editMode
            paddingBottomPx = 0.dp
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                }
            }
            inputTypeEditText = InputType.TYPE_CLASS_NUMBER
            imeOptionsEditText = EditorInfo.IME_ACTION_NONE
        }
        return costWidget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * A phone field is valid when empty or when it matches Patterns.PHONE.
     */
    fun getPhoneWidget(
        key: String,
        textFromItem: String?
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val phoneWidget = EditTextWidget(key).apply {
            hint = "Telefonní číslo"
            textValue = savedInstanceState?.getString(key) ?: textFromItem
            isEditable = editMode
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(text: String, valid: Boolean) {
                    savedInstanceState?.putString(key, text)
                }
            }
            validator = { it.isEmpty() || Patterns.PHONE.matcher(it).matches() }
            inputTypeEditText = InputType.TYPE_CLASS_PHONE
            imeOptionsEditText = EditorInfo.IME_ACTION_NONE
        }
        return phoneWidget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * The text starts only from savedInstanceState, never from the item. One Calendar instance
     * belongs to this widget, so later taps open the picker on the last chosen date. The dates are
     * formatted with FMT_DD_M_YYYY, for example a day in March written as day, month and
     * four-digit year.
     */
    open fun getWhenWidget(
        key: String,
        hint: String
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val cal = Calendar.getInstance()
        val endCalendarWidget = EditTextWidget(key).apply {
            this.hint = hint
            textValue = savedInstanceState?.getString(key)
            paddingBottomPx = 0.dp
            isEditable = editMode
            isClickable = editMode
            // The listener is set in both modes; isClickable follows editMode.
            setOnClickListener {
                // Start the picker from the previously chosen date, if any
                savedInstanceState?.getString(key)?.toDate(FormatterUtils.FMT_DD_M_YYYY)?.let {
                    cal.time = it
                }
                DatePickerDialog(
                    requireContext(),
                    { _, year, month, dayOfMonth ->
                        cal.set(Calendar.YEAR, year)
                        // Calendar months are zero-based in both the picker callback and
                        // Calendar.MONTH, so the value passes through unchanged.
                        cal.set(Calendar.MONTH, month)
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        // The live widget is found again by key because showData may have replaced
                        // the instance this listener was created on.
                        val whenWidget =
                            w.adapter?.model?.firstOrNull { it.getIdString() == key } as? EditTextWidget
                        whenWidget?.textValue = cal.time.toString(FormatterUtils.FMT_DD_M_YYYY)
                        whenWidget?.let { w.adapter?.updateWidget(it) }
                    },
                    cal[Calendar.YEAR],
                    cal[Calendar.MONTH],
                    cal[Calendar.DAY_OF_MONTH]
                ).show()
            }
        }
        return endCalendarWidget as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * Each KEY_* string serves as both a widget id and a saved-state key. This is how restored
     * values find their widgets and how sendData finds its fields.
     */
    companion object {
        const val BUNDLE_EDITOR_ITEM_TYPE = "BUNDLE_EDITOR_ITEM_TYPE"
        const val BUNDLE_EDITOR_ITEM = "BUNDLE_EDITOR_ITEM"
        const val BUNDLE_SECTION_SLUG = "BUNDLE_SECTION_SLUG"
        const val BUNDLE_SECTION_CATEGORIES = "BUNDLE_SECTION_CATEGORIES"
        
        /**
         * onSaveInstanceState stores editMode under this key.
         */
        const val KEY_EDIT_MODE = "KEY_EDIT_MODE"
        const val KEY_NAME = "KEY_NAME"
        const val KEY_DESCRIPTION = "KEY_DESCRIPTION"
        const val KEY_CATEGORY = "KEY_CATEGORY"
        const val KEY_EMAIL = "KEY_EMAIL"
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_SOLD = "KEY_SOLD"
        const val KEY_DMS_PHONE = "KEY_DMS_PHONE"
        const val KEY_DMS_MESSAGE = "KEY_DMS_MESSAGE"
        const val KEY_QR_BANK = "KEY_QR_BANK"
        const val KEY_QR_COST = "KEY_QR_COST"
        const val KEY_WHEN = "KEY_WHEN"
        
        const val KEY_WHERE = "KEY_WHERE"
        
        const val KEY_LAT = "KEY_LAT"
        const val KEY_LON = "KEY_LON"
        const val KEY_ADDRESS = "KEY_ADDRESS"
        const val KEY_PICKED_IMAGE = "KEY_PICKED_IMAGE"
        const val KEY_PICKED_FILE = "KEY_PICKED_FILE"
        /**
         * These two keys are also the id prefixes of photo and file slots, such as
         * "KEY_FILES_PATHS_0". sendData selects slots with startsWith.
         */
        const val KEY_IMAGE_PICKER_PATHS = "KEY_IMAGE_PICKER_PATHS"
        const val KEY_FILES_PATHS = "KEY_FILES_PATHS"
        
        /**
         * This request code marks PDF picker results in onActivityResult. Every other request code
         * goes to pickerHelper.
         */
        const val RC_FILE = 11221
        
        /**
         * This creates the fragment for editing an existing item; the type comes from the item. No
         * section slug is passed, since only createItem uses one.
         */
        fun newInstance(item: EditorItem, categories: HashMap<String, String>?): EditorItemFragment {
            return EditorItemFragment().apply {
                arguments = bundleOf(
                    BUNDLE_EDITOR_ITEM to item,
                    BUNDLE_SECTION_CATEGORIES to categories
                )
            }
        }
        
        /**
         * This creates the fragment for a new item of the given type in the section identified by
         * sectionSlug.
         */
        fun newInstance(
            itemType: ItemType,
            sectionSlug: String,
            categories: HashMap<String, String>?
        ): EditorItemFragment {
            return EditorItemFragment().apply {
                arguments = bundleOf(
                    BUNDLE_EDITOR_ITEM_TYPE to itemType,
                    BUNDLE_SECTION_SLUG to sectionSlug,
                    BUNDLE_SECTION_CATEGORIES to categories
                )
            }
        }
    }
    
    /**
     * The first emitted value is handled: only a success without an errorCode shows the toast and
     * goes back; a refusal is shown and the screen stays. -1 stands for a missing item id, but the
     * switch is only built when an item exists.
     */
    fun changeState(sold: Boolean) {
        // The status is sent the moment the switch changes, separately from sendData. Checked maps
        // to SellStatus.SOLD.value and unchecked to SellStatus.AVAILABLE.value.
        CityguideClient.editorInstance.changeSellStatus(item?.id ?: -1, OneSignalUtils.getId(), if (sold) SellStatus.SOLD.value  else SellStatus.AVAILABLE.value)
            .observeOnce {
                if (it is ApiSuccessResponse && it.body.errorCode == null) {
                    appContext.toast("Stav byl úspěšně změněn")
                    activity?.onBackPressed()
                } else {
                    appContext.toast((it as? ApiErrorResponse)?.errorMessage ?: "Stav se nepodařilo změnit")
                }
            }
    }
    
    /**
     * Remote attachments that were not removed take slots 0 to r-1, local files take r onward, and
     * edit mode adds one empty slot at the end. For example, with 2 attachments, 1 of them
     * removed, and 1 local file, the slots are remote 0, local 1 and empty 2.
     */
    fun getFileWigets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        var widgetsList = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        var key = 0
        item?.attachments?.forEach {
            val uri = Uri.parse(it.url)
            if (removedPdfUrls.contains(it.url).not()) {
                widgetsList.add(
                    getFileWidget("${KEY_FILES_PATHS}_$key", key++, uri, it.name ?: "priloha.pdf")
                )
            }
        }
        for (a in filesPickerPaths) {
            widgetsList.add(getFileWidget("${KEY_FILES_PATHS}_$key", key++, a, null))
        }
        if (editMode) {
            widgetsList.add(
                getFileWidget(
                    "${KEY_FILES_PATHS}_$key",
                    key,
                    null,
                    null
                )
            )
        }
        
        return widgetsList
    }
    
    /**
     * A filled slot in edit mode gets a close button. Any slot in edit mode opens the PDF picker
     * on tap, and the slot index travels through filePickedKey.
     */
    fun getFileWidget(
        key: String,
        index: Int,
        uri: Uri? = null,
        name: String? = null
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return FileWidget(key).apply {
            this.setUri(uri)
            this.setName(name)
            paddingBottomPx = 0.dp
            hint = "Přidejte přílohu"
            setOnCloseClickListener(if (uri != null && editMode) {
                {
                    if (!uri.toString().startsWith("http")) {
                        // Locally picked files are indexed after the remote attachments
                        filesPickerPaths.removeAt(index - (item?.attachments?.size ?: 0) + removedPdfUrls.size)
                    } else {
                        // A closed remote attachment is only hidden by URL. From then on it is
                        // neither shown nor sent.
                        removedPdfUrls.add(uri.toString())
                    }
                    this@EditorItemFragment.showData()
                }
            } else null)
            setOnClickListener(if (editMode) {
                {
                    filePickedKey = index
                    // The result comes back in onActivityResult under RC_FILE.
                    this@EditorItemFragment.startActivityForResult(IntentUtils.selectPdf(), RC_FILE)
                }
            } else null)
        } as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * Photo slots are numbered like file slots: visible remote photos by URL, then local paths,
     * then one empty add slot in edit mode.
     */
    fun getPickerWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        var widgetsList = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        var key = 0
        item?.photos?.forEach {
            if (removedImageUrls.contains(it.url).not()) {
                widgetsList.add(
                    getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_$key", key++, null, it.url)
                )
            }
        }
        for (a in imagePickerPaths) {
            widgetsList.add(getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_$key", key++, a))
        }
        if (editMode) {
            widgetsList.add(
                getPickerWidget(
                    "${KEY_IMAGE_PICKER_PATHS}_$key",
                    key,
                    null,
                    null
                )
            )
        }
        
        return widgetsList
    }
    
    fun getSendButton(send: () -> Unit): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return RoundedButtonWidget().apply {
            fillColor = appContext?.let {
                it.getThemeColor(R.attr.colorPrimary)
            }
            textColor =
                appContext.getETColor(R.color.white)
            heightPx = 50.dp
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            roundRadiusPx = 30f.dp
            paddingBottomPx = 24.dp
            setOnClickListener {
                send()
            }
            text = appContext.getString(R.string.send_kutils)
        } as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    fun getPickerWidget(
        key: String,
        index: Int,
        path: String? = null,
        url: String? = null
    ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return ImagePickWidget2(idString = key).apply {
            // Delete is offered only for a filled slot in edit mode.
            showDelete = editMode && (path != null || url != null)
            btnOnClick = if (editMode) {
                android.view.View.OnClickListener {
                    // The slot is recorded before the selector opens, so onImagesChosen knows
                    // which slot to replace or append to.
                    pickedKey = index
                    addPhotoSelector()
                }
            } else {
                null
            }
            paddingBottomPx = 0.dp
            // Everything except dataClick is handled by EditorPickerDelegate for this widget and
            // index. A tap on the data area opens the selector only for the empty slot.
            delegate = object : IImagePicker2Delegate by EditorPickerDelegate(this, this@EditorItemFragment, index) {
                override fun dataClick() {
                    if (path == null && url == null) {
                        addPhotoSelector()
                        pickedKey = index
                    }
                }
            }
            imagePath = path
            imageUrl = url
        } as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
    }
    
    /**
     * Choice 0 picks from the gallery; any other choice uses the camera.
     */
    private fun addPhotoSelector() {
        activity?.selector(
            appContext.getString(R.string.select_photo_kutils),
            listOf(
                appContext.getString(R.string.gallery_kutils),
                appContext.getString(R.string.camera_kutils),
            )
        ) { _, i ->
            if (i == 0) {
                pickImageGallery()
            } else {
                pickImageCamera()
            }
        }
    }
    
    /**
     * This sends the coordinates to FetchAddressIntentService together with resultReceiver; the
     * answer arrives in AddressResultReceiver. It returns early when the fragment is not attached.
     */
    private fun startIntentService(lat: Double, lng: Double) {
        if (activity == null) {
            return
        }
        val intent = Intent(activity, FetchAddressIntentService::class.java)
        intent.putExtra("cz.jalmevel.cityguide.locationaddress.RECEIVER", resultReceiver)
        val location = Location("").also {
            it.latitude = lat
            it.longitude = lng
        }
        intent.putExtra(
            "cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA",
            location
        )
        activity?.startService(intent)
    }
    
    /**
     * It is an inner class so it can write the fragment's address and update the where widget.
     * Result code 0 takes the returned address. Any other code logs the returned message and falls
     * back to coordinates.
     */
    inner class AddressResultReceiver(handler: Handler) :
        ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            if (resultCode == 0) {
                showResult(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            } else {
                showResult(null)
                Timber.e(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))
            }
        }
        
        fun showResult(toDisplay: String? = null) {
            // A blank or missing address becomes the coordinates, so lat 1.5 and lon 2.25 are
            // shown as "1.5 , 2.25".
            val toDisplay = if (toDisplay.isNullOrBlank()) {
                "${lat} , ${lon}"
            } else {
                toDisplay
            }
            
            // The field is updated first, so the next rebuild and onSaveInstanceState see the new
            // address.
            address = toDisplay
            val whereText = w.adapter?.model?.firstOrNull { it.getIdString() == KEY_WHERE } as? EditTextWidget
            whereText?.run {
                textValue = address
            }
            // Setting textValue alone does not redraw the row; updateWidget refreshes it.
            whereText?.let { w.adapter?.updateWidget(it) }
        }
    }
    
    /**
     * The picker opens at the current coordinates. It is added to the back stack, so onBackPressed
     * pops it instead of leaving the editor.
     */
    fun showLocationPicker() {
        val fragment =
            LocationPickerFragment.newInstance(
                lat,
                lon
            )
        // The child is added over R.id.containerCoordinatorLayout rather than replacing it, so the
        // form keeps its state underneath.
        childFragmentManager.beginTransaction()
            .add(R.id.containerCoordinatorLayout, fragment)
            .addToBackStack(null)
            .commit()
    }
    
    /**
     * EasyPermissions calls this method again once request 1005 is granted, so the gallery pick
     * resumes. The code passed to requestPermissions must match the annotation.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        if (activity == null) {
            return
        }
        val perms =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            else
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupGalleryPicker()
            // The gallery mode is set up before picking, because the same helper also serves the
            // camera.
            pickerHelper.pickGallery()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this,
                appContext.getString(R.string.perms_req_storage_kutils),
                1005,  *perms
            )
        }
    }
    
    /**
     * Request 1004 is the camera flow and is re-run the same way after the grant.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        if (activity == null) {
            return
        }
        val perms =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                // Below API 33 the camera flow also asks for WRITE_EXTERNAL_STORAGE; from API 33
                // it asks for READ_MEDIA_IMAGES.
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this,
                appContext.getString(R.string.perms_req_storage_camera_kutils),
                1004, *perms
            )
        }
    }
    
    /**
     * For RC_FILE the picked Uri replaces the file of the slot at filePickedKey, or is appended
     * from the empty slot. Slots count the remote attachments shown before the local files: a
     * replaced remote one is removed, and the new file comes after the local ones. Example: with
     * 1 remote and 2 local files, slot 2 replaces the second local file and slot 3 appends. A
     * cancelled pick has no data, and nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == RC_FILE) {
            val uri = resultData?.data
            filePickedKey.lets(uri) { slot, it ->
                val remote = item?.attachments?.filter { a -> !removedPdfUrls.contains(a.url) }.orEmpty()
                remote.getOrNull(slot)?.url?.let { url -> removedPdfUrls.add(url) }
                // A replaced remote attachment is appended after the local files. A local slot
                // maps to its index in filesPickerPaths.
                val key = if (slot < remote.size) filesPickerPaths.size else slot - remote.size
                // The empty slot maps to key == size, so nothing is removed and the new Uri is
                // appended.
                if (filesPickerPaths.size > key) {
                    filesPickerPaths.removeAt(key)
                }
                filesPickerPaths.add(key, it)
                showData()
            }
        } else {
            // Camera and gallery results go through the helper, which reports to the
            // ImagePickerCallback set in onCreate.
            pickerHelper.handleOnActivityResult(requestCode, resultCode, resultData)
        }
    }
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This restores the picker helper state that onSaveInstanceState saved with
        // pickerHelper.saveInstanceState.
        pickerHelper.loadInstanceState(savedInstanceState)
    }
    
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    
    }
    
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial leads to the settings dialog. A plain denial leaves the form
        // unchanged.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(appContext.getString(R.string.permanently_denied_kutils))
                .setRationale(appContext.getString(R.string.permanently_denied_defect_text_kutils))
                .build()
                .show()
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // EasyPermissions dispatches the result to onPermissionsGranted, onPermissionsDenied and
        // the @AfterPermissionGranted methods.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }
    
    /**
     * Current widget values are copied into outState under the keys the factories read. After
     * recreation, onCreate turns this bundle into the field and the widgets pre-fill from it. Lat
     * and lon are written only when non-null, which pairs with the containsKey checks in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_NAME,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_DESCRIPTION } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_DESCRIPTION,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_CATEGORY } as? TextPickerWidget<*>)?.selectedItem?.let {
            // A selection that is not a String is stored as null.
            outState.putString(
                KEY_CATEGORY,
                it as? String
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_WHEN } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_WHEN,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_DMS_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_DMS_PHONE,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_DMS_MESSAGE,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_QR_COST } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_QR_COST,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_QR_BANK } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_QR_BANK,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_PHONE,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(
                KEY_EMAIL,
                it
            )
        }
        (w.adapter?.model?.firstOrNull { it.getIdString() == KEY_SOLD } as? SwitchWidget)?.run {
            // The switch state is saved as a Boolean. getSoldWidget reads it through its
            // containsKey check, so it wins over the item's status.
            outState.putBoolean(
                KEY_SOLD,
                this.checked
            )
        }
        lat?.let { outState.putDouble(KEY_LAT, it) }
        lon?.let { outState.putDouble(KEY_LON, it) }
        address?.let { outState.putString(KEY_ADDRESS, it) }
        // The lists are stored as Serializable. onCreate reads them back with the matching casts.
        outState.putSerializable(KEY_IMAGE_PICKER_PATHS, imagePickerPaths)
        outState.putSerializable(KEY_FILES_PATHS, filesPickerPaths)
        pickedKey?.let { outState.putInt(KEY_PICKED_IMAGE, it) }
        filePickedKey?.let { outState.putInt(KEY_PICKED_FILE, it) }
        outState.putBoolean(KEY_EDIT_MODE, editMode)
        super.onSaveInstanceState(outState)
    }
    
    /**
     * The send button is enabled when every required EditTextWidget has non-empty text; with no
     * required fields, all() is true. Only the first RoundedButtonWidget is updated.
     */
    fun updateSendButton() {
        val isAllOk = this.w.adapter?.model?.filterIsInstance<EditTextWidget>()
            ?.filter { it.required }?.all { it.textValue.isNullOrEmpty().not() } ?: true
        val sendButton =
            this.w.adapter?.model?.filterIsInstance<RoundedButtonWidget>()?.firstOrNull()
        sendButton?.setEnable(isAllOk)
        sendButton?.let {
            // The update is deferred with post, so the adapter is not notified while the
            // RecyclerView may be laying out. That matters because this runs from text-change
            // callbacks and from showData.
            this.w.recyclerView?.post {
                this.w.adapter?.updateWidget(sendButton)
            }
        }
    }
    
    /**
     * Both values are stored even when null. The address lookup starts only when both are present.
     */
    override fun locationPicked(lat: Double?, lon: Double?) {
        this.lat = lat
        this.lon = lon
        lat.lets(lon) { la, lo ->
            startIntentService(la, lo)
        }
    }
    
    /**
     * The child location picker calls this when it closes, which rebuilds this fragment's
     * navigation and title.
     */
    override fun back() {
        activity?.let {
            prepareNavigation(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
