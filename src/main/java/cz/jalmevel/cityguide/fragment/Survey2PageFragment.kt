/*
 * Builds one page of the survey pager in code: a padded vertical layout inside a white ScrollView.
 * The arguments choose the page: the intro flag first, then the summary flag, otherwise the
 * question at QUESTION_INDEX in the survey's sorted questions. All data comes from the parent
 * Survey2Fragment's view model, and render runs when the survey or the answers change. Input views
 * write straight into the answer objects held in the view model's answer list, then post that same
 * list again so its observers, such as the summary page, update.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.Survey2DetailViewModel
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.tickets.Survey2
import cz.jalmevel.et_kutils.tickets.Survey2AnswerData
import cz.jalmevel.et_kutils.tickets.Survey2Question
import cz.jalmevel.et_kutils.toString

/**
 * One page of Survey2Fragment's pager: the intro (title, description, dates), one question (its
 * answer form writes into the parent's answers, matched by question id) or the summary (every
 * question with its answer; a tap goes back to the question).
 */
class Survey2PageFragment : BaseFragment() {

    companion object {
        const val QUESTION_INDEX = "QUESTION_INDEX"
        const val IS_INTRO = "IS_INTRO"
        const val IS_SUMMARY = "IS_SUMMARY"

        /**
         * A null questionIndex stores no key. Only a question page reads the index, and getInt
         * gives 0 for a missing key.
         */
        fun newInstance(questionIndex: Int?, isIntro: Boolean = false, isSummary: Boolean = false): Survey2PageFragment {
            return Survey2PageFragment().apply {
                arguments = Bundle().apply {
                    questionIndex?.let { putInt(QUESTION_INDEX, it) }
                    putBoolean(IS_INTRO, isIntro)
                    putBoolean(IS_SUMMARY, isSummary)
                }
            }
        }
    }

    private var content: LinearLayout? = null
    /**
     * Set once a question page is built, so later answer changes don't rebuild it and wipe the
     * text being typed.
     */
    private var questionShown = false

    val parentSurvey: Survey2Fragment?
        get() = parentFragment as? Survey2Fragment

