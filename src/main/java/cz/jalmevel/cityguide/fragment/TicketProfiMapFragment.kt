package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.utils.TicketProfiPrefs
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketStatus

/**
 * The professional ticket map (after TicketProfiLoginFragment): every ticket whose status passes
 * the status filter (TicketProfiPrefs, set from the menu) is a marker in its status colour; a tap
 * opens the ticket's TicketDetailFragment (profi mode) as a child in the bottom window.
 */
class TicketProfiMapFragment : MapBoxMapFragment() {

    companion object {
        fun newInstance(): TicketProfiMapFragment = TicketProfiMapFragment()
    }

    var symbolManager: SymbolManager? = null
    var tickets: List<Ticket> = emptyList()
    var categories: List<TicketCategory> = emptyList()
    private val symbolTickets = HashMap<Long, Ticket>()
    private var zoomed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = getString(R.string.ticket_profi_title), showBack = true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TicketProfiPrefs.getCheckedFilterLiveData().observe(viewLifecycleOwner) {
            drawTickets()
        }
    }

    override fun initMapbox(first: Boolean, savedStateInstance: Bundle?) {
        setStreetsStyle { map, style, mapView ->
            TicketStatus.values().forEach {
                style.addImage(iconName(it), AdvancedMapFragment.markerBitmap(it.color ?: Color.RED))
            }
            symbolManager = clickableSymbolManager(mapView, map, style,
                onSymbol = { t -> symbolTickets[t.id]?.let { showTicket(it) } },
                onMap = { closeTicket() })
            enableLocationComponent(style)
            refreshRefreshableData()
        }
    }

    private fun iconName(status: TicketStatus) = "ticket_${status.status}"

    /** Loads the categories (once) and the tickets again, then redraws the markers. */
    fun refreshRefreshableData() {
        if (view == null) return
        if (categories.isEmpty()) {
            TicketRepository.categories().observeOnceWhenFinished(viewLifecycleOwner) {
                if (it.status == Status.SUCCESS) categories = it.data ?: emptyList()
            }
        }
        TicketRepository.tickets().observeOnceWhenFinished(viewLifecycleOwner) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    tickets = it.data ?: emptyList()
                    drawTickets()
                }
                Status.ERROR -> {
                    hideLoading()
                    context?.showOkDialog(getString(R.string.screens_error_title), it.message ?: getString(R.string.tickets_load_failed))
                }
            }
        }
    }

    fun isShown(ticket: Ticket): Boolean = TicketProfiPrefs.getStatusFilter()[ticket.status ?: TicketStatus.NEW.status] != false

    fun drawTickets() {
        val manager = symbolManager ?: return
        manager.deleteAll()
        symbolTickets.clear()
        val points = ArrayList<LatLng>()
        tickets.filter { isShown(it) }.forEach { ticket ->
            val lat = ticket.latitude
            val lon = ticket.longitude
            if (lat != null && lon != null) {
                val status = TicketStatus.fromStatus(ticket.status) ?: TicketStatus.NEW
                val latLng = LatLng(lat, lon)
                val symbol = manager.create(SymbolOptions().withLatLng(latLng).withIconImage(iconName(status)))
                symbolTickets[symbol.id] = ticket
                points.add(latLng)
            }
        }
        if (!zoomed) zoomed = moveCameraToPoints(points)
    }

    fun showTicket(ticket: Ticket) {
        childFragmentManager.beginTransaction()
            .replace(R.id.infoWindowFrameLayout, TicketDetailFragment.newInstance(ticket, true, categories))
            .commitAllowingStateLoss()
        showBottomInfoWindow(true, true)
    }

    /** Closes the ticket detail; false when none was open. */
    fun closeTicket(): Boolean {
        val child = childFragmentManager.findFragmentById(R.id.infoWindowFrameLayout) ?: return false
        childFragmentManager.beginTransaction().remove(child).commitAllowingStateLoss()
        showBottomInfoWindow(false, true)
        return true
    }

    override fun onBackPressed(): Boolean {
        // An open ticket closes first; otherwise the activity goes back.
        return !closeTicket()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val filter = TicketProfiPrefs.getStatusFilter()
        TicketStatus.values().forEach { status ->
            menu.add(0, status.status + 1, status.status, status.text ?: status.name).apply {
                isCheckable = true
                isChecked = filter[status.status] != false
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val status = TicketStatus.values().firstOrNull { it.status + 1 == item.itemId } ?: return super.onOptionsItemSelected(item)
        val filter = TicketProfiPrefs.getStatusFilter().toMutableMap()
        filter[status.status] = !item.isChecked
        item.isChecked = !item.isChecked
        TicketProfiPrefs.setStatusFilter(filter)
        return true
    }

    override fun onDestroyView() {
        symbolManager?.onDestroy()
        symbolManager = null
        super.onDestroyView()
    }
}
