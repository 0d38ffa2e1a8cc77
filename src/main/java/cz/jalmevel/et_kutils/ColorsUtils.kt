package cz.jalmevel.et_kutils

import android.graphics.Color
import androidx.annotation.ColorInt

object ColorsUtils {

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or the same without "#"; null for null, blank or unreadable
     * text.
     */
    @ColorInt
    fun colorFromRGB(rgb: String?): Int? {
        if (rgb.isNullOrBlank()) return null
        val text = rgb.trim()
        return try {
            Color.parseColor(if (text.startsWith("#")) text else "#$text")
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * The colour made darker by [percent] percent (each RGB channel scaled down), alpha kept.
     */
    @ColorInt
    fun darken(@ColorInt color: Int, percent: Int): Int {
        val factor = (100 - percent.coerceIn(0, 100)) / 100f
        return Color.argb(
            Color.alpha(color),
            (Color.red(color) * factor).toInt(),
            (Color.green(color) * factor).toInt(),
            (Color.blue(color) * factor).toInt()
        )
    }
}
