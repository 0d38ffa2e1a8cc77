package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cz.jalmevel.et_kutils.tickets.Survey2
import cz.jalmevel.et_kutils.tickets.Survey2AnswerData
import cz.jalmevel.et_kutils.tickets.Survey2Question

/** A survey being answered: the survey and the answers given so far. */
class Survey2DetailViewModel : ViewModel() {

    val survey2 = MutableLiveData<Survey2>()

    val survey2Answers = MutableLiveData<MutableList<Survey2AnswerData>>()

    /**
     * True when the question at index (in the pages' order) is optional or has an answer.
     */
    fun isRequiredAndFilled(index: Int): Boolean {
        val question = survey2.value?.sortedQuestion?.getOrNull(index) ?: return true
        if (question.required != true) return true
        val answer = survey2Answers.value?.firstOrNull { it.id == question.id } ?: return false
        return when (question.type) {
            Survey2Question.TYPE_TEXT -> !answer.text.isNullOrBlank()
            Survey2Question.TYPE_NUMBER -> answer.number != null
            else -> !answer.choices.isNullOrEmpty() || (answer.otherTextChecked && !answer.otherText.isNullOrBlank())
        }
    }
}
