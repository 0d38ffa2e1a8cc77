/*
 * Dialog click handler that ignores both arguments and opens the profile-not-verified screen when
 * a navigator exists.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface

internal class ProfileNotVerifiedListener(private val fragment: DetailFragment) : (DialogInterface, Int) ->
Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        fragment.navigator?.navigateToProfileNotVerified()
    }
}
