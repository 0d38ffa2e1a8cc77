/*
 * Shows one section's items as a dynamic widget list fed by SectionViewModel, and turns the
 * section's controls (search, filters, sorting, header picker, swipe-to-delete, update URL, map
 * switch) into view model state, widgets and toolbar items. showData first runs handleControls,
 * which creates the optional search and header-picker widgets. Then, only while the model is
 * empty, it adds those top widgets and observes the filtered sections. Each emission rebuilds the
 * item widgets below them. Filter chips are inserted at index 0 by a separate filterTree observer
 * that edits the same model.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.ifFirst
import cz.jalmevel.cityguide.utils.withFirst
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.BusinessCardWidget
import cz.jalmevel.cityguide.widget.ChipsWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_importer.data.PreparatorRepository
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Subclasses can supply another sections source through sectionsLiveData and can extend
 * handleControls.
 */
open class ListFragmentFinal : SectionWidgetFragment() {
    /**
     * Scoped to this fragment and created on first access, so showData, the control handlers and
     * the picker callbacks all share one instance.
     */
    val sectionViewModel by lazy { ViewModelProvider(this).get(SectionViewModel::class.java) }

    /**
     * Source passed to filteredSecEag and read once by switchToMap; by default it is the view
     * model's own sections.
     */
    open val sectionsLiveData: LiveData<List<SectionFull>>
        get() = sectionViewModel.sections

    /**
     * Widgets in display order; search, header picker and chips persist across emissions, while
     * item widgets are removed and re-added on each one.
     */
    private val model: MyDynamicWidgetListModel = MyDynamicWidgetListModel()

    /**
     * Null until the matching control creates it; null means that control is absent from the
     * section.
     */
    private var searchWidget: SearchWidget? = null
    private var headerSelectorWidget: TextPickerWidget<String>? = null
    private var chipsWidget: ChipsWidget? = null

