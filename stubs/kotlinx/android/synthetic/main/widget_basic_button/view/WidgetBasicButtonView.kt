// Stands in for the Kotlin Android Extensions synthetic views of layout widget_basic_button (the plugin does not run here).
package kotlinx.android.synthetic.main.widget_basic_button.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.R

val View.iconAppCompactImageView: AppCompatImageView get() = findViewById(R.id.iconAppCompactImageView)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val View.arrowAppCompactImageView: AppCompatImageView get() = findViewById(R.id.arrowAppCompactImageView)
