package cz.jalmevel.et_kutils.tickets

/** The answer to a profi (city staff) login. */
class TicketProfiLoginRes {
    var msg: String? = null
    var data: Data? = null
}

/** The logged-in profi user: its id, name, access token and what it may do with tickets. */
class Data {
    var id: String? = null
    var name: String? = null
    var token: String? = null
    var settings: TicketSettings? = null
}

class TicketSettings {
    var allowEditTickets: Boolean? = null
    var allowCloseTickets: Boolean? = null
    var closeTicketCommentPhoto: Boolean? = null
    var allowPublicComments: Boolean? = null
}
