package cz.jalmevel.et_kutils.tickets

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.Types
import cz.jalmevel.et_kutils.appContext

/** Tickets the user saved unfinished, kept as one JSON list. */
object TicketPrefs {
    private const val INCOMPLETE_TICKETS = "INCOMPLETE_TICKETS"

    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("ticket_prefs", Context.MODE_PRIVATE)
    }

    private val adapter by lazy {
        ticketsMoshi.adapter<List<TicketDraftLocal>>(Types.newParameterizedType(List::class.java, TicketDraftLocal::class.java))
    }

    /** Null when none was saved. */
    fun getInCompleteTickets(): List<TicketDraftLocal>? {
        val json = prefs.getString(INCOMPLETE_TICKETS, null) ?: return null
        return adapter.fromJson(json)
    }

    /** Saves the draft; a draft with the same id is replaced. */
    fun addUnCompleteTicket(ticket: TicketDraftLocal) {
        val list = getInCompleteTickets().orEmpty().filter { it.id != ticket.id } + ticket
        save(list)
    }

    fun deleteInCompleteTicketById(id: String) {
        save(getInCompleteTickets().orEmpty().filter { it.id != id })
    }

    private fun save(list: List<TicketDraftLocal>) {
        prefs.edit().putString(INCOMPLETE_TICKETS, adapter.toJson(list)).apply()
    }
}
