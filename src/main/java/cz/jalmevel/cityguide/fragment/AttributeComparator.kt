package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute

/**
 * Orders attributes as they stand in the item of the content feed (their position), so survey
 * answers follow their question.
 */
class AttributeComparator : Comparator<Attribute> {
    override fun compare(a: Attribute, b: Attribute): Int = a.position.compareTo(b.position)
}
