package cz.jalmevel.et_kutils.tickets

import java.util.Date

/**
 * A ticket as the ticketing API returns it. Dates travel as ISO text (createdAt) and are read
 * through created.
 */
class Ticket : JsonParcelable() {
    var id: String = ""
    var title: String? = null
    var description: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var category: TicketCategory? = null
    /** Urls of the ticket's photos. */
    var images: List<String>? = null
    var status: Int? = null
    var phoneNumber: String? = null
    var createdAt: String? = null
    var comments: List<TicketComment>? = null

    val created: Date? get() = parseApiDate(createdAt)

    fun ticketStatus(): TicketStatus? = TicketStatus.fromStatus(status)

    companion object {
        @JvmField
        val CREATOR = jsonParcelableCreator<Ticket>()
    }
}

/** A comment on a ticket; internal comments (public false) are seen in the profi mode only. */
class TicketComment {
    var id: String = ""
    var text: String? = null
    var author: String? = null
    var public: Boolean? = null
    /** Urls of the comment's photos. */
    var images: List<String>? = null
    var createdAt: String? = null

    val created: Date? get() = parseApiDate(createdAt)
}

/** The API's answer to a ticket create or edit: the resulting ticket, or a message on failure. */
class TicketRes {
    var msg: String? = null
    var body: TicketResBody? = null
}

class TicketResBody {
    var ticket: Ticket? = null
}

/** An error answer of the ticketing and survey APIs. */
class BaseError {
    var title: String? = null
    var msg: String? = null
}
