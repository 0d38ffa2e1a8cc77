/*
 * Hosts the whole app in one activity: it shows a splash layout, reads the launching intent to
 * pick a start path, and then replaces the splash with the themed main UI through
 * transformFromSplash. The start paths are a dynamic link carrying a handleid, an email sign-in
 * link, push notification extras, a view deep link, or a plain launch. initApp fetches remote
 * config, applies a minimal-version gate, registers a push token if none is stored, and runs the
 * content import before opening the requested screen. Screen changes go through navigator, and a
 * bottom tab bar is rebuilt from view-model sections with menu ids tied to positions in fragments.
 * Fragments call the toolbar helpers, and the selected tab, scroll range and toolbar title are
 * carried across recreation in the saved-instance bundle.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.StateSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.airbnb.lottie.LottieDrawable
import com.firebase.ui.auth.AuthUI
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OneSignal

import cz.jalmevel.cityguide.config.LoadingAnimation
import cz.jalmevel.cityguide.config.RemoteConfig
import cz.jalmevel.cityguide.config.minimalVersionCode
import cz.jalmevel.cityguide.config.newVersionTexts
import cz.jalmevel.cityguide.fragment.MapBoxMapFragment
import cz.jalmevel.cityguide.fragment.Survey2ListFragment
import cz.jalmevel.cityguide.fragment.TicketDetailFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.NotificationUpdateReq
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DeepLinkHandler
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.Platform
import cz.jalmevel.cityguide.utils.PushNotificationService
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_importer.data.PreparatorRepository
import cz.jalmevel.et_importer.data.typeconverterxml.LongConverter
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.getPxToDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse

import java.text.DecimalFormat

import kotlin.system.exitProcess

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

import pl.gumyns.retrofit_progress.ProgressListener

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * Open so that a subclass can supply its own navigator and override initApp.
 */
open class MainActivity : AppCompatActivity(), EasyPermissions.RationaleCallbacks {
    /**
     * Tab fragments in menu order, rebuilt in prepareBottomNavigation and looked up by menu item
     * id minus 1 when a tab is selected.
     */
    val fragments = mutableListOf<Fragment>()

    /**
     * Bound to the activity's fragment manager and the container view, so every screen change in
     * this class lands in R.id.container.
     */
    open val navigator: NavigationController = NavigationController(supportFragmentManager, R.id.container)

    /**
     * Set by the first back press at the root. A coroutine clears it after 5000 ms, so the app
     * only exits if a second press comes within that window.
     */
    var clickedOnce: Boolean = false
    /**
     * Menu id of the current tab. It is restored from "TAB_BAR_INDEX" in onCreate and reapplied
     * each time the tab bar is rebuilt. It stays null until a tab bar exists.
     */
    var selectedItemId: Int? = null
    /**
     * When true, the next onResume clears it and opens the dashboard, unless an interrupted deep
     * link takes priority.
     */
    var dbImpoted = false

