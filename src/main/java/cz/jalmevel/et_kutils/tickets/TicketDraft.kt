package cz.jalmevel.et_kutils.tickets

import java.util.UUID

/** The body sent to create a ticket, or to edit one (then only the fields set are changed). */
class TicketDraft {
    var title: String? = null
    var description: String = ""
    var latitude: Double? = null
    var longitude: Double? = null
    var images: List<TicketImage>? = null
    var ticketCategoryId: String? = null
    var phoneNumber: String? = null
    /** A TicketStatus.status; set when a profi user changes the state. */
    var status: Int? = null
}

/** A photo sent with a new ticket, the file's bytes in base64. */
class TicketImage(var name: String, var mimeType: String?, var base64: String)

/**
 * A ticket the user started and saved on the device (TicketPrefs). imagesPath holds local file
 * paths of the picked photos; it is an ArrayList so the form can change it in place.
 */
class TicketDraftLocal {
    var id: String = UUID.randomUUID().toString()
    var title: String? = null
    var ticketCategoryId: String? = null
    var description: String? = null
    var phoneNumber: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var imagesPath: List<String> = ArrayList()
}
