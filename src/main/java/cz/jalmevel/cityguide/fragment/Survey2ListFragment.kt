package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.Survey2Repository
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.tickets.Survey2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The surveys of the survey API; a tap opens the survey (Survey2Fragment). Opened with a survey id
 * (a push message) it opens that survey at once.
 */
class Survey2ListFragment : BaseDynamicWidgetFragmentV2() {

    companion object {
        const val SURVEY_ID = "SURVEY_ID"

        fun newInstance(surveyId: String? = null): Survey2ListFragment = Survey2ListFragment().apply {
            arguments = Bundle().apply { surveyId?.let { putString(SURVEY_ID, it) } }
        }
    }

    var surveys: List<Survey2>? = null
    var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.surveys_title)
        w.swipeToRefresh { loadData() }
        // The survey of a push message is opened only once, not again after recreation.
        if (savedInstanceState == null) {
            arguments?.getString(SURVEY_ID)?.let { openSurvey(it) }
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    override fun onResume() {
        super.onResume()
        // Sent answers and drafts change the list, so it is loaded again on return.
        if (surveys != null) loadData()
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

    override fun showData() {
        super.showData()
        if (surveys == null && !loadFailed) {
            loadData()
            return
        }
        val model = MyDynamicWidgetListModel()
        val list = surveys.orEmpty()
        if (list.isEmpty()) {
            model.add(W.baseTextWidget(getString(if (loadFailed) R.string.surveys_load_failed else R.string.surveys_empty)).apply {
                paddingTopPx = getDp(32)
                gravity = Gravity.CENTER
            })
        }
        list.forEach { survey ->
            model.add(W.survey2widget(survey) {
                navigator?.navigate(Survey2Fragment.newInstance(survey))
            })
        }
        w.adapter?.updateData(model)
    }

    fun loadData() {
        Survey2Repository.surveys().observeOnceWhenFinished(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    loadFailed = false
                    surveys = it.data.orEmpty()
                    if (view != null) showData()
                }
                Status.ERROR -> {
                    hideLoading()
                    loadFailed = true
                    if (view != null) showData()
                }
            }
        }
    }
}
