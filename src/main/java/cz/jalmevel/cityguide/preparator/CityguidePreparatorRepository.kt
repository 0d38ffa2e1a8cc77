package cz.jalmevel.cityguide.preparator

import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_importer.data.PreparatorRepository
import cz.jalmevel.et_importer.data.XmlElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pl.gumyns.retrofit_progress.ProgressListener
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * What one import of the XML content database brings: the rows for the content database and the
 * update url the document names (where its next version, e.g. a diff, is published).
 */
class CityguidePreparatorResponse(
    val content: ImportedContent,
    val updateUrl: String?,
    val version: String?
)

/**
 * Imports the XML content database (Config.preparatorUrl) into CityguideDatabase.
 *
 * The document: a root element (attributes version, updateUrl) holding `section` and `item`
 * elements. A section has the attributes guid, parent, type, position, title, subtitle, url,
 * iconUrl, thumbnailUrl, thumbnailPath, color, dashboard, tabbar, hidden and `control` children
 * (type, value, url) with `option` children (type, value). An item has guid, section, position,
 * title, subtitle, place, time, url, iconUrl, thumbnailUrl, thumbnailPath, latitude, longitude,
 * releaseDate, the child elements text, textHtml, textBlocks, and `attribute` (type, value, url,
 * path, guid; its text is the attribute's text), `contact` (type, title; text = value) and `date`
 * (start, end) children.
 */
class CityguidePreparatorRepository : PreparatorRepository<CityguidePreparatorResponse>() {

    override val defaultUrl: String
        get() = c.preparatorUrl

    /** The update url of the content in use (null before the first import). */
    val updateContentUrlLiveData: LiveData<String?>
        get() = UpdateContentUrlLiveData()

