package cz.jalmevel.cityguide.utils

import java.util.Date

/**
 * When each section was last read (for the unread bubbles), kept in memory over CityguidePrefs so
 * list rows do not read the preferences one by one.
 */
object CityguidePrefsCache {
    private val sectionRead = HashMap<Long, Date>()

    fun setSectionReadNow(guid: Long) {
        CityguidePrefs.setItemCountShowDate(guid)
        synchronized(sectionRead) { sectionRead[guid] = CityguidePrefs.getItemCountShowDate(guid) }
    }

    /** Date(0) for a section never read. */
    fun sectionReadAt(guid: Long): Date = synchronized(sectionRead) {
        sectionRead.getOrPut(guid) { CityguidePrefs.getItemCountShowDate(guid) }
    }
}
