package cz.jalmevel.cityguide

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import timber.log.Timber

/**
 * Holds the fragment manager and the container the app's screens are placed in.
 */
open class FragmentNavigator(val containerId: Int, val fragmentManager: FragmentManager) {

    /**
     * Pops every back stack entry. The pop is queued, so a transaction committed right after it
     * runs on the emptied stack.
     */
    fun clearStack(fm: FragmentManager): FragmentManager? {
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        return fm
    }
}

/**
 * Makes a fragment of the class whose fully qualified name the string resource holds. Null when
 * the class cannot be found or made.
 */
fun Context.getFragmentX(@StringRes classNameRes: Int, args: Bundle? = null): Fragment? {
    val className = getString(classNameRes)
    return try {
        val fragment = Class.forName(className).newInstance() as Fragment
        if (args != null) {
            fragment.arguments = args
        }
        fragment
    } catch (e: Exception) {
        Timber.e(e, "Fragment $className could not be created")
        null
    }
}
