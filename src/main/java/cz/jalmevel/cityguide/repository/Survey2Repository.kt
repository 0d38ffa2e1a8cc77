/*
 * Each method wraps one survey API call in a network-only resource, so an observer sees LOADING
 * and then SUCCESS or ERROR.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.tickets.BaseError
import cz.jalmevel.et_kutils.tickets.Survey2
import cz.jalmevel.et_kutils.tickets.Survey2AnswerData

/** Surveys (survey2) of the survey API. */
object Survey2Repository {

    fun surveys(): LiveData<Resource<List<Survey2>>> =
        networkOnly { CityguideClient.surveyInstance.getSurveys() }

    fun survey(id: String): LiveData<Resource<Survey2>> =
        networkOnly { CityguideClient.surveyInstance.getSurvey(id) }

    /**
     * The client takes the survey id first, so the arguments are passed in the opposite order from
     * this method's parameters.
     */
    fun sendAnswer(answers: List<Survey2AnswerData>, surveyId: String): LiveData<Resource<BaseError>> =
        networkOnly { CityguideClient.surveyInstance.sendAnswer(surveyId, answers) }
}
