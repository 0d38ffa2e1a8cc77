/*
 * Routes MainActivity after an import. If the tutorial has not been shown and onboarding pages
 * exist, it shows the tutorial. Otherwise it makes sure the dashboard exists and opens the
 * deep-link target. In every case it then requests geofencing permission, handles promos and
 * clears dbImpoted.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.observeOnce

internal suspend fun MainActivity.initAfterImport(guid: Long?, type: Int?,
                                          ticketId: String?, surveyId: String?, url: String?) {
    if (!CityguidePrefs.tutorialShown && c.onBoardingPages != null) {
        initTutorial()
    } else {
        if (!navigator.isDashboardAdded()) {
            initDashboard()
        }
        // A null guid counts as 0. Type 7 opens a defect. Other types open the section brief when
        // the lookup finds one, and otherwise the detail for that guid.
        if ((guid ?: 0L) > 0)
        {
            when {
                (type == 7) -> {
                    navigateToDefect(guid!!)
                }
                else -> {
                    val data = DB.sectionDao().loadBriefByGuid(guid!!)
                    data.observeOnce { secBrief ->
                        secBrief?.let {
                            navigateToSection(secBrief)
                        } ?: run {
                            navigateToDetail(guid)
                        }
                    }
                }
            }
        } else {
            // Priority is ticketId, then surveyId, then url. A null or empty url navigates
            // nowhere.
            when {
                ticketId != null -> {
                    navigateToTicket(ticketId)
                }
                surveyId != null -> {
                    navigateToSurvey(surveyId)
                }
                else -> {
                    if (!url.isNullOrEmpty()) {
                        navigateToDetail(url = url)
                    }
                }
            }
        }
    }
    requestLocationPermissionForGeofencing()
    handlePromo()
    dbImpoted = false
}
