// Stands in for the Kotlin Android Extensions synthetic views of layout widget_listitem_v2 (the plugin does not run here).
package kotlinx.android.synthetic.main.widget_listitem_v2.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.R

val View.textTitle: TextView get() = findViewById(R.id.textTitle)
val View.textSubtitle: TextView get() = findViewById(R.id.textSubtitle)
val View.imageThumb: AppCompatImageView get() = findViewById(R.id.imageThumb)
val View.imageThumbBg: AppCompatImageView get() = findViewById(R.id.imageThumbBg)
val View.bubbleCardView: View get() = findViewById(R.id.bubbleCardView)
val View.imgArrow: ImageView get() = findViewById(R.id.imgArrow)
