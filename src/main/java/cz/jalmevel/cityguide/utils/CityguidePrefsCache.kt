package cz.jalmevel.cityguide.utils

import java.util.Date

/**
 * When each section was last read (for the unread bubbles of list rows), kept in memory over
 * CityguidePrefs so list rows do not read the preferences one by one. The cache keeps the time
 * from before this run's first visit, so the list just opened still marks what came since.
 */
object CityguidePrefsCache {
    private val sectionRead = HashMap<Long, Date>()

    /** Stores now as the section's read time (CityguidePrefs); the cached time stays. */
    fun setSectionReadNow(guid: Long) {
        sectionReadAt(guid)
        CityguidePrefs.setItemCountShowDate(guid)
    }

    /** Date(0) for a section never read. */
    fun sectionReadAt(guid: Long): Date = synchronized(sectionRead) {
        sectionRead.getOrPut(guid) { CityguidePrefs.getItemCountShowDate(guid) }
    }
}
