/*
 * Wraps the ticket API calls, for listing, reading, logging in, creating and editing, in
 * network-only resources. The client comes from getTicketProfiInstance() inside each lambda, not
 * from a stored field. Creating a comment is the one exception: it goes through
 * CreateCommentForTicketResource instead of networkOnly.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.tickets.BaseError
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketCommentReq
import cz.jalmevel.et_kutils.tickets.TicketDraft
import cz.jalmevel.et_kutils.tickets.TicketProfiLoginRes
import cz.jalmevel.et_kutils.tickets.TicketRes

/** Tickets (defect reports) of the ticket API. */
object TicketRepository {

    /**
     * The client is looked up inside the call lambda each time, so no instance is kept by this
     * object.
     */
    fun tickets(): LiveData<Resource<List<Ticket>>> =
        networkOnly { CityguideClient.getTicketProfiInstance().getTickets() }

    fun ticket(id: String): LiveData<Resource<TicketRes>> =
        networkOnly { CityguideClient.getTicketProfiInstance().getTicket(id) }

    fun categories(): LiveData<Resource<List<TicketCategory>>> =
        networkOnly { CityguideClient.getTicketProfiInstance().getCategories() }

    /**
     * The username and password go to the client unchanged, and the outcome comes back as
     * TicketProfiLoginRes.
     */
    fun login(username: String, password: String): LiveData<Resource<TicketProfiLoginRes>> =
        networkOnly { CityguideClient.getTicketProfiInstance().login(username, password) }

    /**
     * A new ticket is sent as a draft, and the reply is the created ticket in TicketRes.
     */
    fun createTicket(d: TicketDraft): LiveData<Resource<TicketRes>> =
        networkOnly { CityguideClient.getTicketProfiInstance().createTicket(d) }

    /** Edits a ticket (professional mode): the fields set in the draft, or only its status. */
    fun editProfiTickets(id: String, d: TicketDraft): LiveData<Resource<TicketRes>>? =
        networkOnly { CityguideClient.getTicketProfiInstance().editTicket(id, d) }

    /**
     * Unlike the other methods, this one builds its own resource class and hands back its
     * asLiveData().
     */
    fun createCommentForTicket(ticketId: String, c: TicketCommentReq): LiveData<Resource<BaseError>> =
        CreateCommentForTicketResource(ticketId, c).asLiveData()
}
