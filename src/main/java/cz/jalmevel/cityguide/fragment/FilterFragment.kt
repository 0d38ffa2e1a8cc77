/*
 * Builds a scrollable column with a bold title per group of the list view model's filterTree and a
 * check box per value. Each toggle writes straight into that value object and then publishes the
 * tree again, so whoever observes filterTree re-filters at once. onCreateView creates the empty
 * column and keeps a reference to it. render fills the column and finds nothing to fill once
 * onDestroyView has dropped that reference. clearAll resets every value in the tree, publishes
 * once and rebuilds the boxes so they show the cleared state.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp

/**
 * The filter of a section list: the list's tag groups with a check box per value. Every change
 * is applied to the list at once; Clear unchecks all, Apply goes back to the list. The list is
 * the target fragment (set by NavigationController.navigateToFilterFragment).
 */
class FilterFragment : BaseFilterFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, render returns at once.
     */
    private var groupsLayout: LinearLayout? = null

    /**
     * A ScrollView with height 0 and weight 1 takes all the space above a fixed row of buttons, so
     * the buttons stay on screen however many groups there are.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val groups = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        }
        groupsLayout = groups
        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
            // Width 0 with weight 1 on both buttons splits the row into two equal halves.
            addView(clearButton(context) { clearAll() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(applyButton(context), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ScrollView(context).apply { addView(groups) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons)
        }
    }

    override fun onDestroyView() {
        groupsLayout = null
        super.onDestroyView()
    }

    /**
     * Removes every view before adding, so repeated calls never duplicate rows; with no view model
     * or no tree the column is left empty.
     */
    override fun render() {
        val layout = groupsLayout ?: return
        layout.removeAllViews()
        val tree = listViewModel?.filterTree?.value ?: return
        tree.groups.forEach { group ->
            layout.addView(TextView(layout.context).apply {
                text = group.title
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, getDp(16), 0, getDp(4))
            })
            group.values.forEach { value ->
                layout.addView(CheckBox(layout.context).apply {
                    text = value.name
                    // The initial state is set before the listener is attached, so building the
                    // boxes does not publish.
                    isChecked = value.checked
                    setOnCheckedChangeListener { _, checked ->
                        value.checked = checked
                        // Every single toggle publishes, so the list follows each click without
                        // waiting for Apply.
                        publish()
                    }
                })
            }
        }
    }

    /**
     * Changes the value objects only, not the check boxes, so render has to rebuild them
     * afterwards to match the tree.
     */
    private fun clearAll() {
        listViewModel?.filterTree?.value?.groups?.forEach { group -> group.values.forEach { it.checked = false } }
        publish()
        render()
    }

    /**
     * Hands the changed tree to the list again, so it filters anew.
     */
    private fun publish() {
        val model = listViewModel ?: return
        // MutableLiveData.setValue notifies observers even when the same object is set again,
        // which is how the in-place changes reach the list.
        model.filterTree.value = model.filterTree.value
    }

    companion object {
        const val SECTION_GUID = "SECTION_GUID"

        /**
         * The guid is stored in the arguments, so it is restored with the fragment.
         */
        fun newInstance(sectionGuid: Long): FilterFragment {
            return FilterFragment().apply {
                arguments = Bundle().apply { putLong(SECTION_GUID, sectionGuid) }
            }
        }
    }
}
