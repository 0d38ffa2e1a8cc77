/*
 * Shows one question in bold above a radio group of its answers, with the stored answer checked.
 * Checking an answer saves it through CityguidePrefs under itemGuid and the question text. The
 * stored answer is read back under the same keys on bind. enable false disables every button, and
 * tintColor tints them.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.widget.CompoundButtonCompat
import cz.jalmevel.cityguide.QuestionWithAnswers
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A question of an (old) survey with its answers to choose one from. The choice is stored for the survey
 * item ([itemGuid]) and shown again on the next visit; a sent survey ([enable] false) cannot be changed.
 */
class SurveyQuestionWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var questionWitAnswers: QuestionWithAnswers? = null
    var itemGuid: Long? = null
    var enable: Boolean = true
    var tintColor: Int? = null

    override val viewLayoutId: Int = R.layout.widget_container

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        val c = holder.container()
        val ctx = c.context
        // Without a question, nothing is added to the container.
        val q = questionWitAnswers ?: return
        c.addView(textView(ctx, q.question, 16f).apply { setTypeface(typeface, Typeface.BOLD) })
        // Answers are matched by question text; without itemGuid nothing is preselected or saved.
        val chosen = itemGuid?.let { CityguidePrefs.getSurveyForGuid(it)?.get(q.question) }
        val group = RadioGroup(ctx).apply { matchWidth() }
        q.answers.orEmpty().forEach { answer ->
            group.addView(RadioButton(ctx).apply {
                // RadioGroup tracks its checked button by id, so each button needs a distinct one
                // for single choice.
                id = android.view.View.generateViewId()
                text = answer
                // isChecked is set before the listener is attached, so restoring a stored answer
                // does not save it again.
                isChecked = answer == chosen
                isEnabled = enable
                tintColor?.let { CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(it)) }
                setOnCheckedChangeListener { _, checked ->
                    val guid = itemGuid
                    // Only the newly checked button saves; the button being unchecked fires with
                    // false and is ignored.
                    if (checked && guid != null) CityguidePrefs.addSurvayForGuid(guid, q.question, answer)
                }
            })
        }
        c.addView(group)
    }
}