    /**
     * handleControls runs on every call so observers and the swipe helper are re-registered; the
     * list itself is built only once.
     */
    override fun showData() {
        handleControls(section.controls)

        // A non-empty model means the observer below is already attached, so the list needs no
        // rebuilding here.
        if (model.size > 0) {
            return
        }

        w.showLoading()

        // postValue delivers the guid asynchronously, so the view model selects this section's
        // data after this call returns.
        sectionViewModel.sectionGuid.postValue(section.guid)

        model.clear()

        searchWidget?.let {
            model.add(it)
            val widget = W.separatorWidget()
            widget.marginLeftPx = 0
            widget.marginRightPx = 0
            model.add(widget)
        }

        headerSelectorWidget?.let {
            model.add(it)
        }

        // Control ints that ControlType does not recognise are dropped; the resulting set decides
        // which filters filteredSecEag applies.
        val controlTypes = section.controls.mapNotNull { ControlType.fromInt(it.type) }.toSet()

        // If filteredSecEag returns null, no observer is attached and no items are added.
        sectionViewModel.filteredSecEag(controlTypes, sectionsLiveData)?.observe(this) { sections ->
            if (sections == null) {
                return@observe
            }
            w.showLoading()
            val tmpListItems = mutableListOf<ListItem>()

            // Items of the section whose guid matches this one come first, each with that section
            // as its parent; if it is absent, none are added.
            val main = sections.firstOrNull { it.guid == section.guid }

            main?.items?.forEach { tmpListItems.add(ListItem(it, main)) }

            // directly linked sections
            val directSections =
                sections.filter { currentSection -> currentSection.sectionSection == section.guid }

            // The picker is filled only on the first emission where it has no texts: key ""
            // labelled "Vše", then each direct HEADER section keyed by its guid string. Example:
            // headers 5 "Food" and 7 with no title give {"" to "Vše", "5" to "Food", "7" to "?"}.
            headerSelectorWidget?.let { picker ->
                if (picker.texts.isNullOrEmpty()) {
                    picker.texts = mapOf(
                        *listOf("" to "Vše").plus(directSections.filter { it.type == SectionType.HEADER.value }
                            .map { it.guid.toString() to (it.title ?: "?") }).toTypedArray()
                    )
                    picker.selectedItem = ""
                    w.adapter?.updateWidget(picker)
                }
            }

            // Each directly linked section becomes an entry; a HEADER carries a sublist of its
            // non-header child sections followed by its own items, other types carry null.
            for (sec in directSections) {
                tmpListItems.add(
                    ListItem(
                        sec,
                        if (sec.type == SectionType.HEADER.value) {
                            val subListItems = mutableListOf<ListItem>()
                            sections.toList().filter { it.sectionSection == sec.guid }.forEach {
                                if (it.type == SectionType.HEADER.value) {
                                    // A HEADER nested in a HEADER throws only in dev or debug
                                    // builds; otherwise it is skipped.
                                    if (DevPrefs.isDevOrDebug()) {
                                        throw IllegalStateException("SectionType.HEADER cannot nest another SectionType.HEADER")
                                    }
                                } else {
                                    subListItems.add(ListItem(it, sec))
                                }
                            }
                            subListItems.addAll(sec.items.map { ListItem(it, sec) })
                            subListItems
                        } else {
                            null
                        },
                        main,
                    )
                )
            }

            // Drops the widget types built by the previous emission before the new ones are added;
            // search, picker and chips stay.
            model.removeAll {
                it is ListItemWidgetHeader
                        || it is SpaceWidget
                        || it is ListItemWidgetV2
                        || it is BusinessCardWidget
                        || it is TextWidget
            }

            // Adds an 8 dp top gap only when neither search nor chips exist.
            if (searchWidget == null && chipsWidget == null) {
                val widget = SpaceWidget().apply {
                    heightPx = 8.dp
                }
                model.add(widget)
            }

            ListItemResolver.resolve(tmpListItems, navigator, activity).let {
                model.addAll(it)
            }

            // Counts only real item widgets, so an earlier empty-text TextWidget is not counted;
            // with none, the EMPTY_TEXT control's value or the default string is shown.
            if (model.count {
                    it is ListItemWidgetHeader
                            || it is ListItemWidgetV2
                            || it is BusinessCardWidget
                } < 1) {
                val emptyText: String = section.controls
                    .firstOrNull { it.type == ControlType.EMPTY_TEXT.value }
                    ?.value ?: appContext.getString(R.string.no_items_found)
                model.add(W.baseTextWidget(emptyText))
            }

            w.adapter?.updateDataUsingDiff(model)

            w.hideLoading()
        }
    }

    /**
     * Each filter-type and sort item reassigns badgeMenuItem, so when several are present the last
     * one created keeps the reference.
     */
    override fun handleControlsToolbar(controls: List<ControlFull>) {
        super.handleControlsToolbar(controls)
        // The map item is added only when the drawable resolves; its label falls back to the
        // default map string.
        controls.withFirst(ControlType.MAP_SWITCH) { control ->
            VectorUtils.etDrawable(
                R.drawable.ic_map_black_24dp,
                appContext.getThemeColor(R.attr.toolbarMenuItemTint)
            )?.let { drawable ->
                createMenuItem(
                    control.value ?: appContext.getString(R.string.map),
                    drawable,
                    onClick = { switchToMap() }
                )
            }
        }
        controls.withFirst(ControlType.FROM_TO_FILTER) { control ->
            badgeMenuItem = createBadgedMenuItem(
                control.value ?: appContext.getString(R.string.filter),
                Icon("assets://calendar", appContext.getThemeColor(R.attr.toolbarMenuItemTint)).drawable
            ) { navigator?.navigateToFilterFromToFragment(section.guid) }
        }
        controls.withFirst(ControlType.FILTER) { control ->
            badgeMenuItem = createBadgedMenuItem(
                control.value ?: appContext.getString(R.string.filter),
                Icon("assets://filter", appContext.getThemeColor(R.attr.toolbarMenuItemTint)).drawable
            ) { navigator?.navigateToFilterFragment(section.guid) }
        }
        // A sort item is shown only with two or more options; a single option is applied silently
        // by handleSort.
        controls.withFirst(ControlType.SORT) { control ->
            if (control.options.size > 1) {
                badgeMenuItem = createBadgedMenuItem(
                    control.value ?: appContext.getString(R.string.sorting),
                    Icon("assets://hodiny", appContext.getThemeColor(R.attr.toolbarMenuItemTint)).drawable
                ) { showSortDialog(control.options) }
            }
        }
    }

