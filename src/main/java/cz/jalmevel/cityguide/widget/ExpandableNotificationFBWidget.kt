package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.NotifGroup
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NotificationPrefs
import cz.jalmevel.cityguide.utils.PushNotificationUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * One group of FCM notification topics: a title that expands the group, and a switch per topic. A topic is
 * on when it is subscribed (or waits to be); a change is queued and sent to FCM.
 */
class ExpandableNotificationFBWidget(val title: String?) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    @set:JvmName("setPushCategoryGroupValue")
    var pushCategoryGroup: NotifGroup? = null
    var expanded = false

    override val viewLayoutId: Int = R.layout.widget_container

    fun setPushCategoryGroup(group: NotifGroup?) { pushCategoryGroup = group }

    private fun isOn(topic: String): Boolean {
        val (subscribe, unsubscribe) = NotificationPrefs.getUnsendTopics()
        if (subscribe.contains(topic)) return true
        if (unsubscribe.contains(topic)) return false
        return CityguidePrefs.getPushNotifSubscribedTopic()?.contains(topic) == true
    }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val ctx = c.context
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (expanded) View.VISIBLE else View.GONE
            setPadding(getDp(16), 0, getDp(16), getDp(8))
        }
        val header = textView(ctx, title ?: "", 16f).apply {
            setTypeface(typeface, Typeface.BOLD)
            setPadding(getDp(16), getDp(12), getDp(16), getDp(12))
            setCompoundDrawablesWithIntrinsicBounds(0, 0, if (expanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down, 0)
            setOnClickListener {
                expanded = !expanded
                content.visibility = if (expanded) View.VISIBLE else View.GONE
                setCompoundDrawablesWithIntrinsicBounds(0, 0, if (expanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down, 0)
            }
        }
        c.addView(header)
        pushCategoryGroup?.topics?.filterNotNull()?.forEach { topic ->
            val id = topic.id ?: return@forEach
            content.addView(SwitchCompat(ctx).apply {
                matchWidth()
                text = topic.name
                isChecked = isOn(id)
                setOnCheckedChangeListener { _, on ->
                    if (on) NotificationPrefs.addUnsendTopics(setOf(id), null) else NotificationPrefs.addUnsendTopics(null, setOf(id))
                    PushNotificationUtils.callUpdateTopics()
                }
            })
        }
        c.addView(content)
    }
}
