// Stand-in for Kotlin Android Extensions (kotlinx.android.synthetic), whose compiler plugin does not run
// here: the views of layout fragment_mapbox_map that MapBoxMapFragment uses.
package kotlinx.android.synthetic.main.fragment_mapbox_map

import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.maps.MapView
import cz.jalmevel.cityguide.R
import kotlinx.android.synthetic.SyntheticViews

val Fragment.frameLayout get() = SyntheticViews.find<FrameLayout>(this, R.id.frameLayout)
val Fragment.mapBoxMapView get() = SyntheticViews.find<MapView>(this, R.id.mapBoxMapView)
val Fragment.myLocationButton get() = SyntheticViews.find<FloatingActionButton>(this, R.id.myLocationButton)
val Fragment.followButton get() = SyntheticViews.find<FloatingActionButton>(this, R.id.followButton)
val Fragment.infoWindowFrameLayout get() = SyntheticViews.find<FrameLayout>(this, R.id.infoWindowFrameLayout)
val Fragment.progressLayout get() = SyntheticViews.find<FrameLayout>(this, R.id.progressLayout)
