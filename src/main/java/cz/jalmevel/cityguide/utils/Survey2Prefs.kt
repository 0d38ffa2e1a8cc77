/*
 * Keeps partially answered surveys in a private SharedPreferences file, one JSON string per survey
 * under the key INCOMPLETE_SURVEY_ANSWERS_<surveyId>. Reading, writing, deleting and the LiveData
 * view all build the same key, so they act on one entry per survey id.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences

import cz.jalmevel.et_kutils.SharedPreferenceLiveData
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.tickets.Survey2AnswerData

class Survey2Prefs {
    companion object {
        private const val INCOMPLETE_SURVEY_ANSWERS = "INCOMPLETE_SURVEY_ANSWERS"

        /**
         * Lazy, so the file is opened on first use, not when the class loads.
         */
        val prefsSurvey2: SharedPreferences by lazy {
            appContext.getSharedPreferences("survey2_prefs", Context.MODE_PRIVATE)
        }

        fun getInCompleteSurvey2(surveyId : String) : List<Survey2AnswerData> {
            // A missing key passes null to the converter.
            val str = prefsSurvey2.getString("${INCOMPLETE_SURVEY_ANSWERS}_$surveyId", null)

            return Survey2Convertor().survey2AnswersFromJson(str)
        }

        fun setInCompleteSurvey2(surveyId : String, answers : List<Survey2AnswerData>) {
            val str = Survey2Convertor().survey2AnswersToJson(answers)

            with(prefsSurvey2.edit()) {
                putString("${INCOMPLETE_SURVEY_ANSWERS}_$surveyId", str)
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a read right after this sees the new answers.
                apply()
            }
        }

        fun deleteInCompleteSurvey2(surveyId : String) {
            with (prefsSurvey2.edit()) {
                remove("${INCOMPLETE_SURVEY_ANSWERS}_$surveyId")
                apply()
            }
        }

        fun getInCompleteSurvey2LiveData(surveyId: String): SharedPreferenceLiveData<List<Survey2AnswerData>> {
            // Observers get emptyList while no answers are stored for this survey.
            return SharedPreferenceSurve2ListLiveData(prefsSurvey2, "${INCOMPLETE_SURVEY_ANSWERS}_$surveyId", emptyList())
        }
    }
}
