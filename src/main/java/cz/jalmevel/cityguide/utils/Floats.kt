package cz.jalmevel.cityguide.utils

import android.util.TypedValue
import androidx.annotation.DimenRes
import cz.jalmevel.et_kutils.appContext

/** Plain float values kept as dimension resources (<item type="dimen" format="float">). */
object Floats {
    fun get(@DimenRes id: Int): Float {
        val value = TypedValue()
        appContext.resources.getValue(id, value, true)
        return value.float
    }
}
