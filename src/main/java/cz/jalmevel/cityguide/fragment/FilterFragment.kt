package cz.jalmevel.cityguide.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.et_kutils.getDp

/**
 * The filter of a section list: the list's tag groups with a check box per value. Every change
 * is applied to the list at once; Clear unchecks all, Apply goes back to the list. The list is
 * the target fragment (set by NavigationController.navigateToFilterFragment).
 */
class FilterFragment : BaseFragment() {

    /**
     * The filter state of the list this screen filters.
     */
    @Suppress("DEPRECATION")
    private val listViewModel: SectionViewModel?
        get() = (targetFragment as? ListFragmentFinal)?.sectionViewModel

    private var groupsLayout: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val groups = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        }
        groupsLayout = groups
        val clear = Button(context).apply {
            text = getString(R.string.filter_clear)
            setOnClickListener { clearAll() }
        }
        val apply = Button(context).apply {
            text = getString(R.string.filter_apply)
            setOnClickListener { parentFragmentManager.popBackStack() }
        }
        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
            addView(clear, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(apply, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ScrollView(context).apply { addView(groups) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        render()
    }

    override fun onDestroyView() {
        groupsLayout = null
        super.onDestroyView()
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = activity.getString(R.string.filter_title)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    private fun render() {
        val layout = groupsLayout ?: return
        layout.removeAllViews()
        val tree = listViewModel?.filterTree?.value ?: return
        tree.groups.forEach { group ->
            layout.addView(TextView(layout.context).apply {
                text = group.title
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, getDp(16), 0, getDp(4))
            })
            group.values.forEach { value ->
                layout.addView(CheckBox(layout.context).apply {
                    text = value.name
                    isChecked = value.checked
                    setOnCheckedChangeListener { _, checked ->
                        value.checked = checked
                        publish()
                    }
                })
            }
        }
    }

    private fun clearAll() {
        listViewModel?.filterTree?.value?.groups?.forEach { group -> group.values.forEach { it.checked = false } }
        publish()
        render()
    }

    /**
     * Hands the changed tree to the list again, so it filters anew.
     */
    private fun publish() {
        val model = listViewModel ?: return
        model.filterTree.value = model.filterTree.value
    }

    companion object {
        const val SECTION_GUID = "SECTION_GUID"

        fun newInstance(sectionGuid: Long): FilterFragment {
            return FilterFragment().apply {
                arguments = Bundle().apply { putLong(SECTION_GUID, sectionGuid) }
            }
        }
    }
}
