package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.MPItem

/**
 * A parent of MpItemCreateFragment that wants the created or edited item instead of a back step.
 */
interface IItemChangedDelegate {
    fun changed(item: MPItem?)
}
