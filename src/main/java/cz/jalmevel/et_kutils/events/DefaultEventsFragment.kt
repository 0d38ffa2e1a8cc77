/*
 * Drives a form for proposing an event and posts it as JSON. The host fragment forwards lifecycle
 * callbacks to the delegate. The `EventDraft` in `event` is the single state: every widget
 * callback writes into it, `onSaveInstanceState` stores it as JSON, and `onActivityCreated` reads
 * it back. `showData` rebuilds every widget from the draft, so the date fields show a new value
 * once `showData` runs again. `send` checks the draft with `isValid`, then gives `post` a builder
 * of the `EventSendReq` body and a callback that closes the screen on success or shows the error.
 */
package cz.jalmevel.et_kutils.events

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.defects.BaseFormDelegate
import cz.jalmevel.et_kutils.defects.FormImage
import cz.jalmevel.et_kutils.defects.MAX_PHOTOS
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Bundle key under which the draft is stored as JSON across recreation.
 */
private const val KEY_STATE = "EVENT_FORM_STATE"
/**
 * Day and month without leading zeros, a four-digit year, then the time on the 24-hour clock.
 */
private const val FMT_SHOWN = "d. M. yyyy HH:mm"
/**
 * One Moshi instance, shared by saving and restoring the draft and by building the request body.
 */
private val moshi by lazy { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }

/** How the app sends proposed events, set from its configuration. */
object EventsConfig {
    /** Where proposed events are posted. */
    var sendUrl: String? = null
}

/**
 * The form for proposing an event, run inside a host fragment that forwards its callbacks: name,
 * category, start and end (date and time pickers), place, description, the sender's e-mail and
 * a photo; sent as JSON.
 */
