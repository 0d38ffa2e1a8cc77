/*
 * Reads the section from the arguments on every access and shows its items in a ViewPager. The
 * pager's adapter creates one DetailFragment per item, passing the section colour when it converts
 * to one. The starting page is the index of the item whose guid was given to newInstance.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.ColorsUtils

/**
 * The items of a section as swipeable details, opened on the chosen item.
 */
class SectionViewPagerFragment : BaseFragment() {

    private val section: SectionFull?
        get() = arguments?.getSerializable(SECTION) as? SectionFull

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val items = section?.items ?: emptyList()
        // A null result here makes each page use DetailFragment's own default colour.
        val color = ColorsUtils.colorFromRGB(section?.color)
        return ViewPager(inflater.context).apply {
            // The pager gets an id because the fragment pager adapter adds the page fragments to
            // the container by that id.
            id = R.id.sectionViewPager
            adapter = DetailPagerAdapter(childFragmentManager, items, color)
            val guid = arguments?.getLong(ITEM_GUID) ?: -1L
            // When no item has the guid, indexOfFirst gives -1 and coerceAtLeast turns it into 0,
            // the first page. A guid found at index 3 opens page 3.
            currentItem = items.indexOfFirst { it.guid == guid }.coerceAtLeast(0)
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // The toolbar is updated only when the section's colour converts to a value; otherwise the
        // ?: return skips it.
        sectionTitle = section?.title ?: ""
        (activity as? MainActivity)?.showToolbar(ColorsUtils.colorFromRGB(section?.color) ?: return, sectionTitle, showBack)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state,
     * while the pages beside it stay started.
     */
    class DetailPagerAdapter(fm: FragmentManager, private val items: List<ItemFull>, private val color: Int?) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Fragment {
            val item = items[position]
            // The colour is passed only when present, so pages of a section without one get
            // newInstance's default.
            return if (color != null) DetailFragment.newInstance(item = item, sectionColor = color) else DetailFragment.newInstance(item = item)
        }
    }

    companion object {
        const val SECTION = "SECTION"
        const val ITEM_GUID = "ITEM_GUID"

        /**
         * The whole section is stored as a Serializable, and the guid picks the page shown first.
         */
        fun newInstance(section: SectionFull, itemGuid: Long): SectionViewPagerFragment {
            return SectionViewPagerFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(SECTION, section)
                    putLong(ITEM_GUID, itemGuid)
                }
            }
        }
    }
}
