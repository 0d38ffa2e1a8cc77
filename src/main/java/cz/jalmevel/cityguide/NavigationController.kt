/*
 * Routes screen changes through one FragmentManager and one container view, both supplied by
 * FragmentNavigator as fragmentManager and containerId. Most navigate methods read the fragment
 * now in the container. They skip when it already has the target class, and otherwise replace it
 * and push the change on the back stack, so Back returns to the previous screen. URL navigation
 * goes through SchemeHandler: an unparsable URL opens in a Chrome tab or a leave-app dialog, while
 * a parsed one may raise a leave dialog, be handled as a special, or open a section fragment.
 * Dialogs are shown under fixed tags, and an existing tag either blocks a second copy or gets
 * dismissed and replaced. Tab and tutorial navigation clear the back stack first, so their screen
 * becomes the only one.
 */
package cz.jalmevel.cityguide

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.onesignal.OneSignal

import cz.jalmevel.cityguide.config.RemoteConfig
import cz.jalmevel.cityguide.config.getConfigVersion
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.fragment.BookingFragment
import cz.jalmevel.cityguide.fragment.DebugIconFragment
import cz.jalmevel.cityguide.fragment.DefectsFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.fragment.ErrorFragment
import cz.jalmevel.cityguide.fragment.FilterFragment
import cz.jalmevel.cityguide.fragment.FilterFromToFragment
import cz.jalmevel.cityguide.fragment.IMpRefreshDelegate
import cz.jalmevel.cityguide.fragment.IRefreshDelegate
import cz.jalmevel.cityguide.fragment.ISettingsLocalizedNotifDialogFragment
import cz.jalmevel.cityguide.fragment.LeaveAppDialogFragment
import cz.jalmevel.cityguide.fragment.LeaveExternalAppDialogFragment
import cz.jalmevel.cityguide.fragment.ListFragmentSimpleMHD
import cz.jalmevel.cityguide.fragment.LoggerFragment
import cz.jalmevel.cityguide.fragment.MpRatingDialogFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.RatingDialogFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragmentOld
import cz.jalmevel.cityguide.fragment.SectionViewPagerFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.SettingsLocalizedNotifDialogFragment
import cz.jalmevel.cityguide.fragment.SurveyDetailFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.fragment.tutorial.TutorialTabFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.Platform
import cz.jalmevel.cityguide.utils.PushNotificationService
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.fragments.DevDialogFragment
import cz.jalmevel.et_kutils.fragments.IDevModeDelegate
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.widgetBase.widgets.ButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

import java.util.Locale

