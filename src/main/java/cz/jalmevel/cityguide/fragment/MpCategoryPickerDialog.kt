/*
 * Flattens the FilterConf into a single list of entries with matching labels and shows them as a
 * multi-choice AlertDialog. Toggles change only a local BooleanArray. OK copies that array into
 * the Sub objects of the same FilterConf and passes it to the parent MpItemCreateFragment, while
 * Cancel leaves the objects untouched.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.FilterConf

/**
 * Picks the categories of a marketplace item: main categories and their sub-categories as one
 * check list. OK hands the checked state to the parent MpItemCreateFragment.
 */
class MpCategoryPickerDialog : DialogFragment() {

    companion object {
        const val FILTER_CONF = "FILTER_CONF"

        fun newInstance(filterConf: FilterConf): MpCategoryPickerDialog = MpCategoryPickerDialog().apply {
            arguments = Bundle().apply { putParcelable(FILTER_CONF, filterConf) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument gives an empty conf, so the dialog shows no rows.
        val filterConf = arguments?.getParcelable<FilterConf>(FILTER_CONF) ?: FilterConf(emptyList())
        // Main categories and, indented under each, its sub-categories.
        val entries = ArrayList<FilterConf.Sub>()
        // labels are index-aligned with entries. Example: main "A" with subs "a1" and "a2" gives
        // rows 0 "A", 1 "    a1", 2 "    a2", so a toggle at index 2 belongs to entries[2].
        val labels = ArrayList<String>()
        filterConf.categories?.forEach { cat ->
            cat.main?.let {
                entries.add(it)
                labels.add(it.name ?: "")
            }
            cat.subCategories?.forEach {
                entries.add(it)
                labels.add("    " + (it.name ?: ""))
            }
        }
        // A copy of the states, so toggles stay local until OK is pressed.
        val checked = BooleanArray(entries.size) { entries[it].checked }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.mp_categories)
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                entries.forEachIndexed { index, sub -> sub.checked = checked[index] }
                (parentFragment as? MpItemCreateFragment)?.cattegoriesChoosen(filterConf)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
