/*
 * Sends one comment for one ticket over the network: createCall returns the LiveData call from
 * CityguideClient's ticket instance, passing the ticketId and ticketComment given at construction
 * unchanged.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.tickets.BaseError
import cz.jalmevel.et_kutils.tickets.TicketCommentReq

class CreateCommentForTicketResource(private val ticketId:String, private val ticketComment: TicketCommentReq) : NetworkOnlyResource<BaseError>() {
    override fun createCall(): LiveData<ApiResponse<BaseError>> {
        return CityguideClient.getTicketProfiInstance().createCommentForTickets(ticketId, ticketComment)
    }
}
