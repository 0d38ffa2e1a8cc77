package cz.jalmevel.cityguide.fragment

import android.os.Bundle

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.Survey2Repository
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.tickets.Survey2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The surveys of the survey API; a tap opens the survey (Survey2Fragment). Opened with a survey id
 * (a push message) it opens that survey at once. Sent answers and drafts change the list, so it is
 * loaded again on return.
 */
class Survey2ListFragment : BaseLoadingListFragment<Survey2>(R.string.surveys_empty, R.string.surveys_load_failed) {

    companion object {
        const val SURVEY_ID = "SURVEY_ID"

        fun newInstance(surveyId: String? = null): Survey2ListFragment = Survey2ListFragment().apply {
            arguments = Bundle().apply { surveyId?.let { putString(SURVEY_ID, it) } }
        }
    }

    override fun listTitle(): String = getString(R.string.surveys_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The survey of a push message is opened only once, not again after recreation.
        if (savedInstanceState == null) {
            arguments?.getString(SURVEY_ID)?.let { openSurvey(it) }
        }
    }

    fun openSurvey(id: String) {
        Survey2Repository.survey(id).observeOnceWhenFinished(this) {
            when (it.status) {
                Status.LOADING -> {}
                Status.SUCCESS -> it.data?.let { survey -> navigator?.navigate(Survey2Fragment.newInstance(survey)) }
                Status.ERROR -> context?.showOkDialog(getString(R.string.screens_error_title), getString(R.string.surveys_load_failed))
            }
        }
    }

    override fun addRows(model: MyDynamicWidgetListModel, list: List<Survey2>) {
        list.forEach { survey ->
            model.add(W.survey2widget(survey) {
                navigator?.navigate(Survey2Fragment.newInstance(survey))
            })
        }
    }

    override fun loadData() = load(Survey2Repository.surveys())
}
