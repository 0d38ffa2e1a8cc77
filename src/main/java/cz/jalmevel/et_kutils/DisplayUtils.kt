/*
 * Converts between dp, sp and pixels using the system display metrics. For example, at density 2,
 * dpToPx turns 10 dp into 20 px and pxToDp turns 20 px back into 10.
 */
package cz.jalmevel.et_kutils

import android.content.res.Resources
import android.util.TypedValue

object DisplayUtils {

    fun dpToPx(dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)

    fun pxToDp(px: Int): Float = px / Resources.getSystem().displayMetrics.density

    /**
     * sp to px; follows the user's font scale.
     */
    fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)
}
