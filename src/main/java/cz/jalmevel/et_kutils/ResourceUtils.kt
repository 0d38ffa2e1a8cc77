package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

/**
 * Colour of a theme attribute of this context's theme: the referenced colour resource, or the
 * literal colour when the attribute holds one.
 */
@ColorInt
fun Context.getThemeColor(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return if (typedValue.resourceId != 0) ContextCompat.getColor(this, typedValue.resourceId) else typedValue.data
}

@ColorInt
@JvmName("getThemeColorOf")
fun getThemeColor(context: Context, @AttrRes attr: Int): Int = context.getThemeColor(attr)

@ColorInt
fun Context.getETColor(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

@ColorInt
@JvmName("getETColorOf")
fun getETColor(context: Context, @ColorRes id: Int): Int = context.getETColor(id)

/**
 * The colour of a colour resource, read through the app context; usable from any object.
 */
@ColorInt
fun Any.etColor(@ColorRes id: Int): Int = appContext.getETColor(id)

@ColorInt
fun EtColorRes(@ColorRes id: Int): Int = appContext.getETColor(id)

/**
 * A drawable (vectors included), tinted with [tint] when given. The drawable is mutated first, so
 * the tint does not reach other users of the same resource.
 */
fun Context.getETDrawable(@DrawableRes id: Int, @ColorInt tint: Int? = null): Drawable? {
    val drawable = AppCompatResources.getDrawable(this, id) ?: return null
    if (tint == null) return drawable
    val wrapped = DrawableCompat.wrap(drawable.mutate())
    DrawableCompat.setTint(wrapped, tint)
    return wrapped
}

@JvmName("getETDrawableOf")
fun getETDrawable(context: Context, @DrawableRes id: Int, @ColorInt tint: Int? = null): Drawable? =
    context.getETDrawable(id, tint)

fun View.etDrawable(@DrawableRes id: Int, @ColorInt tint: Int? = null): Drawable? = context.getETDrawable(id, tint)

/**
 * Tinted drawable for a fragment; null when the fragment is not attached.
 */
fun etDrawable(fragment: Fragment, @DrawableRes id: Int, @ColorInt tint: Int? = null): Drawable? =
    fragment.context?.getETDrawable(id, tint)
