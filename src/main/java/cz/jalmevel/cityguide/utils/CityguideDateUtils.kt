/*
 * Formats an ItemDate as Czech-style text and builds an intent that adds it to the calendar. A
 * date counts as having a time only when its local hour or minute is not zero, so midnight is
 * shown as a date alone. New formatters are created for each use.
 */
package cz.jalmevel.cityguide.utils

import android.content.Intent
import android.provider.CalendarContract
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.ItemDate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Texts and calendar entries of item dates (events). */
object CityguideDateUtils {

    /**
     * A new SimpleDateFormat is made per call because its instances are not thread-safe. This
     * pattern gives text such as "1. 5. 2021".
     */
    private fun dateFormat() = SimpleDateFormat("d. M. yyyy", Locale("cs"))
    private fun timeFormat() = SimpleDateFormat("H:mm", Locale("cs"))

    /**
     * Uses the default time zone and ignores seconds. An event starting exactly at 00:00 is
     * treated as having no time.
     */
    private fun hasTime(date: Date): Boolean {
        val cal = Calendar.getInstance().apply { time = date }
        return cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0
    }

    private fun format(date: Date): String =
        if (hasTime(date)) "${dateFormat().format(date)} ${timeFormat().format(date)}" else dateFormat().format(date)

    /**
     * "1. 5. 2021 10:00 - 12:00" for a day with times, "1. 5. 2021 - 3. 5. 2021" for a span of days,
     * "1. 5. 2021" for one day.
     */
    fun getFormattedDate(date: ItemDate): String {
        // With no start, only the end is formatted. With neither date, the result is an empty
        // string.
        val start = date.startDate ?: return date.endDate?.let { format(it) } ?: ""
        val end = date.endDate ?: return format(start)
        if (end == start) return format(start)
        // Compares only the date parts as text. For example, 1. 5. 2021 10:00 to 1. 5. 2021 12:00
        // has the same date text, so it gives "1. 5. 2021 10:00 - 12:00".
        val sameDay = dateFormat().format(start) == dateFormat().format(end)
        // On the same day, only the end's time is appended. On different days, each side is
        // formatted in full, with a time only where it has one.
        return if (sameDay) "${format(start)} - ${timeFormat().format(end)}" else "${format(start)} - ${format(end)}"
    }

    /** An intent adding the item's date to the calendar; null without a start. */
    fun addToCalIntent(item: ItemFull, date: ItemDate): Intent? {
        val start = date.startDate ?: return null
        // A missing end makes a zero-length event at the start.
        val end = date.endDate ?: start
        // The event is all-day only when neither the start nor the end has a time of day.
        return Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.time)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.time)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, !hasTime(start) && !hasTime(end))
            .putExtra(CalendarContract.Events.TITLE, item.title)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, item.place)
    }
}
