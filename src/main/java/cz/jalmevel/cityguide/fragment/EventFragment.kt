/*
 * Provides the add-event screen by passing its lifecycle, back-press, permission and
 * activity-result callbacks on to a DefaultEventsFragment delegate, which does the actual work.
 * The host only sets up navigation: when the activity is a MainActivity, it shows the toolbar with
 * the section color and title and turns bottom navigation off.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.events.DefaultEventsFragment
import pub.devrel.easypermissions.EasyPermissions

class EventFragment: BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks {

    companion object {

        fun newInstance(): EventFragment {
            return EventFragment()
        }

    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = appContext.getString(R.string.add_event)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as? MainActivity)?.handleBottomNavigation(value = false)
    }

    /**
     * Created together with the fragment object, before onCreate, so w and c.eventsCategories are
     * read at construction time.
     */
    val defaultEventFragment: DefaultEventsFragment = object: DefaultEventsFragment(this, w, c.eventsCategories) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultEventFragment.onCreate()
    }

    override fun onBackPressed(): Boolean {
        // Whether the back press is handled is decided by the delegate alone.
        return defaultEventFragment.onBackPressed()
    }

    override fun showData() {
        defaultEventFragment.showData()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both the base class and the delegate receive the result, the base class first.
        defaultEventFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        defaultEventFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The delegate writes into outState before the base class saves its own state.
        defaultEventFragment.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        defaultEventFragment.onActivityCreated(savedInstanceState)
    }

    /**
     * EasyPermissions callbacks go straight to the delegate and are not passed to the base class.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        defaultEventFragment.onPermissionsDenied(requestCode, perms)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        defaultEventFragment.onPermissionsGranted(requestCode, perms)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
