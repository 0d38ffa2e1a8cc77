package cz.jalmevel.et_kutils

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

object VectorUtils {

    /**
     * A (vector) drawable of the app tinted with [tint].
     */
    fun etDrawable(@DrawableRes id: Int, @ColorInt tint: Int): Drawable? = appContext.getETDrawable(id, tint)
}
