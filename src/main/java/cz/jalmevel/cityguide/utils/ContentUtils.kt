package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Attribute

/** The item's attributes of the given types, in their order. */
fun extractAttrs(item: ItemFull?, vararg types: AttributeType): List<Attribute> {
    val values = types.map { it.value }
    return item?.attributes?.filter { values.contains(it.type) }.orEmpty()
}

/**
 * An online-editor section names its API list in a SECTION_SLUG control: the control's value is
 * the slug, its options are the categories of the section's items (option value "code=Name", the
 * option type the ItemType value the category belongs to).
 */
private fun SectionBrief.slugControl(): ControlFull? = controls.firstOrNull { it.type == ControlType.SECTION_SLUG.value }

fun SectionBrief.extractSlug(): String = slugControl()?.value ?: ""

fun SectionBrief.extractDefaultItemType(): ItemType {
    val type = slugControl()?.options?.firstOrNull()?.type
    return ItemType.values().firstOrNull { it != ItemType.NONE && it.value == type } ?: ItemType.NABIDKA
}

/** The categories of the section's items (code to name), null when it names none. */
fun SectionBrief.extractCategories(): HashMap<String, String>? {
    val options = slugControl()?.options?.filter { !it.value.isNullOrBlank() } ?: return null
    if (options.isEmpty()) return null
    val map = HashMap<String, String>()
    options.forEach { option ->
        val value = option.value ?: return@forEach
        map[value.substringBefore('=')] = value.substringAfter('=', value)
    }
    return map
}

/** Runs block with the first control of the type, if there is one. */
fun List<ControlFull>.withFirst(type: ControlType, block: (ControlFull) -> Unit) {
    firstOrNull { it.type == type.value }?.let(block)
}

/** Runs block once when a control of any of the types is there. */
fun List<ControlFull>.ifFirst(vararg types: ControlType, block: () -> Unit) {
    val values = types.map { it.value }
    if (any { values.contains(it.type) }) block()
}
