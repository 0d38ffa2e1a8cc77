/*
 * Builds one notification-settings card from `pushCategoryGroup`: a title row holding an "all"
 * switch and an arrow, above a list of per-category switches separated by thin views. `bind`
 * discards and rebuilds the list on every call, so `pushCategoryGroup` must be set before binding.
 * Each category switch passes its bit index and new state to `OneSignalHandler.notifCheck` through
 * `sendTag`. `setGroupSwitch` keeps the "all" switch in step with the category switches, and the
 * `expanded` flag decides whether tapping the title shows or hides the list.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.PushCategoryGroupNew
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_expandable_notification.view.*

class ExpandableNotificationWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_expandable_notification

    var pushCategoryGroup: PushCategoryGroupNew? = null
    var subscribed: Map<String, String>? = null
    var isInflated = false
    var expanded = false

    fun setGroupSwitch(holder: DynamicViewHolder) {
        with(holder.itemView) {
            var someChecked = false
            // Separators are plain Views, so the `as?` cast skips them. The range includes
            // `childCount`, where `getChildAt` returns null, and only on that final index is
            // `allSwitch` written. For example, 3 switches and 2 separators give indices 0..5, and
            // index 5 sets `allSwitch` to whether any switch was checked.
            for (item in 0..(contentLinearLayout?.childCount ?: 0)) {
                if ((contentLinearLayout?.getChildAt(item) as? SwitchCompat)?.isChecked == true) {
                    someChecked = true
                }
                if (item == (contentLinearLayout?.childCount ?: 0)) {
                    allSwitch.isChecked = someChecked
                }
            }
        }
    }

    fun sendTag(bitIndex: Int, checked: Boolean) {
        OneSignalHandler.notifCheck(bitIndex, checked)
    }

    override fun bind(holder: DynamicViewHolder) = with(holder.itemView) {
        titleLinearLayout.visible(pushCategoryGroup?.groupWithCheck == true)
        // Non-expandable groups start open. An expandable group, or one with a null `expandable`
        // or null group, starts collapsed.
        expanded = pushCategoryGroup?.expandable == false

        titleTextView.text = pushCategoryGroup?.groupName ?: ""
        // Rebuild the category switches
        contentLinearLayout?.removeAllViews()
        pushCategoryGroup?.pushCategories?.forEach { pushCategory ->
            pushCategory?.let { category ->
                val switch = SwitchCompat(context).apply {
                    // A category without a bit index keeps the default unchecked state.
                    category.bitIndex?.let { bit -> isChecked = OneSignalHandler.isNotifChecked(bit) }
                    text = category.name
                    if (pushCategoryGroup?.groupWithCheck == true) {
                        textSize = 4f.getDp()
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        setPadding(16.getDp(), 0, 16.getDp(), 0)
                        setBackgroundColor(appContext.getETColor(R.color.transparent))
                    } else {
                        setPadding(16.getDp(), 0, 16.getDp(), 0)
                        textSize = 6f.getDp()
                        setHeight(60.getDp())
                        setBackgroundColor(appContext.getETColor(R.color.white))
                    }
                    elevation = 3f.getDp()
                }
                contentLinearLayout.addView(switch)

                // This listener is attached after `isChecked` was set above, so that first set
                // sends no tag. Later changes send one, including those pushed by the "all"
                // switch.
                switch.setOnCheckedChangeListener { _, isChecked ->
                    category.bitIndex?.let { bit -> sendTag(bit, isChecked) }
                }
                //setting onclick listener to set SwitchCompat "All" colapsable category
                switch.setOnClickListener {
                    // This runs after the click has already toggled the switch. Changes made in
                    // code fire no click, so they do not call this.
                    setGroupSwitch(holder)
                }

                //setting separator
                val separator = View(context)

                val param = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1.getDp()
                )
                // These container settings are written again for every category, but each write
                // depends only on `groupWithCheck`, so the last one matches all the others.
                if (pushCategoryGroup?.groupWithCheck == true) {
                    param.setMargins(16.getDp(), 0, 16.getDp(), 0)
                    contentLinearLayout.setBackgroundColor(Color.parseColor("#fafafa"))
                    bottomSeparatorView.visible(true)
                } else {
                    param.setMargins(0, 0, 0, 0)
                    contentLinearLayout.setBackgroundColor(
                        appContext.getETColor(
                            R.color.transparent
                        )
                    )
                    bottomSeparatorView.visible(false)
                }

                separator.layoutParams = param
                separator.setBackgroundColor(appContext.getThemeColor(R.attr.separatorColor))

                // no separator after the last item of a checkable group
                if (pushCategoryGroup?.pushCategories?.last() == category) {
                    // In a group without the check, the last item still gets a trailing separator.
                    if (pushCategoryGroup?.groupWithCheck != true) {
                        contentLinearLayout.addView(separator)
                    }
                } else {
                    contentLinearLayout.addView(separator)
                }
            }
        }

        //setting switch All to check all switches or uncheck
        allSwitch.setOnClickListener {
            // `setChecked` does nothing when the state is unchanged, so only switches that
            // actually flip fire their checked-change listener and send a tag.
            for (item in 0..(contentLinearLayout?.childCount ?: 0)) {
                val child = (contentLinearLayout?.getChildAt(item) as? SwitchCompat)
                child?.isChecked = allSwitch.isChecked
            }
        }
        // Syncs the "all" switch with the initial states read from `OneSignalHandler`.
        setGroupSwitch(holder)
        // The first layout sets visibility directly, with no animation. Later toggles animate
        // through `expand` and `collapse`.
        if (expanded) {
            arrowAppCompactImageView.setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up))
            contentLinearLayout.visibility = View.VISIBLE
        } else {
            // reset the title backgrounds to white
            titleTextView?.setBackgroundColor(appContext.getETColor(R.color.white))
            titleLinearLayout?.setBackgroundColor(appContext.getETColor(R.color.white))
            arrowAppCompactImageView.setImageDrawable(
                appContext.getETDrawable(
                    R.drawable.ic_arrow_down
                )
            )
            contentLinearLayout.visibility = View.GONE
        }
        titleLinearLayout.setOnClickListener {
            // This flips the flag kept on the widget, so the next `bind` recomputes it from
            // `expandable`, and the user's toggle does not survive a rebind.
            expanded = !expanded
            if (expanded) {
                arrowAppCompactImageView.setImageDrawable(
                    appContext.getETDrawable(
                        R.drawable.ic_arrow_up
                    )
                )
                contentLinearLayout.expand()
            } else {
                // reset the title backgrounds to white
                findViewById<TextView>(R.id.titleTextView)?.setBackgroundColor(
                    appContext.getETColor(R.color.white)
                )
                findViewById<LinearLayout>(R.id.titleLinearLayout)
                    ?.setBackgroundColor(
                        appContext.getETColor(R.color.white)
                    )
                arrowAppCompactImageView.setImageDrawable(
                    appContext.getETDrawable(
                        R.drawable.ic_arrow_down
                    )
                )
                contentLinearLayout.collapse()
            }
        }
    }
}
