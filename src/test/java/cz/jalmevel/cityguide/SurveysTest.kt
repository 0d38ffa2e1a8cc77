/*
 * Robolectric tests of survey flows through MainActivity. The newer survey screens are a list plus
 * a pager with an intro, required questions, a summary and sending, an already-answered state
 * after return, and drafts kept in Survey2Prefs. The older survey form is sent with an e-mail, and
 * a survey stays locked until a simulated location matches its place. Rules of
 * Survey2DetailViewModel are checked directly: when a required answer counts as filled, and how a
 * stored draft is matched to questions. The test server records submissions. @Before clears only
 * surveyAnswers, so old-survey counts are compared against their size before sending, and tests
 * that touch the S1 draft delete it.
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.CompoundButton
import cz.jalmevel.cityguide.fragment.Survey2Fragment
import cz.jalmevel.cityguide.fragment.Survey2ListFragment
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.Survey2Prefs
import cz.jalmevel.et_kutils.tickets.Survey2AnswerData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import android.location.LocationManager
import android.location.Location
import android.content.Context
import android.Manifest
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.fragment.SurveyDetailFragment
import cz.jalmevel.et_kutils.tickets.Survey2Question
import cz.jalmevel.cityguide.viewModel.Survey2DetailViewModel
import cz.jalmevel.et_kutils.tickets.Survey2
import android.widget.EditText
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class SurveysTest {

    /**
     * A getter, so each use reads the runner's current server.
     */
    private val server get() = AppTestRunner.server

    @Before
    fun fresh() {
        server.surveyAnswers.clear()
    }

    private fun button(survey: Survey2Fragment, id: Int): Button = survey.requireView().findViewById(id)

    /**
     * The list is ready only once its items are loaded and the title is shown. After the tap, the
     * wait for viewPagerAdapter lets the pager pages exist before buttons are pressed.
     */
    private fun openSurvey(a: MainActivity, title: String): Survey2Fragment {
        val list = waitFor<Survey2ListFragment>(a)
        assertTrue(AppRunner.waitUntil { list.items != null && AppRunner.texts(a).contains(title) })
        tapText(a, title)
        val survey = waitFor<Survey2Fragment>(a)
        AppRunner.waitUntil { survey.viewPagerAdapter != null }
        return survey
    }

    // List, intro, a required question refused while empty, answer, summary, send; then answered
    @Test
    fun answerAndSendSurvey() {
        val a = start("cityguide://survey2")
        val survey = openSurvey(a, "Nové náměstí")
        button(survey, R.id.nextButton).performClick()          // "Spustit"
        AppRunner.idle(300)
        assertTrue(AppRunner.texts(a).contains("Líbí se vám nová podoba náměstí? *"))
        // Send stays disabled while the required question is unanswered.
        assertFalse(button(survey, R.id.sendButton).isEnabled)
        // leaving the required question empty is questioned
        button(survey, R.id.nextButton).performClick()
        AppRunner.idle(200)
        assertNotNull(dialogButton(DialogInterface.BUTTON_NEGATIVE))
        dialogButton(DialogInterface.BUTTON_NEGATIVE)!!.performClick()
        AppRunner.idle(200)
        // The negative choice keeps the user on page 1, the question, since the intro is page 0.
        assertEquals(1, survey.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem)
        tapText(a, "Ano")
        assertTrue(button(survey, R.id.sendButton).isEnabled)
        // Three more Next presses reach the summary, which repeats the chosen answer.
        repeat(3) { button(survey, R.id.nextButton).performClick(); AppRunner.idle(200) }
        assertTrue(AppRunner.texts(a).contains("Ano"))
        button(survey, R.id.sendButton).performClick()
        assertTrue(AppRunner.waitUntil { dialogButton(DialogInterface.BUTTON_POSITIVE) != null })
        val sent = server.surveyAnswers["S1"]
        assertNotNull(sent)
        // A1 is the choice id sent for "Ano".
        assertTrue(sent.toString().contains("A1"))
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        // the list loads again on return; its old rows still hold the unanswered survey until then
        val list = waitFor<Survey2ListFragment>(a)
        assertTrue(AppRunner.waitUntil { list.items.orEmpty().any { it.id == "S1" && it.answerStatus == "answered" } })
        val again = openSurvey(a, "Nové náměstí")
        AppRunner.idle(300)
        // A reopened answered survey shows the already-answered text and hides Send.
        assertTrue(AppRunner.texts(a).contains(a.getString(R.string.survey_already_answered)))
        assertFalse(button(again, R.id.sendButton).isShown)
    }

    // the draft: kept on back and resumed
    @Test
    fun draftSavedOnBackAndResumed() {
        // This clears a draft left by an earlier test so the flow starts empty.
        Survey2Prefs.deleteInCompleteSurvey2("S1")
        val a = start("cityguide://survey2")
        val survey = openSurvey(a, "Nové náměstí")
        button(survey, R.id.nextButton).performClick()
        AppRunner.idle(300)
        tapText(a, "Ne")
        a.onBackPressed()
        AppRunner.idle(200)
        // Confirming on back saves the answer so far as the S1 draft; "Ne" is stored as choice A2.
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        AppRunner.idle(300)
        assertEquals(listOf("A2"), Survey2Prefs.getInCompleteSurvey2("S1").first { it.id == "Q1" }.choices)
        val resumed = openSurvey(a, "Nové náměstí")
        // The resumed draft already fills the required question, so Send is enabled at once.
        assertTrue(button(resumed, R.id.sendButton).isEnabled)
        button(resumed, R.id.nextButton).performClick()
        AppRunner.idle(300)
        val ne = view(a) { it is CompoundButton && it.text.toString() == "Ne" } as CompoundButton
        assertTrue(ne.isChecked)
        Survey2Prefs.deleteInCompleteSurvey2("S1")
    }

    // The old survey from its section list, answered and sent with an e-mail (a wrong one is refused)
    @Test
    fun oldSurveySentWithEmail() {
        val a = start("cityguide://home")
        a.navigator.navigate(SectionBrief().apply {
            guid = 30; title = "Ankety (staré)"; url = "cityguide://oldsurvey"
        })
        assertTrue(shows(a, "Jak se vám líbí nové náměstí?"))
        tapText(a, "Jak se vám líbí nové náměstí?")
        waitFor<SurveyDetailFragment>(a)
        assertTrue(shows(a, "Líbí se vám nová podoba náměstí?"))
        tapText(a, "Ano")
        tapText(a, "Lavičky")
        // oldSurveys is not cleared before each test, so sending is measured against this size.
        val before = server.oldSurveys.size
        fun sendWith(email: String) {
            menu(a, a.getString(R.string.send))
            val d = ShadowDialog.getLatestDialog()
            AppRunner.layout(d.window!!.decorView)
            (AppRunner.find(d.window!!.decorView) { it is EditText } as EditText).setText(email)
            dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
            AppRunner.idle(500)
        }
        // An address without @ is refused, so the count stays the same.
        sendWith("obcan")
        assertEquals(before, server.oldSurveys.size)
        sendWith("obcan@example.cz")
        assertTrue(AppRunner.waitUntil { server.oldSurveys.size == before + 1 })
        val sent = server.oldSurveys.last()
        assertTrue(sent.values.contains("obcan@example.cz"))
        assertTrue(sent.values.contains("Ano"))
        assertTrue(sent.values.contains("Lavičky"))
    }

    // the geolocation unlock: far away the survey stays locked, at its place it opens the first question
    @Test
    fun geolocatedSurveyUnlocksAtItsPlace() {
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted so the app may read the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fun at(lat: Double, lon: Double) = shadowOf(lm).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis(); accuracy = 5f })
        at(50.08, 14.42)                                             // Prague, far away
        val a = start("cityguide://survey2")
        val survey = openSurvey(a, "Park u rybníka")
        // A locked survey shows the verify-location label on Next instead of starting.
        assertEquals(a.getString(R.string.survey_verify_location), button(survey, R.id.nextButton).text.toString())
        button(survey, R.id.nextButton).performClick()
        AppRunner.idle(500)
        val verify = { view(a) { it.id == R.id.surveyVerifyLocationButton } }
        assertNotNull(verify())
        verify()!!.performClick()
        AppRunner.idle(300)
        // The far-away fix leaves S2 out of the opened set.
        assertFalse(CityguidePrefs.openedGeolocationSurvey.contains("S2"))
        at(49.6931, 14.0051)                                         // at the park
        // The idle gives the new fix time to reach the app before the second check.
        AppRunner.idle(1500)
        verify()!!.performClick()
        AppRunner.idle(500)
        assertTrue(CityguidePrefs.openedGeolocationSurvey.contains("S2"))
        assertTrue(AppRunner.texts(a).contains("Kolikrát týdně park navštívíte? *"))
    }

    // rule: a required question counts as filled by its type's answer; optional ones always pass
    @Test
    fun requiredAndFilled() {
        // sortIndex comes from the digits after Q, so "Q3" sorts as 3.
        fun q(id: String, type: String, required: Boolean = true) = Survey2Question().apply {
            this.id = id; this.type = type; this.required = required; sortIndex = id.drop(1).toInt()
        }
        val vm = Survey2DetailViewModel()
        vm.survey2.value = Survey2().apply {
            questions = listOf(q("Q1", "single"), q("Q2", "text"), q("Q3", "number"), q("Q4", "multi"), q("Q5", "text", false))
        }
        val answers = listOf("Q1", "Q2", "Q3", "Q4", "Q5").map { id -> Survey2AnswerData().apply { this.id = id } }
        vm.survey2Answers.value = answers.toMutableList()
        // With every answer empty, only the optional Q5 passes.
        assertEquals(listOf(false, false, false, false, true), (0..4).map { vm.isRequiredAndFilled(it) })
        answers[0].choices = listOf("A1")
        // Whitespace-only text stays unfilled, a number of 0.0 counts as filled, and a checked
        // "other" with text fills a multi question.
        answers[1].text = "  "
        answers[2].number = 0.0
        answers[3].otherTextChecked = true
        answers[3].otherText = "Strom"
        assertEquals(listOf(true, false, true, true, true), (0..4).map { vm.isRequiredAndFilled(it) })
        answers[1].text = "Díky"
        // A checked "other" with empty text makes the multi question unfilled again.
        answers[3].otherText = ""
        assertEquals(listOf(true, true, true, false, true), (0..4).map { vm.isRequiredAndFilled(it) })
    }

    // rule: a stored draft is matched to the questions by question id, not by position
    @Test
    fun draftMatchedByQuestionId() {
        // The draft is out of order and includes Q9, which the survey does not have.
        Survey2Prefs.setInCompleteSurvey2("S1", listOf(
            Survey2AnswerData().apply { id = "Q3"; text = "Více stínu" },
            Survey2AnswerData().apply { id = "Q9"; text = "neznámá otázka" },
            Survey2AnswerData().apply { id = "Q1"; choices = listOf("A2") },
        ))
        val a = start("cityguide://survey2")
        val survey = openSurvey(a, "Nové náměstí")
        val answers = survey.survey2DetailViewModel.survey2Answers.value!!
        // Answers follow the survey's questions Q1 to Q3. Q9 is dropped, and Q2 gets an empty
        // answer with null text.
        assertEquals(listOf("Q1", "Q2", "Q3"), answers.map { it.id })
        assertEquals(listOf("A2"), answers[0].choices)
        assertEquals(null, answers[1].text)
        assertEquals("Více stínu", answers[2].text)
        Survey2Prefs.deleteInCompleteSurvey2("S1")
        // a survey without questions has no answers to keep when its state is saved
        a.navigator.navigate(Survey2Fragment.newInstance(Survey2().apply { id = "S9"; title = "Bez otázek" }))
        val empty = waitFor<Survey2Fragment>(a)
        AppRunner.idle(300)
        // A survey with no questions must save its state without throwing.
        empty.onSaveInstanceState(Bundle())
    }
}