    private fun hasUpdateNewsStack(): Boolean {
        return section.controls.any { c -> c.type == ControlType.UPDATE.value }
    }

    /**
     * Runs on each showData, so each handler copes with repeats: search and picker are created
     * once, filters and swipe are re-registered.
     */
    protected open fun handleControls(controls: List<ControlFull>) {
        controls.withFirst(ControlType.UPDATE) { prepareUpdate(it) }
        controls.ifFirst(ControlType.FILTER, ControlType.FROM_TO_FILTER) { handleFilters() }
        controls.ifFirst(ControlType.BUBBLE_COUNT) { handleUnreadBubble() }
        controls.ifFirst(ControlType.SEARCH) { showSearch() }
        controls.ifFirst(ControlType.SWIPE_TO_DELETE) { setupSwipeToDelete() }
        controls.ifFirst(ControlType.FROM_TO_FILTER) { showFilterFromTo() }
        controls.withFirst(ControlType.SORT) { handleSort(it) }
        controls.ifFirst(ControlType.HEADER_SELECT) { handleHeaderSelect() }
    }

    private var badgeMenuItem: MenuItem? = null

    /**
     * Records the current time as this section's read time.
     */
    private fun handleUnreadBubble() {
        CityguidePrefsCache.setSectionReadNow(section.guid)
    }

    /**
     * Created only once. A blank key clears the limit; otherwise the key is parsed as a guid, so
     * "5" gives [5] and a non-numeric key gives an empty list.
     */
    private fun handleHeaderSelect() {
        headerSelectorWidget ?: run {
            headerSelectorWidget = TextPickerWidget<String>().apply {
                title = appContext.getString(R.string.shown)
                paddingTopPx = 32.dp
                paddingLeftPx = 16.dp
                paddingRightPx = 16.dp
                paddingBottomPx = 0.dp
                onSelected = {
                    sectionViewModel.limitedSectionGuids.value = if (it.isBlank()) null else
                        mutableListOf<Long>().apply { it.toLongOrNull()?.let { add(it) } }
                }
            }
        }
    }

    /**
     * Search text starts as "" when the widget is first made; typing sets it with value, which is
     * meant for the main thread.
     */
    private fun showSearch() {
        if (searchWidget == null) {
            searchWidget = W.searchWidget(
                { text ->
                    sectionViewModel.searchText.value = text
                },
                sectionColor
            )
            sectionViewModel.searchText.postValue("")
        }
    }

    private fun showFilterFromTo() {
        sectionViewModel.filterFromTo.postValue(true)
    }

    /**
     * The first option sets the initial sort; with no options or a null type nothing is posted.
     */
    private fun handleSort(sortControl: ControlFull) {
        val option = sortControl.options.firstOrNull()
        option?.type?.let {
            sectionViewModel.sortType.postValue(it)
        }
    }

    private fun handleFilters() {
        // showData runs this again; the view's earlier observer goes first.
        sectionViewModel.filterTree.removeObservers(viewLifecycleOwner)
        // Each tree sets its navigation callbacks and renders chips, reusing the existing widget
        // when there is one.
        sectionViewModel.filterTree.observe(viewLifecycleOwner) { tree ->
            tree.showFilterDialog = { navigator?.navigateToFilterFragment(section.guid) }
            tree.showFilterFromToDialog = { navigator?.navigateToFilterFromToFragment(section.guid) }
            chipsWidget = tree.renderToChips(chipsWidget)

            // With no active filters the chips leave the list; otherwise they are inserted at the
            // top only if absent, and the early return skips the diff update.
            if (tree.activeFiltersGrouped.isEmpty()) {
                chipsWidget?.let { model.remove(it) }
            } else {
                if (model.contains(chipsWidget!!)) {
                    return@observe
                }
                // add chips at top of the list
                model.add(0, chipsWidget!!)
            }

            w.adapter?.updateDataUsingDiff(model)
        }
    }

