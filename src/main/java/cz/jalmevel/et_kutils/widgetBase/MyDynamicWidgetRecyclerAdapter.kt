/*
 * Shows a list of widgets in a RecyclerView by letting each widget pick its layout and bind its
 * own row. MyMapperContext turns each widget's layout into a view type, and onCreateViewHolder
 * turns it back into the layout to inflate. The list is replaced either wholesale or through a
 * DiffUtil pass, and single rows can be rebound with updateWidget. When any row has a weight, each
 * bind posts a pass that resizes the weighted rows, using the RecyclerView kept from
 * onAttachedToRecyclerView.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * Shows a [MyDynamicWidgetListModel]: each widget inflates its own layout and binds itself.
 */
class MyDynamicWidgetRecyclerAdapter(
    val activity: FragmentActivity,
    private val mapperContext: MyMapperContext
) : RecyclerView.Adapter<DynamicViewHolder>() {

    var model = MyDynamicWidgetListModel()

    private var recyclerView: RecyclerView? = null

    override fun getItemCount(): Int = model.size

    /**
     * The view type is the index of the widget's layout in the mapper, so rows sharing a layout
     * share recycled holders.
     */
    override fun getItemViewType(position: Int): Int = mapperContext.viewTypeOf(model[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DynamicViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(mapperContext.layoutOf(viewType), parent, false)
        return DynamicViewHolder(view)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: DynamicViewHolder, position: Int) {
        // The cast holds because this adapter only ever creates DynamicViewHolder.
        val widget = model[position] as MyDynamicWidget<DynamicViewHolder>
        widget.bind(holder)
        if (model.any { it.weight > 0 }) {
            // The pass is posted so it runs after layout, when the child heights it measures are
            // known.
            recyclerView?.post { distributeWeights() }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept only so distributeWeights can read the list's size and children; it is cleared on
        // detach.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Replaces the whole list.
     */
    fun updateData(newModel: List<MyDynamicWidget<*>>) {
        model = MyDynamicWidgetListModel().apply { addAll(newModel) }
        notifyDataSetChanged()
    }

    /**
     * Replaces the list, animating only the rows that were added, removed, moved or changed. Rows are the
     * same when their class and idString match; their content is the same when both have equal hashes
     * (or, without hashes, when they are the same widget object).
     */
    fun updateDataUsingDiff(newModel: List<MyDynamicWidget<*>>) {
        val oldList = model
        val newList = MyDynamicWidgetListModel().apply { addAll(newModel) }
        // The old list is captured before model is swapped, so the diff compares the two
        // snapshots.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldList.size
            override fun getNewListSize() = newList.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val o = oldList[oldItemPosition]
                val n = newList[newItemPosition]
                // Two different widgets of one class that both keep the default empty idString
                // count as the same row.
                return o === n || (o.javaClass == n.javaClass && o.idString == n.idString)
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val o = oldList[oldItemPosition]
                val n = newList[newItemPosition]
                if (o === n) return true
                val oh = o.getHash()
                // A widget with no hash only matches itself, so a new object without a hash always
                // rebinds its row.
                return oh != null && oh == n.getHash()
            }
        })
        // The model is swapped before dispatching, so the rebinds DiffUtil triggers read the new
        // rows.
        model = newList
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Rebinds the row showing [widget], if it is in the list.
     */
    fun updateWidget(widget: MyDynamicWidget<*>) {
        // The search is by identity, so an equal but different widget object is not found and
        // nothing is rebound.
        val index = model.indexOfFirst { it === widget }
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Rows with a weight share the height the other rows leave free in the list, in proportion to
     * their weights.
     */
    private fun distributeWeights() {
        val rv = recyclerView ?: return
        // totalWeight sums the whole model, including rows that are not on screen.
        val totalWeight = model.sumOf { it.weight }
        if (totalWeight <= 0 || rv.height == 0) return
        var used = 0
        // Only the children on screen are measured, with their vertical margins.
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i)
            val pos = rv.getChildAdapterPosition(child)
            if (pos == RecyclerView.NO_POSITION || pos >= model.size) continue
            if (model[pos].weight == 0) {
                val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
                used += child.height + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
            }
        }
        val free = (rv.height - rv.paddingTop - rv.paddingBottom - used).coerceAtLeast(0)
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i)
            val pos = rv.getChildAdapterPosition(child)
            if (pos == RecyclerView.NO_POSITION || pos >= model.size) continue
            val weight = model[pos].weight
            if (weight > 0) {
                // Example: a list 1000 high with no padding, fixed rows using 400, weights 1 and 2
                // give 600 free, then heights 200 and 400; integer division drops remainders.
                val height = free * weight / totalWeight
                // Layout params are reassigned only on a change, so a settled list does not keep
                // relayouting.
                if (child.layoutParams.height != height) {
                    child.layoutParams = child.layoutParams.apply { this.height = height }
                }
            }
        }
    }
}
