package cz.jalmevel.cityguide.widget

import android.widget.RadioButton
import android.widget.RadioGroup
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * One choice out of [choices]; the chosen answer is marked [Answer.checked] and the [delegate] is told.
 * With [showStats] each answer shows its share of votes ([Answer.percent]).
 */
class RadioButtonWidget(idString: String) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idString) {

    class Answer {
        var text: String? = null
        var checked: Boolean = false
        var percent: Int? = null
    }

    var choices: List<Answer>? = null
    var delegate: IAnswerDelegate? = null
    var showStats: Boolean = false

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val ctx = c.context
        val group = RadioGroup(ctx).apply { matchWidth() }
        choices.orEmpty().forEach { answer ->
            group.addView(RadioButton(ctx).apply {
                id = android.view.View.generateViewId()
                text = if (showStats && answer.percent != null) "${answer.text ?: ""} (${answer.percent} %)" else answer.text
                isChecked = answer.checked
                setOnCheckedChangeListener { _, checked ->
                    if (checked) {
                        choices.orEmpty().forEach { it.checked = it === answer }
                        delegate?.fireInputResult(this@RadioButtonWidget)
                    }
                }
            })
        }
        c.addView(group)
    }
}
