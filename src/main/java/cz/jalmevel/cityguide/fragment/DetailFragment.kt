/*
 * Shows the detail screen of one item as a vertical list of widgets and adds the toolbar actions
 * around it. The arguments carry either a serialized ItemFull or only its guid. showData picks the
 * path, may post the guid and a POI URL list to the view model, and calls logic once per item or
 * POI emission. logic reads the item's attributes in a fixed order, appends widgets for each
 * attribute kind it recognises, then hands the finished list to the adapter. sectionColor, read
 * from the arguments in onActivityCreated, tints most widgets and launched tabs.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DeepLinkHandler
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.MapUtils
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.utils.extractCategories
import cz.jalmevel.cityguide.widget.ContainerProgressBarWidget
import cz.jalmevel.cityguide.widget.ContainnerWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.ParkingProgressBarWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_gallery.PhotoPagerFragment.Photo
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getPxToDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.spaceAfterChar
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import timber.log.Timber

/**
 * Fragment, který zobrazuje detail položky (item, pinu...).
 *
 * Přijímá v argumentech ItemFull nebo guid položky.
 * */
open class DetailFragment : BaseDynamicWidgetFragmentV2(false) {

    /**
     * Holds the favourite menu item so that its click lambda can swap the icon and content
     * description later. The lambda reads this field at click time, after the assignment has
     * finished. It stays null when favourites are off or a heart drawable cannot be created.
     */
    var favItem: MenuItem? = null
    /**
     * Colours the toolbar with the section colour and title, sets the detail string as title and
     * hides the bottom navigation. The last two calls cast the host to MainActivity, so the host
     * must be one.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as MainActivity).supportActionBar?.title = appContext.getString(R.string.detail)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    /**
     * Adds toolbar items in a fixed order: share, favourite, then delete and edit. Each early
     * return on a missing drawable leaves the whole method, so every item after that point is left
     * out as well.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        //create menu share
        val showShare: Boolean = arguments?.getBoolean(
            Companion.SHARABLE,
            !RC.dynamicLink.url.isNullOrBlank()
        ) ?: !RC.dynamicLink.url.isNullOrBlank()
        // showShare is the SHARABLE argument when present; otherwise it is true only if the
        // dynamic link URL is not blank. Bundle.getBoolean returns the given default for a missing
        // key, and the elvis covers null arguments.
        if (showShare) {
            val title = appContext.getString(R.string.share)
            // The share asset is tinted with the toolbar tint attribute, and a tap calls share().
            val icon = Icon("assets://share", appContext.getThemeColor(R.attr.toolbarMenuItemTint))
            createMenuItem(title, icon.drawable) { share() }
        }

        //create menu favorites
        if (RC.hasFavorites) {
            // The guid comes from the arguments, and Bundle.getLong returns 0 when ITEM_GUID is
            // absent. In that case the toggle reads and writes guid 0 in the favourites
            // preferences.
            arguments?.let { arguments ->
                val itemGuid = arguments.getLong(ITEM_GUID)
                val favoriteIconFalse =
                    etDrawable(this, R.drawable.icon_srdce_00, appContext.getThemeColor(R.attr.toolbarMenuItemTint)) ?: return
                val favoriteIconTrue =
                    etDrawable(this, R.drawable.icon_srdce_thoseg, appContext.getThemeColor(R.attr.toolbarMenuItemTint)) ?: return
                // The content description names the action a tap would perform: remove when the
                // guid is already a favourite, add otherwise.
                val contentDescriptionRes: Int = if (CityguidePrefs.favoriteItems.contains(itemGuid)) {
                    R.string.access_favourites_remove
                } else {
                    R.string.access_favourites_add
                }
                val title = appContext.getString(R.string.favourite)
                favItem = createMenuItem(title, favoriteIconFalse, getString(contentDescriptionRes)) {
                    favItem?.apply {
                        val isFavorite = CityguidePrefs.favoriteItems.contains(itemGuid)
                        // Removal writes the preference first, then swaps the icon, then offers an
                        // undo snackbar. The undo action adds the guid back and restores the
                        // filled heart.
                        if (isFavorite) {
                            CityguidePrefs.removeFavoriteItem(itemGuid)
                            setIcon(favoriteIconFalse)
                            val msg = appContext.getString(R.string.remove_from_fav)
                            showUndoSnackbar(msg) {
                                CityguidePrefs.addFavoriteItem(itemGuid)
                                setIcon(favoriteIconTrue)
                            }
                            MenuItemCompat.setContentDescription(this, getString(R.string.access_favourites_add))
                        } else {
                            // Adding mirrors removal. Its undo action removes the guid again and
                            // restores the empty heart.
                            CityguidePrefs.addFavoriteItem(itemGuid)
                            setIcon(favoriteIconTrue)
                            val msg = appContext.getString(R.string.add_to_fav)
                            showUndoSnackbar(msg) {
                                CityguidePrefs.removeFavoriteItem(itemGuid)
                                setIcon(favoriteIconFalse)
                            }
                            MenuItemCompat.setContentDescription(this, getString(R.string.access_favourites_remove))
                        }
                    }

                }

                //toogle favorite icon
                val isFavorite = CityguidePrefs.favoriteItems.contains(itemGuid)
                // Sets the real starting icon, because createMenuItem always received the empty
                // heart whatever the stored state.
                favItem?.setIcon(if (isFavorite) favoriteIconTrue else favoriteIconFalse)
            }
        }

        // Delete and edit appear only for an ItemFull argument that has both originaEditorItem and
        // parentSectionBrief. The item's creator must also equal the id returned by
        // OneSignalUtils.getId().
        arguments?.getSerializable(Companion.ITEM_FULL)
            ?.let { serializable ->
                val itemFull = serializable as? ItemFull ?: return@let
                if (itemFull.originaEditorItem != null && itemFull.parentSectionBrief != null) {
                    val item = itemFull.originaEditorItem!!
                    val section = itemFull.parentSectionBrief!!
                    if (item.creator == OneSignalUtils.getId()) {
                        val deleteIcon =
                            etDrawable(this, R.drawable.ic_delete, appContext.getThemeColor(R.attr.toolbarMenuItemTint))
                                ?: return
                        // Deleting asks for confirmation in an AlertDialog first; the "Ne" button
                        // only closes the dialog.
                        createMenuItem("Smazat", deleteIcon) {
                            val fragment = this@DetailFragment
                            AlertDialog.Builder(requireActivity()).apply {
                                setTitle("Smazat")
                                setMessage("Opravdu chcete smazat ${item.title}")
                                setNegativeButton("Ne") { _, _ -> }
                                // On confirmation, loading is shown and deleteItem receives the
                                // item id and the same OneSignal id. The request is sent only when
                                // the item has an id.
                                setPositiveButton("Ano") { _, _ ->
                                    fragment.w.showLoading()
                                    item.id?.let { id ->
                                        CityguideClient.editorInstance.deleteItem(id, OneSignalUtils.getId())
                                            .observeOnce { response ->
                                                if (response is ApiSuccessResponse) {
                                                    // Deletion counts as done only for an
                                                    // ApiSuccessResponse whose body errorCode is 200.
                                                    // Then a toast appears and back navigation leaves
                                                    // the detail. Any other errorCode hides loading and
                                                    // shows the long error toast.
                                                    val errorResponse = response.body
                                                    if (errorResponse.errorCode == 200) {
                                                        this.toast("Úspěšně smazáno")
                                                        fragment.activity?.onBackPressed()
                                                    } else {
                                                        fragment.w.hideLoading()
                                                        this.toast(
                                                            "Došlo k neznámé chybě a nepodařilo se odstranit položku. " +
                                                                    "Kontaktujte, prosím, vývojáře nebo akci opakujte později.",
                                                            Toast.LENGTH_LONG
                                                        )
                                                    }
                                                } else {
                                                    // A response that is not ApiSuccessResponse takes
                                                    // the same error path as a bad errorCode.
                                                    fragment.w.hideLoading()
                                                    this.toast(
                                                        "Došlo k neznámé chybě a nepodařilo se odstranit položku. " +
                                                                "Kontaktujte, prosím, vývojáře nebo akci opakujte později.",
                                                        Toast.LENGTH_LONG
                                                    )
                                                }
                                            }

                                    }
                                }
                            }.show()
                        }
                        val editIcon =
                            etDrawable(this, R.drawable.ic_edit_black, appContext.getThemeColor(R.attr.toolbarMenuItemTint))
                                ?: return
                        // Edit opens the editor with the original editor item and the categories
                        // extracted from its parent section brief.
                        createMenuItem("Editovat", editIcon) {
                            navigator?.navigateToEditorItemFragment(item, section.extractCategories())
                        }
                    }
                }
            }
    }

    /**
     * Sdílet detail
     * */
    fun share() {
        // When offline, only a short no_internet toast is shown and itemEager is not observed at
        // all.
        if (NetworkUtils.isOnline()) {
            // The first emission of itemEager starts sharing. Loading is shown only for an ItemFull,
            // the only item shared, and hidden by the share callback.
            observeOnce(viewModel.itemEager) {
                val item = viewModel.itemEager.value
                if (item is ItemFull) {
                    w.showLoading()
                    activity?.let { DeepLinkHandler.shareItem(it, item) { w.hideLoading() } }
                }
            }
        } else {
            Toast.makeText(appContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The colour is stored before super.onActivityCreated runs, so anything that reads it during
     * that call sees the argument value. A missing key gives 0. sectionColorDark is derived with
     * ColorsUtils.darken only when the computeStatusBarColorDetail flag is on; otherwise it keeps
     * its current value.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        arguments?.let {
            sectionColor = it.getInt(Companion.SECTION_COLOR)
            if (c.computeStatusBarColorDetail) {
                sectionColorDark = ColorsUtils.darken(sectionColor, 12)
            }
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //set progress bar
        // onActivityCreated reads sectionColor later, so the argument is read here.
        view.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable
            ?.setColorFilter(arguments?.getInt(Companion.SECTION_COLOR) ?: sectionColor, PorterDuff.Mode.SRC_IN)
        // Loading is shown as soon as the view exists. The end of logic hides it again once the
        // widget list has been handed to the adapter.
        w.showLoading()
    }

    /**
     * Vrátí click na galerii.
     * */
    fun getOpenGalleryClickListener(photos: ArrayList<Photo>, selectedPhotoId: Long) = View.OnClickListener {
        (activity as? MainActivity)?.hideToolbar()
        // PhotoPagerFragment opens at the selected photo id and replaces the container. The
        // transaction goes onto the back stack, so Back returns to this detail.
        // commitAllowingStateLoss does not throw if the activity state is already saved. Without
        // an activity, nothing happens.
        val ft = activity?.supportFragmentManager?.beginTransaction()
        ft?.addToBackStack("PhotoPagerFragment")
            ?.replace(R.id.container, PhotoPagerFragment.newInstance(photos, selectedPhotoId, true), "PhotoPagerFragment")
            ?.commitAllowingStateLoss()
    }

    /**
     * Builds every widget for the item in a fixed top-to-bottom order: header image, title,
     * parking, MPLA, custom link, container states, dates, place, CTAs, GPX, text, events, hours,
     * slider, online link, POIs, promos, attachments, contacts, business cards, comments, rating,
     * payments and container types. It may run again for each new POI emission, and each run
     * builds a fresh list.
     */
    protected open fun logic(item: ItemFull, poiItems: List<ItemFull>? = null) {

        // Bundles the icon asset, the click listener, the spoken content description and the
        // string resource for the accessibility click text. Both contact loops then fill one
        // shared button template from it.
        class ContactButton(
            val iconUrl: String,
            val click: View.OnClickListener,
            val accessContentDescription: String,
            val accessClickTextRes: Int
        )

        val widgets = MyDynamicWidgetListModel()

        // mainImage holds the guid, the image source (a local file URI is preferred over the URL)
        // and the attribute value, which serves below as a scale hint. It takes the first slider
        // attribute that yields a source.
        var mainImage: Triple<Long?, String, String?>? = null

        //vytvor seznam slide fotek
        val photoItems = extractAttrs(item, AttributeType.SLIDER_IMAGE)
        val photos: ArrayList<Photo> = ArrayList()
        photoItems.forEach {
            // A slider attribute counts when it has a non-blank url or path. A path is resolved
            // with getLocalFilePath and the result normalised through Uri.parse. For example, if
            // both path and url are present but no local file is found, filePath is null and the
            // URL is used instead.
            val hasPath = it.path?.value.isNullOrBlank().not()
            val filePath = if (hasPath) {
                PreparatorUtils.getLocalFilePath(it.path!!.value)?.let { Uri.parse(it).toString() }
            } else null

            if (it.url.isNullOrBlank().not() || hasPath) {
                if (mainImage == null && (filePath != null || it.url != null)) {
                    mainImage = Triple(
                        it.guid, filePath ?: (it.url ?: ""), it.value
                    )
                }


                // Each Photo gets the resolved local path or the URL, never both, and keeps the
                // attribute guid so the gallery can open at it.
                val photo = Photo().apply {
                    id = it.guid
                    if (filePath != null) {
                        path = filePath
                    } else {
                        url = it.url
                    }
                }

                photos.add(photo)
            }
        }

        mainImage?.let {
            // Example: a main image value of "centerInside" gives CENTER_INSIDE. Any other value,
            // including null, gives CENTER_CROP.
            val scaleType = if (it.third == "centerInside") {
                ImageView.ScaleType.CENTER_INSIDE
            } else {
                ImageView.ScaleType.CENTER_CROP
            }
            val imageWidget = W.detailImageWidget(it.second, scaleType)
            // Tapping the header image opens the gallery at the main image's guid, so that guid
            // must be non-null here.
            imageWidget.onClickListener = getOpenGalleryClickListener(photos, it.first!!)
            imageWidget.accessibilityClickText = getString(R.string.access_show_gallery)
            widgets.add(imageWidget)
        }


        //add title
        val headerTitle = item.title ?: appContext.getString(R.string.detail)
        widgets.add(TextWidget().apply {
            text = headerTitle
            // With hasScalableFont on, the dimension's pixel value is converted to dp and applied
            // with unit SP, so the title follows the user's font scale. Otherwise the raw pixel
            // value is set as textSize.
            if(RC.hasScalableFont){
                typedValue = TypedValue.COMPLEX_UNIT_SP
                textSize = (appContext.resources.getDimension(R.dimen.text_biggest)).getPxToDp()
            }else{
                textSize = appContext.resources.getDimension(R.dimen.text_biggest)
            }

            onClickListener = null
            // The title has no click and is announced to accessibility services as a heading.
            accessibilityIsHeader = true
        })

        //parking progres bar
        item.attributes.firstOrNull { it.type == AttributeType.PARKING_FREE_SPOTS.value }?.let {
            // PARKING_TYPE selects a MapType by matching its type string. A missing or unknown
            // type falls back to FREE_SPACES.
            val parkingType = item.attributes.firstOrNull { it.type == AttributeType.PARKING_TYPE.value }
            val mapType: SectionMapFragment.Companion.MapType =
                SectionMapFragment.Companion.MapType.values().find { mapType -> mapType.type == parkingType?.value }
                    ?: SectionMapFragment.Companion.MapType.FREE_SPACES
            val values = it.value?.split("/")
            // The free-spot value must split on "/" into exactly two parts, both integer text; any
            // other shape adds no parking bar.
            if (values != null && values.size == 2) {
                // Example for OCCUPIED with "12/40": max is 40, value is 40 - 12 = 28, fullValue
                // is 40, progress is 28, and the label ends with "obsazeno".
                if (mapType == SectionMapFragment.Companion.MapType.OCCUPIED) {
                    widgets.add(ParkingProgressBarWidget().apply {
                        max = values[1].toInt()
                        value = max - values[0].toInt()
                        fullValue = max
                        paddingLeftPx = 32.getDp()
                        paddingRightPx = paddingLeftPx
                        postfixText = "obsazeno"
                        progress = value
                    })
                } else {
                    // Example for the other types with "12/40": max is 40, value is 12 and
                    // progress is 40 - 12 = 28. Both branches fill the bar by the same amount;
                    // only value and label differ.
                    widgets.add(ParkingProgressBarWidget().apply {
                        max = values[1].toInt()
                        value = values[0].toInt()

                        progress = max - value
                        paddingLeftPx = 32.getDp()
                        paddingRightPx = paddingLeftPx
                    })
                }

            }
        }

        //MPLA button
        item.attributes.firstOrNull { it.type == AttributeType.MPLA_PARKING.value }?.let {
            // The MPLA attribute value is used as the guid for the price list, and the button
            // appears only when that value is non-null.
            it.value?.let { mplGuid ->
                widgets.add(RoundedButtonWidget().apply {
                    fillColor = this@DetailFragment.context?.getThemeColor(R.attr.colorPrimary)
                    textColor = appContext.getETColor(R.color.white)
                    heightPx = 50.getDp()
                    widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                    roundRadiusPx = 30f.getDp()
                    text = "MPLA platba"
                    onClickListener = View.OnClickListener {
                        // Without a stored mplaCard, the button opens the profile and explains the
                        // missing payment method in a dialog. Otherwise it opens the price list
                        // with the guid and the item title, or "" when the title is null.
                        if (CityguidePrefs.mplaCard == null) {
                            //navii do profilu
                            navigator?.navigate(ProfileFragmentEmailNotVerified())
                            //dialog info
                            this@DetailFragment.context?.let { context ->
                                context.showOkDialog(
                                        "Připojit MPLA účet",
                                        "Je potřeba se přihlásit a přidat MPLA platební prostředek"
                                )
                            }
                        } else {
                            navigator?.navigate(MplaPriceListFragment.newInstance(mplGuid, item.title ?: ""))
                        }
                    }
                })
            }
        }

        //CUSTOM url button
        item.attributes.firstOrNull { it.type == AttributeType.CUSTOM_LINK.value }?.let { it ->
            widgets.add(RoundedButtonWidget().apply {
                // Only the first CUSTOM_LINK attribute gets a button, labelled with its text or ""
                // when the text is null.
                fillColor = this@DetailFragment.context?.getETColor(R.color.colorPrimary)
                textColor = appContext.getETColor(R.color.white)
                heightPx = 50.getDp()
                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                roundRadiusPx = 30f.getDp()
                text = it.text ?: ""
                // A URL that fails to parse becomes a null uri passed to handleSpecials. When that
                // call reports not handled, the link opens in a Chrome tab with the url or "".
                // Nothing happens while navigator is null.
                onClickListener = View.OnClickListener { _ ->
                    navigator?.let { navi ->
                        (try { SchemeHandler.parseUrl(it.url) } catch (e: Exception) { null }).let { uri ->
                            val handled = SchemeHandler.handleSpecials(uri, navi)
                            if (handled.not()) {
                                ChromeTabUtils.launch(it.url ?: "", sectionColor, appContext)
                            }
                        }
                    }
                }
            })
        }

        //Show Cities containers state
        extractAttrs(item, AttributeType.CONTAINER_STATE).forEach {
            // Each CONTAINER_STATE attribute becomes its own progress widget, parsed from the
            // attribute's JSON value.
            val containerProgress = TypeConvertors().containerProgressFromJson(it.value)
            widgets.add(ContainerProgressBarWidget().apply {
                this.containerProgress = containerProgress
            })
        }

        //dates
        item.dates.forEach { date ->
            widgets.add(W.basicButtonWidget().apply {
                // Each date gets its own button. A tap starts the intent from addToCalIntent, and
                // a null intent does nothing.
                iconUrl = "assets://time"
                tintColor = sectionColor
                title = CityguideDateUtils.getFormattedDate(date)
                textColor = appContext.getThemeColor(R.attr.gray_darker)
                accessibilityClickText = getString(R.string.access_save_calendar)
                onClickListener = View.OnClickListener {
                    CityguideDateUtils.addToCalIntent(item, date)?.let { calendarIntet ->
                        startActivity(calendarIntet)
                    }
                }
            })
        }

        // True only when the first GPX attribute has a non-blank path value. The point "show on
        // map" button below is then left out, because the GPX route CTA covers the map.
        val hasGpxAndShouldShow =
                extractAttrs(item, AttributeType.GPX)
                        .firstOrNull()
                        ?.path?.value?.isBlank()?.not() ?: false

        //place
        val arguments = arguments
        // The place section is hidden only when FROM_MAP is true. Null arguments or a missing key
        // (getBoolean gives false) show it.
        val showPlace = (arguments == null || arguments.getBoolean(Companion.FROM_MAP) == false)
        if (showPlace) {
            // The coordinates branch adds the map button. The place text after the elvis is used
            // only when lets returns null.
            lets(item.longitude, item.latitude) { _, _ ->
                if (!hasGpxAndShouldShow) {
                    widgets.add(W.basicButtonWidget().apply {
                        iconUrl = "assets://poi"
                        tintColor = sectionColor
                        textColor = appContext.getThemeColor(R.attr.gray_darker)
                        title = appContext.getString(R.string.show_on_map)
                        onClickListener = View.OnClickListener {
                            showMap(item.title ?: appContext.getString(R.string.detail), item)
                        }
                    })
                }
            } ?: item.place?.let { place: String ->
                if (place.isNotBlank()) {
                    // The fallback place is a trimmed plain label with no arrow and no click; a
                    // blank place adds nothing.
                    widgets.add(W.basicButtonWidget().apply {
                        iconUrl = "assets://poi"
                        tintColor = sectionColor
                        textColor = appContext.getThemeColor(R.attr.gray_darker)
                        title = place.trim()
                        hideArrow = true
                    })
                }
            }
        }


        /**
         * Zkombinuj booking + action button CTA
         * */
        val actionAndCctaAttrs = ArrayList<Attribute>()
        // Action buttons are added to the list before bookings, so every action CTA comes before
        // every booking CTA whatever the attribute order.
        actionAndCctaAttrs.addAll(extractAttrs(item, AttributeType.ACTION_BUTTON))
        actionAndCctaAttrs.addAll(extractAttrs(item, AttributeType.BOOKING))
        actionAndCctaAttrs.forEach { it ->


            //show actionButton CTA
            if (it.type == AttributeType.ACTION_BUTTON.value) {
                // An action CTA needs a url and an activity when the list is built. Its label is
                // the attribute text, or the url when the text is null.
                it.url?.let { url ->
                    activity?.let { a ->
                        widgets.add(getRoundedCTA(it.text ?: url, View.OnClickListener {
                            navigator?.let { navi ->
                                (try { SchemeHandler.parseUrl(url) } catch (e: Exception) { null }).let { uri ->
                                    val handled = SchemeHandler.handleSpecials(uri, navi)
                                    // Uses the same special-scheme handling as the custom link,
                                    // but launches the Chrome tab from the activity captured at
                                    // build time.
                                    if (handled.not()) {
                                        ChromeTabUtils.launch(url, sectionColor, a)
                                    }
                                }
                            }
                        }))
                    }
                }
            }

            //show booking CTA
            if (it.type == AttributeType.BOOKING.value) {
                // A booking CTA opens the bookings screen for this item.
                widgets.add(getRoundedCTA(appContext.getString(R.string.book), View.OnClickListener {
                    navigator?.navigateToBookings(item)
                }))
            }


        }


        //show GPX route on map
        extractAttrs(item, AttributeType.GPX).run {
            // Only the first GPX attribute is used. This CTA needs only a non-null path object,
            // while the point map button above is hidden only for a non-blank path value.
            val attr = firstOrNull()
            if (attr != null) {
                attr.path?.let { path ->
                    widgets.add(getRoundedCTA(appContext.getString(R.string.show_on_map), View.OnClickListener {
                        val title = item.title ?: appContext.getString(R.string.route)
                        // poiItems is cast safely to ArrayList. Null or another list type reaches
                        // showMap as null, and showMap then passes an empty list.
                        showMap(title, path.value, poiItems as? ArrayList<ItemFull>)
                    }))
                }
            }
        }


        // toast when the link target can't be opened
        fun showFailedToast() {
            Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target), Toast.LENGTH_SHORT).show()
        }

        fun onHtmlLinkClick1(url: String, type: Int): Boolean {
            if (url.startsWith("tel:")) {
                try {
                    val phone = url.substring("tel:".length)
                    IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(phone))
                } catch (t: Throwable) {
                    // If dialing throws, an invalid_number toast is tried; if even that throws,
                    // the generic failed toast is shown.
                    try {
                        Toast.makeText(appContext, appContext.getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                    } catch (t: Throwable) {
                        showFailedToast()
                    }
                }
            } else if (url.startsWith("mailto:")) {
                try {
                    val mail = url.substring("mailto:".length)
                    IntentUtils.startSafe(appContext, IntentUtils.sendEmail(mail))
                } catch (e: Exception) {

                }
            } else {
                try {
                    // A link starting with "/" is appended to defaultAbsoluteBaseUrl, so "/akce"
                    // opens the base URL followed by "/akce". Launch errors show the failed toast.
                    if (url.startsWith("/")) {
                        ChromeTabUtils.launch(RC.defaultAbsoluteBaseUrl + url, sectionColor)
                    } else {
                        ChromeTabUtils.launch(url, sectionColor)
                    }

                } catch (t: Throwable) {
                    showFailedToast()
                }
            }
            return true
        }

        //show text blocks, HTML or plain text
        if (!item.textBlocks.isNullOrBlank()) {
            // Only one text source is shown, in this priority: textBlocks JSON, then textHtml
            // converted by HTMLParser into block JSON, then plain text.
            widgets.addAll(BlockRenderer.getWidgetsFromJson(item.textBlocks!!, onHtmlLinkClick = ::onHtmlLinkClick1))
        } else if (!item.textHtml.isNullOrBlank()) {
            HTMLParser().parseToString(item.textHtml!!).let { block: String ->
                widgets.addAll(BlockRenderer.getWidgetsFromJson(block, onHtmlLinkClick = ::onHtmlLinkClick1))
            }
        } else if (!item.text.isNullOrBlank()) {
            widgets.add(TextWidgetWithChromeTab().apply {
                this.text = item.text ?: appContext.getString(R.string.text)
                linkColor = sectionColor
                // The plain text uses 14sp converted to pixels, section-coloured links and the
                // same link handler as the block text.
                textSizePx = DisplayUtils.spToPx(14f)
                toolbarColor = sectionColor
                linespacingMultiplier = 1.5f
                onLinkClick = ::onHtmlLinkClick1
            })
        }



        //show item events
        extractAttrs(item, AttributeType.ITEM_EVENTS).firstOrNull()?.let {
            // runBlocking with Dispatchers.IO runs the block on the IO dispatcher and blocks the
            // calling thread until it returns, so the event widgets are in the list before the
            // code continues. Events without a value are skipped, and each title is the event text
            // or the value.
            runBlocking(Dispatchers.IO) {
                extractAttrs(item, AttributeType.ITEM_EVENTS).forEach { event ->
                    event.value?.let { eventValue ->
                        widgets.add(W.basicButtonWidget().apply {
                            iconUrl = "assets://time"
                            tintColor = sectionColor
                            textColor = appContext.getThemeColor(R.attr.gray_darker)
                            title = event.text ?: eventValue
                        })
                    }
                }
            }
        }


        //show times if set
        item.time?.let {
            // Opening hours add a separator, a header and the text, and only when the time string
            // is non-empty.
            if (it.isNotEmpty()) {
                widgets.add(W.detailHeaderSeparatorWidget())
                widgets.add(W.detailHeaderWidget(appContext.getString(R.string.office_hours)))
                widgets.add(TextWidgetWithChromeTab().apply {
                    text = it
                    linkColor = sectionColor
                    linespacingMultiplier = 1.5f
                })
            }
        }


        //create the rest of the photoItems
        val sliderItemList = ArrayList<SlideWidget.SliderItem>()
        // Starts at index 1, so the first slider attribute never appears among the thumbnails.
        // Example: 4 slider attributes give 3 thumbnails, and 1 gives none, so no slider is added.
        // Each remaining attribute needs a non-null guid for its gallery click.
        for (i in 1 until photoItems.size) {
            sliderItemList.add(
                SlideWidget.SliderItem(
                    "",
                    "",
                    null,
                    photoItems[i].url,
                    photoItems[i].path?.value,
                    getOpenGalleryClickListener(photos, photoItems[i].guid!!)
                )
            )
        }

        if (sliderItemList.isNotEmpty()) {
            // The thumbnail strip is 100dp high with 10dp corners, uses the default top and bottom
            // padding and the default right padding between images.
            widgets.add(W.slideWidget(sliderItemList).apply {
                paddingTopPx = Defaults.paddingTop
                paddingBottomPx = Defaults.paddingBottom
                heightPx = 100.getDp()
                cornerRadiusPx = 10f.getDp()
                spaceBetwenImagesPx = Defaults.paddingRight
            })
        }


        val url = item.url
        if (url != null && url.isNotBlank() && !url.startsWith("piseckem://")) {
            widgets.add(W.basicButtonWidget().apply {
                textColor = sectionColor
                typeFace = Typeface.BOLD
                tintColor = sectionColor
                iconUrl = "assets://globe"
                iconSize = 32.getDp()
                iconRightMargin = 8.getDp()
                title = appContext.getString(R.string.show_online_detail)
                // The click listener and its accessibility text are set only if an activity exists
                // when the list is built; otherwise the button does nothing.
                activity?.let { activity ->
                    onClickListener = View.OnClickListener {
                        ChromeTabUtils.launch(url, sectionColor, activity)
                    }
                    accessibilityClickText = getString(R.string.access_show_online)
                }
            })
        }


        // Collects the four legacy contact attribute types; they are shown before the newer
        // item.contacts entries.
        val legacyContactAttrs = extractAttrs(
            item,
            AttributeType.CONTACT_EMAIL,
            AttributeType.CONTACT_PHONE,
            AttributeType.CONTACT_WEB,
            AttributeType.CONTACT_DATOVA_SCHRANKA
        )
        // True when any item contact has a non-empty value or any legacy contact attribute exists,
        // even one whose value is blank. The loop below skips blank ones, so the header can stand
        // without buttons.
        val hasContacts =
            !(item.contacts.filter { it.value.isNullOrEmpty().not() }.isEmpty() && legacyContactAttrs.isEmpty())

        //fill in POIs if available
        if (poiItems != null && poiItems.isNotEmpty()) {
            // The POI header is followed by one row per POI. A row shows the thumbnail path when
            // present, otherwise an icon built from iconUrl and tinted with the section colour.
            widgets.add(W.detailHeaderSeparatorWidget())
            widgets.add(W.detailHeaderWidget(R.string.detail_header_pois))
            poiItems.forEach { poi ->
                widgets.add(ListItemWidgetPoi().apply {
                    paddingRightPx = 8.getDp()
                    paddingLeftPx = 8.getDp()
                    paddingTopPx = 8.getDp()
                    paddingBottomPx = 8.getDp()
                    titleText = poi.title ?: appContext.getString(R.string.poi)
                    //bind icon for ListItem (POI)
                    if (poi.thumbnailPath != null) {
                        iconUrl = poi.thumbnailPath!!.value
                    } else {
                        icon = Icon(poi.iconUrl, sectionColor)
                    }
                    iconTintColor = sectionColor
                    onClickListener = View.OnClickListener {
                        if (activity != null) {
                            // A POI tap opens that POI's own detail with the same section colour,
                            // and only while the fragment is attached to an activity.
                            navigator?.navigateToDetail(poi, null, sectionColor, null)
                        }
                    }
                    accessibilityClickText = getString(R.string.access_show_poi_detail)
                })
            }
        }

        //fill in PROMO if available
        val promos = extractAttrs(item, AttributeType.PROMO_CODE)
        // Each promo code with a value becomes a button that opens PromoDialog in the child
        // fragment manager under the tag "promo_dialog".
        if (promos.isNotEmpty()) {
            widgets.add(W.detailHeaderSeparatorWidget())
            widgets.add(W.detailHeaderWidget(R.string.detail_header_promo))
            promos.forEach { attribute ->
                attribute.value?.let { promoValue ->
                    widgets.add(W.basicButtonWidget().apply {
                        textColor = appContext.getThemeColor(R.attr.gray_darker)
                        title = promoValue
                        tintColor = sectionColor
                        iconUrl = "assets://spoon"
                        onClickListener = View.OnClickListener {
                            PromoDialog.newInstance(promoValue).show(childFragmentManager, "promo_dialog")
                        }
                        accessibilityClickText = getString(R.string.access_show_poi_detail)
                    })
                }
            }

        }

        //fill in ATTACHMENT if available
        extractAttrs(item, AttributeType.ATTACHMENT_PDF, AttributeType.ONLINE_IMAGE, AttributeType.FILE_ONLINE).let { attachments ->
            if (attachments.isNotEmpty()) {
                widgets.add(W.detailHeaderSeparatorWidget())
                widgets.add(W.detailHeaderWidget(R.string.detail_header_attachments))
                // Example: a third attachment with no usable text gets attachment_number_INT_ARG
                // formatted with 3, because the index is zero-based. Attachments other than PDF
                // open in a Chrome tab with the url or "".
                attachments.forEachIndexed { index, attribute ->
                    val title = attribute.text?.notBlank() ?: appContext.getString(R.string.attachment_number_INT_ARG, index + 1)
                    if (attribute.type != AttributeType.ATTACHMENT_PDF.value) {
                        widgets.add(
                            W.detailButtonWidget(
                                title,
                                "assets://spoon",
                                sectionColor
                            ) {
                                ChromeTabUtils.launch(attribute.url ?: "", sectionColor, requireActivity())
                            }
                        )
                    } else {
                        widgets.add(W.detailButtonWidget(title, "assets://web", sectionColor) {
                            attribute.url?.let { attachmentUrl ->
                                IntentUtils.startSafe(
                                    appContext,
                                    Intent(Intent.ACTION_VIEW, Uri.parse(attachmentUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        })
                    }
                }
            }
        }


        // One contact header serves both the legacy attributes and item.contacts.
        if (hasContacts) {
            widgets.add(W.separatorWidget())
            widgets.add(W.detailHeaderWidget(appContext.getString(R.string.contact_information)))
        }

        // Legacy contacts with a blank value are skipped, and no buttons are built without an
        // activity.
        legacyContactAttrs.forEach { attribute ->
            activity?.let { activity ->
                if (attribute.value.isNullOrBlank()) return@let
                // Maps each legacy type to its icon, click, spoken text and click label. Any type
                // outside these four branches throws UnsupportedOperationException.
                val contactCallback: ContactButton = when {
                    attribute.type == AttributeType.CONTACT_PHONE.value -> {
                        val click = View.OnClickListener { widgets.startSafe(this, IntentUtils.callPhoneNumber(attribute.value!!)) }
                        // Example: text "Recepce" and value "777123456" give "Recepce. " followed
                        // by access_phone_text with the spaced number. A blank text, or a text
                        // equal to the value, adds no prefix, so the number is not read twice.
                        val accessibilityPrefix = if (attribute.text.isNullOrBlank().not() && attribute.text != attribute.value) {
                            "${attribute.text}. "
                        } else ""
                        val accessibilityContentDescription =
                            accessibilityPrefix + getString(R.string.access_phone_text, attribute.value!!.spaceAfterChar())
                        ContactButton(
                            "assets://phone",
                            click,
                            accessibilityContentDescription,
                            R.string.access_phone_click
                        )
                    }
                    attribute.type == AttributeType.CONTACT_EMAIL.value -> {
                        val click = View.OnClickListener { widgets.startSafe(this, IntentUtils.sendEmail(attribute.value)) }
                        val accessibilityPrefix = if (attribute.text.isNullOrBlank().not() && attribute.text != attribute.value) {
                            "${attribute.text}. "
                        } else ""
                        val accessibilityContentDescription =
                            accessibilityPrefix + getString(R.string.access_email_text, attribute.value)
                        ContactButton(
                            "assets://email",
                            click,
                            accessibilityContentDescription,
                            R.string.access_email_click
                        )
                    }
                    attribute.type == AttributeType.CONTACT_WEB.value -> {
                        val click = View.OnClickListener {
                            ChromeTabUtils.launch(attribute.value!!, sectionColor, requireActivity())
                        }
                        val accessibilityPrefix = if (attribute.text.isNullOrBlank().not() && attribute.text != attribute.value) {
                            "${attribute.text}. "
                        } else ""
                        val accessibilityContentDescription = accessibilityPrefix + getString(R.string.access_www_text, attribute.value)
                        ContactButton("assets://spoon", click, accessibilityContentDescription, R.string.access_www_click)
                    }
                    // A data box address is shared as plain text through a chooser titled "Sdílet
                    // pomocí"; no dedicated app is targeted.
                    attribute.type == AttributeType.CONTACT_DATOVA_SCHRANKA.value -> {
                        val click = View.OnClickListener {
                            val intent = Intent().apply {
                                action = Intent.ACTION_SEND
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, attribute.value)
                            }
                            startActivity(Intent.createChooser(intent, "Sdílet pomocí"))
                        }
                        val accessibilityPrefix = if (attribute.text.isNullOrBlank().not() && attribute.text != attribute.value) {
                            "${attribute.text}. "
                        } else ""
                        val text = getString(R.string.access_datova_zprava_text, attribute.value!!.spaceAfterChar())
                        val accessibilityContentDescription = accessibilityPrefix + text
                        ContactButton(
                            "assets://email",
                            click,
                            accessibilityContentDescription,
                            R.string.access_datova_zprava_click
                        )
                    }
                    else -> throw UnsupportedOperationException()
                }

                // The button title is the attribute text when not blank, otherwise the value. The
                // accessibility fields come from the chosen ContactButton.
                widgets.add(W.basicButtonWidget().apply {
                    textColor = appContext.getThemeColor(R.attr.gray_darker)
                    title = if (!attribute.text.isNullOrBlank()) attribute.text!! else attribute.value!!
                    tintColor = sectionColor
                    iconUrl = contactCallback.iconUrl
                    onClickListener = contactCallback.click
                    accessibilityContentDescription = contactCallback.accessContentDescription
                    accessibilityClickText = getString(contactCallback.accessClickTextRes)

                })
            }
        }


        //new contact
        item.contacts.forEach { contact ->
            activity?.let { a ->
                if (contact.value.isNullOrBlank()) return@let
                // Contact type codes are 1 for phone, 2 for email and 3 for web. Any other code
                // throws UnsupportedOperationException.
                val contactCallback: ContactButton = when (contact.type) {
                    1 -> {
                        val click = View.OnClickListener { widgets.startSafe(this, IntentUtils.callPhoneNumber(contact.value!!)) }
                        val accessibilityPrefix = if (contact.title.isNullOrBlank().not() && contact.title != contact.value) {
                            "${contact.title}. "
                        } else ""
                        val accessibilityContentDescription =
                            accessibilityPrefix + getString(R.string.access_phone_text, contact.value!!.spaceAfterChar())
                        ContactButton("assets://phone", click, accessibilityContentDescription, R.string.access_phone_click)
                    }
                    2 -> {
                        val click = View.OnClickListener { widgets.startSafe(this, IntentUtils.sendEmail(contact.value)) }
                        val accessibilityPrefix = if (contact.title.isNullOrBlank().not() && contact.title != contact.value) {
                            "${contact.title}. "
                        } else ""
                        val accessibilityContentDescription =
                            accessibilityPrefix + getString(R.string.access_email_text, contact.value)
                        ContactButton("assets://email", click, accessibilityContentDescription, R.string.access_email_click)
                    }
                    3 -> {
                        val click = View.OnClickListener {
                            ChromeTabUtils.launch(contact.value!!, sectionColor, requireActivity())
                        }
                        val accessibilityPrefix = if (contact.title.isNullOrBlank().not() && contact.title != contact.value) {
                            "${contact.title}. "
                        } else ""
                        val accessibilityContentDescription = accessibilityPrefix + getString(R.string.access_www_text, contact.value)
                        ContactButton("assets://spoon", click, accessibilityContentDescription, R.string.access_www_click)
                    }
                    else -> throw UnsupportedOperationException()
                }

                // Builds the same button template as the legacy loop, with the contact title in
                // place of the attribute text.
                widgets.add(W.basicButtonWidget().apply {
                    textColor = appContext.getThemeColor(R.attr.gray_darker)
                    title = if (!contact.title.isNullOrBlank()) contact.title!! else contact.value!!
                    tintColor = sectionColor
                    iconUrl = contactCallback.iconUrl
                    onClickListener = contactCallback.click
                    accessibilityContentDescription = contactCallback.accessContentDescription
                    accessibilityClickText = getString(contactCallback.accessClickTextRes)
                })
            }
        }


        //Add businessCards
        extractAttrs(item, AttributeType.BUSINESS_CARD).let { attrs ->
            if (attrs.isNotEmpty()) {
                widgets.add(W.detailHeaderSeparatorWidget())
                widgets.add(W.detailHeaderWidget(R.string.detail_header_contacts))
                // Business cards are sorted by guid, and the sorted index is passed as a Long.
                // Attributes without a value are skipped but still use up an index: values at
                // positions 0 and 2 get indices 0 and 2.
                val attrsSorted = attrs.sortedBy { it.guid }
                attrsSorted.forEachIndexed { index, it ->
                    val businessItem = it.value?.let { value ->
                        W.businessCardWidget(value, null, null, index.toLong())
                    }
                    businessItem?.let { businessCard ->
                        widgets.add(businessCard)
                    }

                }
            }
        }

        //Add comments
        extractAttrs(item, AttributeType.DEFECT_COMMENT).let { attrs ->
            if (attrs.isNotEmpty()) {
                widgets.add(W.detailHeaderSeparatorWidget())
                widgets.add(W.detailHeaderWidget(appContext.getString(R.string.comments)))
                attrs.forEach {
                    // The attribute value serves as the comment guid and the text as the comment;
                    // both must be non-null.
                    val guid = it.value
                    val comment = it.text
                    if (guid != null && comment != null) {
                        widgets.add(W.detailCommentWidget(guid, comment))
                    }
                }
            }
        }

        //Add rating
        extractAttrs(item, AttributeType.RATING).let { attrs ->
            if (attrs.isNotEmpty()) {
                // Rating needs at least one RATING attribute, but the guids come from the
                // ET_GUID_STRING attributes. Each guid with a value adds a header, the rating
                // widget, a rate button, a comments header and the commentary widget.
                extractAttrs(item, AttributeType.ET_GUID_STRING).let { guidAttrs ->
                    if (guidAttrs.isNotEmpty()) {
                        widgets.add(W.detailHeaderSeparatorWidget())
                        guidAttrs.forEach { attribute ->
                            attribute.value?.let { guid ->
                                //rating header
                                widgets.add(W.detailHeaderWidget(appContext.getString(R.string.rating)).apply {
                                    paddingBottomPx = 0.getDp()
                                })
                                val ratingWidget = W.ratingWidget(guid)
                                widgets.add(ratingWidget)

                                //rate button
                                val ratinCommetaryWidget = RatingCommentaryWidget().apply { this.guid = attribute.value }
                                widgets.add(RoundedButtonWidget().apply {
                                    fillColor = this@DetailFragment.context?.getThemeColor(R.attr.colorPrimary)
                                    textColor = appContext.getETColor(R.color.white)
                                    heightPx = 50.getDp()
                                    widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                    roundRadiusPx = 30f.getDp()
                                    paddingBottomPx = 24.getDp()
                                    text = appContext.getString(R.string.rate)
                                    onClickListener = View.OnClickListener {
                                        // An unauthorized user gets a yes/no dialog whose yes
                                        // opens the profile. An authorized user opens the rating
                                        // dialog, whose refresh reloads both the rating and the
                                        // commentary widgets.
                                        if (!FirebaseAuthUtils.isAuthorized()) {
                                            this@DetailFragment.context?.let { context ->
                                                context.showYesNoDialog(
                                                    getString(R.string.no_authorized_title),
                                                    appContext.getString(R.string.no_authorized_text_rating),
                                                    { _, _ -> navigator?.navigate(ProfileFragmentEmailNotVerified()) }
                                                )
                                            }
                                        } else if (attribute.value != null) {
                                            navigator?.navigateToRatingDialogFragment(attribute.value!!, object : IRefreshDelegate {
                                                override fun refresh() {
                                                    ratingWidget.reload()
                                                    ratinCommetaryWidget.reload()
                                                }
                                            })
                                        }
                                    }
                                })


                                //commentary header
                                widgets.add(W.detailHeaderWidget(appContext.getString(R.string.comments)).apply {
                                    paddingBottomPx = 0.getDp()
                                })
                                widgets.add(ratinCommetaryWidget)
                            }
                        }
                    }
                }
            }
        }

        val paymentAttrs = extractAttrs(item, AttributeType.QR_CODE)
        val smsPaymentAttrs = extractAttrs(item, AttributeType.SMS_PAYMENT)
        // A single "Platby" header covers both QR and SMS payments and is added when either kind
        // exists.
        if (smsPaymentAttrs.isNotEmpty() || paymentAttrs.isNotEmpty()) {
            widgets.add(W.detailHeaderWidget("Platby").apply {
                paddingBottomPx = 0.getDp()
            })
        }
        //Add QRCODE buttons
        paymentAttrs.let { attrs ->
            if (attrs.isNotEmpty()) {
                attrs.forEach { attr ->
                    widgets.add(W.basicButtonWidget().apply {
                        iconUrl = "assets://penize"
                        tintColor = sectionColor
                        title = attr.text ?: "QR platba"
                        textColor = appContext.getThemeColor(R.attr.gray_darker)
                        accessibilityClickText = getString(R.string.access_qr_pay)
                        onClickListener = View.OnClickListener {
                            // The QR payment JSON is parsed on each tap, not when the list is
                            // built, and passed to QrCodeFragment.
                            TypeConvertors().paymentFromJson(attr.value).let { payment ->
                                navigator?.navigate(QrCodeFragment.newInstance(payment, null))
                            }
                        }
                    })
                }
            }
        }

        //Add SMS PAYMENTS buttons
        smsPaymentAttrs.let { attrs ->
            if (attrs.isNotEmpty()) {
                attrs.forEach { attr ->
                    TypeConvertors().smsFromJson(attr.value)?.let { sms ->
                        widgets.add(W.basicButtonWidget().apply {
                            iconUrl = "assets://penize"
                            tintColor = sectionColor
                            title = attr.text ?: "DMS platba"
                            textColor = appContext.getThemeColor(R.attr.gray_darker)
                            accessibilityClickText = getString(R.string.access_qr_pay)
                            onClickListener = View.OnClickListener {
                                val text = sms.text ?: ""
                                val address = sms.phone ?: ""
                                startActivity(IntentUtils.sendSms(text, address))
                            }
                        })
                    }
                }
            }
        }

        //Show container types
        extractAttrs(item, AttributeType.MAP_CONTAINER).let { attributes ->
            attributes.forEach {
                // Each MAP_CONTAINER attribute adds its own separator, header and container
                // widget. A null value is parsed as "".
                val types = MapUtils.getContainersTypeFromStringValue(it.value ?: "")
                widgets.add(W.separatorWidget())
                widgets.add(W.detailHeaderWidget(R.string.container_types).apply {
                    paddingBottomPx = 0
                })
                widgets.add(ContainnerWidget().apply { this.containerTypes = types })
            }
        }


        // The whole list is handed over in one call; a null adapter receives nothing.
        w.adapter?.updateData(widgets)

        w.hideLoading()

        /**
         * set item Opened locally
         * */
        if (IconStateType.openable2(item.iconUrl)) {
            // openable2 decides from the icon URL whether the guid is recorded as opened in the
            // preferences.
            CityguidePrefs.itemOpened(item.guid)
        }
    }


    /**
     * Chooses between three sources: a local ItemFull with guid -1, a serialized ItemFull with a
     * real guid, or a bare guid loaded through itemEager.
     */
    override fun showData() {
        val i = arguments?.getSerializable(Companion.ITEM_FULL) as? ItemFull
        // An item with guid -1 is rendered directly, and nothing is posted to the view model.
        if (i != null && i.guid == -1L) {
            logic(i)
        } else if (i != null) {
            viewModel.itemGuid.postValue(i.guid)
            // POIS holds comma-separated URLs: "a.json, b.json" becomes ["a.json", "b.json"]. A
            // non-empty list is posted, and logic runs again on every itemPois emission with this
            // fragment as lifecycle owner.
            val poiUrls = extractAttrs(i, AttributeType.POIS).firstOrNull()?.value?.split(',')?.map { it.trim() }
            if (!poiUrls.isNullOrEmpty()) {
                viewModel.itemPoisUrls.postValue(poiUrls)
                viewModel.itemPois.observe(this, Observer {
                    logic(i, it)
                })
            } else {
                logic(i)
            }

        } else {
            // arguments?.getLong is null only when the arguments are null. A missing key gives 0,
            // which is then posted as the guid.
            val itemId = arguments?.getLong(Companion.ITEM_GUID)
            if (itemId != null) {
                viewModel.itemGuid.postValue(itemId)
                viewModel.itemEager.observe(this, Observer { item ->
                    if (item == null) {
                        // A null item from itemEager means the content is unavailable, so a toast
                        // appears and back navigation leaves the screen.
                        Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
                        activity?.onBackPressed()
                        return@Observer
                    }
                    val poiUrls = extractAttrs(item, AttributeType.POIS).firstOrNull()?.value?.split(',')?.map { it.trim() }
                    if (!poiUrls.isNullOrEmpty()) {
                        viewModel.itemPoisUrls.postValue(poiUrls)
                        viewModel.itemPois.observe(this, Observer {
                            logic(item, it)
                        })
                    } else {
                        logic(item)
                    }
                })
            } else {
                Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Ukaž mapu s tímto jednin itemem
     * */
    open fun showMap(title: String, item: ItemFull) {
        // Opens the section map with this single item and the section colour, without a path.
        navigator?.navigateToSectionMapFragment(arrayListOf(item), null, title, sectionColor)
    }

    /**
     * Ukaž mapu s jinými poi items
     * */
    private fun showMap(title: String, path: String?, pois: ArrayList<ItemFull>?) {
        // Opens the section map with the GPX path and the given POIs, or an empty list when pois
        // is null.
        navigator?.navigateToSectionMapFragment(pois ?: arrayListOf(), null, title, sectionColor, path)
    }


    @Suppress("SameParameterValue")
    private fun getRoundedCTA(
        textCTA: String, onCLick: View.OnClickListener,
        accessibilityText: String = ""
    ): RoundedButtonWidget {
        // The CTA is 46dp high with a 23dp radius, exactly half the height, which gives fully
        // rounded ends. It has a section-coloured fill, white text and a 1dp gray stroke.
        return RoundedButtonWidget().apply {
            accessibilityClickText = accessibilityText

            onClickListener = onCLick
            text = textCTA
            heightPx = 46.getDp()
            roundRadiusPx = 23.toFloat().getDp()
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            strokeWidthPx = 1.getDp()
            fillColor = sectionColor
            textColor = appContext.getETColor(R.color.white)
            strokeColor = appContext.getETColor(R.color.gray)
            typeface = Typeface.NORMAL
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val FROM_MAP = "FROM_MAP"
        const val ITEM_FULL = "ITEM_FULL"
        const val ITEM_GUID = "ITEM_GUID"
        const val SECTION_COLOR = "SECTION_COLOR"
        const val SHARABLE = "SHARABLE"

        fun newInstance(
            item: ItemFull? = null,
            itemGuid: Long? = null,
            sectionColor: Int = appContext.getThemeColor(R.attr.gray_darker),
            sharable: Boolean? = null,
            fromMap: Boolean = false
        ): DetailFragment {
            // ITEM_GUID is taken from the item first and then overwritten by itemGuid when given.
            // SHARABLE is stored only when non-null, so otherwise the dynamic-link default in
            // onCreateOptionsMenu applies. With neither input, an error is logged but the fragment
            // is still returned.
            val f = DetailFragment()
            if (item == null && itemGuid == null) {
                Timber.e("Inicializujes Detail bez vstupnich dat")
            }
            val args = Bundle()
            if (item != null) {
                args.putSerializable(
                    ITEM_FULL,
                    item
                )
                args.putLong(
                    ITEM_GUID,
                    item.guid
                )
            }
            if (itemGuid != null) args.putLong(
                ITEM_GUID,
                itemGuid
            )
            if (sharable != null) args.putBoolean(SHARABLE, sharable)
            args.putBoolean(
                FROM_MAP,
                fromMap
            )
            args.putInt(
                SECTION_COLOR,
                sectionColor
            )
            f.arguments = args
            return f
        }
    }
}
