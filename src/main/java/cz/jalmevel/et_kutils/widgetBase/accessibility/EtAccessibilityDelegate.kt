/*
 * Gives a view's click action a spoken label and can mark the view as a heading.
 */
package cz.jalmevel.et_kutils.widgetBase.accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Announces [clickLabel] as the name of the click action ("double tap to <clickLabel>").
 */
class EtAccessibilityDelegate(private val clickLabel: String, private val isHeading: Boolean = false) : AccessibilityDelegateCompat() {

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Adding ACTION_CLICK with a label gives the existing click action that name, rather than
        // adding a second action.
        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, clickLabel))
        if (isHeading) info.isHeading = true
    }
}
