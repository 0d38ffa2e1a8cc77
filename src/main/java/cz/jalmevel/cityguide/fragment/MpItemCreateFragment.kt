/*
 * Builds an editable form for creating or editing one MPItem, and submits it through
 * MPItemsRepository as a create or an edit request. The widget list is rebuilt from scratch by
 * showData whenever state changes. getWidgets chooses fields from the BasicConf available params,
 * and typed text survives rebuilds because each field writes into and reads from the
 * savedInstanceState bundle. Location comes from LocationLiveData or a child
 * LocationPickerFragment, and FetchAddressIntentService turns it into an address that
 * AddressResultReceiver delivers. Images arrive through EternalPickerHelper and GPX files through
 * onActivityResult; both are tracked as remote URLs marked removed plus local paths. onCreate must
 * prepare pickerHelper and state before the base class runs, and onActivityCreated then adds the
 * send FAB that updateSendButton toggles.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.livedata.LocationLiveData
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.Location
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MPParamsType
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.cityguide.model.MpFile
import cz.jalmevel.cityguide.model.MpParent
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.widget.FileWidget
import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import org.jetbrains.anko.selector
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

/**
 * Receives permission results through EasyPermissions. As ILocationPickerFragment it gets
 * locationPicked and back from the child LocationPickerFragment that showLocationPicker adds.
 */
