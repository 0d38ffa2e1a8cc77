// Stand-in for Kotlin Android Extensions (kotlinx.android.synthetic), whose compiler plugin does not run
// here: the views of layout fragment_feeling_map that FeelingMapFragment uses.
package kotlinx.android.synthetic.main.fragment_feeling_map

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each access searches getView() again, unlike Kotlin Android Extensions, which caches views per
 * fragment and clears that cache in onDestroyView.
 */
val Fragment.arrowImageView get() = SyntheticViews.find<ImageView>(this, R.id.arrowImageView)
val Fragment.refreshLinearLayout get() = SyntheticViews.find<LinearLayout>(this, R.id.refreshLinearLayout)
val Fragment.progressBarInfoWindow get() = SyntheticViews.find<ProgressBar>(this, R.id.progressBarInfoWindow)
val Fragment.infoWindowLinearLayout get() = SyntheticViews.find<LinearLayout>(this, R.id.infoWindowLinearLayout)
val Fragment.commentTextView get() = SyntheticViews.find<TextView>(this, R.id.commentTextView)
val Fragment.headerInfoWindoLinearLayout get() = SyntheticViews.find<LinearLayout>(this, R.id.headerInfoWindoLinearLayout)
val Fragment.sendButton get() = SyntheticViews.find<Button>(this, R.id.sendButton)
val Fragment.feelingTypesLinearLayout get() = SyntheticViews.find<LinearLayout>(this, R.id.feelingTypesLinearLayout)
