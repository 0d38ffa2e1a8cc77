// Stand-in for Kotlin Android Extensions (kotlinx.android.synthetic), whose compiler plugin does not run
// here: the views of layout activity_main that MainActivity uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.jalmevel.cityguide.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each read runs findViewById over the view tree again, whereas Kotlin Android Extensions caches
 * every view it finds per activity.
 */
val Activity.coordinator get() = SyntheticViews.find<CoordinatorLayout>(this, R.id.coordinator)
val Activity.appBar get() = SyntheticViews.find<AppBarLayout>(this, R.id.appBar)
val Activity.collapsingToolbarLayout get() = SyntheticViews.find<CollapsingToolbarLayout>(this, R.id.collapsingToolbarLayout)
val Activity.toolbar get() = SyntheticViews.find<Toolbar>(this, R.id.toolbar)
val Activity.toolbarImage get() = SyntheticViews.find<ImageView>(this, R.id.toolbarImage)
val Activity.toolbarImageView get() = SyntheticViews.find<ImageView>(this, R.id.toolbarImageView)
val Activity.bottom_navigation get() = SyntheticViews.find<BottomNavigationView>(this, R.id.bottom_navigation)
val Activity.progressLayout get() = SyntheticViews.find<FrameLayout>(this, R.id.progressLayout)
val Activity.textSplash get() = SyntheticViews.find<TextView>(this, R.id.textSplash)
val Activity.textSplashDebug get() = SyntheticViews.find<TextView>(this, R.id.textSplashDebug)
val Activity.progressBarSplash get() = SyntheticViews.find<ProgressBar>(this, R.id.progressBarSplash)
val Activity.lottieProgressBar get() = SyntheticViews.find<LottieAnimationView>(this, R.id.lottieProgressBar)
val Activity.debugImageView get() = SyntheticViews.find<ImageView>(this, R.id.debugImageView)
