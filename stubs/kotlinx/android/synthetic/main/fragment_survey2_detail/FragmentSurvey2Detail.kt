// Stand-in for Kotlin Android Extensions (kotlinx.android.synthetic), whose compiler plugin does not run
// here: the views of layout fragment_survey2_detail that Survey2Fragment uses.
package kotlinx.android.synthetic.main.fragment_survey2_detail

import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.SwipeControlViewPager
import kotlinx.android.synthetic.SyntheticViews

val Fragment.viewPager get() = SyntheticViews.find<SwipeControlViewPager>(this, R.id.viewPager)
val Fragment.nextButton get() = SyntheticViews.find<Button>(this, R.id.nextButton)
val Fragment.previousButton get() = SyntheticViews.find<Button>(this, R.id.previousButton)
val Fragment.sendButton get() = SyntheticViews.find<Button>(this, R.id.sendButton)
val Fragment.buttonsLinearLayout get() = SyntheticViews.find<LinearLayout>(this, R.id.buttonsLinearLayout)
val Fragment.fl_loading get() = SyntheticViews.find<FrameLayout>(this, R.id.fl_loading)
