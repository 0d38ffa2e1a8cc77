/*
 * Lists tickets from TicketRepository under two headers: drafts from TicketPrefs first, then
 * reported tickets with the newest first. Categories load beside the tickets and are handed to
 * every create and detail screen opened from here. Until that load succeeds, those screens get an
 * empty list.
 */
package cz.jalmevel.cityguide.fragment

import android.view.Menu
import android.view.MenuInflater

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketPrefs
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The ticket section ("cityguide://defects" without old ticketing): unfinished drafts (they open
 * the create form again) and the reported tickets (they open the detail). The menu starts a new
 * ticket.
 */
class TicketListFragment : BaseLoadingListFragment<Ticket>(R.string.tickets_empty, R.string.tickets_load_failed) {

    companion object {
        fun newInstance(): TicketListFragment = TicketListFragment()
    }

    /**
     * Sorted by sortIndex, where a missing index counts as 0. The list stays empty when the
     * category load fails.
     */
    var categories: List<TicketCategory> = emptyList()

    override fun listTitle(): String = getString(R.string.tickets_title)

    override fun addHeader(model: MyDynamicWidgetListModel) {
        val drafts = TicketPrefs.getInCompleteTickets().orEmpty()
        if (drafts.isNotEmpty()) {
            model.add(W.listHeaderWidget(getString(R.string.tickets_drafts), first = true))
            drafts.forEach { draft ->
                model.add(W.ticketWidgetFromTicketDraft(draft) {
                    navigator?.navigate(TicketCreateFragment.newInstance(draft.id, categories))
                })
            }
        }
        // The reported header is marked first only when no drafts header came before it.
        model.add(W.listHeaderWidget(getString(R.string.tickets_reported), first = drafts.isEmpty()))
    }

    override fun addRows(model: MyDynamicWidgetListModel, list: List<Ticket>) {
        // Sorted by created in descending order, so the newest ticket is on top.
        list.sortedByDescending { it.created }.forEach { ticket ->
            model.add(W.ticketWidgetFromTicket(ticket) {
                navigator?.navigate(TicketDetailFragment.newInstance(ticket, false, categories))
            })
        }
    }

    override fun loadData() {
        // Categories and tickets load in parallel, so a row opened before the categories arrive
        // passes the empty list.
        TicketRepository.categories().observeOnceWhenFinished(this) {
            if (it.status == Status.SUCCESS) categories = it.data.orEmpty().sortedBy { c -> c.sortIndex ?: 0 }
        }
        load(TicketRepository.tickets())
    }

    /**
     * A failed load still counts as loaded, so a return to the list tries again.
     */
    override fun loaded(list: List<Ticket>?) {
        // A failure sets an empty list only while items is still null, so tickets shown earlier
        // are kept.
        if (list == null) items = items ?: emptyList()
        super.loaded(list)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(getString(R.string.ticket_new), null) {
            navigator?.navigate(TicketCreateFragment.newInstance(categories))
        }
    }
}
