/*
 * Renders a collapsible business-card row: a round thumbnail (a downloaded picture, a logo icon or
 * initials), a name, a short HTML description, and a list of action rows for address, phones,
 * emails, web links and adding a contact. bind fills the inflated view from businessCard and the
 * styling fields. It empties and rebuilds the action list on every call. handleImageWithoutUrl is
 * the fallback shared by the no-URL branches and the Glide listener lambdas. The expanded flag is
 * state shared by bind, the title click handler and setupAccessibilityDelegate, so the delegate is
 * refreshed after every toggle. getTextView and getButtonView build the child rows.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import cz.jalmevel.cityguide.DefaultBitmapListener
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.RC_UI
import cz.jalmevel.cityguide.preparator.BusinessCard
import cz.jalmevel.cityguide.utils.ignoreEvidencniCislo
import cz.jalmevel.cityguide.utils.ignoreTituls
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getPxToDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

import java.util.Locale

import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * dbId is passed to the base class twice, as a number and as its decimal string, so the default
 * gives -1 and "-1".
 */
class BusinessCardWidget (dbId: Long = -1) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(dbId, dbId.toString()) {

    /**
     * Source of every shown value; when null the name is empty, there is no description, and only
     * the add-contact row is built.
     */
    var businessCard: BusinessCard? = null

    var nameTextColor: Int? = null
    /**
     * Tints the up arrow and every action-row icon through Icon(iconUrl, tintColor).
     */
    var tintColor: Int? = null

    override val viewLayoutId: Int = R.layout.widget_bussiness_card

    /**
     * Kept on the widget object between binds, so a rebound row keeps its open or closed state;
     * flipped only by the title click.
     */
    var expanded = false

    /**
     * Inicialy se zobrazi velkymi pismeny
     */
    var allInicialsUpperCase = false

    /**
     * Vlastni obrazek (logo)
     */
    var icon: Icon? = null
    /**
     * Barva pozadi inicialu
     */
    var inicialsBgColor: Int? = null
    /**
     * URL obrazku - pokud je null, pouzije se obrazek z vizitky
     */
    var thumbnailUrl: String? = null

