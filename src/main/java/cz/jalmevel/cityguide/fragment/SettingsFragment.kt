/*
 * Builds the settings screen as a list of widgets whose sections and their order come from the
 * configured settings categories. showData subscribes to the section record, the content update
 * URL and, when needed, the notification configuration, and each emission calls addAllToModel.
 * addAllToModel walks the categories, hands each key to a builder method that appends widgets to a
 * fresh model, and then diffs that model into the shared adapter. The builders attach click
 * handlers that navigate, start imports, clear data or open dialogs, and some of them read
 * sectionColor, which prepareNavigation sets.
 */
package cz.jalmevel.cityguide.fragment

import android.app.ActivityManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.config.OnBoardingPageType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.fragment.tutorial.TutorialFragment
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.repository.NotificationRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.utils.Platform
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_importer.data.PreparatorRepository
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.openAppNotificationSystemSettings
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Settings screen shown either bare or tied to a section record whose GUID arrives through the
 * fragment arguments.
 */
class SettingsFragment : SectionWidgetFragment() {

    /**
     * Sets sectionTitle and sectionColor, which later builders pass on to the notification
     * helpers; the toolbar, status bar and bottom navigation are changed only when the host is a
     * MainActivity, since as? skips any other activity.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        sectionTitle = appContext.getString(R.string.settings)
        sectionColor = appContext.getThemeColor(R.attr.primaryEtColor)
        (activity as? MainActivity)?.apply {
            showToolbar(sectionColor, sectionTitle, true)
            hideStatusBar(hide = false)
            handleBottomNavigation(value = true)
        }
    }

    companion object {
        const val SECTION_GUID = "SECTION_GUID"

        /**
         * When sectionGuid is null the key is never written, so showData and onCreateOptionsMenu
         * fall back to -1 and treat the screen as having no section.
         */
        fun newInstance(sectionGuid : Long? = null): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            if(sectionGuid != null) {
                args.putLong(SECTION_GUID, sectionGuid)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun showData() {

        // -1 stands for "no section" both when arguments are missing and when the key is absent.
        val guid = this.arguments?.getLong(SECTION_GUID, -1L) ?: -1L

        if (guid != -1L) {
            // The observer gets a pair whose first value is the loaded section and whose second is
            // the update URL.
            zip(
                DB.sectionDao().loadFullByGuid(guid),
                CityguidePreparatorRepository().updateContentUrlLiveData
            ).observe(
                this
            ) {
                val updateUrl = it.second

                val section = it.first
                // The first render runs without notification data, so the other categories appear
                // right away; a second render follows once the notification config has finished
                // loading.
                addAllToModel(updateUrl, section)

                // The notification config is fetched here only when the categories contain
                // "notifikace_fb"; toMap keeps the last value for a repeated key.
                if (c.settingsCategories.map.toMap().containsKey("notifikace_fb"))
                    NotificationRepository().notificationConfig().observeOnceWhenFinished(this) {
                        // If loading yields no data, the render without notifications is left in
                        // place.
                        if (it.data != null)
                            addAllToModel(updateUrl, section, it.data)
                    }
            }
        } else {
            // With no section, every update URL emission renders the list and then always requests
            // the notification config for a second render.
            CityguidePreparatorRepository().updateContentUrlLiveData.observe(
                this
            ) { updateUrl ->
                addAllToModel(updateUrl)

                NotificationRepository().notificationConfig().observeOnceWhenFinished(this) {
                    if (it.data != null)
                        addAllToModel(updateUrl, notifications = it.data)
                }
            }
        }
    }

    /**
     * The casts below can check only the raw Map or Notifications type at runtime, not the generic
     * arguments; a value of a different type becomes null, and each builder then handles null in
     * its own way.
     */
    @Suppress("UNCHECKED_CAST")
    fun addAllToModel(updateUrl: String?, section: SectionFull? = null, notifications: NotifBody? = null) {
        val model = MyDynamicWidgetListModel()

        c.settingsCategories.map.forEach {
            val key = it.first
            val values = it.second

            when (key) {
                "notifikace" -> addNotifications(
                    model,
                    values as? Map<String, String>
                )
                "notifikace_new" -> addNotificationsNew(
                    model,
                    w.adapter,
                    values as? Notifications
                )
                "notifikace_new2" -> addNotificationsNew2(
                    model,
                    w.adapter,
                    values as? Notifications
                )
                "notifikace_fb" -> addNotificationsFB(
                    model,
                    w.adapter,
                    notifications
                )
                "verze" -> addVersion(
                    model,
                    updateUrl
                )
                "aplikace" -> addApplication(
                    model,
                    section
                )
                "debug" -> addDebugButton(
                    model,
                    updateUrl
                )
                "cleandb" -> addCleanDbButton(
                    model
                )
                "notifikace_pisek" -> addNotificationsPisek(
                    model,
                    values as? Map<String, String>
                )
                "promo" -> addPromo(
                    model
                )
                "ticketingProfi" -> {
                    // Hidden entry shown as a bold centred dash; it opens the professional
                    // ticketing login after repeated taps.
                    val textWidget = TextWidget("-")
                    textWidget.text = "-"
                    textWidget.setGravity(Gravity.CENTER)
                    textWidget.textSize = getDp(18f)
                    textWidget.setTypeface(Typeface.BOLD)
                    textWidget.setOnClickListener {
                        // Taps 1 to 5 raise the counter to 5, and the sixth makes it 6, which is
                        // greater than 5, so it resets to 0 and navigates.
                        clickedProfi++
                        if(clickedProfi > 5) {
                            clickedProfi = 0
                            navigator?.navigate(TicketProfiLoginFragment.newInstance())
                        }
                    }
                    model.add(textWidget)
                }
            }
        }

        // When the adapter is null the model is built but nothing is shown.
        w.adapter?.updateDataUsingDiff(model)
    }

    /**
     * Kept on the fragment, not in the model, so the tap count survives the second render that
     * showData triggers.
     */
    var clickedProfi = 0

    private fun addNotificationsPisek(
        model: MyDynamicWidgetListModel,
        values: Map<String, String>?
    ) {
    }

    /**
     * The title is added even when no activity is attached; the notification rows are added only
     * when one is.
     */
    private fun addNotifications(model: MyDynamicWidgetListModel, values: Map<String, String>?) {
        model.add(W.settingsTitleWidget(appContext.getString(R.string.notifications)))

        activity?.let {
            NotificationUtils.addNotifications(model, values, it, sectionColor)
        }
    }

    private fun addNotificationsFB(
        model: MyDynamicWidgetListModel,
        adapter: MyDynamicWidgetRecyclerAdapter?,
        values: NotifBody?
    ) {
        // The return inside let leaves the whole method, so with no notification body not even the
        // title is added, which is the case on the first render.
        activity?.let { act ->
            val notification = values ?: return

            model.add(W.settingsTitleWidget(appContext.getString(R.string.notifications)))

            // When the system blocks this app's notifications, a hint and a button to the system
            // notification settings replace the per-topic switches.
            if(!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
                model.add(W.baseTextWidget("Nemáte povolené notifikace v nastavení aplikace."))
                model.add(W.roundedButton("Nastavení notifikací") {
                    context?.openAppNotificationSystemSettings()
                })
            } else {
                NotificationUtils.addNotificationsFB(model, adapter, notification, act, sectionColor)
            }
        }
    }

    private fun addNotificationsNew(
        model: MyDynamicWidgetListModel,
        adapter: MyDynamicWidgetRecyclerAdapter?,
        values: Notifications?
    ) {
        // Same non-local return: null notifications add nothing.
        activity?.let { act ->
            val notifications = values ?: return

            NotificationUtils.addNotificationsNew(model, adapter, notifications, act, sectionColor)
        }
    }

    private fun addNotificationsNew2(
        model: MyDynamicWidgetListModel,
        adapter: MyDynamicWidgetRecyclerAdapter?,
        values: Notifications?
    ) {
        activity?.let { act ->
            val notifications = values ?: return

            NotificationUtils.addNotificationsNew2(model, adapter, notifications, act, sectionColor)
        }
    }

    /**
     * Adds nothing until an update URL is known; the widget shows version data derived from that
     * URL.
     */
    private fun addVersion(model: MyDynamicWidgetListModel, preparatorUpdateUrl: String?) {
        preparatorUpdateUrl?.let { url ->
            val textWidget = W.versionWidget(preparatorUpdateUrl)

            textWidget.setOnClickListener {
                // Tapping opens the developer dialog with the database version name that
                // Platform.getDatabaseVersionName reads from the URL.
                navigator?.navigateToDevDialogFragment(
                    versionDevModeDelegate(this),
                    Platform.getDatabaseVersionName(url),
                    preparatorUpdateUrl, activity as? MainActivity
                )
            }

            model.add(textWidget)
        }
    }

    private fun addPromo(model: MyDynamicWidgetListModel) {
        // TODO runBlocking
        runBlocking {
            // runBlocking makes the current thread wait until loadPromo returns, so the promo
            // widgets are in the model before the remaining categories are added.
            loadPromo(model, this@SettingsFragment)
        }
    }

    private fun addApplication(model: MyDynamicWidgetListModel, section: SectionFull? = null) {
        model.add(W.settingsTitleWidget(appContext.getString(R.string.application)))


        // The colour change button exists only when RC.hacColorSwitch is set.
        if(RC.hacColorSwitch) {
            model.add(W.roundedButton("Změna barvy") {
                navigator?.let {
                    val fragmentNavigator = it
                    val fragmentManager = fragmentNavigator.fragmentManager
                    val currentFrag = fragmentManager.findFragmentById(fragmentNavigator.containerId)
                    // takeIf gives null when the tutorial is already the fragment in the
                    // container, so repeated taps do not stack copies.
                    fragmentManager.takeIf { currentFrag?.javaClass != TutorialFragment::class.java }
                        ?.let { manager ->
                            val transaction = manager.beginTransaction()
                            // Title and text come from the first onboarding page of type COLORS;
                            // both are null when no such page exists.
                            transaction.replace(
                                fragmentNavigator.containerId,
                                TutorialFragment.newInstance(
                                    title = c.onBoardingPages?.firstOrNull { it?.type == OnBoardingPageType.COLORS }?.title,
                                    text = c.onBoardingPages?.firstOrNull { it?.type == OnBoardingPageType.COLORS }?.text,
                                    imageResName = null,
                                    onBoardingPageType = OnBoardingPageType.COLORS
                                )
                            )
                            // Added to the back stack so that Back returns to settings.
                            transaction.addToBackStack(null)
                            transaction.commit()
                        }
                }
            })
        }

        // CityGuide:
        // Položky pro tlačítka
        section?.items?.forEach { item ->
            model.add(W.roundedButton(item.title ?: "") {
                // Each item of the section becomes a button labelled with its title, or an empty
                // label when the title is null, and opens that item's detail.
                navigator?.navigateToDetail(item)
            })
        }

        // CityGuide:
        // Přesunout do PreparatorRepositor.import(...) "success"
        if(c.allowEditDashboard) {
            // Shown only when c.allowEditDashboard is set.
            model.add(
                W.roundedButton(appContext.getString(R.string.edit_dashboard_title)) {
                    navigator?.navigate(
                        DashboardEditFragment.newInstance()
                    )
                })
        }

        // Does nothing without an attached activity. When offline it shows a toast and returns
        // before the loading view appears. Otherwise it shows the loading view and starts the
        // import with the finished and failed callbacks.
        model.add(W.roundedButton(appContext.getString(R.string.update)) {
            activity ?: return@roundedButton

            if (!NetworkUtils.isOnline()) {
                Toast.makeText(
                    appContext,
                    getString(R.string.no_internet_update),
                    Toast.LENGTH_SHORT
                ).show()
                return@roundedButton
            }

            w.showLoading()

            val preparator: PreparatorRepository<CityguidePreparatorResponse> =
                CityguidePreparatorRepository()
            preparator.import(requireActivity(), importFinished(this), importFailed)
        })

        // A 10 dp spacer closes the application section.
        model.add(SpaceWidget().apply {
            setHeightPx(getDp(10))
        })
    }

    /**
     * Adds an info menu item only for a section that has a control of type INFO_DIALOG, using the
     * first such control; the section is read once through observeOnce.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val guid = this.arguments?.getLong(SECTION_GUID, -1L) ?: -1L
        if (guid != -1L) {
            DB.sectionDao().loadFullByGuid(guid).observeOnce { section: SectionFull? ->
                section?.controls?.firstOrNull {
                    it.type == ControlType.INFO_DIALOG.value
                }?.let { infoDialog ->
                    createMenuItem(
                        "info",
                        Icon("assets://info", appContext.getThemeColor(R.attr.colorPrimary)).drawable,
                        "info") {
                        infoDialog.showInfoDialog(this)
                    }
                }
            }
        }
    }

    /**
     * Shows a toast and the loading view, then runs cleanDatabase on the Default dispatcher.
     * GlobalScope ties the work to no lifecycle, so it keeps running after the fragment's view is
     * destroyed.
     */
    private fun addCleanDbButton(model: MyDynamicWidgetListModel) {
        model.add(W.roundedButton(appContext.getString(R.string.clear_database)) {
            Toast.makeText(
                appContext,
                appContext.getString(R.string.database_gonna_be_cleared),
                Toast.LENGTH_SHORT
            ).show()

            w.showLoading()

            GlobalScope.launch(Dispatchers.Default) {
                cleanDatabase(this@SettingsFragment)
            }
        })
    }

    private fun addDebugButton(model: MyDynamicWidgetListModel, updateUrl: String?) {
        // Returns before adding anything, including the title, unless DevPrefs.isDevOrDebug() is
        // true.
        if (!DevPrefs.isDevOrDebug()) return

        model.add(W.settingsTitleWidget(appContext.getString(R.string.debug)))

        model.add(W.roundedButton(appContext.getString(R.string.clear_app_data)) {
            // clearApplicationUserData wipes all of this app's data; when the cast yields null
            // nothing happens.
            val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            am?.clearApplicationUserData()
        })

        // The XML import button exists only when debug URLs are configured and an activity is
        // attached while the list is built.
        if (c.importDebugUrls.isNotEmpty()) {
            activity?.let {
                model.add(W.roundedButton(appContext.getString(R.string.import_xml)) {
                    // The dialog list holds the configured URLs, then the saved test URLs, then an
                    // "add new" entry as its last item. For example, 2 configured and 1 saved URL
                    // give a size of 4: index 3 opens the edit dialog and indexes 0 to 2 import
                    // that URL.
                    val mlist = ArrayList<String>()
                    mlist.addAll(c.importDebugUrls)
                    mlist.addAll(CityguidePrefs.testXmlUrls)
                    mlist.add(appContext.getString(R.string.add_new_xml))

                    val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())

                    builder.setItems(mlist.toTypedArray()) { dialog, which ->
                        if (which == mlist.size - 1) {
                            showEditDialog()
                        } else {
                            w.showLoading()

                            val url = mlist[which]

                            Toast.makeText(
                                appContext,
                                appContext.getString(R.string.database_gonna_be_cleared),
                                Toast.LENGTH_SHORT
                            ).show()

                            GlobalScope.launch(Dispatchers.Default) {
                                importDebugUrl(url, this@SettingsFragment)
                            }
                        }
                    }
                    builder.show()
                })
            }
        }

        // Shows the clearing toast and runs importFromTest on the Default dispatcher; no loading
        // view is shown here.
        model.add(W.roundedButton("Importovat z testu") {
            Toast.makeText(
                appContext,
                appContext.getString(R.string.database_gonna_be_cleared),
                Toast.LENGTH_SHORT
            ).show()

            GlobalScope.launch(Dispatchers.Default) {
                importFromTest(this@SettingsFragment)
            }
        })

        model.add(W.roundedButton("Test certifikatu") {
            // Runs certificateTest on the main dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                certificateTest(this@SettingsFragment)
            }
        })

