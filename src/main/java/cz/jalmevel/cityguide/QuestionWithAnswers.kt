package cz.jalmevel.cityguide

/**
 * A question of an old survey with the answers offered (from SURVEY_QUESTION / SURVEY_ANSWER
 * attributes).
 */
class QuestionWithAnswers(val question: String) {
    var answers: MutableList<String>? = mutableListOf()
}
