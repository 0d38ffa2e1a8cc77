package cz.jalmevel.et_kutils.widgetBase.widgets

import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicLong

/**
 * A widget with no data row behind it: it gets a fresh negative id, and an id string made from it unless
 * one is given.
 */
abstract class MyNoIdDynamicWidget<VH : RecyclerView.ViewHolder> private constructor(generatedId: Long, idString: String) :
    MyDynamicWidget<VH>(generatedId, idString.ifEmpty { "noid_$generatedId" }) {

    constructor() : this(nextId.decrementAndGet(), "")

    constructor(idString: String) : this(nextId.decrementAndGet(), idString)

    companion object {
        private val nextId = AtomicLong(-1_000_000L)
    }
}
