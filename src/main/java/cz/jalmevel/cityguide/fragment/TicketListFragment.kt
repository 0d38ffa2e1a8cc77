package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.utils.TicketProfiPrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketPrefs
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The ticket section ("cityguide://defects" without old ticketing): unfinished drafts (they open
 * the create form again) and the reported tickets (they open the detail). The menu starts a new
 * ticket and, for a logged-in professional, opens the ticket map.
 */
class TicketListFragment : BaseDynamicWidgetFragmentV2() {

    companion object {
        fun newInstance(): TicketListFragment = TicketListFragment()
    }

    var categories: List<TicketCategory> = emptyList()
    var tickets: List<Ticket>? = null
    var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.tickets_title)
        w.swipeToRefresh { loadData() }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    override fun onResume() {
        super.onResume()
        // Drafts may have been saved, and tickets sent, in the create form.
        if (tickets != null) loadData()
    }

    override fun showData() {
        super.showData()
        if (tickets == null && !loadFailed) {
            loadData()
            return
        }
        val model = MyDynamicWidgetListModel()
        val drafts = TicketPrefs.getInCompleteTickets().orEmpty()
        if (drafts.isNotEmpty()) {
            model.add(W.listHeaderWidget(getString(R.string.tickets_drafts), first = true))
            drafts.forEach { draft ->
                model.add(W.ticketWidgetFromTicketDraft(draft) {
                    navigator?.navigate(TicketCreateFragment.newInstance(draft.id, categories))
                })
            }
        }
        model.add(W.listHeaderWidget(getString(R.string.tickets_reported), first = drafts.isEmpty()))
        val list = tickets.orEmpty()
        if (list.isEmpty()) {
            model.add(W.baseTextWidget(getString(if (loadFailed) R.string.tickets_load_failed else R.string.tickets_empty)).apply {
                paddingTopPx = getDp(32)
                gravity = Gravity.CENTER
            })
        }
        list.sortedByDescending { it.created }.forEach { ticket ->
            model.add(W.ticketWidgetFromTicket(ticket) {
                navigator?.navigate(TicketDetailFragment.newInstance(ticket, false, categories))
            })
        }
        w.adapter?.updateData(model)
    }

    fun loadData() {
        TicketRepository.categories().observeOnceWhenFinished(this) {
            if (it.status == Status.SUCCESS) categories = it.data.orEmpty().sortedBy { c -> c.sortIndex ?: 0 }
        }
        TicketRepository.tickets().observeOnceWhenFinished(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    loadFailed = false
                    tickets = it.data.orEmpty()
                    showData()
                }
                Status.ERROR -> {
                    hideLoading()
                    loadFailed = true
                    tickets = tickets ?: emptyList()
                    showData()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(getString(R.string.ticket_new), null) {
            navigator?.navigate(TicketCreateFragment.newInstance(categories))
        }
        if (TicketProfiPrefs.getResponse() != null) {
            createMenuItem(getString(R.string.ticket_profi_title), null) {
                navigator?.navigate(TicketProfiMapFragment.newInstance())
            }
        }
    }
}