        model.add(W.roundedButton(appContext.getString(R.string.update_from_test)) {
            // Without an update URL it only shows a toast.
            if(updateUrl == null) {
                Toast.makeText(
                    appContext, "updateUrl = null",
                    Toast.LENGTH_SHORT
                ).show()
                return@roundedButton
            }
            // replace changes every occurrence, so a path such as a/diff/1 becomes a/test/diff/1.
            val string = updateUrl.replace("diff", "test/diff")
            GlobalScope.launch(Dispatchers.Main) { updateFromTestUrl(string, this@SettingsFragment) }
        })

        model.add(W.roundedButton(appContext.getString(R.string.look_through_icons)) {
            navigator?.navigateToDebugIcon()
        })

        model.add(W.roundedButton(appContext.getString(R.string.show_intro)) {
            navigator?.navigateToTutorial()
        })

        model.add(W.roundedButton(appContext.getString(R.string.logger_fragment_title)) {
            navigator?.navigateToLogger()
        })
    }

    /**
     * Asks for a new XML source, prefilled with c.preparatorUrl. OK saves it through
     * CityguidePrefs.addTestXmlUrl, and the import list in addDebugButton reads the saved URLs the
     * next time it opens. Cancel does nothing.
     */
    fun showEditDialog() {
        val builder = AlertDialog.Builder(requireActivity())

        builder.setTitle(appContext.getString(R.string.new_source))
        builder.setMessage(appContext.getString(R.string.new_source_target))

        val input = EditText(requireActivity())
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        input.layoutParams = lp
        input.setText(c.preparatorUrl)
        builder.setView(input)

        builder.apply {
            setPositiveButton(appContext.getString(R.string.ok)) { dialog, which ->
                val source = input.text.toString()
                CityguidePrefs.addTestXmlUrl(source)

                val message = appContext.getString(R.string.xml_source_STRING_ARG_added, source)
                // The message includes the entered source as its string argument.
                builder.toast(message)
            }
        }
        builder.apply {
            setNegativeButton(appContext.getString(R.string.cancel)) { dialog, which -> }
        }.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
