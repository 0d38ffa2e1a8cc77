/*
 * Shows a survey item's questions and answer choices as a list of dynamic widgets, and lets the
 * user send the stored answers together with an email address. Data flows from showData, which
 * posts the guid argument to CityguideViewModel and observes the eager item. Each emitted item
 * goes to logic, which builds the header, subtitle and question widgets and then hides the loading
 * indicator. The send menu action opens showDialog only while CityguidePrefs does not mark the
 * survey as sent. A valid email leads to sendResult, which posts the saved answers, and afterSent
 * then marks the survey sent and leaves the screen.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.QuestionWithAnswers
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

import java.text.SimpleDateFormat
import java.util.Locale

class SurveyDetailFragment : BaseDynamicWidgetFragmentV2() {

    companion object {
        /**
         * Packs the guid under "itemGuid" and the colour under SECTION_COLOR. onCreate reads the
         * colour back and showData reads the guid.
         */
        fun newInstance(itemGuid: Long, @ColorInt sectionColor: Int): SurveyDetailFragment {
            return SurveyDetailFragment().apply {
                arguments = Bundle().apply {
                    putLong("itemGuid", itemGuid)
                    putInt(SECTION_COLOR, sectionColor)
                }
            }
        }

        const val SECTION_COLOR = "SECTION_COLOR"
    }


    /**
     * Stays null until logic has run for a loaded item, so the send action and sendResult do
     * nothing before that.
     */
    var itemGuid: Long? = null
    var item: ItemFull? = null

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as MainActivity).supportActionBar?.setTitle(appContext.getString(R.string.detail))
        activity.handleBottomNavigation(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        createMenuItem(
            appContext.getString(R.string.send),
            Icon(
                "assets://send",
                appContext.getThemeColor(R.attr.toolbarMenuItemTint)
            ).drawable
        ) {
            // Compared with false rather than negated: a null guid yields null, which is not
            // false, so the dialog opens only when the guid is known and the survey is not yet
            // sent.
            if (itemGuid?.let { CityguidePrefs.isSurveySent(it) } == false
            ) {
                showDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            @ColorInt val color = it.getInt(SECTION_COLOR)
            sectionColor = color
            // The darker variant is derived from the same argument colour, so both section colours
            // always stay in step.
            sectionColorDark = ColorsUtils.darken(color, 12)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable?.setColorFilter(
            sectionColor,
            PorterDuff.Mode.SRC_IN
        )
        // The indicator stays visible until logic hides it after a non-null item arrives.
        w.showLoading()
    }

    private fun logic() {
        // A null emission from the view model builds nothing and leaves the loading indicator
        // showing.
        item ?: return
        val mDynamicWidgetList = MyDynamicWidgetListModel()

        itemGuid = item?.guid
        // A guid with no sent record counts as unsent, and !isSended below makes the question
        // widgets editable only in that case.
        val isSended = itemGuid?.let { CityguidePrefs.isSurveySent(it) } ?: false

        item?.title?.let {
            val detailHeader = W.detailHeaderWidget(it)
            detailHeader.setPaddingBottomPx(0)
            mDynamicWidgetList.add(detailHeader)
        }
        item?.subtitle?.let {
            val textWidget = TextWidget().apply {
                setText(it)
                setPaddingTopPx(0)
                setPaddingBottomPx(0)
            }
            mDynamicWidgetList.add(textWidget)
        }


        // Answers belong to the nearest preceding question
        extractAttrs(
            item,
            AttributeType.SURVEY_QUESTION,
            AttributeType.SURVEY_ANSWER
        ).sortedWith(AttributeComparator()).takeIf(List<Attribute>::isNotEmpty)?.let { attrs ->
            var questionWithAnswer: QuestionWithAnswers? = null
            // The sorted list is walked in order, and each question closes the previous one.
            // Example: Q1, A1, A2, Q2, A3 emits Q1 with A1 and A2 when Q2 is reached, and the
            // final block emits Q2 with A3. Answers that come before the first question are
            // dropped, because no holder exists yet.
            for (attr in attrs) {
                when (attr.type) {
                    AttributeType.SURVEY_QUESTION.value -> {
                        questionWithAnswer?.let {
                            mDynamicWidgetList.add(
                                W.surveyQuestionWidget(
                                    it,
                                    item?.guid,
                                    !isSended
                                )
                            )
                            mDynamicWidgetList.add(W.separatorWidget())
                        }
                        questionWithAnswer = QuestionWithAnswers(
                            attr.text ?: error("Wrong XML: Question without text.\n $attr")
                        )
                    }
                    AttributeType.SURVEY_ANSWER.value -> {
                        questionWithAnswer?.answers?.add(
                            attr.text ?: error("Wrong XML: Answer without text.\n $attr")
                        )
                    }
                }
            }
            // The last question has no following question to flush it, so it is emitted here after
            // the loop.
            questionWithAnswer?.let {
                mDynamicWidgetList.add(
                    W.surveyQuestionWidget(
                        it,
                        item?.guid,
                        !isSended
                    )
                )
                mDynamicWidgetList.add(W.separatorWidget())
            }
        }
        // If the adapter is null, the list is not shown, but the loading indicator is still
        // hidden.
        w.adapter?.updateData(mDynamicWidgetList)
        w.hideLoading()
    }

    override fun showData() {
        val model = ViewModelProvider(this).get(CityguideViewModel::class.java)
        // Bundle.getLong returns 0 for a missing key, so this block runs whenever arguments exist,
        // even without a guid.
        arguments?.getLong("itemGuid")?.let { itemGuid ->
            model.itemGuid.postValue(itemGuid)
            // Every emission replaces the item and rebuilds the whole widget list from scratch.
            model.getItemEager().observe(this) {
                this.item = it
                logic()
            }
        }
    }


    @Deprecated("opakuje se v detailu")
    fun extractAttrs(item: ItemFull?, vararg types: AttributeType): List<Attribute> {
        // Keeps the attributes whose type string equals the value of any requested type. It
        // returns an empty list when the item or its attributes are null.
        return item?.attributes?.filter { a -> types.map { t -> t.value }.contains(a.type) }
            .orEmpty()
    }

    private fun showDialog() {

        val et = EditText(activity).apply {
            setHint(R.string.survey_enter_email)
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = 20.getDp()
                marginEnd = 20.getDp()
            }
        }

        // The EditText sits inside a LinearLayout so that its LinearLayout margins are applied
        // inside the dialog.
        val fl = LinearLayout(requireContext()).apply {
            layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            addView(et)
        }

        // The field is prefilled with the signed-in account's email, or left empty when there is
        // none.
        et.setText(FirebaseAuthUtils.getEmail() ?: "")

        if (activity != null) {
            AlertDialog.Builder(
                requireActivity()
            )
                .setTitle(R.string.survey_sending_answers)
                .setView(fl)
                .setPositiveButton(R.string.survey_send) { _, _ ->
                    val enterEmail = et.text.toString()
                    // An invalid address only shows a toast. The dialog still closes, so the user
                    // has to tap send again.
                    if (isEmail(enterEmail)) {
                        sendResult(enterEmail)
                    } else {
                        Toast.makeText(
                            appContext,
                            R.string.survey_valid_email_or_login,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                .setNegativeButton(appContext.getString(R.string.back), null)
                .create()
                .show()

        }
    }

    private fun sendResult(email: String) {

        itemGuid ?: return

        // The end time comes from the first date's endDate, formatted with the default locale.
        // Without it, sending stops silently with no message.
        val itemEndTime = item
            ?.dates?.firstOrNull()
            ?.endDate?.let {
                SimpleDateFormat(
                    FormatterUtils.FMT_DD_MM_YYYY_HH_MM_SS,
                    Locale.getDefault()
                ).format(it)
            } ?: return

        val title = item?.title ?: return

        // Not null here, because the check at the top of the method returns when itemGuid is null.
        val surveyGuid = itemGuid!!

        // If no answers are saved for this survey, nothing is sent and no message appears.
        CityguidePrefs.getSurveyForGuid(surveyGuid)?.let {

            val answers: MutableMap<String, String> = mutableMapOf()

            // Turns the saved map into indexed form fields. Example: {"Q1"→"A", "Q2"→"B"} gives
            // questions[0]=Q1, answers[0]=A, questions[1]=Q2 and answers[1]=B, with indices
            // following the map's iteration order.
            it.entries.forEachIndexed { index, entry ->
                answers["questions[$index]"] = entry.key
                answers["answers[$index]"] = entry.value
            }

            CityguideClient.surveyInstance.sendSurvey(
                RC.oldSurveysUrl,
                email,
                title,
                answers,
                itemEndTime,
                OneSignalUtils.getId()
            ).observe(this) {
                when (it) {
                    is ApiSuccessResponse -> {
                        Toast.makeText(
                            appContext,
                            appContext.getString(R.string.survey_successfully_sent),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Only a successful response marks the survey as sent. After an error the
                        // user can try again.
                        afterSent()
                    }
                    is ApiErrorResponse -> {
                        // For 403, the server's own message is shown. Every other error code gets
                        // the generic connection message.
                        if (it.errorCode == 403) {
                            Toast.makeText(appContext, it.errorMessage, Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            Toast.makeText(
                                appContext,
                                appContext.getString(R.string.survey_failed_to_send_connection),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    else -> {
                        // Any response that is neither a success nor an error is treated as a
                        // connection failure.
                        Toast.makeText(
                            appContext,
                            appContext.getString(R.string.survey_failed_to_send_connection),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Recording the sent state makes the send action stop opening the dialog, and makes questions
     * read-only the next time this item is shown. It also records the item as opened, then leaves
     * the screen.
     */
    private fun afterSent() {
        itemGuid?.let {
            CityguidePrefs.addSendedSurvayForGuid(it)
            CityguidePrefs.itemOpened(it)
        }
        activity?.onBackPressed()
    }

    fun isEmail(email: String): Boolean {
        // The regex needs at least one character, an @, and at least one more character, with the
        // dotted part optional. So "a@b" passes and "a@" fails.
        return email.isNotEmpty() && email.matches(".+@.+(\\..+)*".toRegex())
    }
}
