/*
 * Loads the full section by guid and turns each of its items into widgets, preferring JSON text
 * blocks, then HTML, then plain text. Links in the rendered blocks go to onLinkClick, which starts
 * a call or an e-mail or navigates inside the app.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * A section shown as one page: the text blocks of its items one after another (items without
 * blocks give their HTML or plain text). Links open like links in a detail.
 */
class PureBlockFragment : SectionWidgetFragment() {

    override fun showData() {
        showLoading()
        DB.sectionDao().loadFullByGuid(section.guid).observe(viewLifecycleOwner, Observer { full ->
            val model = MyDynamicWidgetListModel()
            full?.items?.forEach { item ->
                val blocks = item.textBlocks
                when {
                    // Only the first filled field of an item is used; an item with none of them
                    // adds nothing.
                    !blocks.isNullOrBlank() -> model.addAll(BlockRenderer.getWidgetsFromJson(blocks, onHtmlLinkClick = ::onLinkClick))
                    !item.textHtml.isNullOrBlank() -> model.add(W.textWidgetWithChromeTab(item.textHtml!!))
                    !item.text.isNullOrBlank() -> model.add(W.baseTextWidget(item.text!!))
                }
            }
            // Also covers a section that is not found: full is null, no item is read, and the
            // no-content text is shown.
            if (model.isEmpty()) {
                model.add(W.baseTextWidget(appContext.getString(R.string.no_content)))
            }
            w.adapter?.updateData(model)
            hideLoading()
        })
    }

    private fun onLinkClick(url: String, type: Int): Boolean {
        when {
            // "tel:123" dials "123", and "mailto:" works the same way with the address; both start
            // through startSafe with appContext.
            url.startsWith("tel:") -> IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(url.removePrefix("tel:")))
            url.startsWith("mailto:") -> IntentUtils.startSafe(appContext, IntentUtils.sendEmail(url.removePrefix("mailto:")))
            // A path such as "/events" is made absolute with RC.defaultAbsoluteBaseUrl before
            // navigating; other urls go to the navigator unchanged.
            url.startsWith("/") -> navigator?.navigate(RC.defaultAbsoluteBaseUrl + url)
            else -> navigator?.navigate(url)
        }
        // Every url returns true, whichever branch ran.
        return true
    }

    companion object {
        fun newInstance(data: SectionBrief): PureBlockFragment {
            return PureBlockFragment().apply {
                arguments = Bundle().apply { putSerializable(BUNDLE_KEY_SECTION, data) }
            }
        }
    }
}