    /**
     * Without a URL there is neither pull-to-refresh nor an import; with one, an import starts at
     * once and on every pull.
     */
    private fun prepareUpdate(updateControl: ControlFull) {
        updateControl.url?.let {
            w.swipeToRefresh {
                importNewData(it)
            }
            importNewData(it)
        }
    }

    /**
     * The spinner is shown before the import; the first callback resets it through
     * Dispatchers.Main so the view is changed on the main thread.
     */
    private fun importNewData(url: String) {
        w.swipeLayout?.isRefreshing = true
        val repository: PreparatorRepository<CityguidePreparatorResponse> =
            CityguidePreparatorRepository()
        repository.importCustomUrl(
            url, requireActivity(),
            { _, _ ->
                GlobalScope.launch(Dispatchers.Main) { w.swipeLayout?.isRefreshing = false }
            }, { }
        )
    }

    /**
     * observeOnce takes a single sections value and flattens every section's items into one list
     * for the map screen.
     */
    private fun switchToMap() {
        sectionsLiveData.observeOnce { sections ->
            navigator?.navigateToSectionMapFragment(
                ArrayList(sections.flatMap { it.items }),
                sectionTitle = sectionTitle, sectionColor = sectionColor
            )
        }
    }

    /**
     * Options are listed by value; the chosen index posts that option's type as the sort.
     */
    private fun showSortDialog(options: List<Option>) {
        AlertDialog.Builder(requireActivity()).apply {
            setItems(options.map { o -> o.value }.toTypedArray()) { dialogInterface, which ->
                sectionViewModel.sortType.postValue(options[which].type)
            }
            show()
        }
    }

    /**
     * Does nothing until the adapter exists.
     */
    private fun setupSwipeToDelete() {
        w.adapter?.let { adapter ->
            // hides the swiped item and offers to undo it
            val swipeToDeleteCallback = SwipeToDeleteCallback { position, _ ->
                val widget = adapter.model[position] as? ListItemWidgetV2 ?: return@SwipeToDeleteCallback
                val separatorWidget = adapter.model.getOrNull(position + 1) as? SpaceWidget
                GlobalScope.launch {
                    App.database.itemDao().setHidden(widget.id, true)
                }
                adapter.model.removeAt(position)
                adapter.notifyItemRemoved(position)
                if (separatorWidget != null) {
                    adapter.model.removeAt(position)
                    adapter.notifyItemRemoved(position)
                }
                showUndoSnackbar(adapter, widget, position, separatorWidget)
            }
            // showData runs this again; the earlier helper is taken off the list first.
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
            itemTouchHelper?.attachToRecyclerView(w.recyclerView)
        }
    }

    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Undo marks the item visible again and reinserts it at its old position, then the spacer at
     * pos + 1, reversing the removal order. Without a view with id coordinator, no snackbar and no
     * undo are offered.
     */
    private fun showUndoSnackbar(
        adapter: MyDynamicWidgetRecyclerAdapter,
        widget: ListItemWidgetV2,
        pos: Int,
        separatorWidget: SpaceWidget?
    ) {
        activity?.findViewById<CoordinatorLayout>(R.id.coordinator)?.let {
            Snackbar.make(it, R.string.snack_bar_text, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.parseColor("#D0A93A")).setAction(
                    R.string.snack_bar_undo
                ) {
                    GlobalScope.launch {
                        App.database.itemDao().setHidden(widget.id, false)
                    }
                    adapter.model.add(pos, widget)
                    adapter.notifyItemInserted(pos)
                    if (separatorWidget != null) {
                        adapter.model.add(pos + 1, separatorWidget)
                        adapter.notifyItemInserted(pos + 1)
                    }
                }.show()
        }
    }

}
