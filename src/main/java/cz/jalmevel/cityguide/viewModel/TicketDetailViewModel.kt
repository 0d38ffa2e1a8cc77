package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.utils.TicketProfiPrefs
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketSettings

/**
 * A ticket in the detail: posting ticketId loads the ticket from the ticket API. What the user may
 * do with it comes from the professional login.
 */
class TicketDetailViewModel : ViewModel() {

    val ticket = MediatorLiveData<Ticket>()

    val ticketId = MutableLiveData<String>()

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<MPError?>()
    val error: LiveData<MPError?>? = _error

    val ticketSettings: TicketSettings = TicketProfiPrefs.getResponse()?.data?.settings ?: TicketSettings()

    init {
        ticket.addSource(ticketId) { id -> load(id) }
    }

    private fun load(id: String) {
        val source = TicketRepository.ticket(id)
        ticket.addSource(source) { resource ->
            _loading.value = resource.status == Status.LOADING
            if (resource.status == Status.LOADING) return@addSource
            ticket.removeSource(source)
            val loaded = resource.data?.body?.ticket
            if (resource.status == Status.SUCCESS && loaded != null) {
                ticket.value = loaded
            } else {
                _error.value = MPError("Chyba", resource.data?.msg ?: resource.message ?: "Tiket se nepodařilo načíst")
            }
        }
    }
}
