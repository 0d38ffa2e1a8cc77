package cz.jalmevel.et_kutils.tickets

/** A photo sent with a comment: base64 bytes for a new file, or the url of one already stored. */
class Image(var mimeType: String?, var base64: String, var url: String?, var name: String)

/** A comment a profi user adds to a ticket; close also closes the ticket. */
class TicketCommentReq {
    var text: String? = null
    var images: List<Image>? = null
    var public: Boolean = false
    var close: Boolean = false
    /** Data.id of the logged-in profi user. */
    var userId: String? = null
}
