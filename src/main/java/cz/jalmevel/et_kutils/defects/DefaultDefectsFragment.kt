package cz.jalmevel.et_kutils.defects

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.TreeMap

const val BUNDLE_DEFECT = "BUNDLE_DEFECT"
private const val KEY_STATE = "DEFECT_FORM_STATE"
private const val PREFS = "defects_prefs"
private const val KEY_DRAFT = "DEFECT_DRAFT"

/** How the app sends defects, set from its configuration. */
object DefectsConfig {
    /** Where new defects are posted. */
    var sendUrl: String? = null

    /** The user the defects are reported under; the defects list is asked for the same id. */
    var userIdProvider: () -> String? = { null }
}

/**
 * The defect screen of the old ticketing, run inside a host fragment that forwards its callbacks.
 * With a defect in the argument "BUNDLE_DEFECT" it shows that defect; without one it is the form
 * for a new defect: category, title, description, place, e-mail (when hasEmail), photos, send.
 * An unsent form can be kept as a draft and is offered again next time.
 */
abstract class DefaultDefectsFragment(
    fragment: Fragment,
    w: BaseWidgetProvider2,
    val categories: TreeMap<String, String>,
    val hasEmail: Boolean
) : BaseFormDelegate(fragment, w) {

    val defectViewModel: DefectViewModel by lazy {
        ViewModelProvider(fragment).get(DefectViewModel::class.java)
    }

    val defect: Defect get() = defectViewModel.defect

    /** A defect from the arguments is shown; otherwise the user writes a new one. */
    val isNew: Boolean get() = defect.guid == null

    private var sent = false

    override fun onCreate() {
        super.onCreate()
        if (!defectViewModel.loaded) {
            val fromArgs = DefectConvertors().defectsFromJson(fragment.arguments?.getString(BUNDLE_DEFECT)).firstOrNull()
            defectViewModel.defect = fromArgs ?: loadDraft() ?: Defect()
            defectViewModel.loaded = true
        }
        latitude = defect.latitude
        longitude = defect.longitude
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.getString(KEY_STATE)?.let { json ->
            DefectConvertors().defectsFromJson(json).firstOrNull()?.let {
                defectViewModel.defect = it
                latitude = it.latitude
                longitude = it.longitude
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_STATE, DefectConvertors().defectsToJson(listOf(defect)))
    }

    override fun photoPicked(path: String) {
        if (defect.images.size < MAX_PHOTOS) defect.images.add(path)
    }

    override fun positionChanged() {
        defect.latitude = latitude
        defect.longitude = longitude
    }

    override fun showData() {
        if (isNew) {
            if (latitude == null && !locationAsked) locate()
            setWidgets(formWidgets())
        } else {
            setWidgets(detailWidgets())
        }
    }

    /** The reported defect, read only. */
    fun detailWidgets(): List<MyDynamicWidget<*>> {
        val list = mutableListOf<MyDynamicWidget<*>>()
        list.add(TextWidget("title").apply {
            text = defect.title ?: defect.category ?: ""
            typeface = Typeface.BOLD
            accessibilityIsHeader = true
        })
        val stateLine = listOfNotNull(defect.state, defect.date).filter { it.isNotBlank() }.joinToString(" · ")
        if (stateLine.isNotEmpty()) list.add(TextWidget("state").apply { text = stateLine })
        defect.category?.takeIf { defect.title != null }?.let { list.add(TextWidget("category").apply { text = "Kategorie: $it" }) }
        defect.address?.let { list.add(TextWidget("address").apply { text = "${fragment.getString(R.string.where_kutils)}: $it" }) }
        defect.description?.let { list.add(TextWidget("description").apply { text = it }) }
        defect.images.forEachIndexed { i, url ->
            list.add(ImageWidget("image_$i").apply { this.url = url })
        }
        defect.comments?.forEachIndexed { i, comment ->
            list.add(TextWidget("comment_$i").apply {
                text = comment
                typeface = Typeface.ITALIC
            })
        }
        return list
    }

    /** The form for a new defect. */
    fun formWidgets(): List<MyDynamicWidget<*>> {
        val list = mutableListOf<MyDynamicWidget<*>>()
        if (categories.isNotEmpty()) {
            if (defect.category == null) defect.category = categories.values.first()
            list.add(TextPickerWidget<String>("category").apply {
                title = "Kategorie"
                texts = categories
                selectedItem = categories.entries.firstOrNull { it.value == defect.category }?.key
                onSelected = { key -> defect.category = categories[key] }
            })
        }
        list.add(editText("title", "Název", defect.title, false) { defect.title = it })
        list.add(editText("description", "Popis", defect.description, true, singleLine = false) { defect.description = it })
        list.add(editText("address", fragment.getString(R.string.where_kutils), defect.address, true) { defect.address = it })
        if (hasEmail) {
            list.add(editText("email", fragment.getString(R.string.email_sender_kutils), defect.email, true,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { defect.email = it }.apply {
                validator = { ValidatorUtil.isEmailValid(it) }
            })
        }
        list.addAll(photoAndSendWidgets(defect.images) { send() })
        return list
    }

    /** Description and place are required, the e-mail (when asked for) must be valid. */
    fun isValid(): Boolean =
        !defect.description.isNullOrBlank() &&
            !defect.address.isNullOrBlank() &&
            (!hasEmail || ValidatorUtil.isEmailValid(defect.email ?: ""))

    fun send() {
        val context = fragment.context ?: return
        if (!isValid()) {
            Toast.makeText(context, "Vyplňte prosím popis, místo a platný e-mail.", Toast.LENGTH_SHORT).show()
            return
        }
        val toSend = defect
        post(DefectsConfig.sendUrl, {
            val req = DefectSendReq(
                DefectsConfig.userIdProvider(), toSend.title, toSend.description, toSend.category, toSend.email,
                toSend.latitude, toSend.longitude, toSend.address, toSend.images.map { photoToSend(it) }
            )
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(DefectSendReq::class.java).toJson(req)
        }) { ok, message ->
            if (ok) {
                sent = true
                deleteDraft()
                fragment.context?.let { Toast.makeText(it, "Hlášení bylo odesláno", Toast.LENGTH_SHORT).show() }
                if (fragment.isAdded) fragment.parentFragmentManager.popBackStack()
            } else {
                fragment.context?.showOkDialog("Chyba", "Hlášení se nepodařilo odeslat. ${message ?: ""}")
            }
        }
    }

    /**
     * Leaving an unsent form with something written offers to keep it as a draft; the dialog then
     * leaves the screen, so back is consumed here.
     */
    override fun onBackPressed(): Boolean {
        val context = fragment.context
        if (!isNew || sent || context == null || !hasContent()) return true
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.save_defect_kutils))
            .setMessage(context.getString(R.string.save_defect_message_kutils))
            .setPositiveButton(context.getString(R.string.save_kutils)) { _, _ ->
                saveDraft()
                fragment.parentFragmentManager.popBackStack()
            }
            .setNegativeButton(context.getString(R.string.dont_save_kutils)) { _, _ ->
                deleteDraft()
                fragment.parentFragmentManager.popBackStack()
            }
            .show()
        return false
    }

    private fun hasContent(): Boolean =
        !defect.title.isNullOrBlank() || !defect.description.isNullOrBlank() ||
            !defect.address.isNullOrBlank() || defect.images.isNotEmpty()

    private val prefs get() = fragment.requireContext().applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun saveDraft() {
        prefs.edit().putString(KEY_DRAFT, DefectConvertors().defectsToJson(listOf(defect))).apply()
    }

    private fun loadDraft(): Defect? =
        fragment.context?.let { DefectConvertors().defectsFromJson(prefs.getString(KEY_DRAFT, null)).firstOrNull() }

    private fun deleteDraft() {
        prefs.edit().remove(KEY_DRAFT).apply()
    }
}

/** The body posted for a new defect. */
class DefectSendReq(
    val userId: String?,
    val title: String?,
    val description: String?,
    val category: String?,
    val email: String?,
    val latitude: Double?,
    val longitude: Double?,
    val address: String?,
    val images: List<FormImage>
)
