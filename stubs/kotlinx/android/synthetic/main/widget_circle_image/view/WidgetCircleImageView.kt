// Stands in for the Kotlin Android Extensions synthetic views of layout widget_circle_image (the plugin does not run here).
package kotlinx.android.synthetic.main.widget_circle_image.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import cz.jalmevel.cityguide.R

val View.photo: ImageView get() = findViewById(R.id.photo)
val View.photoProgressBar: ProgressBar get() = findViewById(R.id.photoProgressBar)
val View.subtitleTextView: TextView get() = findViewById(R.id.subtitleTextView)
val View.contentLinearLayout: LinearLayout get() = findViewById(R.id.contentLinearLayout)
