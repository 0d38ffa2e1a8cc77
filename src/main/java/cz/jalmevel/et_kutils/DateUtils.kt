package cz.jalmevel.et_kutils

import java.util.Calendar
import java.util.Date

/**
 * The date moved by [days] days (negative goes back).
 */
fun addXdays(date: Date, days: Int): Date = Calendar.getInstance().apply {
    time = date
    add(Calendar.DAY_OF_YEAR, days)
}.time

/**
 * True when [from] plus [days] days is before [to], i.e. more than [days] days lie between them.
 */
fun isBefore(from: Date, to: Date, days: Int): Boolean = addXdays(from, days).before(to)
