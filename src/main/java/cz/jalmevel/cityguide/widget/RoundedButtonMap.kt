package cz.jalmevel.cityguide.widget

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget

/**
 * A rounded button that picks places on a map: a map pin (in the text colour) stands before its text.
 */
class RoundedButtonMap : RoundedButtonWidget() {

    override fun decorate(button: AppCompatButton) {
        val pin = ContextCompat.getDrawable(button.context, R.drawable.ic_map_pin)?.mutate()
        if (pin != null) {
            textColor?.let { DrawableCompat.setTint(pin, it) }
        }
        button.setCompoundDrawablesWithIntrinsicBounds(pin, null, null, null)
        button.compoundDrawablePadding = getDp(8)
    }
}
