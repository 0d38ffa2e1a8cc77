package cz.jalmevel.et_kutils

import android.content.res.Resources
import android.util.TypedValue

/**
 * dp to px conversions on the screen density. Each value has three spellings used by callers:
 * getDp(n), n.getDp() and n.dp; all give the same number of pixels.
 */
private fun dpToPx(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)

fun getDp(dp: Int): Int = dpToPx(dp.toFloat()).toInt()

fun getDp(dp: Float): Float = dpToPx(dp)

fun getDp(dp: Double): Double = dpToPx(dp.toFloat()).toDouble()

@JvmName("getDpOfInt")
fun Int.getDp(): Int = getDp(this)

@JvmName("getDpOfFloat")
fun Float.getDp(): Float = getDp(this)

val Int.dp: Int
    @JvmName("dpOfInt") get() = getDp(this)

val Float.dp: Float
    @JvmName("dpOfFloat") get() = getDp(this)

val Double.dp: Double
    @JvmName("dpOfDouble") get() = getDp(this)

/**
 * px to dp: the inverse of getDp, e.g. for a dimension read in px and applied as sp.
 */
fun getPxToDp(px: Float): Float = px / Resources.getSystem().displayMetrics.density

@JvmName("getPxToDpOfFloat")
fun Float.getPxToDp(): Float = getPxToDp(this)

val Float.pxToDp: Float
    @JvmName("pxToDpOfFloat") get() = getPxToDp(this)
