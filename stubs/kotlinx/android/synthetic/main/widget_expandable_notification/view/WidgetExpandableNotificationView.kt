// Stands in for the Kotlin Android Extensions synthetic views of layout widget_expandable_notification (the plugin does not run here).
package kotlinx.android.synthetic.main.widget_expandable_notification.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R

val View.titleLinearLayout: LinearLayout get() = findViewById(R.id.titleLinearLayout)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val View.allSwitch: SwitchCompat get() = findViewById(R.id.allSwitch)
val View.arrowAppCompactImageView: AppCompatImageView get() = findViewById(R.id.arrowAppCompactImageView)
val View.contentLinearLayout: LinearLayout get() = findViewById(R.id.contentLinearLayout)
val View.bottomSeparatorView: View get() = findViewById(R.id.bottomSeparatorView)
