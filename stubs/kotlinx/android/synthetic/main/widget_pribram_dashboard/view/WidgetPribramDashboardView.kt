// Stands in for the Kotlin Android Extensions synthetic views of layout widget_pribram_dashboard (the plugin does not run here).
package kotlinx.android.synthetic.main.widget_pribram_dashboard.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Guideline
import cz.jalmevel.cityguide.R

/**
 * A missing id throws, since types are non-null; the plugin's platform-typed properties give null
 * instead.
 */
val View.iconAppCompactImageView: AppCompatImageView get() = findViewById(R.id.iconAppCompactImageView)
val View.containerCoordinatorLayout: ViewGroup get() = findViewById(R.id.containerCoordinatorLayout)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val View.bubbleCardView: CardView get() = findViewById(R.id.bubbleCardView)
val View.bubbleTextView: TextView get() = findViewById(R.id.bubbleTextView)
val View.xGuideline: Guideline get() = findViewById(R.id.xGuideline)
val View.yGuideline: Guideline get() = findViewById(R.id.yGuideline)
