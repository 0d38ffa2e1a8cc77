/*
 * Runs one survey as a paged wizard: an intro page, one page per sorted question and a summary
 * page, all in a ViewPager built once from the survey passed in the arguments. The survey and its
 * answers live in a view model scoped to this fragment. onCreate fills the answers from saved
 * state or a stored draft, and an observer on them enables sending only when every required
 * question is filled. The buttons move between pages. A geolocated survey can first open a map
 * fragment on the child back stack. A successful send clears the draft, and backing out of an
 * unsent survey offers to save one.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.Survey2Repository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.Survey2Prefs
import cz.jalmevel.cityguide.viewModel.Survey2DetailViewModel
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.hideSoftKeyboard2
import cz.jalmevel.et_kutils.next
import cz.jalmevel.et_kutils.previous
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.tickets.Survey2
import cz.jalmevel.et_kutils.tickets.Survey2AnswerData
import kotlinx.android.synthetic.main.fragment_survey2_detail.*

class Survey2Fragment : BaseFragment() {
    companion object {
        const val SURVEY = "SURVEY"

        /**
         * Puts the survey into the arguments under SURVEY so onCreate can read it back after the
         * fragment is recreated.
         */
        fun newInstance(survey: Survey2): Survey2Fragment {
            val survey2Fragment = Survey2Fragment()
            val bundle = Bundle()
            bundle.putParcelable(SURVEY, survey)
            survey2Fragment.arguments = bundle
            return survey2Fragment
        }
    }


    override var sectionTitle = "Úvod"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("XXXX onCreate")
        val _survey = arguments?.getParcelable<Survey2>(SURVEY)
        if (_survey != null) {
            println("XXXX onCreate SURVEY ID "+_survey.id)
            // Publishing the survey triggers the observer below, which calls showData once the
            // view exists.
            survey2DetailViewModel.survey2.postValue(_survey)


            // Saved state wins over the stored draft, so answers typed before a configuration
            // change are not replaced by an older draft.
            val answers = if (savedInstanceState?.containsKey("answers") == true) {
                savedInstanceState?.getParcelableArrayList<Survey2AnswerData>("answers")
            } else {
                // Builds one answer per question, keyed by the question id. Draft entries are
                // matched by id, so a question missing from the draft gets an empty answer with
                // otherTextChecked false. With no questions, the list is null.
                val prefsAnswers = Survey2Prefs.getInCompleteSurvey2(_survey.id)
                _survey.questions?.map {
                    val answ = Survey2AnswerData()
                    answ.id = it.id
                    val prefsQuestion = prefsAnswers?.find { prefA-> prefA.id == it.id }
                    answ.otherText = prefsQuestion?.otherText
                    answ.choices = prefsQuestion?.choices
                    answ.otherTextAns = prefsQuestion?.otherTextAns
                    answ.otherTextChecked = prefsQuestion?.otherTextChecked ?: false
                    answ.otherText = prefsQuestion?.otherText
                    answ.number = prefsQuestion?.number
                    answ.text = prefsQuestion?.text
                    answ
                }
            }
            survey2DetailViewModel.survey2Answers?.postValue(answers?.toMutableList())
        }
        survey2DetailViewModel?.survey2?.observe(this, Observer {
            showData(it)
        })
        // Runs on every answer change and recomputes whether the survey can be sent.
        survey2DetailViewModel?.survey2Answers?.observe(this, Observer {l->

            var sendEnabled = true

            // Loops over the survey's questions by position. One unfilled required question keeps
            // sending disabled. With no questions, sending stays enabled.
            survey2DetailViewModel?.survey2?.value?.questions?.forEachIndexed { index, question ->
                if(!survey2DetailViewModel.isRequiredAndFilled((index))){
                    sendEnabled = false
                }
            }


            sendButton.isEnabled = sendEnabled
            if(sendButton.isEnabled){
                sendButton?.alpha = 1f
            }else{
                // A disabled send button stays visible but faded to a quarter opacity.
                sendButton?.alpha = 0.25f
            }
        })
    }



    // Created on first use and scoped to this fragment, so it outlives view recreation and
    // configuration changes but not the fragment itself.
    val survey2DetailViewModel: Survey2DetailViewModel by lazy {
        ViewModelProvider(this).get(Survey2DetailViewModel::class.java)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps in-progress answers across recreation. onCreate reads them back before falling
        // back to the draft. A survey without questions has none.
        survey2DetailViewModel.survey2Answers.value?.let { outState.putParcelableArrayList("answers", ArrayList(it)) }
        super.onSaveInstanceState(outState)
    }

    // Set only after the user confirms the success dialog. After that, back leaves without asking
    // to save.
    var successfullySend = false
    override fun onBackPressed(): Boolean {
        // Leaves directly when nothing could be lost. If the child back stack is empty, no map
        // fragment is open, so the user is asked about saving a draft. Otherwise the map is closed
        // and the wizard buttons and toolbar are restored.
        if(successfullySend || survey2DetailViewModel.survey2?.value?.answerStatus == "answered"){
            activity?.supportFragmentManager?.popBackStack()
        }else if(childFragmentManager.backStackEntryCount < 1) {
            showNoCompleteDialog()
            return false
        }else {
            buttonsLinearLayout.visible(true)
            renderTextOfNextButton()
            (activity as? MainActivity)?.showToolbar(0, sectionTitle, true)
            childFragmentManager.popBackStack()
            return false
        }
        return false
    }

    // Both buttons leave the survey. Only the positive one first stores the current answers as a
    // draft keyed by the survey id, which onCreate reads on the next open.
    private fun showNoCompleteDialog(){
        context?.let {
            AlertDialog.Builder(it)
                    .setTitle("Uložit anketu")
                    .setMessage(appContext.getString(cz.jalmevel.et_kutils.R.string.save_defect_message_kutils))
                    .setPositiveButton(appContext.getString(cz.jalmevel.et_kutils.R.string.save_kutils)) { dialog, which ->
                        with(survey2DetailViewModel){
                            survey2Answers?.value?.let { answ ->
                                survey2?.value?.id?.let { id ->
                                    Survey2Prefs.setInCompleteSurvey2(id, answ)
                                }
                            }
                        }
                        parentFragmentManager?.popBackStackImmediate()
                    }
                    .setNegativeButton(appContext.getString(cz.jalmevel.et_kutils.R.string.dont_save_kutils)){ dialog, which ->
                        parentFragmentManager?.popBackStackImmediate()
                    }.create().show()
        }
    }


    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(0, sectionTitle, true)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_survey2_detail, container, false)
    }

    // Listeners are rebound on each call, but the pages and adapter are built only while
    // viewPagerAdapter is null. A later survey update therefore does not rebuild the pages.
    fun showData(survey: Survey2){
        nextButton.setOnClickListener {
            val survey2 = survey2DetailViewModel?.survey2?.value
            (context as? MainActivity)?.let { hideSoftKeyboard2(it) }
            // Page 0 is the intro, so question page p shows question p - 1. For example, on page 2
            // the required check looks at question 1.
            viewPager?.currentItem?.let { currentIndex ->
                if(currentIndex != 0 && currentIndex != viewPagerAdapter?.count){
                    if(!survey2DetailViewModel.isRequiredAndFilled(currentIndex - 1) && survey2DetailViewModel.survey2?.value?.answerStatus != "answered"){
                        // An unfilled required question only triggers a confirmation. Choosing yes
                        // still moves forward.
                        context?.showYesNoDialog("Povinná otázka", "Tato otázka je nevyplněná, opravdu chcete přejít na další otázku?", { _, _ ->
                            viewPager?.next()
                        })
                    }else {
                        viewPager?.next()
                    }

                }else{
                    // The else branch covers the intro page. An unverified geolocated survey that
                    // was never opened shows the map fragment instead of advancing, and the wizard
                    // buttons are hidden while it is shown.
                    if(survey2?.isGeolocated == true &&
                            !survey2.geolocationUnlocked &&
                            !CityguidePrefs.openedGeolocationSurvey.contains(survey2DetailViewModel.survey2?.value?.id)){
                        buttonsLinearLayout.visible(false)
                        showGeolocationFragment()
                    }else {
                        viewPager?.next()
                    }
                }
            }
        }
        previousButton.setOnClickListener {
            (context as? MainActivity)?.let { hideSoftKeyboard2(it) }
            viewPager?.previous()
        }
        sendButton?.setOnClickListener {
            (context as? MainActivity)?.let { hideSoftKeyboard2(it) }
            sendAnswer()
        }
        if(viewPagerAdapter == null) {
            val fragmentsList = mutableListOf<BaseFragment>()
            // The first flag marks the intro page, and the last page below is built with the
            // second flag as the summary.
            fragmentsList.add(Survey2PageFragment.newInstance(null, true, false))
            survey.sortedQuestion?.forEachIndexed { index, question ->
                fragmentsList.add(Survey2PageFragment.newInstance(index))
            }

            // The adapter keeps this list, so the summary page added below is part of it
            viewPagerAdapter = Survey2FragmentPagerAdapter(childFragmentManager, fragmentsList)
            fragmentsList.add(Survey2PageFragment.newInstance(null, false, true))

            // The index of the last page is the summary position that renderButtons compares
            // against.
            renderButtons(0, fragmentsList.size - 1)
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Sets the toolbar title for the page. The intro and summary get fixed titles and
                // questions get a counter. For example, with 3 questions there are 5 pages, and
                // page 2 shows "2/3".
                override fun onPageSelected(position: Int) {
                    if(position == 0){
                        (activity as? MainActivity)?.showToolbar(0, sectionTitle, true)
                    }else if(position == fragmentsList.size - 1){
                        (activity as? MainActivity)?.showToolbar(0, "Souhrn", true)
                    }else if(position > 0){
                        (activity as? MainActivity)?.showToolbar(0, "$position/${fragmentsList.size - 2}", true)
                    }
                    renderButtons(position, fragmentsList.size - 1)
                }

            })
        }
        viewPager?.setSwipeEnabled(false)
        viewPager?.adapter = viewPagerAdapter

    }

    fun showGeolocationFragment(){
        // Going through the child back stack is what lets onBackPressed find an entry and close
        // the map instead of leaving the survey.
        childFragmentManager.beginTransaction().add(cz.jalmevel.et_kutils.R.id.containerCoordinatorLayout, Survey2GeolocationMapFragment.newInstance()).addToBackStack(null).commit()
    }


    // maxSize is the summary index. The intro shows only next, the summary shows previous and
    // send, and question pages show next and previous. An already answered survey never shows
    // send.
    fun renderButtons(position: Int, maxSize: Int) {
        if(position == 0) {
            renderTextOfNextButton()
            nextButton.visible(true)
            previousButton.visible(false)
            sendButton.visible(false)
        }else if(position == maxSize){
            nextButton.visible(false)
            previousButton.visible(true)
            sendButton.visible(true)
        }else{
            nextButton.text = "Další"
            nextButton.visible(true)
            previousButton.visible(true)
            sendButton.visible(false)
        }

        if(survey2DetailViewModel.survey2?.value?.answerStatus == "answered"){
            sendButton.visible(false)
        }
    }

    fun renderTextOfNextButton(){
        val survey2 = survey2DetailViewModel?.survey2?.value
        // Uses the same geolocation gate as the next button, so the label matches what the first
        // tap will do.
        if(survey2?.isGeolocated == true && !survey2.geolocationUnlocked && !CityguidePrefs.openedGeolocationSurvey.contains(survey2DetailViewModel.survey2?.value?.id)) {
            nextButton.text = "Ověřit polohu"
        }else{
            nextButton.text = "Spustit"
        }
    }

    // Shifts by one past the intro page, so question index 0 opens page 1.
    fun goOnIndex(index: Int){
        viewPager.currentItem = index + 1
    }


    // Answers are sent from the view model's live list. For checked answers, otherText is first
    // copied into otherTextAns, which changes the stored answers themselves.
    fun sendAnswer(){
        survey2DetailViewModel.survey2Answers.value?.let { answ->
            val s2id = survey2DetailViewModel?.survey2?.value?.id ?: ""
            answ.forEach { it ->
                if(it.otherTextChecked){
                    it.otherTextAns = it.otherText
                }
            }
            // The loading overlay stays visible until a final status arrives. The draft is deleted
            // and the screen left only when the user confirms the success dialog.
            Survey2Repository.sendAnswer(answ, s2id).observeOnceWhenFinished(this){
                if(it.status == Status.LOADING){
                    showLoading()
                }else{
                    hideLoading()
                    if(it.status == Status.SUCCESS) {
                        context?.showOkDialog("Odesláno", "Anketa je úspěšně odeslána.", { _, _ ->
                            successfullySend = true
                            Survey2Prefs.deleteInCompleteSurvey2(s2id)
                            activity?.supportFragmentManager?.popBackStack()
                        })
                    }else {
                        // Falls back to generic texts when the result carries no error body.
                        context?.showOkDialog(it?.data?.title ?: "Chyba", it?.data?.msg ?: "Neznámá chyba")
                    }
                }
            }
        }
    }


    var viewPagerAdapter: Survey2FragmentPagerAdapter? = null
    // Returns the fragment instances held in the list given at construction, so the page count
    // follows that list's size.
    class Survey2FragmentPagerAdapter(fragmentManager: FragmentManager, private val fragments: List<BaseFragment>) : FragmentStatePagerAdapter(fragmentManager) {
        override fun getItem(position: Int): BaseFragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    fun showLoading() {
        fl_loading?.visible(true)
    }

    fun hideLoading() {
        fl_loading?.visible(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