abstract class DefaultEventsFragment(
    fragment: Fragment,
    w: BaseWidgetProvider2,
    val categories: List<String>
) : BaseFormDelegate(fragment, w) {

    /** What the user has filled in; kept across recreation. */
    class EventDraft {
        var title: String? = null
        var category: String? = null
        /**
         * Start and end as epoch milliseconds; null until the user picks them with `pickDateTime`.
         */
        var from: Long? = null
        var to: Long? = null
        var place: String? = null
        var description: String? = null
        var email: String? = null
        /**
         * Local file paths of the picked photos; `photoPicked` caps the count at `MAX_PHOTOS`.
         */
        var photos: MutableList<String> = ArrayList()
    }

    /**
     * Can be replaced as a whole on restore, so widget callbacks always write into the current
     * object.
     */
    var event = EventDraft()

    override fun onCreate() {
        super.onCreate()
        // Preselects the first category only when none is set; it stays null if there are no
        // categories.
        if (event.category == null) event.category = categories.firstOrNull()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A restored draft replaces the whole object, including the default category set in
        // `onCreate`; if the JSON parses to null, the current draft is kept.
        savedInstanceState?.getString(KEY_STATE)?.let { json ->
            moshi.adapter(EventDraft::class.java).fromJson(json)?.let { event = it }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_STATE, moshi.adapter(EventDraft::class.java).toJson(event))
    }

    override fun photoPicked(path: String) {
        // Picks beyond `MAX_PHOTOS` are dropped without notice.
        if (event.photos.size < MAX_PHOTOS) event.photos.add(path)
    }

    override fun showData() {
        // Location is requested only once: when there is no latitude yet and it was not asked for
        // before.
        if (latitude == null && !locationAsked) locate()
        setWidgets(formWidgets())
    }

    fun formWidgets(): List<MyDynamicWidget<*>> {
        val list = mutableListOf<MyDynamicWidget<*>>()
        list.add(editText("title", "Název akce", event.title, true) { event.title = it })
        // The picker is left out when there are no categories; each category maps to itself, so
        // the shown text equals the stored value.
        if (categories.isNotEmpty()) {
            list.add(TextPickerWidget<String>("category").apply {
                title = "Kategorie"
                texts = categories.associateWith { it }
                selectedItem = event.category
                onSelected = { event.category = it }
            })
        }
        list.add(dateWidget("from", "Začátek", event.from) { event.from = it })
        list.add(dateWidget("to", "Konec", event.to) { event.to = it })
        list.add(editText("place", fragment.getString(R.string.where_kutils), event.place, true) { event.place = it })
        list.add(editText("description", "Popis", event.description, true, singleLine = false) { event.description = it })
        list.add(editText("email", fragment.getString(R.string.email_sender_kutils), event.email, true,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { event.email = it }.apply {
            validator = { ValidatorUtil.isEmailValid(it) }
        })
        // The photo widgets and the send button, which calls `send`.
        list.addAll(photoAndSendWidgets(event.photos) { send() })
        return list
    }

    /** A field that opens a date and then a time picker; the chosen moment is shown in it. */
    private fun dateWidget(key: String, hint: String, value: Long?, picked: (Long) -> Unit): EditTextWidget =
        EditTextWidget(key).apply {
            this.hint = hint
            // A null value leaves the field empty.
            textValue = value?.let { FormatterUtils.dateToString(Date(it), FMT_SHOWN) }
            // The text cannot be typed; a tap opens the pickers instead.
            editable = false
            clickable = true
            required = true
            setOnClickListener {
                // The pickers start from the value captured when this widget was built; `showData`
                // then rebuilds the widgets, so the field shows the new moment.
                pickDateTime(value) {
                    picked(it)
                    showData()
                }
            }
        }

    private fun pickDateTime(initial: Long?, picked: (Long) -> Unit) {
        // Nothing opens when the fragment has no context.
        val context = fragment.context ?: return
        val calendar = Calendar.getInstance()
        // Without a value, the pickers start at the current moment.
        initial?.let { calendar.timeInMillis = it }
        DatePickerDialog(context, { _, year, month, day ->
            calendar.set(year, month, day)
            TimePickerDialog(context, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // Seconds and milliseconds are zeroed, so picking 14:30 gives a value at exactly
                // 14:30:00.000.
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                picked(calendar.timeInMillis)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** Name, both dates (the end not before the start), place, description and a valid e-mail. */
    fun isValid(): Boolean {
        // Copied into locals so the null checks let `to >= from` compare them; an end equal to the
        // start passes.
        val from = event.from
        val to = event.to
        return !event.title.isNullOrBlank() && from != null && to != null && to >= from &&
            !event.place.isNullOrBlank() && !event.description.isNullOrBlank() &&
            ValidatorUtil.isEmailValid(event.email ?: "")
    }

    fun send() {
        val context = fragment.context ?: return
        if (!isValid()) {
            Toast.makeText(context, "Vyplňte prosím všechny údaje (konec akce nesmí být před začátkem).", Toast.LENGTH_SHORT).show()
            return
        }
        // Keeps the reference to the draft that was just validated, even if `event` is replaced
        // before the body is built.
        val toSend = event
        post(EventsConfig.sendUrl, {
            // ISO 8601 with the zone offset, in the device's default time zone; `Locale.US` keeps
            // the digits ASCII.
            val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            // `isValid` has already required `from` and `to` to be non-null. Latitude and
            // longitude may be null when no location was found. Each photo path goes through
            // `photoToSend`.
            val req = EventSendReq(
                toSend.title, toSend.category, iso.format(Date(toSend.from!!)), iso.format(Date(toSend.to!!)),
                toSend.place, toSend.description, toSend.email, latitude, longitude,
                toSend.photos.map { photoToSend(it) }
            )
            moshi.adapter(EventSendReq::class.java).toJson(req)
        }) { ok, message ->
            if (ok) {
                fragment.context?.let { Toast.makeText(it, "Akce byla odeslána ke schválení", Toast.LENGTH_SHORT).show() }
                // The back stack is popped only while the fragment is still added, because
                // `parentFragmentManager` throws when the fragment is not attached.
                if (fragment.isAdded) fragment.parentFragmentManager.popBackStack()
            } else {
                // A null message leaves only the fixed text.
                fragment.context?.showOkDialog("Chyba", "Akci se nepodařilo odeslat. ${message ?: ""}")
            }
        }
    }
}

/** The body posted for a proposed event; dates are ISO 8601. */
class EventSendReq(
    val title: String?,
    val category: String?,
    val from: String,
    val to: String,
    val place: String?,
    val description: String?,
    val email: String?,
    val latitude: Double?,
    val longitude: Double?,
    val images: List<FormImage>
)