open class NavigationController(fragmentManager: FragmentManager, containerId: Int) :
    FragmentNavigator(containerId, fragmentManager) {

    /**
     * The transaction is begun only when the container's fragment is not exactly of class
     * BaseFragment. An empty container gives a null class, which also passes. When the check
     * fails, transaction stays null and nothing is committed.
     */
    fun navigate(fragment: BaseFragment) {
        val transaction = if(fragmentManager.findFragmentById(containerId)?.javaClass!=BaseFragment::class.java){
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let{
            it.replace(containerId, fragment)
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * Wraps a bare URL in a SectionBrief so it takes the same routing as a section link, with the
     * default leave-dialog setting.
     */
    fun navigate(url: String?) {
        navigate(SectionBrief().apply { this.url = url })
    }

    /**
     * A parse failure ends the call. A non-null URL then either goes to the leave-app dialog (when
     * withLeaveDialog is set) or opens in a Chrome tab tinted with the theme's primaryEtColor; a
     * null swc or a null URL does nothing. The default for withLeaveDialog is evaluated anew at
     * each call.
     */
    open fun navigate(swc: SectionBrief?, withLeaveDialog: Boolean = RC.hasLeaveAppDialog) {
        val parsedUrl = try{
            SchemeHandler.parseUrl(swc?.url)
        }catch (e: Exception){
            swc?.let { section ->
                if(section.url!=null){
                    if(withLeaveDialog){
                        navigateWithLeaveAppDialog(swc)
                    } else {
                        ChromeTabUtils.launch(
                            section.url!!,
                            appContext.getThemeColor(R.attr.primaryEtColor)
                        )
                    }
                }
            }
            return
        }
        // For a parsed URL the leave dialog is checked first. Next, handleSpecials may act on the
        // URL itself, and only when it returns false is a section fragment pushed.
        if (withLeaveDialog && SchemeHandler.shouldShowLeaveDialog(parsedUrl)) {
            navigateWithLeaveAppDialog(swc)
        } else if (!SchemeHandler.handleSpecials(parsedUrl, this)) {
            if (fragmentManager.findFragmentById(containerId)?.javaClass != Fragment::class.java) {
                fragmentManager.beginTransaction().let { transaction ->
                    val section = SchemeHandler.getSectionFragment(swc, parsedUrl)
                    // A null section abandons the transaction already begun without committing it,
                    // so the screen stays as it is.
                    if(section==null){
                        return
                    }
                    transaction.replace(containerId, section)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }
        }
    }

    fun navigateToDashboard(context: Context = appContext) {
        // The fragment class comes from the dashboard_default_class string through getFragmentX. A
        // fragment that is found gets a fresh Bundle with TOOLBAR_DONT_SHOW_BACK set to true,
        // replacing any arguments it had.
        var frag = context.getFragmentX(R.string.dashboard_default_class)
        frag?.let {
            val args = Bundle()
            args.putBoolean(TOOLBAR_DONT_SHOW_BACK, true)
            it.arguments = args
        }
        if(frag==null){
            // When no dashboard fragment could be made, ErrorFragment fills the container instead,
            // so the transaction always has a fragment to add.
            frag = ErrorFragment.newInstance()
        }
        val transaction =
        fragmentManager.beginTransaction()

        // The back-stack entry is named "Dashboard" and the fragment is tagged "Dashboard", which
        // is the tag isDashboardAdded looks for. commitAllowingStateLoss lets this run even after
        // the activity has saved its state, at the cost of the change being lost if that state is
        // restored.
        transaction.addToBackStack("Dashboard")
        transaction.replace(R.id.container, frag, "Dashboard")
        transaction.commitAllowingStateLoss()
    }

    fun navigateToTabFragment(fragment: Fragment) {
        // Switching to a tab that is already shown (same class) does nothing. Otherwise the back
        // stack is cleared and the tab replaces the container without a back-stack entry, so it
        // becomes the bottom screen.
        if (fragmentManager.findFragmentById(containerId)?.javaClass != fragment.javaClass) {
            fragmentManager.let{ fmReceiver ->
                clearStack(fmReceiver)
                fmReceiver.beginTransaction().let { transaction ->
                    transaction.replace(containerId, fragment)
                    transaction.commit()
                }
            }
        }
    }

    /**
     * Follows the same pattern as navigateToTabFragment, but the transaction is begun on the
     * manager that clearStack returns, and nothing happens when it returns null.
     */
    fun navigateToTutorial() {
        if (fragmentManager.findFragmentById(containerId)?.javaClass != TutorialTabFragment::class.java) {
            fragmentManager.let{ fmReceiver ->
                clearStack(fmReceiver)?.let { mutableFm ->
                    mutableFm.beginTransaction().let { transaction ->
                        transaction.replace(containerId, TutorialTabFragment::class.java.newInstance())
                        transaction.commit()
                    }
                }
            }
        }
    }

    fun navigateToDefects2() {
        // Same guard-then-push pattern as navigate(fragment), keyed on DefectsFragment, so a
        // repeated call while the list is shown does nothing.
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != DefectsFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, DefectsFragment())
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToDefect2(defect: Defect) {
        // The guard is keyed on the class only. While any DefectsFragment is in the container the
        // call does nothing, whatever defect is passed.
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != DefectsFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, DefectsFragment.newInstance(defect))
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToSettings() {
        // Settings, video, profile, debug icon, editor, departures, bookings and logger below all
        // follow this guard: push a new instance unless the container already holds that class.
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != SettingsFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, SettingsFragment())
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToVideo() {
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != VideoFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, VideoFragment())
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToProfileNotVerified() {
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != ProfileFragmentEmailNotVerified::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, ProfileFragmentEmailNotVerified())
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToProfileNotVerifiedLoadMplaCard() {
        // Shares the ProfileFragmentEmailNotVerified guard with navigateToProfileNotVerified, so
        // while either variant is shown, neither one is pushed. Only the fragment construction
        // differs.
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != ProfileFragmentEmailNotVerified::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, ProfileFragmentEmailNotVerified.newInstanceShouldLoadNewMplaCard())
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToDebugIcon() {
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != DebugIconFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, DebugIconFragment())
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToEditorItemFragment(item: EditorItem, categories: HashMap<String, String>?) {
        // Both editor overloads share the EditorItemFragment guard, so calling either one from
        // inside the editor does nothing. This one passes an EditorItem, the next one an item type
        // and a section slug.
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != EditorItemFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, EditorItemFragment.newInstance(item, categories))
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToEditorItemFragment(itemType: ItemType, sectionSlug: String, categories: HashMap<String, String>?) {
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != EditorItemFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, EditorItemFragment.newInstance(itemType, sectionSlug, categories))
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToDeparts(item: ItemFull) {
        // Guarded by class only. With a ListFragmentSimpleMHD already shown, a different item is
        // not opened.
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != ListFragmentSimpleMHD::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, ListFragmentSimpleMHD.newInstance(item))
            it.addToBackStack(null)
            it.commit()
        }
    }

    fun navigateToBookings(item: ItemFull) {
        // Guarded the same way on BookingFragment, whatever item is passed.
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != BookingFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, BookingFragment.newInstance(item))
            it.addToBackStack(null)
            it.commit()
        }
    }

    open fun navigateToSectionMapFragment(items: ArrayList<ItemFull>? = null, itemGuids: ArrayList<Long>? = null, sectionTitle: String, sectionColor: Int? = null, path: String? = null) {
        // Always pushes, with no same-class guard, so repeated calls stack several map screens.
        // Which of the two map fragments is created depends on c.useOldMapComponent. Both get the
        // same data and the tag "SectionMapFragment", and the commit is allowed after the state
        // has been saved.
        fragmentManager.beginTransaction().let {
            it.addToBackStack(null)
            it.replace(
                R.id.container,
                if(c.useOldMapComponent) SectionMapFragmentOld.newInstance(items, itemGuids, sectionTitle, sectionColor, path = path)
                else SectionMapFragment.newInstance(items, itemGuids, sectionTitle = sectionTitle, sectionColor = sectionColor, path = path),
                "SectionMapFragment"
            )
            it.commitAllowingStateLoss()
        }
    }

    fun navigateToSurveyDetailPribram(guid: Long) {
        // Always pushes a SurveyDetailFragment tinted with the theme's primaryEtColor, even when
        // an identical screen is already shown.
        fragmentManager.beginTransaction().let {
            it.addToBackStack(null)
            it.replace(
                R.id.container,
                SurveyDetailFragment.newInstance(
                    guid,
                    appContext.getThemeColor(R.attr.primaryEtColor)
                ),
                "SurveyDetailFragment"
            )
            it.commitAllowingStateLoss()
        }
    }

    open fun navigateToSectionViewPager(itemGuid: Long, section: SectionFull) {
        // Always pushes a pager for the section, opened at itemGuid, committed with state loss
        // allowed like the map and detail screens.
        fragmentManager.beginTransaction().let {
            it.addToBackStack(null)
            it.replace(
                R.id.container,
                SectionViewPagerFragment.newInstance(section, itemGuid),
                "SectionViewPagerFragment"
            )
            it.commitAllowingStateLoss()
        }
    }

    open fun navigateToDetail(item: ItemFull? = null, itemGuid: Long? = null, sectionColor: Int? = null, sharable: Boolean? = null) {
        // Without a sectionColor, the theme's defaultSectionColor attribute is resolved, so
        // DetailFragment always receives a color. item and itemGuid are passed on as given, both
        // possibly null.
        fragmentManager.beginTransaction().let {
            it.addToBackStack(null)
            it.replace(
                R.id.container,
                DetailFragment.newInstance(item, itemGuid, sectionColor?:appContext.getThemeColor(R.attr.defaultSectionColor), sharable),
                "DetailFragment"
            )
            it.commitAllowingStateLoss()
        }
    }

    fun getLastFragment(): BaseFragment? {
        // Reads R.id.container and returns its fragment only when it is a BaseFragment. An empty
        // container or any other Fragment type gives null.
        val lastFrag = fragmentManager.findFragmentById(R.id.container)
        return if (lastFrag is BaseFragment) {
            lastFrag
        }else {
            null
        }
    }

    fun navigateWithLeaveAppDialog(section: SectionBrief?) {
        // At most one leave dialog exists at a time, and a call while one is tagged "leave_dialog"
        // is dropped. DialogFragment.show with a transaction adds and commits it.
        if(fragmentManager.findFragmentByTag("leave_dialog") == null){
            val ldf = LeaveAppDialogFragment.newInstance(section)
            ldf.show(fragmentManager.beginTransaction(), "leave_dialog")
        }
    }

    fun navigateWithExternalAppLeaveDialog(func: () -> Unit) {
        // func is handed to the dialog and is never called by this controller. A second request
        // while "external_leave_dialog" exists is dropped.
        if(fragmentManager.findFragmentByTag("external_leave_dialog") == null){
            val ldf = LeaveExternalAppDialogFragment.newInstance(func)
            ldf.show(fragmentManager.beginTransaction(), "external_leave_dialog")
        }
    }

    fun navigateToRatingDialogFragment(etguid: String, iRefreshDelegate: IRefreshDelegate) {
        val ft: FragmentTransaction = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("rating_dialog")
        // With a dialog already tagged "rating_dialog", the call returns and the new
        // iRefreshDelegate is not attached to the open dialog.
        if (prev != null) {
            return
        }

        // Create and show the dialog.
        val newFragment = RatingDialogFragment.newInstance(etguid, iRefreshDelegate)
        newFragment.show(ft, "rating_dialog")
    }

    fun navigateToMpRatingDialogFragment(id: Long, iRefreshDelegate: IMpRefreshDelegate) {
        val ft: FragmentTransaction = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("mp_rating_dialog")
        // Same single-instance rule as the rating dialog, under the separate tag
        // "mp_rating_dialog", so both dialogs can be open together.
        if (prev != null) {
            return
        }

        // Create and show the dialog.
        val newFragment = MpRatingDialogFragment.newInstance(id, iRefreshDelegate)
        newFragment.show(ft, "mp_rating_dialog")
    }

    fun navigateSettingsLocalizedNotifDialogFragment(delegate: ISettingsLocalizedNotifDialogFragment) {
        val ft: FragmentTransaction = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("notif_dialog")
        if (prev != null) {
            return
        }

        // Create and show the dialog.
        val newFragment = SettingsLocalizedNotifDialogFragment.newInstance()
        // The delegate is set on the instance before show rather than passed to newInstance.
        newFragment.setDelegate(delegate)
        newFragment.show(ft, "notif_dialog")
    }

    fun navigateToDevDialogFragment(iDevModeDelegate: IDevModeDelegate, importerVersion: String, importerUrl: String, activity: MainActivity? = null) {
        // Unlike the other dialogs, an existing "debug_dialog" is dismissed and replaced, which
        // lets the name editor below reopen it with fresh values. The cast throws if a fragment of
        // another type holds that tag.
        val ft: FragmentTransaction = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag("debug_dialog")
        if (prev != null) {
            val df = prev as DevDialogFragment
            df.dismiss()
        }

        // Create and show the dialog.
        val message = "Verze: ${Platform.getAppVersionName()} (${Platform.getAppVersionCode()})\nAndroid SDK: ${Build.VERSION.SDK_INT}\nModel: ${Build.MODEL}\nHardware: ${Build.HARDWARE}\nRoom DB: 84\nImporter DB: $importerVersion\nRemote Config: ${RemoteConfig.getConfigVersion()}"

        // The copyable text is the displayed info plus the OneSignal user id. The template prints
        // "null" when the device state or the id is missing.
        val messageToSend = "$message\nOneSignalUserId: ${OneSignal.getDeviceState()?.userId}"

        // The info text widgets all use zero padding on every side, so they sit flush inside the
        // dialog.
        val messageWidget = TextWidget().apply {
            this.text = message
            this.paddingTopPx = 0
            this.paddingBottomPx = 0
            this.paddingLeftPx = 0
            this.paddingRightPx = 0
        }
        val nameWidget = TextWidget().apply {
            // Shows "-" when no instance name has been stored yet.
            this.text = "Název zařízení: ${CityguidePrefs.instanceName?:"-"}"
            this.paddingTopPx = 0
            this.paddingBottomPx = 0
            this.paddingLeftPx = 0
            this.paddingRightPx = 0
            // Lets the device name be edited; the dialog is reopened after saving
            this.onClickListener = View.OnClickListener {
                // The tap does nothing when no activity was passed, because the EditText and the
                // AlertDialog are built on that activity.
                activity?.let { mainActivity ->
                    val edit = EditText(mainActivity).apply {
                        this.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        this.setPadding(24.dp, 16.dp, 24.dp, 16.dp)
                        this.setText(CityguidePrefs.instanceName)
                    }
                    val builder  = AlertDialog.Builder(mainActivity).apply {
                        this.setTitle("Zadejte název")
                        this.setView(edit)
                        this.setPositiveButton(
                            appContext.getString(R.string.ok)
                        ) { dialogInterface, i ->
                            CityguidePrefs.instanceName = edit.text.toString()
                            // After the name is saved, callUpdate(true) runs and this method calls
                            // itself with the same arguments. That dismisses the old dialog under
                            // the same tag and shows the new name.
                            PushNotificationService.callUpdate(true)
                            navigateToDevDialogFragment(iDevModeDelegate, importerVersion, importerUrl, activity)
                        }
                        this.setNegativeButton(
                            appContext.getString(R.string.cancel)
                        ) { _, _ -> }
                    }
                    builder.show()
                    // Focus is requested after show, once the edit field is attached to the
                    // dialog.
                    edit.requestFocus()
                }
            }
        }
        // The widgets reach DevDialogFragment as two lists, localized and notLocalized, each in
        // the order given here.
        val localized : ArrayList<MyDynamicWidget<*>> = arrayListOf(
            messageWidget,
            nameWidget
        )

        val urlWidget = TextWidget().apply {
            this.text = "Importer URL: $importerUrl"
            this.paddingTopPx = 0
            this.paddingBottomPx = 0
            this.paddingLeftPx = 0
            this.paddingRightPx = 0
        }

        val mppWidget = TextWidget().apply {
            this.text = "MPP base URL: ${RC.general.mppBaseUrl}"
            this.paddingTopPx = 0
            this.paddingBottomPx = 0
            this.paddingLeftPx = 0
            this.paddingRightPx = 0
        }

        val updateButton = ButtonWidget().apply {
            // Unlike the text widgets, the button gets 8.dp (converted to pixels) of top and
            // bottom padding.
            this.paddingTopPx = 8.dp
            this.paddingBottomPx = 8.dp
            this.paddingLeftPx = 0
            this.paddingRightPx = 0

            this.text = "update Instance Id".uppercase(Locale.ROOT)
            this.setTextColor(R.color.white)
            this.gravity = Gravity.CENTER
            this.onClickListener = View.OnClickListener {
                // Triggers the same callUpdate(true) as saving a name, without changing the name.
                PushNotificationService.callUpdate(true)
            }
            this.backgroundButtonColorRes = R.color.colorPrimary
        }
        val notLocalized : ArrayList<MyDynamicWidget<*>> = arrayListOf(
            urlWidget,
            mppWidget,
            updateButton
        )

        // The dialog title is the fixed text "Info", and messageToSend is passed separately from
        // the displayed widgets.
        val newFragment = DevDialogFragment.newInstance("Info",
            messageToSend,
            iDevModeDelegate,
            localized,
            notLocalized)
        newFragment.show(ft, "debug_dialog")
    }

    fun navigateToLogger() {
        // Same guard as the other single-screen pushes, keyed on LoggerFragment.
        val transaction = if (fragmentManager.findFragmentById(containerId)?.javaClass != LoggerFragment::class.java) {
            fragmentManager.beginTransaction()
        } else {
            null
        }
        transaction?.let {
            it.replace(containerId, LoggerFragment())
            it.addToBackStack(null)
            it.commit()
        }
    }
    fun isDashboardAdded(): Boolean {
        // True while the manager holds any fragment tagged "Dashboard", the tag
        // navigateToDashboard gives it.
        return fragmentManager.findFragmentByTag("Dashboard") != null
    }

    fun geProfileFragment(): ProfileFragmentEmailNotVerified? {
        // Searches every fragment the manager holds, not only the container's, and returns the
        // first ProfileFragmentEmailNotVerified found, or null.
        val lastFrag = fragmentManager.fragments?.find { it is ProfileFragmentEmailNotVerified }
        return if (lastFrag is ProfileFragmentEmailNotVerified) {
            lastFrag
        }else {
            null
        }
    }

    fun clearBackstack() {
        // Delegates to clearStack on this controller's manager.
        fragmentManager?.let { clearStack(it) }
    }

    /**
     * Opens the filter screen of the section's list. The list shown now (the caller) becomes the
     * filter's target, whose filter state the screen changes.
     */
    @Suppress("DEPRECATION")
    fun navigateToFilterFragment(sectionGuid: Long) {
        // Nothing opens when the container is empty or already shows a FilterFragment.
        // setTargetFragment uses request code 0, and navigate(fragment) then applies its own guard
        // before pushing.
        val list = fragmentManager.findFragmentById(containerId)
        if (list != null && list.javaClass != FilterFragment::class.java) {
            navigate(FilterFragment.newInstance(sectionGuid).apply { setTargetFragment(list, 0) })
        }
    }

    /**
     * Opens the date range (from - to) filter of the section's list shown now.
     */
    @Suppress("DEPRECATION")
    fun navigateToFilterFromToFragment(sectionGuid: Long) {
        val list = fragmentManager.findFragmentById(containerId)
        // Same rule as navigateToFilterFragment, checked against FilterFromToFragment, with the
        // shown list set as target under request code 0.
        if (list != null && list.javaClass != FilterFromToFragment::class.java) {
            navigate(FilterFromToFragment.newInstance(sectionGuid).apply { setTargetFragment(list, 0) })
        }
    }
}
