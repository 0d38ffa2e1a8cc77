package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.widget.LinearLayout
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.EshopPayment
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * One payment of an e-shop item: its date and state, and the amount; with [showPaymentId] also the
 * variable symbol.
 */
class EshopPaymentWidget(id: String?) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>((id ?: "").hashCode().toLong(), id ?: "") {

    @set:JvmName("setPaymentValue")
    var payment: EshopPayment? = null
    var showPaymentId: Boolean = false

    override val viewLayoutId: Int = R.layout.widget_container

    fun setPayment(payment: EshopPayment?) { this.payment = payment }

    override fun getHash(): String? = "$payment|$showPaymentId"

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val ctx = c.context
        val p = payment ?: return
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val left = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        left.addView(textView(ctx, listOfNotNull(p.date, p.stateText).joinToString(" · "), 14f))
        if (showPaymentId && !p.variableSymbol.isNullOrBlank()) left.addView(textView(ctx, "VS: ${p.variableSymbol}", 12f))
        row.addView(left)
        row.addView(textView(ctx, FormatterUtils.amountToString(p.amount), 16f).apply {
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        })
        c.addView(row)
    }
}
