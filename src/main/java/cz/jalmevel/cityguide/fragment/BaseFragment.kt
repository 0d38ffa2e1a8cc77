package cz.jalmevel.cityguide.fragment

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.TOOLBAR_DONT_SHOW_BACK

/**
 * Base of the app's screens. Each time the screen comes to the front it sets up the activity's
 * navigation (toolbar, tab bar) in [prepareNavigation]; the Up arrow is shown unless the screen
 * was opened as a root (argument TOOLBAR_DONT_SHOW_BACK: the dashboard and the tab screens).
 */
open class BaseFragment : Fragment() {

    open var sectionTitle: String = ""

    /**
     * The navigator of the hosting MainActivity; null while detached or in another activity.
     */
    val navigator: NavigationController?
        get() = (activity as? MainActivity)?.navigator

    val showBack: Boolean
        get() = arguments?.getBoolean(TOOLBAR_DONT_SHOW_BACK, false) != true

    /**
     * Sets up the toolbar and the rest of the activity's chrome for this screen.
     */
    open fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.handleBottomNavigation(!showBack)
    }

    /**
     * Back was pressed while this screen is shown. True lets the activity go back; false means
     * the screen consumed the press.
     */
    open fun onBackPressed(): Boolean = true

    /**
     * A new intent reached the activity while this screen is shown.
     */
    open fun onIntent(intent: Intent) {
    }

    override fun onResume() {
        super.onResume()
        activity?.let { prepareNavigation(it) }
        (activity as? AppCompatActivity)?.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(showBack)
            it.setDisplayShowHomeEnabled(showBack)
        }
    }
}
