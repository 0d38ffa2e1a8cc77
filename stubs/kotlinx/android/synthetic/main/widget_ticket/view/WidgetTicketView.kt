// Stands in for the Kotlin Android Extensions synthetic views of layout widget_ticket (the plugin does not run here).
package kotlinx.android.synthetic.main.widget_ticket.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import cz.jalmevel.cityguide.R

/**
 * Declared non-null, so an absent view throws; the plugin's platform-typed properties would yield
 * null.
 */
val View.statusCardView: CardView get() = findViewById(R.id.statusCardView)
val View.statusTextView: TextView get() = findViewById(R.id.statusTextView)
val View.textTitle: TextView get() = findViewById(R.id.textTitle)
val View.textSubtitle: TextView get() = findViewById(R.id.textSubtitle)
val View.imageThumb: ImageView get() = findViewById(R.id.imageThumb)
val View.imageThumbBg: ImageView get() = findViewById(R.id.imageThumbBg)
val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val View.container: ConstraintLayout get() = findViewById(R.id.container)
