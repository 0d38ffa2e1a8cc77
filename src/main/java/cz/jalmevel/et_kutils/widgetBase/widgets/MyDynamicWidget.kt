/*
 * Base class of every list row: it holds the layout to inflate, the diff identity (class plus
 * idString, optionally a content hash) and common view settings. The adapter calls bind, and
 * subclasses call bindDefault to apply paddings, margins, background, clicks and the accessibility
 * delegate to the row. Because views are recycled, bindDefault sets each listener and the delegate
 * on every bind, clearing them when unset.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate

/**
 * One row of a widget list. The adapter inflates [viewLayoutId] and calls [bind]; widgets that want the
 * common properties (paddings, margins, background, click, accessibility) applied call [bindDefault].
 */
abstract class MyDynamicWidget<VH : RecyclerView.ViewHolder>(val id: Long, idString: String) {

    class DynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The getter is renamed so the explicit getIdString function below can exist without a JVM
     * signature clash.
     */
    @get:JvmName("idStringValue")
    val idString: String = idString

    fun getIdString(): String = idString

    @get:LayoutRes
    abstract val viewLayoutId: Int

    abstract fun bind(holder: VH)

    /**
     * Content hash for diffing; null means "compare by identity of the widget".
     */
    open fun getHash(): String? = null

    var paddingLeftPx: Int = Defaults.paddingLeft
    /**
     * The setter is renamed so setPaddingTopPx(px) can be declared; the other renamed setters work
     * the same way.
     */
    @set:JvmName("setPaddingTopPxValue")
    var paddingTopPx: Int = Defaults.paddingTop
    var paddingRightPx: Int = Defaults.paddingRight
    @set:JvmName("setPaddingBottomPxValue")
    var paddingBottomPx: Int = Defaults.paddingBottom

    fun setPaddingTopPx(px: Int) { paddingTopPx = px }
    fun setPaddingBottomPx(px: Int) { paddingBottomPx = px }

    var marginLeftPx: Int = 0
    @set:JvmName("setMarginTopPxValue")
    var marginTopPx: Int = 0
    var marginRightPx: Int = 0
    var marginBottomPx: Int = 0

    fun setMarginTopPx(px: Int) { marginTopPx = px }

    @set:JvmName("setBackgroundColorValue")
    var backgroundColor: Int? = null

    fun setBackgroundColor(color: Int?) { backgroundColor = color }

    /**
     * Share of the list's free height given to this row (0 = wrap its content).
     */
    var weight: Int = 0

    var swipeable: Boolean = true

    @set:JvmName("setOnClickListenerValue")
    var onClickListener: View.OnClickListener? = null

    fun setOnClickListener(l: View.OnClickListener?) { onClickListener = l }

    /**
     * Wraps the lambda in a View.OnClickListener; passing null removes the listener.
     */
    fun setOnClickListener(block: (() -> Unit)?) { onClickListener = block?.let { View.OnClickListener { it() } } }

    var longClickListener: View.OnLongClickListener? = null

    fun setLongClickListener(block: () -> Boolean) { longClickListener = View.OnLongClickListener { block() } }

    var accessibilityContentDescription: String? = null

    @set:JvmName("setAccessibilityClickTextValue")
    var accessibilityClickText: String? = null

    fun setAccessibilityClickText(text: String?) { accessibilityClickText = text }

    @set:JvmName("setAccessibilityIsHeaderValue")
    var accessibilityIsHeader: Boolean = false

    fun setAccessibilityIsHeader(header: Boolean) { accessibilityIsHeader = header }

    /**
     * Sets every listener and delegate even when null, so a recycled view does not keep another
     * widget's click or accessibility settings.
     */
    protected fun bindDefault(holder: DynamicViewHolder) {
        val view = holder.itemView
        view.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx)
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.setMargins(marginLeftPx, marginTopPx, marginRightPx, marginBottomPx)
            // Reassigning the params makes the view take the new margins.
            view.layoutParams = it
        }
        // The background is only set when a colour is given, so a recycled view keeps whatever
        // background it had.
        backgroundColor?.let { view.setBackgroundColor(it) }
        view.setOnClickListener(onClickListener)
        // Clickability is set after the listener because setOnClickListener makes the view
        // clickable even for null.
        view.isClickable = onClickListener != null
        view.setOnLongClickListener(longClickListener)
        // The same holds for setOnLongClickListener, so long-clickability is reset here.
        view.isLongClickable = longClickListener != null
        view.contentDescription = accessibilityContentDescription
        val clickText = accessibilityClickText
        val header = accessibilityIsHeader
        // Without a click text, a plain delegate still sets the heading flag either way, clearing
        // a flag left on a recycled view.
        ViewCompat.setAccessibilityDelegate(view, if (clickText != null) {
            EtAccessibilityDelegate(clickText, header)
        } else {
            object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.isHeading = header
                }
            }
        })
    }
}