    val viewModel: Survey2DetailViewModel?
        get() = parentSurvey?.survey2DetailViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(16), getDp(16), getDp(96))
        }
        content = layout
        return ScrollView(inflater.context).apply {
            setBackgroundColor(Color.WHITE)
            addView(layout)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a parent Survey2Fragment there is no view model and the page stays empty.
        val vm = viewModel ?: return
        vm.survey2.observe(viewLifecycleOwner) { render() }
        vm.survey2Answers.observe(viewLifecycleOwner) {
            // A question page is built once (rebuilding would reset what is being typed); the
            // summary follows every change.
            if (arguments?.getBoolean(IS_SUMMARY) == true || !questionShown) render()
        }
    }

    override fun onDestroyView() {
        content = null
        // Reset with the view so a new view is built again on its first answers update.
        questionShown = false
        super.onDestroyView()
    }

    private fun render() {
        // Nothing is drawn until the view exists, the survey has loaded and arguments are set. A
        // question page also waits for its own answer object, so it first renders on the answers
        // update that contains it.
        val layout = content ?: return
        val survey = viewModel?.survey2?.value ?: return
        val args = arguments ?: return
        when {
            // The intro flag wins when both flags are set.
            args.getBoolean(IS_INTRO) -> {
                layout.removeAllViews()
                showIntro(layout, survey)
            }
            args.getBoolean(IS_SUMMARY) -> {
                layout.removeAllViews()
                showSummary(layout, survey)
            }
            else -> {
                // A null question list or an index past its end leaves the page as it is.
                val question = survey.sortedQuestion?.getOrNull(args.getInt(QUESTION_INDEX)) ?: return
                val answer = answerFor(question) ?: return
                layout.removeAllViews()
                questionShown = true
                // Inputs are enabled only while answerStatus is not "answered", so an answered
                // survey is shown read-only.
                showQuestion(layout, question, answer, survey.answerStatus != "answered")
            }
        }
    }

    private fun answerFor(question: Survey2Question): Survey2AnswerData? =
        viewModel?.survey2Answers?.value?.firstOrNull { it.id == question.id }

    /** Tells the parent that an answer changed (it recomputes the send button). */
    private fun answerChanged() {
        val vm = viewModel ?: return
        // Posting the same list notifies the observers. The list was already changed in place
        // through the answer object.
        vm.survey2Answers.value = vm.survey2Answers.value
    }

    private fun title(layout: LinearLayout, text: String?, sizeSp: Float = 20f) {
        layout.addView(TextView(layout.context).apply {
            this.text = text ?: ""
            textSize = sizeSp
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.BLACK)
            setPadding(0, 0, 0, getDp(8))
        })
    }

    private fun text(layout: LinearLayout, text: String?) {
        // Null or blank text adds no view.
        if (text.isNullOrBlank()) return
        layout.addView(TextView(layout.context).apply {
            this.text = text
            textSize = 16f
            setPadding(0, 0, 0, getDp(8))
        })
    }

    private fun showIntro(layout: LinearLayout, survey: Survey2) {
        title(layout, survey.title)
        val from = survey.dateRange?.fromDate?.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM)
        val to = survey.dateRange?.toDate?.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM)
        // The date line appears when at least one end exists. A missing end leaves its side empty,
        // so with only a start the line ends in " - ".
        if (from != null || to != null) text(layout, "${from ?: ""} - ${to ?: ""}")
        text(layout, survey.description)
        text(layout, getString(R.string.survey_questions_count, survey.questions?.size ?: 0))
        if (survey.answerStatus == "answered") text(layout, getString(R.string.survey_already_answered))
    }

    private fun showQuestion(layout: LinearLayout, question: Survey2Question, answer: Survey2AnswerData, enabled: Boolean) {
        title(layout, (question.title ?: "") + if (question.required == true) " *" else "")
        text(layout, question.description)
        when (question.type) {
            Survey2Question.TYPE_TEXT, Survey2Question.TYPE_NUMBER -> {
                // Text and number questions share one EditText. A number question keeps its value
                // in answer.number, and a text question keeps it in answer.text.
                val number = question.type == Survey2Question.TYPE_NUMBER
                layout.addView(EditText(layout.context).apply {
                    isEnabled = enabled
                    inputType = if (number) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                    else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    hint = getString(R.string.survey_your_answer)
                    // The text is filled before the watcher is added, so the initial fill does not
                    // call answerChanged.
                    setText(if (number) answer.number?.let { formatNumber(it) } else answer.text)
                    addTextChangedListener(afterChange { s ->
                        if (number) answer.number = s.replace(',', '.').toDoubleOrNull() else answer.text = s
                        answerChanged()
                    })
                })
            }
            Survey2Question.TYPE_MULTI -> {
                question.choices?.forEach { choice ->
                    layout.addView(CheckBox(layout.context).apply {
                        text = choice.text ?: ""
                        isEnabled = enabled
                        isChecked = answer.choices?.contains(choice.id) == true
                        setOnCheckedChangeListener { _, checked ->
                            val chosen = answer.choices.orEmpty().toMutableList()
                            if (checked) chosen.add(choice.id) else chosen.remove(choice.id)
                            // The list is rebuilt from the current choices on each tick, and
                            // distinct keeps an id from being stored twice.
                            answer.choices = chosen.distinct()
                            answerChanged()
                        }
                    })
                }
                if (question.hasOtherText == true) {
                    // The other-text field is added first. The checkbox is then inserted at
                    // childCount - 1, which is the field's index, so the checkbox sits just above
                    // its field.
                    val other = otherText(layout, answer, enabled)
                    layout.addView(CheckBox(layout.context).apply {
                        text = getString(R.string.survey_other)
                        isEnabled = enabled
                        isChecked = answer.otherTextChecked
                        setOnCheckedChangeListener { _, checked ->
                            answer.otherTextChecked = checked
                            // The field is editable only while the page is enabled and the
                            // checkbox is ticked.
                            other.isEnabled = enabled && checked
                            answerChanged()
                        }
                    }, layout.childCount - 1)
                }
            }
            else -> {
                // Any type other than text, number or multi is shown as a single choice in a
                // RadioGroup.
                val group = RadioGroup(layout.context)
                layout.addView(group)
                val buttons = ArrayList<RadioButton>()
                question.choices?.forEach { choice ->
                    group.addView(RadioButton(layout.context).apply {
                        // RadioGroup reports the checked button by view id, and the listener looks
                        // the button up by that id, so each button needs its own id.
                        id = View.generateViewId()
                        text = choice.text ?: ""
                        isEnabled = enabled
                        // The stored choice is shown checked only while "other" is not ticked.
                        isChecked = answer.choices?.contains(choice.id) == true && !answer.otherTextChecked
                        // The tag carries the choice id. The null tag on the "other" button is how
                        // the listener tells the two kinds apart.
                        tag = choice.id
                        buttons.add(this)
                    })
                }
                var other: EditText? = null
                if (question.hasOtherText == true) {
                    group.addView(RadioButton(layout.context).apply {
                        id = View.generateViewId()
                        text = getString(R.string.survey_other)
                        isEnabled = enabled
                        isChecked = answer.otherTextChecked
                        tag = null
                    })
                    other = otherText(layout, answer, enabled)
                }
                group.setOnCheckedChangeListener { g, checkedId ->
                    val choiceId = g.findViewById<RadioButton>(checkedId)?.tag as? String
                    answer.choices = choiceId?.let { listOf(it) } ?: emptyList()
                    // Examples: checking choice "a" stores ["a"] and clears otherTextChecked.
                    // Checking "other" stores no choices and sets otherTextChecked. A cleared
                    // group (checkedId -1) stores neither.
                    answer.otherTextChecked = choiceId == null && checkedId != -1
                    other?.isEnabled = enabled && answer.otherTextChecked
                    answerChanged()
                }
            }
        }
    }

    private fun otherText(layout: LinearLayout, answer: Survey2AnswerData, enabled: Boolean): EditText {
        val edit = EditText(layout.context).apply {
            hint = getString(R.string.survey_other_hint)
            isEnabled = enabled && answer.otherTextChecked
            setText(answer.otherText)
            addTextChangedListener(afterChange { s ->
                answer.otherText = s
                answerChanged()
            })
        }
        layout.addView(edit)
        return edit
    }

    private fun showSummary(layout: LinearLayout, survey: Survey2) {
        title(layout, getString(R.string.survey_summary))
        survey.sortedQuestion?.forEachIndexed { index, question ->
            val answer = answerFor(question)
            // A row turns red only when isRequiredAndFilled returns false for its index. A missing
            // view model counts as filled.
            val filled = viewModel?.isRequiredAndFilled(index) != false
            layout.addView(LinearLayout(layout.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, getDp(8), 0, getDp(8))
                addView(TextView(context).apply {
                    text = "${index + 1}. ${question.title ?: ""}" + if (question.required == true) " *" else ""
                    textSize = 16f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(if (filled) Color.BLACK else Color.RED)
                })
                addView(TextView(context).apply {
                    text = answerText(question, answer).ifBlank { getString(R.string.survey_no_answer) }
                })
                // A tap sends the pager to the question's index in the sorted list, the same index
                // the question pages use.
                setOnClickListener { parentSurvey?.goOnIndex(index) }
            })
        }
    }

    /**
     * For text and number questions this gives the text or the formatted number. Other types give
     * the chosen choices' texts in question order, plus the other text when ticked, joined with ",
     * ", so A and B with other "x" gives "A, B, x". No answer gives "", which the summary replaces
     * with its no-answer text.
     */
    fun answerText(question: Survey2Question, answer: Survey2AnswerData?): String {
        if (answer == null) return ""
        return when (question.type) {
            Survey2Question.TYPE_TEXT -> answer.text ?: ""
            Survey2Question.TYPE_NUMBER -> answer.number?.let { formatNumber(it) } ?: ""
            else -> {
                val chosen = question.choices.orEmpty().filter { answer.choices?.contains(it.id) == true }.map { it.text ?: "" }
                val other = if (answer.otherTextChecked) listOf(answer.otherText ?: "") else emptyList()
                (chosen + other).joinToString(", ")
            }
        }
    }

    /**
     * Whole numbers lose their ".0", so 3.0 gives "3" while 2.5 stays "2.5".
     */
    private fun formatNumber(n: Double): String = if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()

    /**
     * Only afterTextChanged acts, passing the whole text, or "" for null.
     */
    private fun afterChange(onChange: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            onChange(s?.toString() ?: "")
        }
    }
}