    /** The stored update url, following its changes while observed. */
    private class UpdateContentUrlLiveData : LiveData<String?>() {
        private val prefs = CityguidePrefs.getPrefs()
        private val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == UPDATE_CONTENT_URL) postValue(p.getString(UPDATE_CONTENT_URL, null))
        }

        override fun onActive() {
            value = prefs.getString(UPDATE_CONTENT_URL, null)
            prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        override fun onInactive() {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    /** The url being imported by the import below (the default url otherwise). */
    @Volatile
    private var importingUrl: String? = null

    override fun convert(root: XmlElement): CityguidePreparatorResponse {
        val content = ImportedContent()
        root.children("section").forEach { content.sections.add(section(it, content)) }
        root.children("item").forEach { content.items.add(item(it, content)) }
        return CityguidePreparatorResponse(content, root.attr("updateUrl"), root.attr("version"))
    }

    override suspend fun save(response: CityguidePreparatorResponse) {
        App.database.importDao().replaceAll(response.content)
        storeUpdateUrl(importingUrl ?: defaultUrl, response)
    }

    /**
     * Imports the current content url; onError gets the HTTP code (null when the failure is not an
     * HTTP one) and the message. The listener reports the download progress.
     */
    fun import(activity: FragmentActivity,
               onDone: (CityguidePreparatorResponse, String) -> Unit,
               onError: (Int?, String?) -> Unit,
               progressListener: ProgressListener?) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val url = contentUrl()
            importingUrl = url
            val response = try {
                importUrl(url, progressListener)
            } catch (e: ImportException) {
                onError(e.code, e.message)
                return@launch
            } catch (e: Exception) {
                onError(null, e.message ?: e.toString())
                return@launch
            }
            onDone(response, url)
        }
    }

    /** The update url is stored resolved against the url the document came from. */
    fun storeUpdateUrl(importedUrl: String, response: CityguidePreparatorResponse) {
        val resolved = response.updateUrl?.let {
            try {
                URI(importedUrl).resolve(it).toString()
            } catch (e: Exception) {
                it
            }
        } ?: importedUrl
        CityguidePrefs.getPrefs().edit().putString(UPDATE_CONTENT_URL, resolved).apply()
    }

    private fun section(e: XmlElement, content: ImportedContent): Section {
        val s = Section()
        s.guid = e.attrLong("guid") ?: 0
        s.sectionSection = e.attrLong("parent")
        s.type = e.attr("type")?.toIntOrNull()
        s.position = e.attr("position")?.toIntOrNull() ?: 0
        s.title = e.attr("title")
        s.subtitle = e.attr("subtitle")
        s.url = e.attr("url")
        s.iconUrl = e.attr("iconUrl")
        s.thumbnailUrl = e.attr("thumbnailUrl")
        s.thumbnailPath = e.attr("thumbnailPath")?.let { PathObj(it) }
        s.color = e.attr("color")
        s.showOnDashboard = e.attr("dashboard") == "true"
        s.showInTabbar = e.attr("tabbar") == "true"
        s.hidden = e.attr("hidden") == "true"
        e.children("control").forEachIndexed { i, ce ->
            val control = Control()
            // Controls and options get their ids here so that options can name their control.
            control.id = s.guid * 1000 + i + 1
            control.sectionGuid = s.guid
            control.type = ce.attr("type")?.toIntOrNull()
            control.value = ce.attr("value") ?: ce.text.takeIf { it.isNotEmpty() }
            control.url = ce.attr("url")
            content.controls.add(control)
            ce.children("option").forEachIndexed { oi, oe ->
                val option = Option()
                option.controlId = control.id
                option.position = oi
                option.type = oe.attr("type")?.toIntOrNull()
                option.value = oe.attr("value") ?: oe.text
                content.options.add(option)
            }
        }
        return s
    }

    private fun item(e: XmlElement, content: ImportedContent): Item {
        val item = Item()
        item.guid = e.attrLong("guid") ?: 0
        item.sectionGuid = e.attrLong("section")
        item.position = e.attr("position")?.toIntOrNull() ?: 0
        item.title = e.attr("title")
        item.subtitle = e.attr("subtitle")
        item.place = e.attr("place")
        item.time = e.attr("time")
        item.url = e.attr("url")
        item.iconUrl = e.attr("iconUrl")
        item.thumbnailUrl = e.attr("thumbnailUrl")
        item.thumbnailPath = e.attr("thumbnailPath")?.let { PathObj(it) }
        item.latitude = e.attr("latitude")?.toFloatOrNull()
        item.longitude = e.attr("longitude")?.toFloatOrNull()
        item.releaseDate = date(e.attr("releaseDate"))
        item.text = e.childText("text")
        item.textHtml = e.childText("textHtml")
        item.textBlocks = e.childText("textBlocks")
        e.children("attribute").forEachIndexed { i, ae ->
            val a = Attribute()
            a.itemGuid = item.guid
            a.position = i
            a.type = ae.attr("type")?.toIntOrNull()
            a.value = ae.attr("value")
            a.url = ae.attr("url")
            a.path = ae.attr("path")?.let { PathObj(it) }
            a.guid = ae.attrLong("guid")
            a.text = ae.text.takeIf { it.isNotEmpty() }
            content.attributes.add(a)
        }
        e.children("contact").forEach { ce ->
            val contact = Contact()
            contact.itemGuid = item.guid
            contact.type = ce.attr("type")?.toIntOrNull() ?: 0
            contact.title = ce.attr("title")
            contact.value = ce.text
            content.contacts.add(contact)
        }
        e.children("date").forEach { de ->
            val d = ItemDate()
            d.itemGuid = item.guid
            d.startDate = date(de.attr("start"))
            d.endDate = date(de.attr("end"))
            content.dates.add(d)
        }
        return item
    }

    private fun date(text: String?): Date? {
        if (text.isNullOrBlank()) return null
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(text)
            } catch (e: Exception) {
            }
        }
        return null
    }

    companion object {
        const val UPDATE_CONTENT_URL = "cz.jalmevel.UPDATE_CONTENT_URL"
    }
}
