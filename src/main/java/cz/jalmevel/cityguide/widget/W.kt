/*
 * Builds preconfigured widget objects for the app's screens: text, headers, separators, buttons,
 * list items, ticket, e-shop and survey rows, business cards and input fields. Each function
 * creates a new widget and fills it from its arguments and from theme attributes resolved through
 * appContext, so colours follow the active theme. Most builders zero the widget's own padding.
 * Several builders also read stored state when the widget is built: preferences, the section
 * read-time cache, incomplete survey answers and icon open state. The widget therefore reflects
 * that state at creation and is not updated later. The item and section list builders start from
 * listItemWidget for title, subtitle and title colour, then add the icon, thumbnail, click
 * handling and diff data.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.StringRes
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.QuestionWithAnswers
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC_UI
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.EshopItem
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.BusinessCard
import cz.jalmevel.cityguide.preparator.Section
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.Platform
import cz.jalmevel.cityguide.utils.Survey2Prefs
import cz.jalmevel.cityguide.utils.TextMaker
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.tickets.Survey2
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketDraftLocal
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

object W {

    /**
     * Padding goes through getDp(0), which is zero pixels like the raw 0 used by other builders.
     */
    fun dashboardWidget(icon: Icon) =
        DashboardWidget().apply {
            this.icon = icon
            paddingBottomPx = getDp(0)
            paddingLeftPx = getDp(0)
            paddingRightPx = getDp(0)
            paddingTopPx = getDp(0)
        }

    /**
     * The background comes from the theme attribute red_alert_bg, so the warning strip's colour
     * changes with the active theme.
     */
    fun departsDepartsHeader(warning: String) =
        DepartsHeaderWidget().apply {
            text = warning
            bgColor = appContext.getThemeColor(R.attr.red_alert_bg)
        }

    fun departsFooterRopid() =
        DepartsFooterWidget().apply {
            logo = c.departsLogoRes
            url = c.departsProviderUrl
        }


    fun baseTextWidget(text: String) = TextWidget().apply {
        this.text = text
        textColor = appContext.getETColor(R.color.black)
    }

    /**
     * Marked as an accessibility header so screen readers can jump between section titles. No text
     * colour is set, so TextWidget's default colour is used.
     */
    fun settingsTitleWidget(text: String) = TextWidget().apply {
        this.text = text
        typeface = Typeface.BOLD
        textSize = etDimen(R.dimen.text_big)
        accessibilityIsHeader = true
    }

    fun dasboardTopWidget(imageRes: Int, onClickListener: View.OnClickListener) =
        DashboardTopWidget().apply {
            this.imageRes = imageRes
            weight = 2
            paddingBottomPx = 0
            paddingLeftPx = 0
            paddingRightPx = 0
            paddingTopPx = 0
            onClick = onClickListener
        }

    fun slideWidget(list: ArrayList<SlideWidget.SliderItem>) =
        SlideWidget().apply {
            this.list = list
            paddingBottomPx = 0
            paddingLeftPx = 0
            paddingRightPx = 0
            paddingTopPx = 0
        }

    /**
     * The height is fixed at 200 dp, converted to pixels by getDp. With the default CENTER_CROP,
     * the image fills that box and any overflow is cropped rather than letterboxed.
     */
    fun detailImageWidget(url: String, scaling: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP) = ImageWidget().apply {
        heightPx = getDp(200)
        paddingTopPx = 0
        paddingBottomPx = 0
        paddingLeftPx = 0
        paddingRightPx = 0
        scaleType = scaling
        this.url = url
    }

    /**
     * Resolves the string resource and delegates to the String overload, so both forms get the
     * same size, colour and header role.
     */
    fun detailHeaderWidget(@StringRes headerTextRes: Int) = detailHeaderWidget(appContext.getString(headerTextRes))

    fun detailHeaderWidget(headerText: String) =
        TextWidget().apply {
            // getDimension returns a size already scaled to pixels for the device density.
            textSize = appContext.resources.getDimension(R.dimen.text_big)
            textColor = appContext.getETColor(R.color.black)
            text = headerText
            accessibilityIsHeader = true
        }

    /**
     * A null title is shown as "?". By default showAll is empty and showAllClick is null. first
     * and id go to the constructor, not to properties.
     */
    fun listHeaderWidget(title: String?, first: Boolean = false, id: Long = -1, showAll: String = "", showAllClick: (() -> Unit)? = null) = ListItemWidgetHeader(first, id).apply {
        text = title ?: "?"
        paddingLeftPx = getDp(0)
        paddingRightPx = getDp(0)
        paddingTopPx = getDp(0)
        paddingBottomPx = getDp(0)
        rightText = showAll
        rightClick = showAllClick
    }

    fun detailHeaderSeparatorWidget() = separatorWidget()

    /**
     * Starts from basicButtonWidget, so top and bottom padding are already zero. onClick is
     * wrapped so the clicked View is ignored. The spoken accessibility action is always the
     * show-attachment string, whatever the title is.
     */
    fun detailButtonWidget(title: String, iconUrl: String, tintColor: Int, onClick: () -> Unit) =
        basicButtonWidget().apply {
            textColor = appContext.getThemeColor(R.attr.gray_darker)
            this.title = title
            this.tintColor = tintColor
            this.iconUrl = iconUrl
            setOnClickListener { onClick() }
            accessibilityClickText = appContext.getString(R.string.access_show_attachment)
        }

    /**
     * The date and the comment are joined by a newline, so dateText "A" and comment "B" render as
     * two lines, "A" then "B".
     */
    fun detailCommentWidget(dateText: String, comment: String) =
        TextWidget().apply {
            text = "${dateText}\n${comment}"
        }

    /**
     * A 1 dp gray bar whose side margins come from the default content paddings, so it lines up
     * with the text around it instead of spanning the full width.
     */
    fun separatorWidget() = SpaceWidget().apply {
        backgroundColor = appContext.getThemeColor(R.attr.gray)
        heightPx = getDp(1)
        marginLeftPx = Defaults.paddingLeft
        marginRightPx = Defaults.paddingRight
    }

    /**
     * Builds a new Moshi instance with the Kotlin reflection adapter on every call. Any exception
     * while parsing makes the whole function return null, so callers must handle a missing card. A
     * JSON literal null parses without an exception and leaves businessCard null.
     */
    fun businessCardWidget(jsonStr: String, item: ItemFull? = null, parentSection: Section? = null, forcedId: Long? = null): BusinessCardWidget? {
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter = moshi.adapter(BusinessCard::class.java)
        val obj = try {
            jsonAdapter.fromJson(jsonStr)
        } catch (e: Exception) {
            return null
        }

        // An icon is made only when the item has a non-blank iconUrl. Its tint is chosen in order:
        // the remote contact-card icon colour if colorFromRGB yields a value, then the parent
        // section's colour, then the theme's contact icon tint. Section colours are stored as hex
        // without '#', so "ff8800" is parsed as "#ff8800".
        val icon: Icon? = if (item?.iconUrl.isNullOrBlank()) {
            null
        } else {
            Icon(item?.iconUrl!!,
                    ColorsUtils.colorFromRGB(RC_UI.colors.iconContactCardColor) ?: (if (parentSection?.color.isNullOrBlank()) appContext.getThemeColor(R.attr.contactItemIconTintColor) else Color.parseColor("#${parentSection?.color}")))
        }
        // The id is the first non-null of forcedId, item.guid and -1. For example, forcedId null
        // and guid 42 gives 42, and no item and no forcedId gives -1.
        return BusinessCardWidget(forcedId ?: item?.guid ?: -1).apply {
            businessCard = obj
            paddingLeftPx = 0
            paddingRightPx = 0
            paddingTopPx = 0
            paddingBottomPx = 0
            // The remote background colour is used only when useBWStyle is exactly false, since a
            // null preference fails takeIf, and only when colorFromRGB parses it. Otherwise
            // colorPrimary is used.
            inicialsBgColor = RC_UI.colors.iconContactCardBackgroundColor?.takeIf { CityguidePrefs.useBWStyle == false }?.let { ColorsUtils.colorFromRGB(it) } ?: this.etColor(R.color.colorPrimary)
            nameTextColor = this.etColor(R.color.listItemTitleColor)
            tintColor = appContext.getThemeColor(R.attr.defaultSectionColor)
            // A local thumbnail path wins over the remote thumbnail URL.
            thumbnailUrl = item?.thumbnailPath?.value ?: item?.thumbnailUrl
            this.icon = icon
        }
    }

    fun surveyQuestionWidget(q: QuestionWithAnswers, itemGuid: Long?, isEnabled: Boolean) =
        SurveyQuestionWidget().apply {
            questionWitAnswers = q
            paddingBottomPx = 0
            this.itemGuid = itemGuid
            paddingTopPx = 0
            enable = isEnabled
            tintColor = appContext.getThemeColor(R.attr.colorPrimary)
        }

    /**
     * Shared base for detailButtonWidget, which keeps these zero vertical paddings.
     */
    fun basicButtonWidget() = BasicButtonWidget().apply {
        paddingTopPx = 0
        paddingBottomPx = 0
    }

    fun listItemWidgetFromMpItem(item: MPItem, onClick: () -> Unit): ListItemWidgetV2 {
        return ListItemWidgetV2(item.id ?: -1, item.id.toString()).apply {
            icon = Icon(item.iconUrl, appContext.getThemeColor(R.attr.listItemIconTintColor))
            thumbnailUrl = item.thumbnailUrl
            // On click, the icon is switched to its OPEN state only when the row shows no
            // thumbnail (neither URL nor path) and the icon type is openable. Then onClick runs in
            // every case.
            setOnClickListener {
                if (thumbnailUrl.isNullOrBlank()) {
                    if (thumbnailPath.isNullOrBlank()) {
                        if (IconStateType.openable2(item.iconUrl)) {
                            changeIconTo(Icon(item.iconUrl, appContext.getThemeColor(R.attr.listItemIconTintColor), state = IconStateType.OPEN))
                        }
                    }
                }
                onClick()
            }
            titleText = item.title ?: "???"
            subtitleText = TextMaker.subtitle(item)
            titleTextColor = appContext.getThemeColor(R.attr.listItemTitleColor)
            paddingLeftPx = 0
            paddingRightPx = 0
            paddingTopPx = 0
            paddingBottomPx = 0

            // Because a null title already became "???", this branch is reached only for a blank
            // title such as "". The row then reads as an unnamed item to screen readers.
            if (titleText.isNullOrBlank()) accessibilityContentDescription = appContext.getString(R.string.access_item_noname)
        }
    }

    fun survey2widget(item: Survey2, onClick: () -> Unit): Survey2Widget = Survey2Widget(item.id ?: "").apply {
        swipeable = false
        titleText = item.title ?: "???"
        // A missing start or end date is left out rather than shown as "null".
        subtitleText = listOfNotNull(item.dateRange?.fromDate?.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM), item.dateRange?.toDate?.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM)).joinToString(" - ")
        val iconStr = if (item.isGeolocated == true) {
            if (item.geolocationUnlocked) {
                if (item.answerStatus == "answered") {
                    "assets://zatrzeno"
                } else {
                    if (Survey2Prefs.getInCompleteSurvey2(item.id).isEmpty()) "assets://interaktivni_mapa" else "assets://ankety2"
                }
            } else {
                "assets://mapa_zamek"
            }
        } else {
            if (item.answerStatus == "answered") {
                "assets://zatrzeno"
            } else {
                if (Survey2Prefs.getInCompleteSurvey2(item.id).isEmpty()) "assets://ankety3" else "assets://ankety2"
            }
        }
        icon = Icon(iconStr, appContext.getThemeColor(R.attr.listItemIconTintColor))
        setOnClickListener { onClick() }
        paddingLeftPx = 0
        paddingRightPx = 0
        paddingTopPx = 0
        paddingBottomPx = 0
    }

    /**
     * The item id falls back to "" when missing. Rows are not swipeable and show the icon as a
     * background.
     */
    fun eshopWidgetFromEshopItem(item: EshopItem, onClick: () -> Unit): TicketWidget = TicketWidget(item.id ?: "").apply {
        swipeable = false

        defaultIconDrawable = Icon(
            item.iconUrl,
            appContext.getThemeColor(R.attr.listItemIconTintColor)
        ).drawable
        setOnClickListener { onClick() }
        showBackgroudIcon = true
        statusText = item.state?.text
        // No state gives no status text and a transparent status background.
        statusBgColor = item.state?.color ?: appContext.getETColor(R.color.transparent)
        titleText = item.name ?: ""
        // The prefix and a space are added only when the prefix resource is non-empty, and a null
        // saldo counts as 0.0. Prefix "X" with saldo 12.5 gives "X " followed by
        // amountToString(12.5); an empty prefix gives the amount alone.
        subtitleText = "${if (appContext.getString(R.string.eshop_amount_prefix).isNotEmpty()) appContext.getString(R.string.eshop_amount_prefix) + " " else ""}${FormatterUtils.amountToString(item.saldo ?: 0.0)}"
        titleTextColor = appContext.getThemeColor(R.attr.listItemTitleColor)
        paddingLeftPx = 0
        paddingRightPx = 0
        paddingTopPx = 0
        paddingBottomPx = 0

        if (titleText.isNullOrBlank()) accessibilityContentDescription =
            appContext.getString(R.string.access_item_noname)
    }

    /**
     * Uses the fixed id "custom_eshop_item" and sets no title or subtitle. The accessibility check
     * below therefore tests whatever title TicketWidget starts with.
     */
    fun eshopCustomWidget(onClick: () -> Unit): TicketWidget = TicketWidget("custom_eshop_item").apply {
        swipeable = false
        defaultIconDrawable = Icon("assets://penize", appContext.getThemeColor(R.attr.listItemIconTintColor)).drawable
        setOnClickListener { onClick() }
        showBackgroudIcon = true
        statusBgColor = appContext.getETColor(R.color.transparent)
        titleTextColor = appContext.getThemeColor(R.attr.listItemTitleColor)
        paddingLeftPx = 0
        paddingRightPx = 0
        paddingTopPx = 0
        paddingBottomPx = 0
        if (titleText.isNullOrBlank()) accessibilityContentDescription = appContext.getString(R.string.access_item_noname)
    }


    /**
     * The default icon is built from an empty URL with only the tint set. The thumbnail is the
     * first image, if any. The subtitle is the creation date formatted as day, month and year
     * without time.
     */
    fun ticketWidgetFromTicket(item: Ticket, onClick: () -> Unit): TicketWidget = TicketWidget(item.id).apply {
        swipeable = false

        defaultIconDrawable = Icon(
                "",
                appContext.getThemeColor(R.attr.listItemIconTintColor)
        ).drawable
        thumbnailUrl = item.images?.firstOrNull()
        setOnClickListener { onClick() }
        statusText = item.ticketStatus()?.text
        // A null status gives no badge text, which hides the badge (TicketWidget), and a
        // transparent badge colour.
        statusBgColor = item.ticketStatus()?.color ?: appContext.getETColor(R.color.transparent)
        titleText = item.title ?: "???"
        subtitleText = item.created.toString(FormatterUtils.FMT_D_M_YYYY)
        titleTextColor = appContext.getThemeColor(R.attr.listItemTitleColor)
        paddingLeftPx = 0
        paddingRightPx = 0
        paddingTopPx = 0
        paddingBottomPx = 0

        if (titleText.isNullOrBlank()) accessibilityContentDescription = appContext.getString(R.string.access_item_noname)
    }

    /**
     * swipeable is not set here, so drafts keep TicketWidget's default, unlike the other ticket
     * builders. A null title or description becomes "".
     */
    fun ticketWidgetFromTicketDraft(item: TicketDraftLocal, onClick: () -> Unit): TicketWidget = TicketWidget(item.id).apply {
        defaultIconDrawable = Icon(
                "",
                appContext.getThemeColor(R.attr.listItemIconTintColor)
        ).drawable
        thumbnailUrl = item.imagesPath?.firstOrNull()
        setOnClickListener { onClick() }
        titleText = item.title ?: ""
        subtitleText = item.description ?: ""
        titleTextColor = appContext.getThemeColor(R.attr.listItemTitleColor)
        paddingLeftPx = 0
        paddingRightPx = 0
        paddingTopPx = 0
        paddingBottomPx = 0

        if (titleText.isNullOrBlank()) accessibilityContentDescription = appContext.getString(R.string.access_item_noname)
    }

    /**
     * An explicit subtitle replaces TextMaker.subtitle(item) for both the text and the diff hash.
     * The icon tint order differs from the business card: the section colour first, then the
     * remote list icon colour, then the theme tint. Openable icons take their stored per-item
     * state; others use DEFAULT.
     */
    fun listItemWidgetFromPojo(item: ItemFull, parentSection: SectionFull?, subtitle: String? = null, onClick: () -> Unit): ListItemWidgetV2 {
        val v = listItemWidget(item.title, subtitle ?: TextMaker.subtitle(item), parentSection, item.guid)
        println("XXXXX item guid ${item.guid}")
        v.icon = Icon(item.iconUrl,
                if (parentSection?.color.isNullOrBlank()) ColorsUtils.colorFromRGB(RC_UI.colors.iconListColor) ?:
                appContext.getThemeColor(R.attr.listItemIconTintColor)
                else Color.parseColor("#${parentSection?.color}"),
                state = if (IconStateType.openable2(item.iconUrl)) IconStateType.getStateForItem(item.guid) else IconStateType.DEFAULT
        )
        v.thumbnailUrl = item.thumbnailPath?.value ?: item.thumbnailUrl
        v.setOnClickListener {
            if (v.thumbnailUrl.isNullOrBlank()) {
                if (v.thumbnailPath.isNullOrBlank()) {
                    if (IconStateType.openable2(item.iconUrl)) {
                        v.changeIconTo(Icon(item.iconUrl, appContext.getThemeColor(R.attr.listItemIconTintColor), state = IconStateType.OPEN))
                    }
                }
            }
            onClick()
        }
        // Concatenates every input that affects what the row shows, including the icon state, so a
        // change in any of them changes this string.
        v.hashForDiff = "${item.title}${subtitle ?: TextMaker.subtitle(item)}${item.thumbnailUrl}${item.thumbnailPath}${item.guid}${item.iconUrl}${if (IconStateType.openable2(item.iconUrl)) IconStateType.getStateForItem(item.guid) else IconStateType.DEFAULT}"
        // The bubble needs three things: the parent section has a BUBBLE_COUNT control, the item
        // has a release date, and the section was last read before that date. The first term is
        // false for a null parentSection, so the !! is reached only when a section exists.
        v.showBubble = (parentSection?.controls?.any { it.type == ControlType.BUBBLE_COUNT.value } ?: false) && item.releaseDate != null && (CityguidePrefsCache.sectionReadAt(parentSection!!.guid).before(item.releaseDate))

        return v
    }

    /**
     * Unlike the item variant, a click only calls onClick, with no icon state change, and no
     * hashForDiff or bubble is set.
     */
    fun listItemWidgetFromSection(section: SectionBrief, parentSection: SectionBrief?, onClick: () -> Unit): ListItemWidgetV2 {
        val v = listItemWidget(section.title, section.subtitle, parentSection, section.guid)
        v.icon = Icon(section.iconUrl, if (parentSection?.color.isNullOrBlank()) ColorsUtils.colorFromRGB(RC_UI.colors.iconListColor) ?: appContext.getThemeColor(R.attr.listItemIconTintColor) else Color.parseColor("#${parentSection?.color}"),
                state = if (IconStateType.openable2(section.iconUrl)) IconStateType.getStateForItem(section.guid) else IconStateType.DEFAULT
        )
        v.thumbnailUrl = section.thumbnailPath?.value ?: section.thumbnailUrl
        v.setOnClickListener {
            onClick()
        }
        return v
    }

    /**
     * The parentSection type is Section, so the SectionFull and SectionBrief arguments from the
     * builders above are Section subtypes. A null title becomes "???". The title takes the
     * section's hex colour if it has one, otherwise the theme's list title colour.
     */
    fun listItemWidget(title: String?, subtitle: String?, parentSection: Section?, id: Long = -1) = ListItemWidgetV2(id).apply {
        titleText = title ?: "???"
        subtitleText = subtitle ?: ""
        titleTextColor = if (parentSection?.color.isNullOrBlank()) appContext.getThemeColor(R.attr.listItemTitleColor) else Color.parseColor("#${parentSection?.color}")
        paddingLeftPx = 0
        paddingRightPx = 0
        paddingTopPx = 0
        paddingBottomPx = 0
        if (titleText.isNullOrBlank()) accessibilityContentDescription = appContext.getString(R.string.access_item_noname)
    }

    /**
     * The text has the form "Verze: name (code), Databáze: dbName". It is centred horizontally and
     * aligned to the bottom of its area.
     */
    fun versionWidget(updateContentUrl: String) =
        TextWidget().apply {
            text = "Verze: ${Platform.getAppVersionName()} (${Platform.getAppVersionCode()})," + " Databáze: ${Platform.getDatabaseVersionName(updateContentUrl)}"
            textColor = appContext.getThemeColor(R.attr.gray_darker)
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        }

    fun searchWidget(onTextChanged: (String) -> Unit, cursorColor: Int) =
        SearchWidget().apply {
            this.cursorColor = cursorColor
            this.onTextChanged = onTextChanged
        }

    /**
     * The height is 2 raw pixels, not converted by getDp, so its physical thickness varies with
     * screen density.
     */
    fun fiterDividerWidget() = SpaceWidget().apply {
        backgroundColor = appContext.getThemeColor(R.attr.separatorColor)
        heightPx = 2
    }

    /**
     * A null listener is passed straight to setOnClickListener.
     */
    fun mapInfoWidget(title: String?, subtitle: String?, onClickListener: View.OnClickListener? = null) =
        MapInfoWidget().apply {
            this.title = title
            this.subtitle = subtitle
                paddingTopPx = getDp(8)
                paddingBottomPx = getDp(8)
            setOnClickListener(onClickListener)
        }

    fun ratingWidget(guid: String) = RatingWidget().apply {
        this.guid = guid
    }

    /**
     * A null inputType falls back to plain text input, while imeOptions is passed through even
     * when null.
     */
    fun getEditTextWidget(hint: String? = "", text: String? = "", inputType: Int? = null, imeOptions: Int? = null, delegate: IEditTextDelegate? = null, validator: ((String) -> Boolean)? = null) =
        EditTextWidget().apply {
            this.hint = hint
            textValue = text
            paddingBottomPx = getDp(0)
            textChangedDelegate = delegate
            this.validator = validator

            inputTypeEditText = inputType ?: InputType.TYPE_CLASS_TEXT
            imeOptionsEditText = imeOptions
        }

    /**
     * The button is created disabled, with enable false. It stays unclickable until something else
     * sets enable. It spans the full width, is 50 dp tall with a 30 dp corner radius and has 24 dp
     * below it.
     */
    fun getBookingSendButton(onClick: View.OnClickListener) =
        RoundedButtonWidget().apply {
            fillColor = appContext.getThemeColor(R.attr.colorPrimary)
            textColor = appContext.getETColor(R.color.white)
            heightPx = getDp(50)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            roundRadiusPx = getDp(30f)
            paddingBottomPx = getDp(24)
            enable = false
            setOnClickListener(onClick)
            text = "Potvrdit rezervaci"
        }

    fun textWidgetWithChromeTab(text: String) = TextWidgetWithChromeTab().apply {
        linespacingMultiplier = 1.5f
        this.text = text
    }

    fun imageWidget() = ImageWidget()

    /**
     * A null itemGuid gives the widget id -1, while the itemGuid property keeps null. iconUrl is
     * overwritten only when pathUrl is non-null, otherwise the widget's own value stays.
     */
    @Deprecated("Vsechno pujde pres resolver")
    fun listButtonWidget(title: String, subtitle: String, itemGuid: Long? = null, icon: Icon?, pathUrl: String?, onClickListener: View.OnClickListener?) =
        ListItemWidget(itemGuid ?: -1).apply {
            paddingRightPx = 0
            paddingLeftPx = 0
            paddingTopPx = 0
            paddingBottomPx = 0
            this.itemGuid = itemGuid
            titleText = title
            subtitleText = subtitle
            this.icon = icon
            if (pathUrl != null) {
                iconUrl = pathUrl
            }
            setOnClickListener(onClickListener)
        }

    /**
     * Only the horizontal paddings are zeroed; the vertical ones keep the widget's defaults.
     */
    fun ratingEditWidget() = RatingEditWidget().apply {
        paddingLeftPx = 0
        paddingRightPx = 0
    }

    /**
     * An outlined full-width button: white fill, 1 dp gray stroke, 24 dp corners and dark gray
     * text in normal weight.
     */
    fun roundedButton(text: String, onClick: View.OnClickListener) =
        RoundedButtonWidget().apply {
            setOnClickListener(onClick)
            this.text = text
            roundRadiusPx = getDp(24f)
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            strokeWidthPx = getDp(1)
            fillColor = EtColorRes(R.color.white)
            textColor = appContext.getThemeColor(R.attr.gray_darker)
            strokeColor = appContext.getThemeColor(R.attr.gray)
            typeface = Typeface.NORMAL
        }
}
