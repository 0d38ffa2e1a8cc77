package cz.jalmevel.cityguide

import cz.jalmevel.et_kutils.observeOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
