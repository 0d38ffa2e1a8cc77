/*
 * Shows a map where a signed-in user opens a panel, places a marker, picks one of the feeling
 * types loaded from FeelingsRepository, can add a comment and a photo, and sends the feeling for
 * the marker's position. A tap on the header toggles isExpanded, which opens the panel through
 * showInfoWindow or closes it through hideInfoWidnow. While the panel is open, map clicks move the
 * single marker. The send button either sends directly or goes through the photo selector,
 * permission checks and pickerHelper to onImagesChosen, which sends a base64 JPEG. isExpanded,
 * feelingComment, checkedFeelingId and infoMarker are the state these paths share, and
 * pickerHelper must get the instance state and activity results to deliver its images.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer

import com.kbeanie.multipicker.api.entity.ChosenImage
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.Property

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.FeelingType
import cz.jalmevel.cityguide.preparator.FeelingsRepository
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.fragment_feeling_map.*

import org.jetbrains.anko.selector

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class FeelingMapFragment : AdvancedMapFragment(), EasyPermissions.PermissionCallbacks,
    ImagePickerCallback {

    /**
     * Picker that reports to this fragment's onImagesChosen and onError, since the fragment is
     * passed as both host and callback; its state is written in onSaveInstanceState, loaded in
     * onCreate and onActivityCreated, and it is fed every activity result.
     */
    private val pickerHelper =
        EternalPickerHelper(this, this).apply { maxSize = -1 }

    /**
     * True while the input panel is open; map clicks move the marker only then, and a successful
     * send sets it back to false.
     */
    var isExpanded: Boolean = false
    /**
     * Text from the comment dialog, cleared each time the panel opens and sent as it stands, null
     * if the dialog was never confirmed.
     */
    var feelingComment: String? = null
    /**
     * Id of the feeling type whose radio button was last checked, including the automatic check in
     * addFeelingTypes; closing the panel does not reset it.
     */
    var checkedFeelingId: Int? = null

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).setTitle("Trvale zakázáno")
                .setRationale("Přístup k fotoaparátu nebo externímu úložišti byl trvale zakázán. Je nutné povolit příslušná oprávnění v nastavení, jinak nebude možné fotografovat nebo vybírat z galerie.")
                .build().show()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // super (MapBoxMapFragment) already forwards the results to EasyPermissions, so the
        // @AfterPermissionGranted method with the matching code runs once access is granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * Collects the original path of every chosen image, and a null list leaves the path list
     * empty; the first path is then decoded, re-encoded and passed to sendFeeling as the image.
     */
    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
        val selectedImagesPaths = mutableListOf<String?>()
        images?.forEach {
            selectedImagesPaths.add(it.originalPath)
        }
        // Only the first chosen image is sent, and a null path or a file that is no image sends
        // nothing.
        selectedImagesPaths.get(0)?.let {
            val bitmap = BitmapFactory.decodeFile(it) ?: return@let
            val byteArrayOutputStream =
                ByteArrayOutputStream()
            // Quality 100 re-encodes the decoded bitmap at its full size with no scaling, so the
            // payload grows with the photo's resolution.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
            // Base64.DEFAULT breaks the output into lines of 76 characters, and the string goes to
            // sendFeeling with those breaks.
            val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)
            sendFeeling(encoded)
        }
    }

    /**
     * Any picker error only shows a short toast; nothing is sent and the panel keeps its marker,
     * comment and checked type.
     */
    override fun onError(message: String?) {
        Toast.makeText(
            appContext,
            "Došlo k chybě při výběru fotografie. Opakujte prosím akci a případně kontaktujte vývojáře aplikace.",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Loads the picker state before the superclass setup runs; onCreate has already loaded it from
     * the same bundle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        pickerHelper.loadInstanceState(savedInstanceState = savedInstanceState)
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Results reach the picker after the superclass has seen them, and the picker then calls
     * onImagesChosen or onError.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pickerHelper?.loadInstanceState(savedInstanceState = savedInstanceState)
    }

    /**
     * The picker writes its state into the bundle before the superclass saves the rest.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState = outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Offers three choices: index 0 opens the gallery, index 1 the camera, and any other index,
     * which here is only 2, sends the feeling with no image.
     */
    private fun addPhotoSelector() {

        context?.selector(
            "Vyberte foto", listOf(
                "Galerie",
                "Fotografie",
                "Odeslat bez Fotografie"
            )
        ) { _, i ->
            when (i) {
                0 -> pickImageGallery()
                1 -> pickImageCamera()
                else -> sendFeeling()
            }
        }

    }

    /**
     * The 1005 here matches the request code passed to requestPermissions below, so once access is
     * granted EasyPermissions runs this method again and it reaches the picker branch; it returns
     * early without an activity, because requireActivity would throw.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        if (activity == null) return

        // Below API 33 (TIRAMISU) the gallery needs READ_EXTERNAL_STORAGE; from 33 on it needs
        // READ_MEDIA_IMAGES instead.
        val perms =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            else
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES
                )
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this,
                "Pro tuto akci musíte aplikaci povolit přístup k externímu úložišti.",
                1005,
                *perms
            )
        }
    }


    /**
     * Works like pickImageGallery under request code 1004; the camera always needs CAMERA plus
     * storage write below API 33, or media read from 33 on.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        if (activity == null) return

        val perms =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            else
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES
                )
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this,
                "Pro tuto akci musíte aplikaci povolit přístup ke kameře a externímu úložišti.",
                1004,
                *perms
            )
        }
    }

    companion object {
        /**
         * Stores the section as a Serializable under BUNDLE_KEY_SECTION in the arguments, which
         * the fragment keeps across recreation.
         */
        fun newInstance(section: SectionBrief): FeelingMapFragment {
            val feelingMapFragment = FeelingMapFragment()
            val bundle = Bundle()
            bundle.putSerializable("BUNDLE_KEY_SECTION", section)
            feelingMapFragment.arguments = bundle
            return feelingMapFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_feeling_map, container, false)
        return rootView
    }

    override fun getAccessibilityText(): String {
        return getString(R.string.access_map_feeling)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Ignored while the panel is closed; otherwise addMarker replaces the marker with one at the
     * clicked point and moves the camera there.
     */
    override fun onLatLngClick(latlng: LatLng) {
        if (isExpanded) {
            addMarker(latlng)
        }
    }

    override fun removeInfoMarker() {

    }

    /**
     * Does nothing until the style is fully loaded; after that it turns on the user location and
     * wires the panel's listeners, and a repeated call sets the same listeners again, replacing
     * the earlier ones.
     */
    override fun addSourcesIfAllIsReady() {
        if (!(mapBoxMap?.style?.isFullyLoaded == true)) {
            // Wait until the map style has loaded.
            return
        }
        enampleMyLocation()
        initInfoWindow()
    }

    /** The observer of the last toggle; the one before it is removed. */
    private var layersObserver: Observer<LayerFilterTree?>? = null

    /**
     * Hides menu group 0 while disabled. It registers an observer that shows each map layer only
     * when disable is false and the layer's value is true, so disable=true hides every layer and
     * disable=false restores each one to its own flag. Because LiveData replays its current value
     * to a new active observer, the change applies at once.
     */
    fun disableLayersAndFilters(disable: Boolean) {
        menu?.setGroupVisible(0, !disable)

        // The earlier observer is removed first, or its old disable flag would keep fighting the
        // new one on every update.
        layersObserver?.let { viewModel.layerFilterTree.removeObserver(it) }
        layersObserver = Observer<LayerFilterTree?> {
            it?.valuesForMapLayers?.forEach {
                showLayers(it.key, !disable && it.value)
            }
        }.also { viewModel.layerFilterTree.observe(viewLifecycleOwner, it) }
    }


    /**
     * Removes the marker, resets the arrow, hides the refresh and progress views, collapses the
     * panel and restores layers; it does not touch isExpanded, which the header click and
     * sendFeeling set themselves.
     */
    fun hideInfoWidnow() {

        removeMarker()
        arrowImageView.setImageResource(R.drawable.ic_arrow_down)
        refreshLinearLayout.visible(false)
        progressBarInfoWindow.visible(false)
        infoWindowLinearLayout.collapse()

        disableLayersAndFilters(false)

    }

    /**
     * Clears the previous comment, reloads the feeling types, expands the panel to its default
     * 200dp, puts a marker at the user location or the camera target, and hides map layers so
     * clicks go to the marker.
     */
    fun showInfoWindow() {
        arrowImageView.setImageResource(R.drawable.ic_arrow_up)

        feelingComment = null
        commentTextView.text = null
        loadDataForFeelings()
        infoWindowLinearLayout.expand()
        addMarker()
        disableLayersAndFilters(true)

    }

    /**
     * Needs a context and does nothing without one; confirming the dialog goes to the
     * profile-not-verified screen.
     */
    fun showNoAuthDialog() {
        context?.let { ctx ->
            ctx.showYesNoDialog(
                getString(R.string.no_authorized_title),
                appContext.getString(R.string.no_authorized_text_feeling),
                { _, _ ->
                    navigator?.navigateToProfileNotVerified()
                }
            )
        }
    }

    fun initInfoWindow() {
        headerInfoWindoLinearLayout.setOnClickListener {
            // The panel toggles only when c.useOnesginalAuth is set or Firebase reports an
            // authorized user; otherwise the dialog appears and isExpanded stays as it was.
            if (c.useOnesginalAuth || FirebaseAuthUtils.isAuthorized()) {
                isExpanded = !isExpanded
                if (isExpanded) {
                    showInfoWindow()
                } else {
                    hideInfoWidnow()
                }
            } else {
                showNoAuthDialog()
            }

        }
        refreshLinearLayout?.setOnClickListener { loadDataForFeelings() }
        // When RC.feelings.hasPhotos is set, the user first picks a photo source and the send
        // happens from the selector or the picker callback; otherwise the feeling goes out with no
        // image.
        sendButton?.setOnClickListener {
            if (RC.feelings.hasPhotos) {
                showPhotoDialog()
            } else {
                sendFeeling()
            }

        }
        // Opens a dialog pre-filled with the current comment, inside a frame with 18dp side
        // padding; OK stores the text and shows it, while Cancel leaves both unchanged.
        commentTextView.setOnClickListener { view ->
            val dialogBuilder = AlertDialog.Builder(view.context).create()
            dialogBuilder.setTitle(appContext.getString(R.string.comment))
            val input = EditText(view.context)
            input.setText(feelingComment ?: "")
            val containerLayout = FrameLayout(view.context)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            containerLayout.setPadding(18.getDp(), 0, 18.getDp(), 0)
            input.layoutParams = params
            containerLayout.layoutParams = params

            containerLayout.addView(input)
            dialogBuilder.setView(containerLayout)
            dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, appContext.getString(R.string.ok)
            ) { dialog, which ->
                feelingComment = input.text.toString()
                commentTextView.text = feelingComment
            }

            dialogBuilder.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                appContext.getString(R.string.cancel)
            ) { dialog, which ->

            }
            dialogBuilder.show()
        }
    }

    fun showPhotoDialog() {
        addPhotoSelector()
    }

    /**
     * lets runs the block only when the checked type and both marker coordinates are non-null, so
     * with no checked type or no marker nothing is sent and nothing is shown. For example, id 3
     * with the marker at 50.08, 14.42 sends (3, 50.08, 14.42, comment, image). On SUCCESS the
     * panel closes; any other finished status leaves the panel and its inputs as they were.
     */
    fun sendFeeling(base64Image: String? = null) {

        lets(
            checkedFeelingId,
            infoMarker?.latLng?.latitude,
            infoMarker?.latLng?.longitude
        ) { feelingId, latitude, longitude ->
            FeelingsRepository().sendFeeling(feelingId, latitude, longitude, feelingComment, base64Image)
                .observeOnceWhenFinished(this) {
                    if (it.status == Status.SUCCESS) {
                        isExpanded = false
                        hideInfoWidnow()
                    }
                }
        }

    }

    /**
     * Takes its position in order: the clicked point, else the last known location when the
     * location component is active and has one, else the camera target. Deleting all symbols first
     * keeps at most one marker, and sendFeeling reads infoMarker's position at send time.
     */
    fun addMarker(clickLatLng: LatLng? = null) {
        val cameraPosition = mapBoxMap?.cameraPosition?.target
        val latLng = if (clickLatLng == null){
            if (mapBoxMap?.locationComponent?.isLocationComponentActivated == true){
             val l = mapBoxMap?.locationComponent?.lastKnownLocation
                if (l != null) LatLng(l.latitude, l.longitude) else cameraPosition
            } else {
                cameraPosition
            }
        } else {
            clickLatLng
        }



        symbolManager?.deleteAll()
        infoMarker = symbolManager?.create(
            SymbolOptions()
                .withIconAnchor(Property.ICON_ANCHOR_CENTER)
                .withDraggable(true)
                .withIconImage("markerIcon")
                .withLatLng(latLng)
        )

        // Moves the camera to the marker and passes the current zoom, so the map does not zoom in
        // or out.
        animateCameraToPosition(latLng!!, mapBoxMap?.cameraPosition?.zoom)

    }

    fun removeMarker() {
        symbolManager?.deleteAll()
        infoMarker = null
    }


    /**
     * The old radio group is removed first, so a reload never shows two lists. The LOADING status
     * shows the progress bar and hides refresh, SUCCESS builds the buttons, and any other status
     * shows refresh, whose click runs this method again.
     */
    fun loadDataForFeelings() {

        feelingTypesLinearLayout.removeAllViews()

        FeelingsRepository().feelingTypes().observeOnceWhenFinished(this){

            if (it.status == Status.LOADING) {
                refreshLinearLayout.visible(false)
                progressBarInfoWindow.visible(true)
            } else {
                progressBarInfoWindow.visible(false)
                when (it.status) {
                    Status.SUCCESS -> {
                        it?.data?.let { feelingTypes ->
                            addFeelingTypes(feelingTypes)
                        }
                    }
                    else -> {
                        refreshLinearLayout.visible(true)
                    }
                }
            }

        }

    }

    /**
     * Builds one radio group with a button per type, labelled "name (free/max)" and tagged with
     * the id; a type with zero free votes is disabled. The first enabled button is checked, which
     * sets checkedFeelingId through its listener. For example, A (0/3) and B (2/3) give A
     * disabled, B checked and send enabled; an empty list or all zeros leaves nothing checked and
     * send disabled.
     */
    fun addFeelingTypes(feelingTypes: List<FeelingType>) {

        var btnEnabled = false
        RadioGroup(feelingTypesLinearLayout.context)
            .apply group@{
                // The group is added before its width is set, because a new view has no layout
                // params until addView gives it defaults; each button below follows the same
                // order.
                feelingTypesLinearLayout.addView(this)
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                feelingTypes.forEach {
                    RadioButton(context).apply {
                        isEnabled = it.freeVoteCount != 0
                        text = "${it.name} (${it.freeVoteCount}/${it.maxVoteCount})"
                        tag = it.id
                        // The right-to-left direction moves the radio circle to the other side of
                        // the button from the default layout.
                        layoutDirection = View.LAYOUT_DIRECTION_RTL
                        textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                        setOnCheckedChangeListener { buttonView, isChecked ->
                            if (isChecked) {
                                checkedFeelingId = buttonView.tag as Int
                            }
                        }

                        this@group.addView(this)
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }

                // With no children the range 0..-1 is empty, so selected is null.
                val selected = (0..childCount - 1)
                    .map { getChildAt(it) as RadioButton }
                    .firstOrNull { radioButton ->
                        radioButton.isEnabled == true
                    }

                selected?.isChecked = true
                btnEnabled = selected != null
            }


        refreshSendbutton(btnEnabled)

    }

    /**
     * Enabled takes the theme's colorAccent and disabled takes the gray_light attribute, so the
     * color always matches the state.
     */
    fun refreshSendbutton(enabled: Boolean) {
        sendButton.isEnabled = enabled
        if (enabled) {
            sendButton.setTextColor(
                appContext.getThemeColor(
                    R.attr.colorAccent
                )
            )
        } else {
            sendButton.setTextColor(
                appContext.getThemeColor(
                    R.attr.gray_light
                )
            )
        }
    }

    override fun showBottomInfoWindow(show: Boolean, showBig: Boolean) {

    }

    /**
     * Sets the height to 0 and makes the view visible, then animates the height up to heightPx.
     * The default duration is the height in dp as milliseconds: 200dp on density 3 is 600px, and
     * 600 / 3 gives 200 ms.
     */
    fun View.expand(heightPx: Int = 200.getDp(), timeMs: Long? = null) {
        val targtetHeight = heightPx
        this.layoutParams.height = 0
        this.visibility = View.VISIBLE
        // Grows the view's height from zero to the target height
        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                this@expand.layoutParams.height =
                    if (interpolatedTime == 1f) targtetHeight else (targtetHeight * interpolatedTime).toInt()
                this@expand.requestLayout()
            }

            override fun willChangeBounds(): Boolean = true
        }
        a.duration = timeMs
            ?: (targtetHeight / this.context.resources.displayMetrics.density).toLong()
        this.startAnimation(a)
    }

}
