package cz.jalmevel.et_kutils.tickets

/** A ticket category offered when a ticket is created; sortIndex orders them in the picker. */
class TicketCategory : JsonParcelable() {
    var id: String? = null
    var name: String? = null
    var sortIndex: Int? = null

    companion object {
        @JvmField
        val CREATOR = jsonParcelableCreator<TicketCategory>()
    }
}