    /**
     * Top safe inset of a display cutout in pixels. It is read once, only on API 28 and later, in
     * the first insets pass, and stays 0 otherwise.
     */
    var cutoutInset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before anything else, so code reached from the rest of onCreate can already use
        // MainActivity.instance.
        instance = this
        savedInstanceState?.let {
            // Only runs for a recreated activity. getInt returns 0 when the key is absent, and no
            // menu id is ever 0.
            selectedItemId = savedInstanceState.getInt("TAB_BAR_INDEX")
        }
        window.setContentView(R.layout.activity_main)
        System.out.println("XXXX onCreate")
        System.out.println("XXXX savedInstanceState $savedInstanceState")
        System.out.println("XXXX onCreate ${savedInstanceState?.containsKey("TAB_BAR_INDEX")}")
        // On a fresh start, or without a saved tab, the insets listener starts the launch flow
        // through handleNavigation. When recreated with a saved tab, the theme and white
        // background are applied directly and no start path is chosen again.
        if (savedInstanceState == null || savedInstanceState.containsKey("TAB_BAR_INDEX").not()) {
            setupInsets()
        } else {
            onActivityCreateSetTheme()
            coordinator?.setBackgroundColor(Color.WHITE)
        }
        prepareBottomNavigation()
        tintProgressBar()
        // The dimension is converted with getPxToDp and applied as SP units, so the splash text
        // follows the font scale.
        if(RC.hasScalableFont){
            textSplash.setTextSize(TypedValue.COMPLEX_UNIT_SP,getPxToDp(appContext.resources.getDimension(R.dimen.text_bigger)))
        }
        textSplash.setTextColor(getThemeColor(appContext, R.attr.splashsceenForeground))
        // Asked on every create. The request is skipped when the permission is held or the
        // rationale was once cancelled.
        requestNotificationPermission()
    }


    override fun onStart() {
        super.onStart()
        // Re-read on each start, so dev or debug flags changed while the activity was hidden show
        // up.
        handleDebugView()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is passed explicitly because getIntent() still returns the original
        // launch intent when setIntent is not called.
        handleNavigation(intent)
        // The top fragment also receives the intent so it can react to it in place.
        navigator.getLastFragment()?.onIntent(intent)
    }

    private fun tintProgressBar() {
        val progressDrawable: Drawable? = progressBarSplash.indeterminateDrawable
        val splashsceenTextColor = getETColor(appContext, R.color.splashsceenForeground)
        // SRC_IN keeps the drawable's alpha and replaces its colour, so the spinner matches the
        // splash text colour.
        progressDrawable?.setColorFilter(splashsceenTextColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * True while DeepLinkHandler is resolving a link. The callback passed in handleNavigation
     * clears it.
     */
    var handleDeeplinkInProgress = false
    /**
     * Snapshot of handleDeeplinkInProgress taken in onPause, so that onResume can run the handler
     * again for a link whose handling was interrupted.
     */
    var handleDeeplinkStillInProgressOnPause = false

    override fun onResume() {
        super.onResume()
        prepareLoadingAnimation()
        System.out.println("XXXX onResume")
        val isDeeplink = intent?.action == Intent.ACTION_VIEW && intent?.data != null
        // The first matching branch wins. An interrupted deep link is re-handled before a pending
        // dashboard. A deep link with no pending work does nothing here.
        when {
            handleDeeplinkStillInProgressOnPause && isDeeplink -> {
                DeepLinkHandler.handleDeeplink(this, { initApp(it, null) }, intent)
                System.out.println("XXXX onResume handleDeeplink")
                handleDeeplinkStillInProgressOnPause = false
            }
            dbImpoted -> {
                dbImpoted = false
                initDashboard()
                System.out.println("XXXX onResume initDashboard")
            }
            isDeeplink.not() -> {
                handleDeeplinkStillInProgressOnPause = false
                System.out.println("XXXX onResume !isDeeplink")
            }
        }
    }

    override fun onPause() {
        // Copied before super.onPause so the flag reflects the state at the moment of pausing.
        handleDeeplinkStillInProgressOnPause = handleDeeplinkInProgress
        super.onPause()
    }

    override fun onDestroy() {
        // The promo's subscription observer holds this activity until a user id arrives.
        OneSignal.removeSubscriptionObserver(obs)
        super.onDestroy()
    }

    fun handleDebugView(){
        val isDebug = DevPrefs.debugMode
        val isDev = DevPrefs.devMode
        // Hidden unless either flag is on. The icon is still set in every case, and the else
        // branch only shows when devMode alone is on.
        debugImageView.visible(isDebug || isDev)
        when{
            isDebug && isDev -> debugImageView.setImageResource(R.drawable.ic_debug_dev)
            isDebug -> debugImageView.setImageResource(R.drawable.ic_debug)
            else-> debugImageView.setImageResource(R.drawable.ic_dev)
        }
    }

    private fun setupInsets() {
        // Lets content draw behind the status bar, which makes the cutout inset meaningful to the
        // layouts.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
        var cutoutSet = false
        // The listener can fire on every insets dispatch, but the captured cutoutSet flag means
        // the setup body runs only the first time. Later calls return the insets untouched.
        ViewCompat.setOnApplyWindowInsetsListener(coordinator) { v, windowInsets ->
            if (cutoutSet) {
                windowInsets
            } else {
                cutoutSet = true
                if (Build.VERSION.SDK_INT >= 28) {
                    cutoutInset = window.decorView.rootWindowInsets.displayCutout?.safeInsetTop ?: 0
                }
               // The launch flow starts here, after the first layout pass has supplied insets, and
               // not directly from onCreate.
               handleNavigation()
                // Consumed on the first pass so child views do not also pad themselves for the
                // system bars.
                windowInsets.consumeSystemWindowInsets()
            }
        }
    }

    fun handleBottomNavigation(value:Boolean) {
        // No-op when the tab bar feature is off, so callers need not check the flag themselves.
        if(c.showBottomTabBar.not()) return
        bottom_navigation.visible(value)
    }


    private fun stateListTab(iconUrl: String?): StateListDrawable {
        val states = StateListDrawable()
        val enabledState = intArrayOf(android.R.attr.state_selected)
        val iconUrlEnabledOrNull = iconUrl ?: "assets://default"
        states.addState(enabledState, Icon(iconUrlEnabledOrNull).apply { state = IconStateType.ACTIVE }.drawable)
        // StateListDrawable picks the first matching entry, so the wildcard must be added after
        // the selected state or it would match every time.
        states.addState(StateSet.WILD_CARD, Icon(iconUrl).drawable)
        return states
    }

    private fun prepareBottomNavigation(){

        // Returns before any observer is registered, so the menu stays empty when the tab bar is
        // disabled.
        if(c.showBottomTabBar.not())return

        ViewModelProvider(this).get(CityguideViewModel::class.java).let { viewModel ->

            viewModel.sectionsTabbar.observe(this, Observer {

                // The negated state_checked entry comes first and maps to the non-selected colour.
                // Checked items match the second entry.
                val navigationBarStates = arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
                )
                val navigationBarColors = intArrayOf(
                    getThemeColor(this@MainActivity, R.attr.navigationBarNonSelected),
                    getThemeColor(this@MainActivity, R.attr.navigationBarSelected)
                )
                val navigationBarList = ColorStateList(navigationBarStates, navigationBarColors)
                bottom_navigation.itemIconTintList = navigationBarList
                bottom_navigation.setItemTextColor(navigationBarList)
                fragments.clear()

                // The menu and fragments are rebuilt on every emission. A menu id is its fragment's
                // position in fragments + 1, so no item has id 0.
                bottom_navigation.menu.clear()

                it.forEach { section ->
                    val item = SchemeHandler.getSectionFragment(section)
                    item?.let{
                        // Makes sure a bundle exists before writing the flag, so that tab roots
                        // hide the back arrow.
                        item.arguments = item.arguments ?: Bundle()
                        item.arguments?.putBoolean(TOOLBAR_DONT_SHOW_BACK, true)
                        fragments.add(item)
                        // The id is fragments.size taken after adding. For sections A, B and C
                        // where B yields no fragment, A gets id 1 at index 0 and C gets id 2 at
                        // index 1, so skipped sections never leave gaps.
                        bottom_navigation.menu.add(0,fragments.size,0,section.title).icon = stateListTab(section.iconUrl)
                    }
                }

                // Reapplies the remembered tab after the menu is rebuilt, whether it came from the
                // saved state or an earlier selection.
                selectedItemId?.let {
                    bottom_navigation.selectedItemId = it
                }

                // Read back so selectedItemId matches what the bar actually shows, including the
                // default selection on first build.
                selectedItemId = bottom_navigation.selectedItemId

                bottom_navigation.setOnItemSelectedListener {
                    selectedItemId = it.itemId
                    // itemId - 1 recovers the fragment's position. An id past the end of fragments gives
                    // null and the selection is refused by returning false.
                    val toFragment = fragments.getOrNull(it.itemId-1)

                    toFragment?.let {
                        navigator.navigateToTabFragment(toFragment)
                        return@setOnItemSelectedListener true
                    }

                    return@setOnItemSelectedListener false
                }
            })
        }



    }


    override fun onBackPressed() {
        // Only arms the exit toast when no back stack entry exists. With a back stack, every press
        // goes straight to the else branch.
        if (supportFragmentManager.backStackEntryCount == 0 && !clickedOnce) {
            this.clickedOnce = true
            val toast = Toast.makeText(this, appContext.getString(R.string.press_again_to_leave), Toast.LENGTH_SHORT)
            toast.show()

            // Runs on GlobalScope's default dispatcher and only resets the flag, so a late reset
            // is harmless.
            GlobalScope.launch {
                delay(5000)
                clickedOnce = false
            }
        } else {
            navigator.getLastFragment()?.let {
                // A fragment returning false has handled back itself, and the activity does not
                // pop or finish.
                if (!it.onBackPressed()) {
                    return
                }
            }
            super.onBackPressed()
        }
    }

    private fun handleNavigation(forceIntent:Intent? = null) {
        System.out.println("XXXX handleNavigation")
        // Prefers the explicit intent from onNewIntent, falls back to the activity's intent, and
        // returns if there is neither.
        val i = forceIntent ?: intent ?: return

        i.extras?.keySet()?.toList()?.forEach {
            System.out.println("XXXX $it")
        }

        // True only when the data string contains both "page.link" and "handleid". Such links skip
        // the email-link and extras paths entirely.
        val mplaHandle = i.data?.toString()?.contains("page.link") == true && i.data?.toString()?.contains("handleid") == true

        if (mplaHandle) {
            // The handleid is looked up both inside the nested link parameter and on the top-level
            // uri. If both carry one, initAppFromMplaLink runs once for each.
            i.data?.let{ data ->
                i.data?.getQueryParameter("link")?.let {
                    val mplaHandleID = Uri.parse(it).getQueryParameter("handleid")
                    mplaHandleID?.let { handleId->
                        initAppFromMplaLink(handleId = handleId)
                    }
                }
                data.getQueryParameter("handleid")?.let{ handleId->
                    initAppFromMplaLink(handleId = handleId)
                }
            }
        } else if (AuthUI.canHandleIntent(i)) {
            i.data?.let {

                val link = i.data?.toString()
                link?.let {
                    startActivityForResult(AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setEmailLink(it)
                        .setTheme(R.style.firebaseUILightTheme)
                        .setAvailableProviders(FirebaseAuthUtils.getAvailableProviders())
                        .build(), 1002)

                }
            }

        } else {

            // Any notification open that carries an id is logged to Analytics before the target is
            // chosen.
            i.getStringExtra(NOTIFICATION_ID)?.let { notificationId ->
                FirebaseAnalytics.getInstance(appContext).logEvent("ETERNAL_NOTIFICATION_OPEN") {
                    param("notification_id", notificationId)
                }
            }

            // Missing extras fall back to guid 0 and type -1, so guid > 0 only holds for a real
            // item id.
            val guid = i.getLongExtra(DEEPLINK_ITEM_GUID, 0)
            val url = i.getStringExtra(DEEPLINK_ITEM_URL)
            val type = i.getIntExtra(DEEPLINK_ITEM_TYPE, -1)
            val title = i.getStringExtra(DEEPLINK_ITEM_TITLE)
            val message = i.getStringExtra(DEEPLINK_ITEM_BODY)
            val ticketId = i.getStringExtra(DEEPLINK_TICKET_ID)
            val surveyId = i.getStringExtra(DEEPLINK_SURVEY_ID)
            val isDeeplink = i.action == Intent.ACTION_VIEW && i.data != null
            // Priority is guid, url, ticket, survey, notification title, deep link, then a plain
            // start. An intent with guid 42 and a url opens item 42 only. A title without a body
            // opens with an empty message.
            when {
                guid > 0 -> initApp(guid, null, type)
                url.isNullOrBlank()
                    .not() -> initApp(null, url)

                ticketId != null -> initApp(null, null, null, ticketId)
                surveyId != null -> initApp(null, null, null, surveyId = surveyId)
                title != null -> initAppFromNotification(title = title, message = message ?: "")
                isDeeplink -> {
                    // Marked before the handler starts, so onPause can tell that resolution is
                    // still running.
                    handleDeeplinkInProgress = true
                    DeepLinkHandler.handleDeeplink(this, {
                        handleDeeplinkInProgress = false
                        initApp(it, null)
                    }, i)
                }
                else -> initApp(null, null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is not checked. After any return from the sign-in flow the dashboard
        // opens and the unverified-profile screen is pushed on top.
        if (1002 == requestCode) {

            transformFromSplash {
                navigator.navigateToDashboard()
                navigator.navigateToProfileNotVerified()
            }
        }
    }

    private fun initAppFromMplaLink(handleId: String){
        // Stored in prefs before the splash transition, and the callback reads it back from there,
        // not from the parameter.
        CityguidePrefs.setMplaHandleId( handleId)
        transformFromSplash {

            // The dashboard is created only when absent, so an activity that is already running
            // keeps its stack.
            if (navigator.isDashboardAdded().not()) {
                initDashboard()
            }

            val frag = navigator.geProfileFragment()
            // False when there is no profile fragment or no stored handle id. In that case a
            // screen that loads the card itself is opened.
            val succes = frag?.let {
                CityguidePrefs.getMplaHandleId()?.let {
                    frag.cardCreated(it)
                    true
                }
            } ?: false
            if (succes.not()) {
                navigator.navigateToProfileNotVerifiedLoadMplaCard()
            }
        }
    }

    private fun initAppFromNotification(title:String, message:String) {
        // A transient item built only from the notification text. guid -1 marks it as not coming
        // from the database.
        val ip = ItemFull().apply {
            guid = -1L
            this.title = title
            text = message
        }

        transformFromSplash {
            if (navigator.isDashboardAdded().not()) {
               navigator.navigateToDashboard()
            }

            // Handler() binds to the calling thread's looper. The detail screen is posted 50 ms
            // after the dashboard navigation and not in the same pass.
            Handler().postDelayed({

                navigator.navigateToDetail(ip)
            }, 50)
        }
    }

    /**
     * All start paths end here. It fetches config on IO, applies the version gate, ensures a push
     * token, then imports and opens the target. Both lambdas switch back to Main for the UI work.
     */
    protected open fun initApp(guid: Long?, url: String?, itemType: Int? = null, ticketId: String? = null, surveyId: String? = null) {
        System.out.println("XXXX initApp 1")
        val importer = CityguidePreparatorRepository()
        showSourceUrl(importer)
        System.out.println("XXXX initAfterImport 1")
        val initAfterImport = {
            GlobalScope.launch(Dispatchers.Main) {
                initAfterImport(guid, itemType, ticketId, surveyId, url)
            }
        }
        System.out.println("XXXX import 1")
        val import = {
            GlobalScope.launch(Dispatchers.Main) {
                importBody(importer, this@MainActivity, initAfterImport)
            }
        }
        GlobalScope.launch(Dispatchers.IO) {
            System.out.println("XXXX fetchAndActivate 1")

            try {
                // A failed fetch is printed and ignored. parseConfig then works with whatever
                // config is active.
                val task = RemoteConfig.config.fetchAndActivate()
                task.await()
            }
            catch (e: Exception){
                println(e.stackTrace)
            }
            println("XXXX fetchAndActivate 2")

            RemoteConfig.parseConfig()

            println("XXXXX minimalversion code ${RemoteConfig.minimalVersionCode}")
            println("XXXXX versionCode ${Platform.getAppVersionCode()}")

            // Example: with a minimal version of 120 and an installed version of 118, the update
            // dialog is shown and the import is skipped. The app still goes on to initAfterImport.
            if (RemoteConfig.minimalVersionCode > Platform.getAppVersionCode()) {
                //   jde o nucenou aktualizaci

                val texts = RemoteConfig.newVersionTexts()
                runOnUiThread {
                    PreparatorRepository.showUpdateDialog(this@MainActivity, texts.title, texts.text)
                }
                initAfterImport()

            } else {

                println("XXXXX fetchAndActivate minimalversion code ${RemoteConfig.minimalVersionCode}")


                // A stored instance token means the device is already registered, so the import
                // starts at once.
                if (CityguidePrefs.getInstanceIdToken() != null) {
                    import()
                } else {
                    // Without a stored token, the FCM token is fetched and registered with the
                    // backend before importing. Both the success path and the failure path end in
                    // import().
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        System.out.println("XXXX import 1")
                        if (task.isSuccessful) {
                            val token = task.result;

                            PushNotificationService.setIdToken(token);

                            val oldInstanceId = CityguidePrefs.getSyncInstanceIdToken()

                            GlobalScope.launch(Dispatchers.IO) {
                                try {
                                    // The OneSignal user id is sent as an empty string when no
                                    // device state or user id is available yet.
                                    val instanceId = OneSignal.getDeviceState()?.userId ?: ""
                                    val instanceName: String? = CityguidePrefs.getInstanceName()
                                    // execute() is synchronous, which is why this runs inside an
                                    // IO coroutine. Any exception is swallowed so that the import
                                    // still runs.
                                    val notifResponse = CityguideClient.notificationInstance.updateToken(
                                        NotificationUpdateReq(
                                            instanceId,
                                            token ?: "",
                                            oldInstanceId,
                                            instanceName
                                        )
                                    ).execute().body()
                                    notifResponse?.let {
                                        it.notifResponseBody?.deviceInfo?.id?.let {
                                            // The device id returned by the backend is stored as
                                            // the E id token, only when the response carries one.
                                            CityguidePrefs.setEIdToken(it)
                                        }
                                    }
                                    // Remembered so that the next registration can send this token
                                    // as the old instance id.
                                    CityguidePrefs.setSyncInstanceIdToken(token)
                                } catch (e: Exception) {
                                }
                                import()
                            }
                        } else if (task.isComplete) {
                            import()
                        }

                    }
                }
            }
        }
    }

    /**
     * Only set in dev or debug builds, and a new listener is created on each read. Example: 524288
     * of 2097152 bytes gives 25% and "(512 KB/2 MB)" on the splash text.
     */
    val importerProgressListener: ProgressListener?
        get() = if (DevPrefs.isDevOrDebug()) {
            ProgressListener { bytesRead, contentLength ->
                val done: Double = bytesRead.toDouble() / contentLength
                val percentage = (100 * done).toInt()
                val status = "$percentage% (${getFileSize(bytesRead)}/${getFileSize(contentLength)})"
                runOnUiThread {
                    textSplash.text = "${appContext.getString(R.string.splash_updating)} $status"
                }
            }
        } else {
            null
        }

    public fun handleXmlError( code: Int?, msg: String?) {
        // Blank messages are dropped. In release builds, or for a 404, the error is only logged
        // together with the last value LongConverter handled.
        if (msg.isNullOrBlank()) return
        if (!DevPrefs.isDevOrDebug() || code == 404) {
            Timber.i(LongConverter.lastConverted)
            Timber.e(msg)
        } else {
            // Dev and debug builds get a dialog with the last converted value and the message. The
            // OK button only dismisses it.
            AlertDialog.Builder(this)
                .setTitle(appContext.getString(R.string.xml_error))
                .setPositiveButton(appContext.getString(R.string.ok)) { dialog, which ->

                }
                .setMessage("${LongConverter.lastConverted}\n${msg}")
                .create().show()
        }
    }

    private fun showSourceUrl(importer: CityguidePreparatorRepository) {
        // Dev and debug only. It shows the content url once, falling back to defaultUrl when the
        // emitted value is blank.
        if (DevPrefs.isDevOrDebug()) {
            observeOnce(importer.updateContentUrlLiveData) {
                val sourceUrl = if (it.isNullOrBlank()) importer.defaultUrl else it
                runOnUiThread {
                    textSplashDebug.visible(true)
                    textSplashDebug.text = sourceUrl
                }
            }
        }
    }


    fun getFileSize(size: Long): String {
        // Zero or negative sizes print as "0" with no unit.
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // Number of whole 1024 steps in size, i.e. the floor of log base 1024. For 1536 this is 1,
        // so the result is 1536 / 1024 = 1.5, printed as "1.5 KB". The pattern allows at most one
        // decimal place.
        val digitGroups =
            (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / Math.pow(
                1024.0,
                digitGroups.toDouble()
            )
        ) + " " + units[digitGroups]
    }


    /**
     * The tutorial is marked as shown only after its screen has been navigated to inside the
     * splash transition.
     */
    fun initTutorial() {
        transformFromSplash {
            navigator.navigateToTutorial()
            CityguidePrefs.setTutorialShown()
        }
    }

    fun initDashboard() {
        // The beacon location permission is requested before the dashboard opens, only when
        // beacons are enabled.
        if(RC.hasBeacons){
            requestLocationPermissionForBeacons()
        }
        transformFromSplash {
            navigator.navigateToDashboard()
        }
    }

    /**
     * A Lottie view is shown only for LottieAnimation. An infinite one loops and hides the plain
     * bar. A finite one plays once with the plain bar visible.
     */
    fun prepareLoadingAnimation(){
        val splashLoadingAnimation = c.splashLoadingAnimation
        lottieProgressBar.visible(splashLoadingAnimation is LoadingAnimation.LottieAnimation)
        if(splashLoadingAnimation is LoadingAnimation.LottieAnimation){
            progressBarSplash.visible(splashLoadingAnimation.isInfinitive.not())
            lottieProgressBar.repeatCount =  if(splashLoadingAnimation.isInfinitive) LottieDrawable.INFINITE else 0
        }else{
            progressBarSplash.visible(true)
        }
    }

    fun transformFromSplash( doAfter: (() -> Unit)) {
        // Shared setup for every exit from the splash: theme, hidden progress layout, tab bar and
        // white background. It always runs before the caller's doAfter.
        val doBefore = {
            onActivityCreateSetTheme()
            progressLayout?.visible(false)
            prepareBottomNavigation()
            coordinator?.setBackgroundColor(Color.WHITE)
        }

        val splashLoadingAnimation = c.splashLoadingAnimation
        // For a finite Lottie animation, the UI is swapped at once if it has already finished.
        // Otherwise both steps are handed to a listener on the animation. Any other animation
        // swaps at once.
        if(splashLoadingAnimation is LoadingAnimation.LottieAnimation && splashLoadingAnimation.isInfinitive.not()){
            if (lottieProgressBar.progress == 1f) {
                doBefore()
                doAfter()
            } else {
                lottieProgressBar.addAnimatorListener(SplashAnimatorListener(doBefore, doAfter))
            }
        }else{
            doBefore()
            doAfter()
        }
    }

    /**
     * Compact, non-collapsing toolbar. The default colour setting overrides the colour passed in,
     * and the small image is shown only when imageRes is given.
     */
    @SuppressLint("RestrictedApi")
    fun showToolbar(@ColorInt color: Int = getThemeColor(appContext, R.attr.toolbarDefaultBackgroundColor),
                    title: String = "",
                    showBack: Boolean = false,
                    @ColorInt textColor: Int = getThemeColor(appContext, R.attr.toolbarDefaultTextColor),
                    disableCollapse: Boolean = true,
                    imageRes: Int? = null) {
        toolbar.visible(true)
        setSupportActionBar(toolbar)
        if (c.showToolbarDefaultColor) {
            toolbar?.setBackgroundColor(getThemeColor(appContext, R.attr.toolbarDefaultBackgroundColor))
        } else {
            toolbar?.setBackgroundColor(color)
        }
        toolbar?.title = title
        toolbar?.setTitleTextColor(textColor)
        imageRes?.let { toolbarImage.setImageResource(it) }
        toolbarImage.visible(imageRes != null)
        // Wrap-content heights and zero scroll flags undo showBigToolbar's fixed height and
        // collapse behaviour.
        toolbar.layoutParams.height = AppBarLayout.LayoutParams.WRAP_CONTENT
        toolbarImageView.visible(false)
        collapsingToolbarLayout.visible(true)
        (collapsingToolbarLayout?.layoutParams as? AppBarLayout.LayoutParams)?.height = AppBarLayout.LayoutParams.WRAP_CONTENT
        (collapsingToolbarLayout?.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags = 0
        collapsingToolbarLayout.isTitleEnabled = false
        // Collapsed without animation so the big image area never flashes into view.
        appBar.setExpanded(false, false)
    }

    /**
     * Total scroll range of the app bar, last set by the offset listener. It is saved and restored
     * with the instance state.
     */
    var scrollRange = -1
    /**
     * Tracks whether the collapsed title is currently shown, so the hide branch runs only once per
     * transition.
     */
    var isShow = true
    /**
     * Keeps the offset listener from being added more than once per activity instance.
     */
    var first = true
    /**
     * Title used by the big toolbar. It is saved across recreation and falls back to the app name.
     */
    var titleAppBar = ""

    override fun onSaveInstanceState(outState: Bundle){
        outState.putInt("scrollRange",scrollRange);
        outState.putString("BUNDLE_KEY_TITLE_TOOLBAR", titleAppBar);
        // Only written when a tab exists. onCreate relies on the key being present to skip the
        // splash setup.
        selectedItemId?.let{
            outState.putInt("TAB_BAR_INDEX", it);
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The defaults of -1 and an empty string match the initial field values when the bundle
        // lacks the keys.
        scrollRange = savedInstanceState.getInt("scrollRange",-1)
        titleAppBar = savedInstanceState.getString("BUNDLE_KEY_TITLE_TOOLBAR","")
    }

    @SuppressLint("RestrictedApi")
    fun showBigToolbar(@ColorInt color: Int = getThemeColor(appContext, R.attr.bigtoolbarDefaultBackgroundColor),
                       title: String = "",
                       showBack:Boolean = false,
                       heightPx: Int = getDp(200),
                       imageRes: Int? = null,
                       @ColorInt textColor: Int = getThemeColor(appContext, R.attr.bigtoolbarDefaultTextColor),
                       showExpandedTitle: Boolean = false,
                       smallToolbarImageRes: Int? = null,
                       bigImageTopMargin: Int = 0): CollapsingToolbarLayout {
        // A blank title falls back to the app name for both the toolbar and the collapsed title.
        titleAppBar = title.ifBlank { getString(R.string.app_name) }
        toolbarImage.visible(smallToolbarImageRes != null)
        smallToolbarImageRes?.let{ toolbarImage.setImageResource(it) }
        val tv = TypedValue()
        // Puts the big image below the action bar. For example, a 56dp bar at density 3 gives 168
        // px plus bigImageTopMargin.
        if (activityContext!!.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            val actionBarHeight =
                TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
            val layoutParams = toolbarImageView.layoutParams as CollapsingToolbarLayout.LayoutParams
            layoutParams.topMargin = actionBarHeight + bigImageTopMargin
            if(c.bigToolbarType == 2){
                val dp16 = getDp(16)
                // setMargins overwrites the top margin computed just above, so type 2 centres the
                // image with 16dp on every side.
                layoutParams.setMargins(dp16 , dp16  , dp16 ,dp16 )
                layoutParams.gravity = Gravity.CENTER
                toolbarImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            else{
                toolbarImageView.scaleType = ImageView.ScaleType.FIT_START
            }
            toolbarImageView.layoutParams = layoutParams
        }
        // The toolbar row itself is visible only for bigToolbarType 1.
        toolbar.visible(c.bigToolbarType == 1)
        if (c.toolbarType!=3){
            if(first && showExpandedTitle){
                // verticalOffset runs from 0 down to minus the total scroll range. With a range of
                // 400, an offset of -400 means fully collapsed: the title is set and the small
                // image hidden.
                appBar?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener{
                        appBarLayout, verticalOffset ->
                    run {
                        scrollRange = appBarLayout?.totalScrollRange ?: 0
                        collapsingToolbarLayout.importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_YES;
                        if (scrollRange + verticalOffset == 0) {
                            collapsingToolbarLayout.title = if (titleAppBar.isBlank()) getString(R.string.app_name) else titleAppBar ;
                            collapsingToolbarLayout.importantForAccessibility =
                                View.IMPORTANT_FOR_ACCESSIBILITY_YES;
                            toolbarImage.visible(false);
                            isShow = true;
                        } else if(isShow) {
                            collapsingToolbarLayout.title = " ";
                            collapsingToolbarLayout.importantForAccessibility =
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO;
                            isShow = false
                            toolbarImage.visible(true);
                        }
                    }
                });
                first = false;
            }

        } else{
            // Toolbar type 3 gets a fixed title and no offset listener.
            collapsingToolbarLayout.title = titleAppBar
        }

        collapsingToolbarLayout.isTitleEnabled = showExpandedTitle
        setSupportActionBar(toolbar)
        if (c.showToolbarDefaultColor) {
            toolbar?.setBackgroundColor(getThemeColor(appContext, R.attr.toolbarDefaultBackgroundColor))
        } else {
            toolbar?.setBackgroundColor(color)
        }
        toolbar?.title = titleAppBar
        toolbar?.setTitleTextColor(textColor)
        (collapsingToolbarLayout?.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags =
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        // setSupportActionBar just ran with toolbar, which is why supportActionBar is read with !!
        // here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(showBack)
        supportActionBar!!.setDisplayShowHomeEnabled(showBack)


        toolbarImageView.visible(imageRes != null)
        imageRes?.let {
            // In black-and-white style the drawable is tinted with the menu-item tint, not shown
            // as is.
            if (CityguidePrefs.getUseBWStyle()) {
                toolbarImageView.setImageDrawable(
                    getETDrawable(
                        appContext, it, getThemeColor(appContext, R.attr.bigtoolbarMenuItemTint)))
            } else {
                toolbarImageView.setImageResource(it)
            }
        }
        if (showExpandedTitle) {
            collapsingToolbarLayout.setExpandedTitleColor(textColor)
        } else {
            // A transparent colour hides the expanded title while keeping the collapsed one.
            collapsingToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT)
        }
        collapsingToolbarLayout?.visible(true)
        collapsingToolbarLayout.expandedTitleGravity = Gravity.LEFT
        if(c.toolbarType!=3) {
            collapsingToolbarLayout.setExpandedTitleMargin(
                getDp(18),
                0,
                getDp(16),
                0
            )
        } else{
            collapsingToolbarLayout.setExpandedTitleMargin(
                getDp(16),
                getDp(20),
                getDp(16),
                0
            )
        }
        collapsingToolbarLayout.setCollapsedTitleTextColor(textColor)
        collapsingToolbarLayout.setBackgroundColor(color)
        // The height defaults to 200dp. The app bar then expands with animation over a 56dp
        // toolbar.
        collapsingToolbarLayout.layoutParams.height = heightPx
        appBar.setExpanded(true, true)
        toolbar.layoutParams.height = getDp(56)
        return collapsingToolbarLayout
    }

    fun visibleProgressBar(visible: Boolean) {
        progressLayout?.visible(visible)
    }

    fun hideToolbar() {
        setSupportActionBar(null)
        collapsingToolbarLayout?.visible(false)
    }

    /**
     * The hide path only adds the layout-fullscreen flag, which lets content draw under the status
     * bar. Both paths keep the layout stable.
     */
    fun hideStatusBar(hide: Boolean) {
        if (hide) {
            this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow goes through the same fragment veto and double-press exit rules as
        // the system back key.
        onBackPressed()
        return true
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (navigator.getLastFragment() as? MapBoxMapFragment)?.permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions re-invokes the @AfterPermissionGranted method whose code matches when
        // the permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onRationaleAccepted(requestCode: Int) {

    }

    override fun onRationaleDenied(requestCode: Int) {
        // Code 1007 is the notification request. Remembering the cancel stops
        // requestNotificationPermission from asking again.
        if(requestCode == 1007){
            CityguidePrefs.setRationaleDialogCanceled()
        }
    }

    companion object {
        /**
         * Points to the most recently created activity. Reading it before any onCreate throws,
         * because it is lateinit.
         */
        lateinit var instance: MainActivity
    }

    @AfterPermissionGranted(1001)
    fun requestLocationPermissionForBeacons() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Nothing happens when the permission is already held. After a grant, the annotation calls
        // this method again under code 1001.
        if (!EasyPermissions.hasPermissions(this, *perms)) {
            EasyPermissions.requestPermissions(this,
                getString(R.string.location_rationale), 1001, *perms
            );
        }
    }

    @AfterPermissionGranted(1007)
    fun requestNotificationPermission() {
        // Below API 33 the array is empty, which hasPermissions treats as granted, so no request
        // is made.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            arrayOf<String>()
        }
        if (!EasyPermissions.hasPermissions(this, *perms) && !CityguidePrefs.getRationaleDialogCanceled()) {
            EasyPermissions.requestPermissions(this,
                getString(R.string.notification_rationale), 1007, *perms)
        }
    }

    @AfterPermissionGranted(1006)
    fun requestLocationPermissionForGeofencing(){
        // The caller is blocked until the geofencing body finishes on the IO dispatcher.
        runBlocking {
            withContext(Dispatchers.IO){
                requestLocationPermissionForGeofencingBody(this@MainActivity)
            }
        }

    }

    fun navigateToDetail(guid: Long? = null, url: String? = null) {
        // Like the other navigate helpers that go through transformFromSplash, the target opens
        // only after the splash has been swapped out.
        transformFromSplash(navigateToDetailCallback(guid, url, this))
    }

    fun navigateToSection(sec: SectionBrief) {
        transformFromSplash(navigateToSectionCallback(sec, this))
    }

    fun navigateToDefect(guid: Long) {
        val userId = CityguidePrefs.getInstanceIdFromToken()
        // Does nothing without a user id. Otherwise the ticket list is requested with it, and
        // every response from that request runs the defect callback.
        userId?.let {
            CityguideClient.getInstance().import( RC.oldTicketing.listUrl() + "?userId=${userId}")
                .observe(this, Observer { response ->
                    transformFromSplash(navigateToDefectCallback(response, guid, this))
                })
        }
    }

    fun navigateToTicket(id: String) {
        // Pushes directly onto the navigator without the splash transition. navigateToSurvey below
        // does the same.
        navigator.navigate(TicketDetailFragment.newInstance(id))
    }

    fun navigateToSurvey(id: String) {
        navigator.navigate(Survey2ListFragment.newInstance(id))
    }

    fun hideSystemUI() {
        // Immersive mode hides both bars, while the layout flags keep content sized as if they
        // were visible.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    fun showSystemUI() {
        // Keeps the same layout flags, so content does not jump when the bars return.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

    }

    fun handlePromo() {
        // A blank promo url disables the promo entirely.
        if (RC.promoUrl.isBlank()) return
        val userId = OneSignal.getDeviceState()?.userId
        userId?.let {
            handlePromoWithUserId(userId = it)
        } ?: run{
            // Without a OneSignal user id yet, the progress layout is shown and obs waits for one.
            progressLayout?.visible(true)
            OneSignal.addSubscriptionObserver(obs)
        }
    }

    @SuppressLint("CheckResult")
    private fun handlePromoWithUserId(userId: String){

        CityguideClient.getInstance().import(RC.promoUrl + "?id=${userId}").observe(this, Observer { resp ->
            System.out.println("XXXX handlePromo resp $resp")
            (resp as? ApiSuccessResponse)?.let {
                // Only successful responses are processed, on GlobalScope's default dispatcher.
                GlobalScope.launch { handlePromoWithUserIdBody(resp, this@MainActivity) }
            }
        })

    }

    // waits for a OneSignal user id, then loads the promo once
    val obs: OSSubscriptionObserver by lazy { OSSubscriptionObserver { changes ->
        changes?.to?.userId?.let{
            // Loads the promo with the first user id, then hides the progress and unregisters.
            handlePromoWithUserId(userId = it)
            progressLayout?.visible(false)
            // by lazy gives the same observer instance here, in handlePromo and in onDestroy, so
            // each removal matches the registration.
            OneSignal.removeSubscriptionObserver(this@MainActivity.obs)
        }
    } }

    fun onActivityCreateSetTheme() {
        if (CityguidePrefs.getUseBWStyle()) {
            // Applied to both the app context and the activity, because many lookups in this class
            // resolve theme attributes through appContext.
            appContext.setTheme(R.style.AppThemeBlackAndWhite)
            setTheme(R.style.AppThemeBlackAndWhite)
        } else {
            appContext.setTheme(R.style.AppTheme)
            setTheme(R.style.AppTheme)
        }
        // Resolved only after the theme switch, so the status bar takes the colorPrimaryDark of
        // the chosen style.
        window.statusBarColor = getThemeColor(
            appContext,
            R.attr.colorPrimaryDark
        )
    }

    fun restartApp(){
        val intent = this.getBaseContext().getPackageManager()
            .getLaunchIntentForPackage(this.getBaseContext().getPackageName());
        // !! throws if the package has no launch intent. CLEAR_TASK starts the new task without
        // the current activities.
        intent!!.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Kills the current process right after starting the launch intent. exitProcess follows as
        // well.
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }
}
