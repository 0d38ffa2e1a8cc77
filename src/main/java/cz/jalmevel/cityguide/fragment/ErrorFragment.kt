/*
 * A fallback screen built without a layout file. onCreateView returns a centred, padded TextView
 * that holds the MESSAGE argument, or the generic error text when none was given. The toolbar
 * shows the app name.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp

/**
 * Shown where a screen could not be made (e.g. the dashboard class is missing).
 */
class ErrorFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            // With no message, getString returns null and the generic text is used.
            text = arguments?.getString(MESSAGE) ?: getString(R.string.error_screen_text)
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = activity.getString(R.string.app_name))
    }

    companion object {
        const val MESSAGE = "MESSAGE"

        fun newInstance(message: String? = null): ErrorFragment {
            return ErrorFragment().apply {
                // A null message leaves MESSAGE out of the bundle, which triggers the fallback
                // text.
                arguments = Bundle().apply { message?.let { putString(MESSAGE, it) } }
            }
        }
    }
}
