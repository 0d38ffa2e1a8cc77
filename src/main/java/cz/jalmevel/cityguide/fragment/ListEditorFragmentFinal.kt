package cz.jalmevel.cityguide.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.extractCategories
import cz.jalmevel.cityguide.utils.extractDefaultItemType
import cz.jalmevel.cityguide.utils.extractSlug
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Rozšířený list fragment, ze kterého lze vytvořit nový item.
 */
class ListEditorFragmentFinal : ListFragmentFinal() {

    companion object {

        /**
         * With a null section no arguments are set at all.
         */
        fun newInstance(section: SectionBrief?) = ListEditorFragmentFinal().apply {
            section?.let {
                arguments = bundleOf(
                        "BUNDLE_KEY_SECTION" to it
                )
            }
        }
    }

    var fab: FloatingActionButton? = null

    // region API

    override val sectionsLiveData: MutableLiveData<List<SectionFull>> get() = sectionViewModel.sectionsLoaded

    // endregion

    override fun handleControls(controls: List<ControlFull>) {

        super.handleControls(controls)

        // Pokud je součástí toho kontroly slug ze kterého se načítají položky z API, stejně tak
        // obnovíme data na základě aktuálního zobrazení, aby se z backendu stáhla jakákoliv aktualizace.
        if (controls.any { it.type == ControlType.SECTION_SLUG.value }) {
            prepareUpdateBasedOnSlug()
        }
    }

    /** Obnoví získaný výčet z API na základě slugu. */
    private fun prepareUpdateBasedOnSlug() {
        refreshBasedOnSlug()
        // Pull-to-refresh repeats the same slug-based load.
        w.swipeToRefresh { refreshBasedOnSlug() }
    }

    /** Načte data na základě slugu. */
    private fun refreshBasedOnSlug() {

        // Decentně dáme vědět, že se z backendu načítají nehnané.
        w.swipeLayout?.isRefreshing = true

        // Získáme z konfigurace slug.
        val slug = section.extractSlug()

        // Only the first response is handled. Whatever the outcome, the loader is stopped and the
        // fab shown afterwards.
        CityguideClient.editorInstance.getItems(slug, OneSignalUtils.getId()).observeOnce { response ->
            if (response is ApiSuccessResponse) {
                response.body.run {
                    // A successful HTTP response can still carry an errorCode. Only its absence
                    // counts as success.
                    if (this.errorCode == null) {
                        val fullSection = SectionFull.fromBrief(section).apply {
                            // A null list becomes empty, and null or unconvertible entries are
                            // dropped.
                            items = response.body.items?.mapNotNull { it?.toItemFull(section) } ?: emptyList()
                        }

                        // This replaces all loaded sections with this single one.
                        sectionViewModel.sectionsLoaded.value = listOf(fullSection)

                        // The fab is added only after a successful load.
                        addFab(fullSection)
                    }
                    else {
                        toast("Nepodařilo se načíst data")
                    }
                }
            }
            else {
                toast("Nepodařilo se načíst data")
            }
            //TODO: proc tady je globalScope
            GlobalScope.launch(Dispatchers.Main) {

                // Skryjeme refresh loader.
                w.swipeLayout?.isRefreshing = false

                // Nakonec zobrazíme fab.
                fab?.visible(true)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The fab sits in the activity's coordinator, not in this fragment's view, so it must be
        // hidden here.
        fab?.visible(false)
    }

    override fun onResume() {
        super.onResume()
        fab?.visible(true)
        // Data is reloaded on a later resume. The fab exists only after a load by the section's
        // slug, which handleControls starts on the first display.
        if (fab != null) {
            refreshBasedOnSlug()
        }
    }

    override fun onDestroy() {
        // The fab belongs to the activity's coordinator; a new instance adds its own.
        (fab?.parent as? ViewGroup)?.removeView(fab)
        super.onDestroy()
    }

    fun addFab(section: SectionBrief) {
        // Only one fab per fragment instance. Later calls keep the click listener bound to the
        // first section.
        if (fab == null) {
            // The load can end after the screen was left.
            val activity = activity ?: return
            val coordinatorLayout = activity.findViewById<CoordinatorLayout>(R.id.coordinator)
            fab = (LayoutInflater.from(context)
                    .inflate(R.layout.layout_fab_add, coordinatorLayout, false) as FloatingActionButton)
                    .apply {
                        setOnClickListener {
                            // Without a navigator the click does nothing.
                            navigator?.apply {
                                val type = section.extractDefaultItemType()
                                val slug = section.extractSlug()
                                val categories = section.extractCategories()
                                navigateToEditorItemFragment(type, slug, categories)
                            }
                        }
                    }
            coordinatorLayout.addView(fab)
        }
    }

}