    override fun bind(holder: DynamicViewHolder) {
        val itemView = holder.itemView

        // Filled from the card only while null, so once set it stays even if businessCard is later
        // replaced.
        if (thumbnailUrl == null) {
            thumbnailUrl = businessCard?.image
        }
        val _thumbUrl = thumbnailUrl
        if (_thumbUrl != null && _thumbUrl.isNotBlank()) {
            if (_thumbUrl.startsWith("placeholder://") == false) {

                // The bar is handed to DefaultBitmapListener together with the fallback lambda.
                itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                // A null result means the raw URL string is loaded instead, in the else branch.
                val _url = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)

                if (_url != null) {
                    // Circle-cropped, cached on disk but not in memory; the listener lambda falls
                    // back to the logo or the initials through handleImageWithoutUrl.
                    GlideApp.with(appContext).asBitmap().load(_url)
                        .apply(RequestOptions.circleCropTransform())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .listener(
                            DefaultBitmapListener.instance(itemView.findViewById(R.id.progressBar), {

                                handleImageWithoutUrl(itemView)

                            })
                        )
                        .into(itemView.findViewById<AppCompatImageView>(R.id.imageThumb))


                    // Set right after the asynchronous load starts, so a later fallback call
                    // overrides these three visibilities.
                    itemView.findViewById<AppCompatImageView>(R.id.imageThumb).visible(true)
                    itemView.findViewById<TextView>(R.id.inicialsTextView).visible(false)
                    itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)

                } else {
                    GlideApp.with(appContext)
                        .asBitmap()
                        .load(_thumbUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)

                        .listener(
                            DefaultBitmapListener.instance(itemView.findViewById(R.id.progressBar), {

                                handleImageWithoutUrl(itemView)

                            }))
                        .into(itemView.findViewById<AppCompatImageView>(R.id.imageThumb))


                    itemView.findViewById<AppCompatImageView>(R.id.imageThumb).visible(true)
                    itemView.findViewById<TextView>(R.id.inicialsTextView).visible(false)
                    itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)

                }
            } else {
                // A placeholder has no picture to load: the logo or the initials show.
                handleImageWithoutUrl(itemView)
            }

        } else {
            handleImageWithoutUrl(itemView)
        }

        itemView.findViewById<TextView>(R.id.nameTextView).text = businessCard?.name
        // The pixel dimension is turned back into a plain number and applied as SP, so the system
        // font scale is added on top of it.
        if (RC.hasScalableFont) itemView.findViewById<TextView>(R.id.nameTextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, getPxToDp(appContext.resources.getDimension(R.dimen.text_normal)))
        if (nameTextColor != null) {
            itemView.findViewById<TextView>(R.id.nameTextView).setTextColor(nameTextColor!!)
        }

        val _text = businessCard?.text
        // Only non-blank text counts; null or whitespace-only text gives false, an empty
        // description and no text row.
        val textVisible = _text != null && _text.isNotBlank()
        val textValue = if (_text != null && _text.isNotBlank()) {
            // The two-argument fromHtml exists only from API 24; older devices use the deprecated
            // form.
            if (Build.VERSION.SDK_INT >= 24) {
                Html.fromHtml(_text, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(_text)
            }
        } else ""
        // The short preview shown while collapsed; once expanded it is hidden and the text row in
        // the list shows instead.
        itemView.findViewById<TextView>(R.id.descriptionTextView).text = textValue

        // vsechno vymazu, protoze bych to doplnil znova
        itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).removeAllViews()

        if (textVisible) {
            // The full HTML text becomes the first list row; the !! holds because textVisible
            // already proved it non-null.
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getTextView(itemView.context, _text!!))
        }

        val _address = businessCard?.address
        var address = if (_address != null && _address.isNotBlank()) _address else null

        // Coordinates are strings; any value that doesn't parse becomes null and makes the map row
        // unclickable.
        val latitude = businessCard?.latitude?.toDoubleOrNull()
        val longitude = businessCard?.longitude?.toDoubleOrNull()

        val showAddressText = address != null
        // Example: blank address with latitude "50.1" and longitude "14.4" gives the fixed label;
        // blank address with no coordinates gives no row at all.
        if (!showAddressText && latitude != null && longitude != null) {
            address = "Zobrazit na mapě"
        }

        if (address != null) {
            // A text address without both coordinates still shows, but as a non-clickable row with
            // no arrow and no listener.
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://poi", address, latitude != null && longitude != null, {
                // Otevre polohu v mapove aplikaci
                val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude"))
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(mapIntent)
            }))
        }

        // One row per phone; ACTION_DIAL only opens the dialer with the number filled in.
        businessCard?.phones?.forEach { phone ->
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://phone", phone, true, {
                val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(dialIntent)
            }))
        }

        // One row per address; SENDTO with a mailto URI targets mail apps only.
        businessCard?.email?.forEach { email ->
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://email", email, true, {
                val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(mailIntent)
            }))
        }

        businessCard?.www?.forEach { web ->
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://spoon", web, true, {
                // A web value without a scheme gets http://, so a browser takes it.
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(if (web.contains("://")) web else "http://$web"))
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(webIntent)
            }))
        }

        // Always added as the last row, even when the card is null.
        itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://spoon", "přidat kontakt", true, {
            // Filled when tapped, so it reads the card as it is at click time.
            val addContactIntent = Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)

            // Only the first three entries map to extras; with phones [a, b, c, d], d is dropped.
            // Emails work the same way.
            businessCard?.phones?.forEachIndexed { index, s ->
                if (index == 0) {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, s)
                }
                if (index == 1) {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, s)
                }
                if (index == 2) {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, s)
                }
            }

            businessCard?.email?.forEachIndexed { index, s ->
                if (index == 0) {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, s)
                }
                if (index == 1) {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, s)
                }
                if (index == 2) {
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, s)
                }
            }

            // The name is passed through the same two filters as the initials before it fills the
            // contact form.
            businessCard?.name?.ignoreTituls()?.ignoreEvidencniCislo()?.let { name ->
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name)
            }

            // Send with intent

            itemView.context?.let {
                // Started from the view's context without NEW_TASK, unlike the other rows.
                it.startActivity(addContactIntent)
            }

        }))

        // Vzdy je nastaveno na WRAP_CONTENT
        itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT

        // Sets the state without animation; the expanded look hides the preview because the full
        // text is already in the list.
        if (expanded) {

            itemView.findViewById<AppCompatImageView>(R.id.arrowImageView).setImageDrawable(itemView.etDrawable(R.drawable.ic_arrow_up, tintColor))
            itemView.findViewById<TextView>(R.id.descriptionTextView).visible(false)
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).visibility = View.VISIBLE


        } else {

            itemView.findViewById<AppCompatImageView>(R.id.arrowImageView).setImageDrawable(itemView.etDrawable(R.drawable.ic_arrow_down))
            itemView.findViewById<TextView>(R.id.descriptionTextView).visible(textVisible)
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).visibility = View.GONE

        }

        setupAccessibilityDelegate(itemView)

        // The listener captures textVisible from this bind, so collapsing restores the preview
        // that matches the bound card.
        itemView.findViewById<LinearLayout>(R.id.titleLinearLayout).setOnClickListener {

            expanded = !expanded
            if (expanded) {

                itemView.findViewById<TextView>(R.id.descriptionTextView).visible(false)
                itemView.findViewById<AppCompatImageView>(R.id.arrowImageView).setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up, tintColor))
                // expand and collapse animate the list, unlike the direct visibility set during
                // bind.
                itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).expand()

                setupAccessibilityDelegate(itemView)

            } else {

                itemView.findViewById<TextView>(R.id.descriptionTextView).visible(textVisible)
                itemView.findViewById<AppCompatImageView>(R.id.arrowImageView).setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
                itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).collapse()

                setupAccessibilityDelegate(itemView)

            }

        }

    }

    /**
     * Zobrazeni ikony v kruhu ve chvili kdy neni stahovaci URL - jde o logo nebo inicialy
     */
    private fun handleImageWithoutUrl(itemView : View) {

        // Without a logo the circle shows initials. Example: "Jan  Novák" splits into "Jan", "",
        // "Novák"; the empty word is skipped, giving "JN".
        if (icon == null) {

            // Tohle je z duvodu aby v kruhu nebyla pismena "K ." ale jenom "K" a aby nekdy nebyly v kruhu 2 nebo 1 pismeno a nekdy 3

            val l = businessCard?.name?.ignoreTituls()?.ignoreEvidencniCislo()?.split(" ")
            var inicials = ""
            l?.forEach { word ->
                if (word.isNotEmpty()) {
                    inicials += word[0]
                }
            }


            // A card whose text contains "Ředitel" gets an empty circle.
            if (businessCard?.text?.contains("Ředitel") == true) {
                inicials = ""
            }

            if (inicialsBgColor != null) {
                itemView.findViewById<TextView>(R.id.inicialsTextView).setBackgroundColor(inicialsBgColor!!)
            }
            // The text colour comes from the remote configuration only when it defines
            // iconContactCardColor; otherwise the layout's colour stays.
            val color = RC_UI.colors.iconContactCardColor?.let { ColorsUtils.colorFromRGB(it) }
            if (color != null) {
                itemView.findViewById<TextView>(R.id.inicialsTextView).setTextColor(color)
            }

            // Example: "jan novák" shows "jn", or "JN" when allInicialsUpperCase is set.
            itemView.findViewById<TextView>(R.id.inicialsTextView).text = if (allInicialsUpperCase) {
                inicials.uppercase(Locale.getDefault())
            } else {
                inicials
            }

            itemView.findViewById<TextView>(R.id.inicialsTextView).visible(true)
            itemView.findViewById<AppCompatImageView>(R.id.imageThumb).visible(false)
            itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)

        } else {

            // Kdyz je v RC backgroundUrl pro ikony, tak ho nactu, pokud neni tak bg nenactu - jinak se v okamziku kdy nactu logo zobrazi inicialy v kruhu ve chvili kdy by se nastavil bg blank (protoze je nastaven v RC a RC se mergnou do prep)
            val bgUrl1 = RC_UI.iconContactCardBackgroundUrl
            val bgUrl2 = RC_UI.iconListBackgroundUrl
            // With neither background URL set, any drawable left from an earlier bind is cleared.
            if (bgUrl1 == null && bgUrl2 == null) {
                itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(null)
            } else {

                // Inset values are in dp and converted with getDp before being applied as padding.
                itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).setPadding(getDp(RC_UI.iconListBackgroundInset.left), getDp(RC_UI.iconListBackgroundInset.top), getDp(RC_UI.iconListBackgroundInset.right), getDp(RC_UI.iconListBackgroundInset.bottom))

                val color1 = RC_UI.colors.iconContactCardBackgroundColor?.let { ColorsUtils.colorFromRGB(it) }

                // The contact-card URL wins over the list URL; the tint comes from
                // iconContactCardBackgroundColor when it is set.
                itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(Icon(bgUrl1 ?: bgUrl2, color1).drawable)

            }

            itemView.findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(getDp(RC_UI.iconListInset.left), getDp(RC_UI.iconListInset.top), getDp(RC_UI.iconListInset.right), getDp(RC_UI.iconListInset.bottom))
            // The !! holds because this branch runs only when icon is non-null.
            itemView.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(icon!!.drawable)

            itemView.findViewById<AppCompatImageView>(R.id.imageThumb).visible(true)
            itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(true)
            itemView.findViewById<TextView>(R.id.inicialsTextView).visible(false)

        }

    }

    /**
     * The label names the action a tap will do: collapse when expanded, expand when closed. It is
     * refreshed after every toggle.
     */
    private fun setupAccessibilityDelegate(view: View) {
        val resId = if (expanded) R.string.access_businesscard_collapse else R.string.access_businesscard_expand
        ViewCompat.setAccessibilityDelegate(view.findViewById<LinearLayout>(R.id.titleLinearLayout), EtAccessibilityDelegate(appContext.getString(resId)))
    }


    /**
     * Builds the row for the full description. The layout is inflated without a parent, so addView
     * supplies its layout params.
     */
    fun getTextView(context: Context, text: String): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.widget_text, null)
        // This call uses the API 24 fromHtml form with no version check.
        v.findViewById<HtmlTextView>(R.id.textView).text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        // Padding matches getButtonView, so the text lines up with the action rows.
        v.setPadding(getDp(24), getDp(8), getDp(16), getDp(8))
        return v
    }

    /**
     * Builds one action row from an asset icon and a label. When clickable is false the arrow is
     * hidden and no listener is attached, so function is never called.
     */
    fun getButtonView(context: Context, iconUrl: String, text: String, clickable: Boolean = true, function: () -> Unit): View {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.widget_basic_button, null)

        v.findViewById<AppCompatImageView>(R.id.iconAppCompactImageView).setImageDrawable(Icon(iconUrl, tintColor).drawable)
        v.findViewById<TextView>(R.id.titleTextView).text = text
        v.setPadding(getDp(24), getDp(8), getDp(16), getDp(8))
        v.findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView).visible(clickable)

        if (clickable) {
            v.setOnClickListener {
                function()
            }
        }

        // View.foreground exists only from API 23; the theme's selectableItemBackground gives the
        // touch feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val typedValue = TypedValue()
            v.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            v.foreground = ContextCompat.getDrawable(v.context, typedValue.resourceId)
        }

        // Same font scaling as the name, so the labels follow the system font size.
        if (RC.hasScalableFont) v.findViewById<TextView>(R.id.titleTextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, getPxToDp(appContext.resources.getDimension(R.dimen.text_normal)))

        return v
    }

}
