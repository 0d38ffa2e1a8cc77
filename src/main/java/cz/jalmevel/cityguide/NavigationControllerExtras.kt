package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.et_kutils.observeOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The fragment shown in the container, read as a property (MainActivity) next to the
 * getLastFragment() call form.
 */
val NavigationController.lastFragment: BaseFragment?
    get() = getLastFragment()

/**
 * Property form of isDashboardAdded() (MainActivity.initAfterImport reads it so).
 */
val NavigationController.isDashboardAdded: Boolean
    get() = isDashboardAdded()

/**
 * Opens a cityguide://link target: a guid of a section opens the section, another guid opens the
 * item detail, and without a guid (-1) the url ("-1" = none) is routed like any section url.
 * Called from an IO coroutine, so the fragment work is moved to the main thread.
 */
suspend fun NavigationController.navigateToLink(guid: Long, url: String) {
    withContext(Dispatchers.Main) {
        if (guid > 0) {
            DB.sectionDao().loadBriefByGuid(guid).observeOnce { section ->
                if (section != null) {
                    navigate(section)
                } else {
                    navigateToDetail(itemGuid = guid)
                }
            }
        } else if (url != "-1") {
            navigate(url)
        }
    }
}
