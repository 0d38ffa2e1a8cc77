package cz.jalmevel.cityguide.fragment

import androidx.appcompat.app.AlertDialog

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPParamsType

/**
 * The item form of a marketplace section: every field, the title and the contact (its e-mail) required.
 */
fun mpBasicConf(): BasicConf = BasicConf(MPParamsType.values().toList(), listOf(MPParamsType.TITLE, MPParamsType.CONTACTS))

/**
 * The categories the items of a marketplace section use, for the category picker.
 */
fun mpFilterConf(items: List<MPItem>): FilterConf =
    FilterConf(items.flatMap { it.categories.orEmpty() }.distinct().sorted().map {
        FilterConf.Cat(main = FilterConf.Sub(id = it, name = it), subCategories = emptyList())
    })

/**
 * Shows a marketplace item (text, price, place, contacts) with its actions: rate it, edit it.
 */
fun BaseFragment.showMpItemDialog(item: MPItem, items: List<MPItem>, sectionTitle: String, refresh: IMpRefreshDelegate) {
    val ctx = context ?: return
    val lines = ArrayList<String>()
    item.text?.takeIf { it.isNotBlank() }?.let { lines.add(it) }
    item.price?.let { lines.add(getString(R.string.mp_price, it)) }
    item.location?.place?.takeIf { it.isNotBlank() }?.let { lines.add(it) }
    item.contacts?.forEach { contact ->
        lines.add(listOfNotNull(contact.name, contact.phones?.joinToString(", "), contact.emails?.joinToString(", "))
            .filter { it.isNotBlank() }.joinToString("\n"))
    }
    AlertDialog.Builder(ctx)
        .setTitle(item.title ?: "")
        .setMessage(lines.joinToString("\n\n"))
        .setPositiveButton(R.string.mp_rate) { _, _ ->
            item.id?.let { navigator?.navigateToMpRatingDialogFragment(it, refresh) }
        }
        .setNeutralButton(R.string.mp_edit) { _, _ ->
            navigator?.navigate(MpItemCreateFragment.newInstance(item, mpFilterConf(items), mpBasicConf(), sectionTitle))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
