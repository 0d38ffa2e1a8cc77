/*
 * Binds a contact record to an expandable card row. It picks a thumbnail (a Glide-loaded image, a
 * configured icon or the name's initials) and fills in the name and the HTML description. It then
 * rebuilds a list of action rows for the map location, phones, emails and web links. The
 * `expanded` flag is shared by `bind` and the header's click listener, so the open or closed state
 * outlives view recycling. Each toggle flips the flag, swaps the arrow, animates the list and
 * refreshes the accessibility label. `handleImageWithoutUrl` is the fallback both for missing or
 * placeholder URLs and for the Glide listener's callback.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.RC_UI
import cz.jalmevel.cityguide.DefaultBitmapListener
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.cityguide.utils.ignoreTituls
import cz.jalmevel.cityguide.utils.ignoreEvidencniCislo
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

import kotlinx.android.synthetic.main.widget_basic_button.view.*
import kotlinx.android.synthetic.main.widget_bussiness_card.view.*
import kotlinx.android.synthetic.main.widget_text.view.*

class MpBusinessCardWidget : MyDynamicWidget<DynamicViewHolder> {
	override val viewLayoutId: Int = R.layout.widget_bussiness_card
	// Source of the name, description, location, contact lists and default thumbnail URL; when
	// null, the card shows no text and no action rows.
	var businessCard: MpContact? = null
    // Explicit thumbnail source; when null at bind time it is filled from `businessCard` and kept,
    // so later binds reuse that first value.
    var thumbnailUrl: String? = null
	var tintColor: Int? = null
	// Held on the widget rather than the view, so a rebind restores the last toggled state without
	// animation.
	var expanded = false
	// Each nullable color below is applied only when set; null keeps whatever the layout already
	// has.
	var inicialsBgColor: Int? = null
	var inicialsTextColor: Int? = null
	var nameTextColor: Int? = null
	var allInicialsUpperCase = false
	// When set, this icon replaces the initials in the no-image fallback.
	var icon: Icon? = null

	constructor() : this(-1L)

	// The numeric id is also passed to the base class in string form.
	constructor(arg: Long) : super(arg, arg.toString())

	override fun bind(holder: DynamicViewHolder) {
		val itemView = holder.itemView
		// Only fills the URL when none was assigned, so an explicitly set `thumbnailUrl` takes
		// priority over the contact's own.
		if (thumbnailUrl == null) {
			thumbnailUrl = businessCard?.thumbnailUrl
		}
        if(thumbnailUrl.isNullOrBlank()) {
        	handleImageWithoutUrl(itemView)
		}
		else {
			if (thumbnailUrl!!.startsWith("placeholder://")) {
				// nelze zobrazovat bitmapu: the icon or initials show instead
				handleImageWithoutUrl(itemView)
			} else {
				// The progress bar is handed to the listener below, which controls it once the
				// load settles.
				itemView.progressBar.visibility = View.VISIBLE
				// The preparator may return a different load target; when it returns null, the raw
				// URL string is loaded instead with the same options.
				val imageToLoadByGlide = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
				if (imageToLoadByGlide != null) {
					val request = GlideApp.with(appContext).asBitmap().load(imageToLoadByGlide).apply(RequestOptions.circleCropTransform())
					request.diskCacheStrategy(DiskCacheStrategy.ALL)
					// Every load goes to the disk cache and skips memory, so a rebind decodes the
					// bitmap from disk again.
					request.skipMemoryCache(true)
					val requestListener = DefaultBitmapListener.instance(itemView.progressBar, { handleImageWithoutUrl(itemView) })
					request.listener(requestListener)
					request.into(itemView.imageThumb)
					// The thumbnail is shown before the load finishes; if the listener's fallback
					// runs, it switches the row to the icon or initials.
					itemView.imageThumb.visible(true)
					itemView.inicialsTextView.visible(false)
					itemView.imageThumbBg.visible(false)
				} else {
					val request = GlideApp.with(appContext).asBitmap().load(thumbnailUrl!!).apply(RequestOptions.circleCropTransform())
					request.diskCacheStrategy(DiskCacheStrategy.ALL)
					request.skipMemoryCache(true)
					val requestListener = DefaultBitmapListener.instance(itemView.progressBar, { handleImageWithoutUrl(itemView) })
					request.listener(requestListener)
					request.into(itemView.imageThumb)
					itemView.imageThumb.visible(true)
					itemView.inicialsTextView.visible(false)
					itemView.imageThumbBg.visible(false)
				}
			}
		}

		itemView.nameTextView.text = businessCard?.name
		if (nameTextColor != null) {
			itemView.nameTextView.setTextColor(nameTextColor!!)
		}

		val description = businessCard?.description
		var visible_desc = true
		// Null, empty and whitespace-only descriptions all count as absent.
		if (description.isNullOrBlank()) {
			visible_desc = false
		}
		if (visible_desc) {
			// The flags overload of `fromHtml` exists only from API 24 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				itemView.descriptionTextView.text = Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT)
			} else {
				@Suppress("DEPRECATION")
				itemView.descriptionTextView.text = Html.fromHtml(description)
			}
		} else {
			// Clears the text explicitly so a recycled view doesn't keep a previous card's
			// description.
			itemView.descriptionTextView.text = ""
		}

		val itemsLinearLayout = itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout)
		val context = itemView.context
		// Old rows are removed first, so repeated binds don't stack duplicate rows.
		itemsLinearLayout.removeAllViews()

		// The description appears twice: as the collapsed summary and as the first row of the
		// expanded list, which is why expanding hides the summary.
		if (visible_desc) {
			itemsLinearLayout.addView(getTextView(context, description!!))
		}

		var title: String? = null
		var visible_title = false
		val latitude = businessCard?.location?.latitude
		val longitude = businessCard?.location?.longitude
		// The map row is added only when both coordinates exist; a missing latitude or longitude
		// drops it entirely.
		title = if (latitude != null && longitude != null) "Zobrazit na mapě" else null
		visible_title = title != null
		if (visible_title) {
			val visible = (latitude != null && longitude != null)
			// The coordinates are captured in the click lambda at bind time.
			itemsLinearLayout.addView(getButtonView(context, "assets://poi", title!!, function = { mapAction(latitude, longitude) }, clickable = visible))
		}

		// One row per entry, in list order; a null list adds nothing.
		businessCard?.phones?.forEach {
			itemsLinearLayout.addView(getButtonView(context, "assets://phone", it, function = { phoneAction(it) }))
		}

		businessCard?.emails?.forEach { itemsLinearLayout.addView(getButtonView(context, "assets://email", it, function = { emailAction(it) })) }

		businessCard?.webLinks?.forEach { itemsLinearLayout.addView(getButtonView(context, "assets://spoon", it, function = { webAction(it) })) }

		// The height is set to WRAP_CONTENT so the list sizes to the rows just added.
		itemsLinearLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

		// Sets the initial state without animation; only the up arrow gets the tint color.
		if (expanded) {
			itemView.arrowImageView.setImageDrawable(itemView.etDrawable(R.drawable.ic_arrow_up, this.tintColor))
			itemView.descriptionTextView.visible(false)
			itemsLinearLayout.visibility = View.VISIBLE
		} else {
			itemView.arrowImageView.setImageDrawable(itemView.etDrawable(R.drawable.ic_arrow_down))
			itemView.descriptionTextView.visible(visible_desc)
			itemsLinearLayout.visibility = View.GONE
		}

		setupAccessibilityDelegate(itemView)

		// Each tap flips `expanded` and repeats the state setup with animated `expand`/`collapse`,
		// then updates the accessibility label to match.
		itemView.titleLinearLayout.setOnClickListener {
			expanded = !expanded
			if (expanded) {
				itemView.descriptionTextView.visible(false)
				itemView.arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up, tintColor))
				itemView.itemsLinearLayout.expand()
				setupAccessibilityDelegate(itemView)
			} else {
				itemView.descriptionTextView.visible(visible_desc)
				itemView.arrowImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
				itemView.itemsLinearLayout.collapse()
				setupAccessibilityDelegate(itemView)
			}
		}
	}

	private fun handleImageWithoutUrl(itemView: View) {
		if (icon == null) {
			// Initials are the first character of each space-separated word after stripping by
			// `ignoreTituls` and `ignoreEvidencniCislo`; for example, "ab cd" gives "ac", or "AC"
			// when `allInicialsUpperCase` is set. Empty pieces from repeated spaces are skipped,
			// and a null name gives empty initials.
			val inicialsSource = businessCard?.name?.ignoreTituls()?.ignoreEvidencniCislo()?.split(" ")
			var inicials = ""
			inicialsSource?.forEach {
				if (it.isNotEmpty()) {
					inicials += it.get(0)
				}
			}
			if (inicialsBgColor != null) {
				itemView.inicialsTextView.setBackgroundColor(inicialsBgColor!!)
			}
			if (inicialsTextColor != null) {
				itemView.inicialsTextView.setTextColor(inicialsTextColor!!)
			}
			itemView.inicialsTextView.text = if (allInicialsUpperCase) inicials.toUpperCase() else inicials
			itemView.inicialsTextView.visible(true)
			itemView.imageThumb.visible(false)
			itemView.imageThumbBg.visible(false)
		} else {
			// When a background icon URL is set, it is drawn behind the icon with its own inset
			// padding; otherwise any earlier background drawable is cleared.
			if (c.iconBackgroundIconUrl != null) {
				itemView.imageThumbBg.setPadding(getDp(RC_UI.iconListBackgroundInset.left), getDp(RC_UI.iconListBackgroundInset.top), getDp(RC_UI.iconListBackgroundInset.right), getDp(RC_UI.iconListBackgroundInset.bottom))
				itemView.imageThumbBg.setImageDrawable(Icon(c.iconBackgroundIconUrl!!).drawable)
			} else {
				itemView.imageThumbBg.setImageDrawable(null)
			}

			// The inset values are converted with `getDp` before being used as padding.
			itemView.imageThumb.setPadding(getDp(RC_UI.iconListInset.left), getDp(RC_UI.iconListInset.top), getDp(RC_UI.iconListInset.right), getDp(RC_UI.iconListInset.bottom))
			itemView.imageThumb.setImageDrawable(icon!!.drawable)
			itemView.imageThumb.visible(true)
			itemView.imageThumbBg.visible(true)
			itemView.inicialsTextView.visible(false)
		}
	}

	private fun setupAccessibilityDelegate(itemView: View) {
		// The label names the action a tap would perform: collapse when open, expand when closed.
		val strRes = if (expanded) R.string.access_businesscard_collapse else R.string.access_businesscard_expand
		val a11yD = EtAccessibilityDelegate(appContext.getString(strRes))
		ViewCompat.setAccessibilityDelegate(itemView.titleLinearLayout, a11yD)
	}


	// Builds one HTML text row for the expanded list; it is inflated with no parent, and its
	// padding matches the button rows.
	fun getTextView(context: Context, text: String): View {
		val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = layoutInflater.inflate(R.layout.widget_text, null)
		view.textView.text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
		view.setPadding(getDp(24), getDp(8), getDp(16), getDp(8))
		return view
	}

	// Builds one icon-and-label row with the icon tinted by `tintColor`. When `clickable` is
	// false, the arrow is hidden and no click listener is attached.
	fun getButtonView(context: Context, iconUrl: String, text: String, clickable: Boolean = true, function: () -> Unit): View {
		val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val view = layoutInflater.inflate(R.layout.widget_basic_button, null)
		val icon = Icon(iconUrl, tintColor)

		view.iconAppCompactImageView.setImageDrawable(icon.drawable)
		view.titleTextView.text = text
		view.setPadding(getDp(24), getDp(8), getDp(16), getDp(8))
		view.arrowAppCompactImageView.visible(clickable)
		if (clickable) {
			view.setOnClickListener {
				function.invoke()
			}
		}
		// background
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			val outValue = TypedValue()
			view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
			view.foreground = ContextCompat.getDrawable(view.context, outValue.resourceId)
		}
		return view
	}
}
