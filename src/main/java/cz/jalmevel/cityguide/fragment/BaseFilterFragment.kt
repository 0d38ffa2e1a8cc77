package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.SectionViewModel

/**
 * Base of the filter screens of a section list. The list is the target fragment (set by
 * NavigationController) and holds the filter in its [listViewModel]; the screen shows it in
 * [render], changes apply to the list at once, Apply goes back to the list.
 */
abstract class BaseFilterFragment : BaseFragment() {

    /**
     * The filter state of the list this screen filters.
     */
    @Suppress("DEPRECATION")
    protected val listViewModel: SectionViewModel?
        get() = (targetFragment as? ListFragmentFinal)?.sectionViewModel

    /**
     * Shows the list's filter state.
     */
    protected abstract fun render()

    protected fun clearButton(context: Context, onClear: () -> Unit): Button = Button(context).apply {
        text = getString(R.string.filter_clear)
        setOnClickListener { onClear() }
    }

    protected fun applyButton(context: Context): Button = Button(context).apply {
        text = getString(R.string.filter_apply)
        setOnClickListener { parentFragmentManager.popBackStack() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        render()
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = activity.getString(R.string.filter_title)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }
}
