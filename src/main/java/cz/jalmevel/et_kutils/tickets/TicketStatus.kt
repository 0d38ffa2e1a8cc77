package cz.jalmevel.et_kutils.tickets

import android.graphics.Color

/**
 * States of a ticket. status is the number the ticketing API uses (also the key of the profi
 * status filter), text and color are shown on the badge and in the detail.
 */
enum class TicketStatus(val status: Int, val text: String?, val color: Int?, private val icon: String?) {
    NEW(0, "Nový", Color.parseColor("#1E88E5"), "assets://novy"),
    IN_PROGRESS(1, "V řešení", Color.parseColor("#FB8C00"), "assets://v_reseni"),
    SOLVED(2, "Vyřešeno", Color.parseColor("#43A047"), "assets://vyreseno"),
    REJECTED(3, "Zamítnuto", Color.parseColor("#E53935"), "assets://zamitnuto"),
    CLOSED(4, "Uzavřeno", Color.parseColor("#757575"), "assets://zatrzeno2");

    fun geIcon(): String? = icon

    companion object {
        fun fromStatus(status: Int?): TicketStatus? = values().firstOrNull { it.status == status }
    }
}
