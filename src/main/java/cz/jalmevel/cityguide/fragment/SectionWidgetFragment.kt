package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.et_kutils.ColorsUtils

/**
 * A widget screen that shows one section (argument BUNDLE_KEY_SECTION): its title and colour in
 * the toolbar, and the toolbar actions its controls ask for.
 */
open class SectionWidgetFragment : BaseDynamicWidgetFragmentV2() {

    val section: SectionBrief by lazy {
        arguments?.getSerializable(BUNDLE_KEY_SECTION) as? SectionBrief ?: SectionBrief()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        section.title?.let { sectionTitle = it }
        ColorsUtils.colorFromRGB(section.color)?.let {
            sectionColor = it
            sectionColorDark = ColorsUtils.darken(it, 12)
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        handleControlsToolbar(section.controls)
    }

    /**
     * Adds the toolbar actions of the section's controls.
     */
    open fun handleControlsToolbar(controls: List<ControlFull>) {
    }

    /**
     * A toolbar action that stays visible in the toolbar.
     */
    fun createBadgedMenuItem(title: String, drawable: Drawable?, onClick: () -> Unit): MenuItem? {
        return createMenuItem(title, drawable, title, onClick)?.apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    companion object {
        const val BUNDLE_KEY_SECTION = "BUNDLE_KEY_SECTION"
    }
}