class MpItemCreateFragment : BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks,
    ILocationPickerFragment {

    /**
     * Slot index of the file widget last tapped. onActivityResult uses it to decide whether the
     * returned GPX replaces a slot or is appended.
     */
    var filePickedKey: Int? = null
    /**
     * Local paths of picked images. They are shown after the visible remote images and saved to
     * the bundle as a serializable list.
     */
    var imagePickerPaths = ArrayList<String>()
    /**
     * URLs of the item's remote images the user deleted. They are hidden from the gallery and
     * subtracted when slot numbers are turned into local indexes.
     */
    var removedImageUrls = HashSet<String>()
    /**
     * URLs of remote attachments the user deleted or replaced. sendData filters them out of
     * item.attachments, and they shift the index arithmetic in getFileWidget.
     */
    var removedPdfUrls = HashSet<String>()
    /**
     * URIs of locally picked GPX files. Their content is only read, through the content resolver,
     * when sendData runs.
     */
    var filesPickerPaths = ArrayList<Uri>()
    /**
     * When false, widgets are read-only, no empty picker slots are added, close and click
     * listeners are null and addFab does nothing.
     */
    var editMode = true

    /**
     * The item being edited, taken from arguments in onCreate. A fresh MPItem keeps a null id,
     * which makes sendData call createItem instead of editItem.
     */
    var item: MPItem = MPItem()
    var itemType: ItemType? = null
    /**
     * Never null after onCreate. It serves as a live store of field texts keyed by widget key: the
     * text widgets read their initial value from it and write every change back, so rebuilds by
     * showData keep what was typed.
     */
    var savedInstanceState: Bundle? = null
    var basicConf: BasicConf? = null
    var filterConf: FilterConf? = null
    var sectionSlug: String? = null
    var sectionCategories: HashMap<String, String>? = null
    /**
     * lat and lon hold the chosen coordinates. A null lat makes showData start a device location
     * lookup, and address holds the text that the reverse geocoding produced.
     */
    var lat: Double? = null
    var lon: Double? = null
    var address: String? = null
    /**
     * Assigned in onCreate before super.onCreate. Later onActivityCreated, onActivityResult and
     * onSaveInstanceState use it.
     */
    lateinit var pickerHelper: EternalPickerHelper
    /**
     * Slot index of the image widget last tapped, which is read when the picker callback delivers
     * an image.
     */
    var pickedKey: Int? = null
    var fab: FloatingActionButton? = null

    /**
     * Created on first use by startIntentService. The no-argument Handler binds to the looper of
     * that thread, so address results are delivered there.
     */
    private val resultReceiver: AddressResultReceiver by lazy {
        AddressResultReceiver(Handler())
    }

    companion object {

        /**
         * Create-mode factory. It stores the section slug but no MP_ITEM, so item stays blank with
         * a null id.
         */
        fun newInstance(
            filterConf: FilterConf,
            slugName: String,
            title: String,
            basicConf: BasicConf?
        ): MpItemCreateFragment {
            return MpItemCreateFragment().apply {
                val args = Bundle()
                args.putParcelable(BASIC_CONF, basicConf)
                args.putParcelable(FILTER_CONF, filterConf)
                args.putString(BUNDLE_SECTION_SLUG, slugName)
                args.putString(SECTION_TITLE, title)
                arguments = args

            }
        }

        /**
         * Edit-mode factory. It stores the item but no slug, so sendData takes the slug from
         * item.parent.
         */
        fun newInstance(
            item: MPItem,
            filterConf: FilterConf?,
            basicConf: BasicConf?,
            title: String
        ): MpItemCreateFragment {
            return MpItemCreateFragment().apply {
                val args = Bundle()
                args.putParcelable(BASIC_CONF, basicConf)
                args.putParcelable(FILTER_CONF, filterConf)
                args.putParcelable(MP_ITEM, item)
                args.putString(SECTION_TITLE, title)
                arguments = args
            }
        }

        /**
         * The KEY_ values double as widget idStrings and as bundle keys. KEY_IMAGE_PICKER_PATHS
         * and KEY_FILES_PATHS also prefix numbered slot keys such as KEY_IMAGE_PICKER_PATHS_0.
         */
        const val MP_ITEM = "MP_ITEM"
        const val BUNDLE_EDITOR_ITEM_TYPE = "BUNDLE_EDITOR_ITEM_TYPE"
        const val BUNDLE_EDITOR_ITEM = "BUNDLE_EDITOR_ITEM"
        const val BUNDLE_SECTION_SLUG = "BUNDLE_SECTION_SLUG"
        const val BUNDLE_SECTION_CATEGORIES = "BUNDLE_SECTION_CATEGORIES"

        const val KEY_DESCRIPTION = "KEY_DESCRIPTION"
        const val KEY_NAME = "KEY_NAME"
        const val KEY_CATEGORY = "KEY_CATEGORY"
        const val KEY_SOLD = "KEY_SOLD"
        const val KEY_PRICE = "KEY_PRICE"
        const val KEY_WHERE = "KEY_WHERE"
        const val KEY_WHEN = "KEY_WHEN"
        const val KEY_QR_COST = "KEY_QR_COST"
        const val KEY_QR_BANK = "KEY_QR_BANK"
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_EMAIL = "KEY_EMAIL"
        const val KEY_CONTACT_NAME = "KEY_CONTACT_NAME"
        const val KEY_CONTACT_PHONE_NUMBER = "KEY_CONTACT_PHONE_NUMBER"
        const val KEY_CONTACT_EMAIL = "KEY_CONTACT_EMAIL"
        const val KEY_DMS_PHONE = "KEY_DMS_PHONE"
        const val KEY_DMS_MESSAGE = "KEY_DMS_MESSAGE"

        const val KEY_IMAGE_PICKER_PATHS = "KEY_IMAGE_PICKER_PATHS"
        const val KEY_FILES_PATHS = "KEY_FILES_PATHS"
        const val KEY_PICKED_IMAGE = "KEY_PICKED_IMAGE"
        const val KEY_PICKED_FILE = "KEY_PICKED_FILE"
        const val KEY_FILTER_CAT = "KEY_FILTER_CAT"
        const val KEY_EDIT_MODE= "KEY_EDIT_MODE"
        const val KEY_LAT = "KEY_LAT"
        const val KEY_LON = "KEY_LON"
        const val KEY_ADDRESS = "KEY_ADDRESS"

        /**
         * Request code that tells GPX file results apart from image picker results in
         * onActivityResult.
         */
        const val RC_FILE = 11221
        const val BASIC_CONF = "BASIC_CONF"
        const val FILTER_CONF = "FILTER_CONF"
        const val SECTION_TITLE = "SECTION_TITLE"
    }

    /**
     * Replaces filterConf and refreshes only the category widget's text, instead of rebuilding the
     * whole list.
     */
    fun cattegoriesChoosen(filterConf: FilterConf) {
        this.filterConf = filterConf
        val widget = w.adapter?.model?.find { it.idString == KEY_FILTER_CAT } as? EditTextWidget?
        widget?.textValue = getTextFromFilterConf(filterConf)
        widget?.let { w.adapter?.updateWidget(it) }
    }

    /**
     * Joins the names of checked main categories and checked subcategories with ", ", in category
     * order. A checked sub is listed even when its main is unchecked. Example: main A checked with
     * sub a1 checked, then main B unchecked with sub b1 checked, gives "A, a1, b1". Nothing
     * checked gives an empty string.
     */
    fun getTextFromFilterConf(filterConf: FilterConf): String {
        var text = ""
        filterConf.categories?.forEach {
            if (it.main?.checked == true) {
                if (text != "") {
                    text += ", "
                }
                text += it.main?.name
            }
            it.subCategories?.forEach {
                if (it.checked) {
                    if (text != "") {
                        text += ", "
                    }
                    text += it.name
                }
            }
        }
        return text
    }

    /**
     * Order matters here: item is read from arguments first, because the category pre-check and
     * the lat, lon and address fallbacks all read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // An empty Bundle is substituted so that the text delegates always have somewhere to
        // write. The restore checks below use the parameter, which stays null on a fresh start.
        this.savedInstanceState = savedInstanceState ?: Bundle()

        this.arguments?.getParcelable<MPItem>(MP_ITEM)?.let {
            this.item = it
        }
        // A filterConf saved by onSaveInstanceState takes priority and keeps the user's choices.
        // restored records whether that happened.
        filterConf = savedInstanceState?.getParcelable(FILTER_CONF)
        val restored = filterConf != null
        basicConf = arguments?.getParcelable(BASIC_CONF)


        // On a fresh start the argument conf is cleared first, so that only the item's own
        // categories end up checked by the next block.
        if(filterConf==null){
            filterConf = arguments?.getParcelable(FILTER_CONF)
            //uncheck all
            filterConf?.categories?.forEach {
                it.main?.checked = false;
                it.subCategories?.forEach {
                    it.checked = false;
                }
            }
        }

        // check the categories the item already belongs to, unless the user's choice was restored
        if (!restored) filterConf?.categories?.forEach {
            // A category is checked when its id appears in item.categories. For example,
            // item.categories of ["12"] checks only the main or sub whose id is "12".
            if (item.categories?.contains(it.main?.id) == true) {
                it.main?.checked = true
            }
            it.subCategories?.forEach {
                if (item.categories?.contains(it.id) == true) {
                    it.checked = true
                }
            }
        }

        sectionSlug = arguments?.getString(BUNDLE_SECTION_SLUG)

        sectionCategories = arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES) as? HashMap<String, String>
        // Picked images and files are restored from the bundle. Without saved state both start as
        // empty lists.
        imagePickerPaths = savedInstanceState?.getSerializable(KEY_IMAGE_PICKER_PATHS) as? ArrayList<String> ?: ArrayList<String>()
        filesPickerPaths = savedInstanceState?.getSerializable(KEY_FILES_PATHS) as? ArrayList<Uri> ?: ArrayList<Uri>()
        // getInt returns 0 for a key that is missing from a non-null bundle, so these slots are
        // null only when there is no saved state at all.
        pickedKey = savedInstanceState?.getInt(KEY_PICKED_IMAGE)
        filePickedKey = savedInstanceState?.getInt(KEY_PICKED_FILE)

        // containsKey is needed because getDouble would return 0.0 for a missing key.
        // onSaveInstanceState writes the key only for a non-null value, so otherwise the item's
        // stored location is used.
        lat = if (savedInstanceState?.containsKey(KEY_LAT) == true) {
            savedInstanceState.getDouble(KEY_LAT)
        } else {
            item.location?.latitude
        }
        lon = if (savedInstanceState?.containsKey(KEY_LON) == true) {
            savedInstanceState.getDouble(KEY_LON)
        } else {
            item.location?.longitude
        }

        // The saved address wins, then the place stored on the item's location.
        address = savedInstanceState?.getString(KEY_ADDRESS) ?: item.location?.place

        pickerHelper = EternalPickerHelper(
            this,
            object : ImagePickerCallback {
                override fun onImagesChosen(chosenImages: List<ChosenImage>?) {
                    // The callback runs only when both the slot and the first chosen image's path
                    // are non-null; any further chosen images are ignored. Example: 3 remote
                    // images with 1 removed leaves 2 visible, so tapping slot 2 passes local index
                    // 0 and the empty slot after one local image passes index 1. The rebuilt list
                    // then shows the result.
                    lets(pickedKey, chosenImages?.firstOrNull()?.originalPath) { slot, path ->
                        // The slot counts the remote images shown before the local ones.
                        MpItemCreateFragmentImagesChosen(this@MpItemCreateFragment)(slot - (item.images?.count { !removedImageUrls.contains(it.url) } ?: 0), path)
                    }
                    showData()
                }

                // Picker errors change no state and show nothing.
                override fun onError(message: String?) {
                }
            }
        )

        super.onCreate(savedInstanceState)
    }

    /**
     * Shows the toolbar with the section colour and the title from arguments, and hides the bottom
     * navigation. back() calls this again after the location picker closes.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.showToolbar(
            sectionColor,
            arguments?.getString(SECTION_TITLE)?:"",
            true
        )
        (activity as? MainActivity)?.handleBottomNavigation(false)

    }

    /**
     * Returns true only when the child back stack is empty. Otherwise it pops the top child, such
     * as the LocationPickerFragment added by showLocationPicker, and returns false.
     */
    override fun onBackPressed(): Boolean {

        return when {
            childFragmentManager.backStackEntryCount < 1 -> {
                true
            }
            else -> {
                childFragmentManager.popBackStack()
                false
            }
        }
    }

    /**
     * Reads the current values straight from the adapter's widgets by key. A field whose widget
     * was not built yields null.
     */
    fun sendData() {
        val name = (w.adapter?.model?.find { it.idString == KEY_NAME } as? EditTextWidget?)?.textValue
        val desc = (w.adapter?.model?.find { it.idString == KEY_DESCRIPTION} as? EditTextWidget?)?.textValue
        val contactName = (w.adapter?.model?.find { it.idString == KEY_CONTACT_NAME  } as? EditTextWidget?)?.textValue
        val contactPhoneNumber = (w.adapter?.model?.find { it.idString == KEY_CONTACT_PHONE_NUMBER } as? EditTextWidget?)?.textValue
        val contactEmail = (w.adapter?.model?.find { it.idString == KEY_CONTACT_EMAIL } as? EditTextWidget?)?.textValue
        val price = (w.adapter?.model?.find { it.idString == KEY_PRICE  } as? EditTextWidget?)?.textValue



        // Images are collected in display order. A widget with a local path is sent as base64
        // content with the file name, and a widget with only a URL is matched against the item's
        // remote images and sent by id and URL.
        val photosBase64 = ArrayList<MpFile>()
        val photos = w.adapter?.model?.filter { it.idString.startsWith(KEY_IMAGE_PICKER_PATHS) }
        photos?.forEach {
            val path = (it as? ImagePickWidget2?)?.imagePath

            if (path != null) {
                val file = File(path)
                val base64 = convertToBase64(file)
                photosBase64.add(MpFile(base64 = base64, name = file.name))
            } else {
                val url = (it as? ImagePickWidget2?)?.imageUrl
                this.item.images?.find {
                    it.url == url
                }?.let {
                    photosBase64.add(MpFile(id = it.id, url=url, name = it.name))
                }
            }
        }

        // A fresh MPItem is built instead of changing this.item. Fields not set below keep the
        // defaults of MPItem(), and an empty slug is sent when neither source gives one.
        val item = MPItem()
        item.id = this.item.id
        // Items opened through the edit newInstance carry no slug: they keep the slug of their parent.
        item.parent = MpParent(slug = this.arguments?.getString(BUNDLE_SECTION_SLUG) ?: this.item.parent?.slug ?: "")
        item.title = name
        item.text = desc ?: ""
        // A location is sent only when the WHERE param is available; otherwise item.location keeps
        // its default.
        if(this.basicConf?.availableParams?.contains(MPParamsType.WHERE) == true) {
            item.location =
                Location(
                    longitude = lon,
                    latitude = lat,
                    place = address,
                )


        }

        // Ids of every checked main category and subcategory are collected, and null ids are
        // skipped. Without a category list, item.categories keeps its default.
        if (filterConf?.categories != null) {
            val codes = ArrayList<String>()
            filterConf?.categories?.forEach {
                if (it.main?.checked == true) {
                    it.main?.id?.let { codes.add(it) }
                }
                it.subCategories?.forEach {
                    if (it.checked) {
                        it.id?.let { codes.add(it) }
                    }
                }
            }
            item.categories = codes
        }

        item.price = price?.toDoubleOrNull()

        item.images = photosBase64
        // GPX files: the kept remote ones by id and url, the picked ones as base64 content.
        item.attachments = this.item.attachments.orEmpty().filter { !removedPdfUrls.contains(it.url) }.map { MpFile(id = it.id, url = it.url, name = it.name) } +
            filesPickerPaths.mapNotNull { uri -> requireContext().contentResolver.openInputStream(uri)?.use { MpFile(name = uri.lastPathSegment, base64 = android.util.Base64.encodeToString(it.readBytes(), android.util.Base64.NO_WRAP)) } }

        // A contact is sent only with a non-blank email. The name and phone travel with it, and
        // otherwise contacts keep their default.
        if(!contactEmail.isNullOrBlank()) {
            item.contacts = listOf( MpContact(
                emails = listOf(contactEmail),
                name = contactName,
                phones = contactPhoneNumber?.let { listOf(it) }   ,

            )
            )
        }

        // The spinner shown here is hidden again by handleSuccessResponse once a non-LOADING
        // status arrives.
        w.showLoading()

        // A null id selects create and any id selects edit. The action word passed along appears
        // in the success toast.
        if (item.id == null) {
            MPItemsRepository.createItem(item)?.observeOnceWhenFinished(viewLifecycleOwner){ response ->
                handleSuccessResponse(response, "vytvořeno")
            }
        } else {
            MPItemsRepository.editItem(item)?.observeOnceWhenFinished(viewLifecycleOwner){ response ->
                handleSuccessResponse(response, "upraveno")
            }
        }
    }

    /**
     * LOADING keeps the spinner and waits. Success needs both Status.SUCCESS and a body with no
     * errorCode; the returned item then goes to a parent implementing IItemChangedDelegate, and
     * without such a parent the activity's back handling runs. Any other outcome toasts the code
     * and message, which read "null" when absent, e.g. "ERROR: null (null)".
     */
    private fun handleSuccessResponse(response: Resource<MPItemResponse>, action: String) {
        if (response.status == Status.LOADING) {
            w.showLoading()
            return
        } else {
            w.hideLoading()
            if(response.status == Status.SUCCESS && response.data?.errorCode == null) {
                this.toast("Úspěšně $action")
                (parentFragment as? IItemChangedDelegate)?.changed(response.data?.item) ?: activity?.onBackPressed()
            } else {
                this.toast("ERROR: ${response.data?.errorCode} (${response.data?.message})")
            }

        }

    }

    /**
     * Reads the whole file into memory. NO_WRAP keeps the base64 output on a single line, without
     * line breaks.
     */
    fun convertToBase64(attachment: File): String {
        val bytes: ByteArray = attachment.readBytes()
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    }

    /**
     * Rebuilds every widget from the fields on each call, so any change to lat, the picked lists
     * or the removed sets appears only after this runs. It ends by re-evaluating the send button.
     */
    public override fun showData() {
        if (lat == null) {
            handleLocation()
        }

        val listModel = MyDynamicWidgetListModel();
        listModel.addAll(getWidgets());
        w.adapter?.updateData(listModel);
        updateSendButton()
    }

    @AfterPermissionGranted(1003)
    fun handleLocation() {
        if (EasyPermissions.hasPermissions(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) &&
            EasyPermissions.hasPermissions(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            locationLiveData()
        } else {
            EasyPermissions.requestPermissions(
                this, getAppContext().getString(cz.jalmevel.et_kutils.R.string.perms_req_location_kutils),
                1003, Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * observeOnce takes only the first emission, and the location is its second component.
     */
    fun locationLiveData() {
        observeOnce(LocationLiveData(this.requireActivity())) { (_, location) ->
            handleRecievedLocation(location)
        }
    }

    /**
     * A null location leaves lat null, so the next showData tries again.
     */
    open fun handleRecievedLocation(loc: android.location.Location?) {
        if (loc != null) {
            lat = loc.latitude
            lon = loc.longitude

            getPlaceName()
        }
    }

    /**
     * The fields are copied to locals for the null checks. Without a Geocoder no lookup starts and
     * address keeps its value.
     */
    private fun getPlaceName() {
        val lat = lat
        val lon = lon
        if (lat != null && lon != null) {
            if (!Geocoder.isPresent()) {
                return
            }
            startIntentService(lat, lon)
        }
    }

    /**
     * Does nothing without a filterConf or while a dialog tagged dialog_category already exists,
     * so repeated taps open only one dialog.
     */
    fun showCategoryDialogPicker() {
        filterConf?.let{
            val ft = childFragmentManager.beginTransaction()
            val prev = childFragmentManager.findFragmentByTag("dialog_category")
            if (prev != null) {
                return
            }
            val newFragment = MpCategoryPickerDialog.newInstance(it)
            newFragment.show(ft, "dialog_category")
        }



    }

    /**
     * Order of fields: title, description, categories, where, gallery, GPX files, contacts, then
     * an 80 dp spacer. With a null basicConf only the spacer is returned. Outside editMode the
     * where, gallery and GPX blocks appear only when the item has both coordinates.
     */
    fun getWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val list = ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        basicConf?.let {
            if (it.availableParams?.contains(MPParamsType.TITLE) == true) {
                list.add(getEditTextWidget(KEY_NAME, "Název", item.title, basicConf?.isParamRequired(MPParamsType.TITLE) ?: false))
            }

            if (it.availableParams?.contains(MPParamsType.DESCRIPTION) == true) {
                list.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item.text ?: item.textHtml, basicConf?.isParamRequired(MPParamsType.DESCRIPTION) ?: false))
            }

            if(it.availableParams?.contains(MPParamsType.CATEGORIES) == true && filterConf != null) {
                list.add(getFilterCatWidget(
                    KEY_FILTER_CAT,
                    getAppContext().getETColor(
                        R.color.transparent),
                    basicConf?.isParamRequired(MPParamsType.CATEGORIES) == true
                ))

                // The price field sits inside the categories branch, so it appears only when
                // categories are available and filterConf is non-null.
                if(it.availableParams?.contains(MPParamsType.PRICE) == true) {
                    // The cast holds because getEditTextWidget builds an EditTextWidget. The
                    // numeric decimal input type is set on it before it is added.
                    getEditTextWidget(KEY_PRICE, "Cena v Kč", item.price?.toString(), basicConf?.isParamRequired(MPParamsType.PRICE) == true ).apply {
                        val model = this as EditTextWidget
                        model.setInputTypeEditText(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        list.add(model)
                    }
                }


            }

            if(it.availableParams?.contains(MPParamsType.WHERE) == true){
                if (editMode) {
                    list.add(
                        getWhereWidget(
                            KEY_WHERE, backroundColor = getAppContext().getETColor(R.color.transparent),
                            required = basicConf?.isParamRequired(MPParamsType.WHERE) == true
                        )
                    )
                } else if (!(item?.location?.latitude == null ||item?.location?.longitude == null) ){
                    list.add(
                        getWhereWidget(
                            KEY_WHERE, backroundColor = getAppContext().getETColor(R.color.transparent),
                            required = basicConf?.isParamRequired(MPParamsType.WHERE) == true
                        )
                    )
                }
            }


            if(it.availableParams?.contains(MPParamsType.GALLERY) == true) {
                if (editMode) {
                    list.addAll(getPickerWidgets())
                } else if (!(item?.location?.latitude == null ||item?.location?.longitude == null) ){
                    list.addAll(getPickerWidgets())
                }
            }

            if(it.availableParams?.contains(MPParamsType.GPX_FILE) == true) {
                if (editMode) {
                    list.addAll(getFileWigets())
                } else if (!(item?.location?.latitude == null ||item?.location?.longitude == null) ){
                    list.addAll(getFileWigets())
                }
            }

            if (it.availableParams?.contains(MPParamsType.CONTACTS) == true) {
                // Contacts show in editMode, or read-only when the item has contacts. The name and
                // email fall back to the signed-in account's values, and the name is always
                // required.
                if (editMode || item.contacts?.isNotEmpty() == true) {
                    list.add(getEditTextWidget(KEY_CONTACT_NAME, "Jméno zadavatele",    item.contacts?.firstOrNull()?.name ?: FirebaseAuthUtils.getName(), true))
                    list.add(getEditTextWidget(KEY_CONTACT_PHONE_NUMBER, "Telefonní číslo", item.contacts?.firstOrNull()?.phones?.firstOrNull(), false))
                    list.add(getEmailWidget(KEY_CONTACT_EMAIL, item.contacts?.firstOrNull()?.emails?.firstOrNull()?: FirebaseAuthUtils.getEmail(), it.isParamRequired(MPParamsType.CONTACTS) == true))
                }
            }

        }

        list.add(SpaceWidget().also { it.heightPx = 80.dp })

        return list
    }

    /**
     * Like getEditTextWidget, but with an email validator and an email input type.
     * updateSendButton separately requires a valid address for KEY_CONTACT_EMAIL.
     */
    fun getEmailWidget(key: String, textFromItem: String?, required: Boolean = false): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return EditTextWidget(key).also {
            it.hint = getAppContext().getString(cz.jalmevel.et_kutils.R.string.email_sender_kutils)
            it.isEditable = this.editMode
            it.textValue = this.savedInstanceState?.getString(key) ?: textFromItem
            it.paddingBottomPx = 0.dp
            it.setTextChangedDelegate(object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    this@MpItemCreateFragment.savedInstanceState?.putString(key, textNew)
                    updateSendButton()
                }
            })
            it.validator = { text -> ValidatorUtil.isEmailValid(text ?: "") }
            it.required = required
            it.inputTypeEditText = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            it.imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        }
    }



    /**
     * Slot keys are numbered without gaps: visible remote attachments first, then local files,
     * then one empty slot in editMode. Example: 2 attachments with 1 removed and 1 local file
     * gives _0 remote, _1 local and _2 empty. Each slot's index equals its key number.
     */
    fun getFileWigets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val list = ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        var key = 0;
        this.item.attachments?.forEach {
            val uri = Uri.parse(it.url)
            if (!removedPdfUrls.contains(it.url)) {
                val widget = getFileWidget("${KEY_FILES_PATHS}_${key}", key, uri, it.name ?: "priloha.pdf")
                list.add(widget)
                key++
            }
        }
        filesPickerPaths.forEach {
            val widget = getFileWidget("${KEY_FILES_PATHS}_${key}", key, it, null)
            list.add(widget)
            key++
        }
        if(this.editMode) {
            val emptyFileWidget = getFileWidget("${KEY_FILES_PATHS}_${key}", key, null, null)
            list.add(emptyFileWidget)
        }
        return list
    }

    /**
     * Only filled slots in editMode get a close listener. An http URI marks a remote attachment as
     * removed, while any other URI removes a local file at index minus the attachment count plus
     * the removed count. Example: 3 attachments with 1 removed means slot 2 removes local index 2
     * − 3 + 1 = 0. Tapping a slot records its index and opens the GPX chooser.
     */
    fun getFileWidget(key: String, index: Int, uri: Uri? = null, name: String? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>{
        return FileWidget(key).also {
            it.uri = uri
            it.name = name
            it.paddingBottomPx = 0.dp
            it.hint = "Přidejte přílohu GPX"
            it.setOnCloseClickListener(if(uri == null || editMode == false) null else View.OnClickListener {
                if (uri.toString().startsWith("http")) {
                    removedPdfUrls.add(uri.toString())
                } else {
                    filesPickerPaths.removeAt(index - (this.item.attachments?.size ?: 0) + removedPdfUrls.size)
                }
                showData()
            })
            it.setOnClickListener(
                if (editMode == false) null else View.OnClickListener {
                this.filePickedKey = index
                startActivityForResult(IntentUtils.selectGpx(), RC_FILE)
            })

        }
    }

    /**
     * Same numbering as getFileWigets: visible remote images, then local paths, then an empty slot
     * in editMode.
     */
    fun getPickerWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val list = ArrayList<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        var key = 0;
        this.item.images?.forEach {
            if (!removedImageUrls.contains(it.url)) {
                val widget = getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_${key}", key, null, it.url)
                list.add(widget)
                key++
            }
        }
        imagePickerPaths.forEach {
            val widget = getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_${key}", key, it, null)
            list.add(widget)
            key++
        }
        if(this.editMode) {
            val emptyPickerWidget = getPickerWidget("${KEY_IMAGE_PICKER_PATHS}_${key}", key, null, null)
            list.add(emptyPickerWidget)
        }
        return list
    }

    /**
     * Delete is offered only on filled slots in editMode. A local image is removed by its path
     * value and a remote one by adding its URL to removedImageUrls, and the list is then rebuilt.
     * Tapping stores the slot in pickedKey before the source choice.
     */
    fun getPickerWidget(key: String, index: Int, path: String? = null, url: String? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
       return ImagePickWidget2(idString = key).also {
           it.showDelete = this.editMode && (path != null || url != null)
           it.btnOnClick =
               if (editMode == false) null else View.OnClickListener {
                   this.pickedKey = index
                   addPhotoSelector()
               }
           it.paddingBottomPx = 0.dp
           it.delegate = object : IImagePicker2Delegate {
               override fun onDelete(url: String?) {
                   if (path != null) {
                       imagePickerPaths.remove(path)
                   } else {
                       removedImageUrls.add(url ?: "")
                   }
                   showData()
               }

               override fun onClick(path: String?, url: String?) {

               }
           }

           it.imagePath = path
           it.imageUrl = url
       }
    }

    /**
     * The text is derived from filterConf, not from savedInstanceState. In editMode a tap opens
     * the category dialog.
     */
    open fun getFilterCatWidget(key: String, backroundColor: Int = getAppContext().getETColor(R.color.transparent), required: Boolean): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return EditTextWidget(key).also {
            it.hint = "Kategorie"
            it.textValue = filterConf?.let { conf -> getTextFromFilterConf(conf) }
            it.paddingBottomPx = 0.dp
            it.required = required
            it.isEditable = editMode
            it.setTextChangedDelegate(object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    updateSendButton()
                }
            })

            it.isClickable = true
            it.setOnClickListener(if(editMode) View.OnClickListener { showCategoryDialogPicker() } else null)
            it.setBgColor(backroundColor)

        }
    }

    /**
     * The text comes from the address field. In editMode a tap opens the location picker and hides
     * the FAB, and locationPicked shows it again through updateSendButton.
     */
    open fun getWhereWidget(key: String, showLocation: Boolean = false, backroundColor: Int = getAppContext().getETColor(R.color.transparent), required: Boolean): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return EditTextWidget(key).also {
            it.hint = getAppContext().getString(R.string.where_kutils)
            it.textValue = address
            it.paddingBottomPx = 0.dp
            it.isEditable = editMode
            it.isClickable = true
            it.required = required
            it.setTextChangedDelegate(object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    updateSendButton()
                }
            })

            it.setOnClickListener(if(editMode)  View.OnClickListener { showLocationPicker(); fab?.hide(); }else null)

            it.setBgColor(backroundColor)

        }
    }

    /**
     * A value saved under the key wins over the item's value. Each change is written back under
     * the same key and re-checks the send button.
     */
    fun getEditTextWidget(key: String, hint: String, textFromItem: String?, required: Boolean = false): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return EditTextWidget(key).also {
            it.hint = hint
            it.isEditable = this.editMode
            it.textValue = this.savedInstanceState?.getString(key) ?: textFromItem
            it.paddingBottomPx = 0.dp
            it.setTextChangedDelegate(object : IEditTextDelegate {
                override fun afterTextChanged(title: String, valid: Boolean) {
                    this@MpItemCreateFragment.savedInstanceState?.putString(key, title)
                    updateSendButton()
                }
            })

            it.required = required
            it.validator = it.validator
            it.inputTypeEditText = InputType.TYPE_CLASS_TEXT
            it.imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        }
    }

    /**
     * Choice 0 picks from the gallery; any other choice uses the camera.
     */
    private fun addPhotoSelector() {
        activity?.selector(
            getAppContext().getString(R.string.select_photo_kutils),
            listOf(
                getAppContext().getString(R.string.gallery_kutils),
                getAppContext().getString(R.string.camera_kutils)
            )
        ) { _, i: Int ->
            when (i) {
                0 -> pickImageGallery()
                else -> pickImageCamera()
            }
        }
    }

    /**
     * Adds the picker on top of the form inside the coordinator container, starting at the current
     * coordinates, which may be null. Because it is on the back stack, onBackPressed pops it.
     */
    fun showLocationPicker() {
        childFragmentManager
            .beginTransaction()
            .add(
                R.id.containerCoordinatorLayout,
                LocationPickerFragment.newInstance(lat, lon)
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * Sends the receiver and a Location with an empty provider name that carries the coordinates.
     * The extra keys must match those read by FetchAddressIntentService. Nothing starts while the
     * fragment has no activity.
     */
    private fun startIntentService(lat: Double, lng: Double) {
        activity?.let{activity -> Intent(activity, FetchAddressIntentService::class.java).apply {
            putExtra("cz.jalmevel.cityguide.locationaddress.RECEIVER", resultReceiver)
            putExtra("cz.jalmevel.cityguide.locationaddress.LOCATION_DATA_EXTRA", android.location.Location("").apply {
                latitude= lat
                longitude= lng
            })
        }
            .let {
                activity.startService(it)
            }
        }

    }

    /**
     * Below Android 13 (TIRAMISU) gallery access needs READ_EXTERNAL_STORAGE, and from 13 on it
     * needs READ_MEDIA_IMAGES. After a grant, code 1005 re-runs this method.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {

        activity ?: return
        val perms = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)

        when {
            EasyPermissions.hasPermissions(requireActivity(), *perms)  -> {
                pickerHelper.setupGalleryPicker()
                pickerHelper.pickGallery()
            }
            else -> EasyPermissions.requestPermissions(
                this,
                getAppContext().getString(R.string.perms_req_storage_kutils),
                1005,
                *perms
            )
        }
    }

    /**
     * The camera also needs storage or media access, chosen by SDK level as for the gallery. After
     * a grant, code 1004 re-runs this method.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        activity ?: return
        val perms = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        when {
            EasyPermissions.hasPermissions(requireActivity(), *perms) -> {
                pickerHelper.setupCameraPicker()
                pickerHelper.pickCamera()
            }
            else -> EasyPermissions.requestPermissions(
                this,
                getAppContext().getString(R.string.perms_req_storage_camera_kutils),
                1004,
                *perms
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The file of the picked slot is replaced; the empty slot appends. Slots count the remote
        // attachments shown before the local files: a replaced remote one is removed, and the new
        // file comes after the local ones.
        if (requestCode == RC_FILE) {
            val uri = data?.data
            val slot = this.filePickedKey
            if (uri != null && slot != null) {
                // Example with 2 visible remote attachments and 1 local file. Slot 0 hides that
                // remote file and appends at key 1. Slot 2 gives key 0, so the local file is
                // removed and the new one inserted there. Slot 3 gives key 1 and appends.
                val remote = item.attachments?.filter { !removedPdfUrls.contains(it.url) }.orEmpty()
                remote.getOrNull(slot)?.url?.let { removedPdfUrls.add(it) }
                val key = if (slot < remote.size) filesPickerPaths.size else slot - remote.size
                if (filesPickerPaths.size > key) {
                    filesPickerPaths.removeAt(key)
                }
                filesPickerPaths.add(key, uri)
                showData()
            }
        } else {
            // Any other request code goes to the picker helper, which ends in the
            // ImagePickerCallback set up in onCreate.
            pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * The picker state is restored, and the FAB is added now that the view exists. The send button
     * starts in the state of the restored fields.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        pickerHelper.loadInstanceState(savedInstanceState)
        addFab(requireContext())
        updateSendButton()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

    }

    /**
     * Only a permanent denial leads to the settings dialog; other denials stay silent.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(getAppContext().getString(R.string.permanently_denied_kutils))
                .setRationale(getAppContext().getString(R.string.permanently_denied_defect_text_kutils))
                .build()
                .show()
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Field texts are saved under their widget keys, the same keys the text widgets read from
     * savedInstanceState on restore. Only widgets present in the model are written. Coordinates
     * and address are written only when non-null, matching the containsKey checks in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)

        filterConf?.let {
            outState.putParcelable(FILTER_CONF, it)
        }

        (w.adapter?.model?.find { it.idString == KEY_SOLD } as? SwitchWidget?)?.let { outState.putBoolean(KEY_SOLD, it.checked) }

        (w.adapter?.model?.find { it.idString == KEY_PRICE } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_PRICE, it) }

        (w.adapter?.model?.find { it.idString == KEY_EMAIL } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_EMAIL, it) }
        (w.adapter?.model?.find { it.idString == KEY_CONTACT_EMAIL } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_CONTACT_EMAIL, it) }
        (w.adapter?.model?.find { it.idString == KEY_CONTACT_NAME } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_CONTACT_NAME, it) }
        (w.adapter?.model?.find { it.idString == KEY_CONTACT_PHONE_NUMBER } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_CONTACT_PHONE_NUMBER, it) }
        (w.adapter?.model?.find { it.idString == KEY_PHONE } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_PHONE, it) }
        (w.adapter?.model?.find { it.idString == KEY_NAME  } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_NAME, it) }
        (w.adapter?.model?.find { it.idString == KEY_DESCRIPTION } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_DESCRIPTION, it) }
        ((w.adapter?.model?.find { it.idString == KEY_CATEGORY } as? TextPickerWidget<*>?)?.selectedItem as String?)?.let { outState.putString(KEY_CATEGORY, it) }
        (w.adapter?.model?.find { it.idString == KEY_WHEN } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_WHEN, it) }
        (w.adapter?.model?.find { it.idString == KEY_DMS_PHONE } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_DMS_PHONE, it) }
        (w.adapter?.model?.find { it.idString == KEY_DMS_MESSAGE } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_DMS_MESSAGE, it) }
        (w.adapter?.model?.find { it.idString == KEY_QR_COST } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_QR_COST, it) }
        (w.adapter?.model?.find { it.idString == KEY_QR_BANK } as? EditTextWidget?)?.textValue?.let { outState.putString(KEY_QR_BANK, it) }

        lat?.let { outState.putDouble(KEY_LAT, it) }
        lon?.let { outState.putDouble(KEY_LON, it) }
        address?.let { outState.putString(KEY_ADDRESS, it) }

        outState.putSerializable(KEY_IMAGE_PICKER_PATHS, imagePickerPaths)
        outState.putSerializable(KEY_FILES_PATHS, filesPickerPaths)
        pickedKey?.let { outState.putInt(KEY_PICKED_IMAGE, it) }
        filePickedKey?.let { outState.putInt(KEY_PICKED_FILE, it) }

        outState.putBoolean(KEY_EDIT_MODE, editMode)


        super.onSaveInstanceState(outState)

    }

    /**
     * Only in editMode. A FAB whose parent differs from the current container is discarded and
     * rebuilt. It is inflated without a root, and addView then gives it the parent's default
     * layout params, which are adjusted to bottom-right with 16 dp margins. A tap sends the data.
     */
    fun addFab(context: Context) {

        if (this.editMode == false) {
            return
        }

        val parentView = (view?.findViewById(R.id.containerCoordinatorLayout) as CoordinatorLayout?)

        if(fab?.parent != parentView) {
            fab = null
        }

        if (fab == null) {
            val rootView = LayoutInflater.from(context).inflate(R.layout.layout_fab_add, null)
            fab = rootView as? FloatingActionButton
            parentView?.addView(fab)

            val params = fab?.layoutParams as? CoordinatorLayout.LayoutParams

            params?.gravity = Gravity.BOTTOM or Gravity.RIGHT
            params?.bottomMargin = 16.dp
            params?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.leftMargin = DisplayUtils.dpToPx(16f).toInt()

            params?.width = CoordinatorLayout.LayoutParams.WRAP_CONTENT;
            params?.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;

            fab?.layoutParams = params
            fab?.setImageResource(R.drawable.icon_send_2)
            fab?.setOnClickListener {
                sendData()
            }
            fab?.visibility = View.VISIBLE
        }
    }

    /**
     * Only required EditTextWidgets count: the contact email must be a valid email and the others
     * non-empty. Without a model the result is true. Example: an empty required name hides and
     * disables the FAB.
     */
    fun updateSendButton() {
        val isAllOk = w.adapter?.model?.filterIsInstance<EditTextWidget>()?.filter { it.required }?.all {
            if (it.idString == KEY_CONTACT_EMAIL) {
                ValidatorUtil.isEmailValid(it.textValue ?: "")
            } else {
                it.textValue.isNullOrEmpty() == false
            }
        } ?: true

        if (isAllOk) {
            fab?.show()
        } else {
            fab?.hide()

        }
        fab?.isEnabled = isAllOk
    }

    /**
     * Inner so that it can set address and update the where widget. Result code 0 carries the
     * address, and any other code is logged while the coordinates are shown instead.
     */
    inner class AddressResultReceiver(handler: Handler) :  ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            if(resultCode == 0){

                val str = resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY")

                showResult(str)

            } else {
                showResult()

                Timber.e(resultData?.getString("cz.jalmevel.cityguide.locationaddress.RESULT_DATA_KEY"))


            }
        }

        /**
         * A null or blank result falls back to the coordinates, so lat 50.08 and lon 14.42 give
         * "50.08 , 14.42". Only the where widget is refreshed.
         */
        fun showResult(toDisplay: String? = null) {
            address = if (toDisplay == null || toDisplay.isNullOrBlank()) {
                "$lat , $lon"
            } else {
                toDisplay
            }

            val addressWidget = w.adapter?.model?.find { it.idString == KEY_WHERE } as? EditTextWidget?
            addressWidget?.textValue = address
            addressWidget?.let { w.adapter?.updateWidget(it) }

        }
    }

    /**
     * updateSendButton runs before the coordinates change, re-showing the FAB hidden on opening
     * the picker when the required fields pass. The where text changes only after the geocoding
     * result arrives, and no lookup starts unless both values are non-null.
     */
    override fun locationPicked(lat: Double?, lon: Double?) {
        updateSendButton()
        this.lat = lat
        this.lon = lon

        lets(lat, lon) { lat, lon -> startIntentService(lat, lon) }

        (activity as? MainActivity)?.showToolbar(
            sectionColor,
            arguments?.getString(SECTION_TITLE) ?: "",
            true
        )
    }

    /**
     * Restores this form's toolbar and navigation when the child picker goes back.
     */
    override fun back() {
        activity?.let { prepareNavigation(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
