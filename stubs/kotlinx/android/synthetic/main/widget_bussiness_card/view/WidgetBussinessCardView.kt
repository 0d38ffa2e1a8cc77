// Stands in for the Kotlin Android Extensions synthetic views of layout widget_bussiness_card (the plugin does not run here).
package kotlinx.android.synthetic.main.widget_bussiness_card.view

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.R

/**
 * Declared non-null, so a missing id throws; the plugin's properties have platform types and give
 * null.
 */
val View.titleLinearLayout: LinearLayout get() = findViewById(R.id.titleLinearLayout)
val View.imageThumb: AppCompatImageView get() = findViewById(R.id.imageThumb)
val View.imageThumbBg: AppCompatImageView get() = findViewById(R.id.imageThumbBg)
val View.inicialsTextView: TextView get() = findViewById(R.id.inicialsTextView)
val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val View.nameTextView: TextView get() = findViewById(R.id.nameTextView)
val View.descriptionTextView: TextView get() = findViewById(R.id.descriptionTextView)
val View.arrowImageView: AppCompatImageView get() = findViewById(R.id.arrowImageView)
val View.itemsLinearLayout: LinearLayout get() = findViewById(R.id.itemsLinearLayout)
