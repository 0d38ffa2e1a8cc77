/*
 * Builds the profile screen as a list of dynamic widgets and picks one of three layouts from the
 * Firebase user's state: a verified user sees a name and street editor, an unverified user sees an
 * e-mail verification prompt, and a signed-out user sees a log-in prompt. showData is the single
 * rendering path. It is called from the widget provider's loadData, the auth state listener, the
 * sign-in activity result and the verify button. It rebuilds the list inside an observer of the
 * view model's sectionsDashboard, so each emission of that LiveData redraws the screen. The host
 * activity's preferences hold the street and a flag recording that a verification e-mail was
 * already sent.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * Profile fragment. Show basics info or log in button for non loged in users. Logged in users or widget with profile editor.
 */
class ProfileFragment : BaseDynamicWidgetFragmentV2(false) {


    /**
     * Widget provider handed to the base fragment; every widget list built in showData is pushed
     * into the adapter it creates.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {

        // activity!! throws if the fragment is not attached when the adapter is created.
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter = MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())

        override fun initAdditional() {
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
        }
        // Renders twice when needed: once at once from the cached user, then again only if a
        // server reload changed what the cached state showed.
        override fun loadData() {
            super.loadData()

            // Captured before reload so the completion listener can compare old and new
            // verification state. Example: cached false, reloaded true, so the listener calls
            // showData and the editor replaces the verification prompt.
            val isVerifed = auth.currentUser?.isEmailVerified ?: false
            auth.currentUser?.reload()?.addOnCompleteListener {
                // A null user after reload means the session ended, so the log-in layout must be
                // shown; unchanged verification skips the extra rebuild.
                if (auth.currentUser == null || isVerifed != auth.currentUser?.isEmailVerified)
                showData()
            }

            // Does not wait for the reload, so the first frame always reflects the cached user.
            showData()
        }
    }
    /**
     * Keeps the listener from being added more than once per fragment instance. onViewCreated runs
     * again whenever the view is recreated, but the listener is removed only in onDestroy.
     */
    var called = false
    /** Removed in onDestroy, so FirebaseAuth does not keep the fragment. */
    private val authStateListener = FirebaseAuth.AuthStateListener {
        // Only a signed-in, verified user triggers a redraw here; a sign-out does not reach
        // showData through this listener.
        if (auth.currentUser != null && auth.currentUser?.isEmailVerified == true) {
            showData()
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!called) {
            // Registered after super.onViewCreated, so a callback that fires at once already has a
            // view to check in showData.
            auth.addAuthStateListener(authStateListener)
            called = true
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds a settings action to the toolbar; if navigator is null the click does nothing.
        createMenuItem(appContext.getString(R.string.settings), Icon("assets://settings", getThemeColor(appContext, R.attr.toolbarMenuItemTint)).drawable) {
            navigator?.navigateToSettings()
        }
    }


    /**
     * Provide w inherit of 'BaseWidgetProvider' to render widgets on screen. Basic usages is to provide 'recyclerView'.
     */


    override fun prepareNavigation(activity: FragmentActivity) {
        // The safe casts mean any host other than MainActivity keeps its own title and bottom
        // navigation.
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.supportActionBar?.title = appContext.getString(R.string.profile)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RC_SIGN_IN is the request code you passed into startActivityForResult(...) when starting the sign in flow.
        if (requestCode == RC_SIGN_IN) {

            // Parsed before resultCode is checked because both the cancel and error branches need
            // it.
            val response = IdpResponse.fromResultIntent(data)

            // Successfully signed in
            if (resultCode == Activity.RESULT_OK) {
            } else {
                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button. Otherwise check
                // response.getError().getErrorCode() and handle the error.
                if (response == null) {
                    // A null response is reported as an interrupted log-in.
                    context?.let { Toast.makeText(it, appContext.getString(R.string.logging_interrupt), Toast.LENGTH_SHORT).show() }
                } else if (response.error?.errorCode == ErrorCodes.NO_NETWORK) {
                    // Only the no-network error code gets a message; any other error code shows no
                    // toast.
                    context?.let { Toast.makeText(it, getString(R.string.no_internet), Toast.LENGTH_SHORT).show() }
                }
            }
            // Runs for every RC_SIGN_IN result, success included, so a fresh sign-in switches
            // straight to the verification or editor layout.
            showData()
        }
    }

    /**
     * Render the profile editor, the e-mail verification screen or the log in screen according to the current user.
     */
    override fun showData() {
        // A detached fragment, or one whose view is gone, has no view lifecycle to observe on.
        if (isDetached || view == null) {
            return
        }
        // Activity-scoped preferences, null when the fragment has no activity; every later read
        // and write through it is then skipped by the safe calls.
        var sharedPrefs = activity?.getPreferences(Context.MODE_PRIVATE)
        // ViewModelProvider(this) scopes the view model to this fragment, so repeated calls return
        // the same instance.
        ViewModelProvider(this).get(CityguideViewModel::class.java)?.apply {
            // Without this, each showData call would stack another observer and every emission
            // would build and push the list several times.
            sectionsDashboard?.removeObservers(viewLifecycleOwner)
            // The emitted value is never read; an emission only triggers a rebuild. The branch is
            // chosen from auth state at emission time, and an already-set value is delivered once
            // the view lifecycle is started.
            sectionsDashboard?.observe(viewLifecycleOwner, Observer {
                if (auth.currentUser != null && auth.currentUser?.isEmailVerified == true) {
                    MyDynamicWidgetListModel().apply {
                        add(W.imageWidget().apply {
                            drawableRes = R.drawable.profil
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            heightPx = getDp(100)
                            paddingTopPx = getDp(40)
                        })
                        // Prefilled with the display name; every text change sends a profile
                        // update request whose result is not checked.
                        add( W.getEditTextWidget(appContext.getString(R.string.your_name), auth.currentUser?.displayName, InputType.TYPE_CLASS_TEXT , EditorInfo.IME_ACTION_DONE, object: IEditTextDelegate {
                            override fun afterTextChanged(str: String, valid: Boolean) {
                                auth.currentUser?.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(str).build())
                            }
                        }))
                        // The street lives only in local preferences under this key, defaulting to
                        // an empty field; apply() writes asynchronously.
                        add( W.getEditTextWidget(appContext.getString(R.string.street), sharedPrefs?.getString("cz.jalmevel.STREET", ""), InputType.TYPE_CLASS_TEXT , EditorInfo.IME_ACTION_DONE,object: IEditTextDelegate {
                            override fun afterTextChanged(str: String, valid: Boolean) {
                                sharedPrefs?.edit()?.apply {
                                    putString("cz.jalmevel.STREET", str)
                                    apply()
                                }
                            }
                        }))

                    }.run {
                        // If the adapter is null, the built list is dropped and the screen stays
                        // as it was.
                        w.adapter?.updateData(this)
                    }
                } else if (auth.currentUser != null) {
                    // Shown on every render of this branch, including after the resend button's
                    // reload.
                    context?.let { Toast.makeText(it, appContext.getString(R.string.no_verified_email), Toast.LENGTH_SHORT).show() }
                    // The flag key carries no user id, so the automatic e-mail goes out once per
                    // activity preferences file; a second unverified account on the same device
                    // must use the resend button.
                    if (sharedPrefs?.getBoolean("cz.jalmevel.EMAIL_SENDED", false) == false) {
                        auth.currentUser!!.sendEmailVerification()
                        sharedPrefs?.edit()?.apply {
                            putBoolean("cz.jalmevel.EMAIL_SENDED", true)
                            apply()
                        }
                    }
                    MyDynamicWidgetListModel().apply {
                        add(ImageWidget().apply {
                            drawableRes = R.drawable.profile_add
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            heightPx = getDp(100)
                            paddingTopPx = getDp(40)
                        })
                        add(TextWidget().apply {
                            text = appContext.getString(R.string.no_verified_email)
                            gravity = Gravity.CENTER
                            textSize = getDp(32f)
                        })
                        add(TextWidget().apply {
                            gravity = Gravity.CENTER
                            textColor = getThemeColor(appContext, R.attr.subtitleText)
                            text = appContext.getString(R.string.no_verified_email_text)
                        })

                        add(SpaceWidget().apply {heightPx = getDp(60)})
                        add(RoundedButtonWidget().apply {
                            // Null when detached, leaving the widget's default fill.
                            fillColor = context?.let { getETColor(it,R.color.colorPrimary) }
                            textColor = getETColor(appContext,R.color.white)
                            heightPx = getDp(50)
                            widthPx = MATCH_PARENT
                            roundRadiusPx = getDp(30f)
                            paddingBottomPx = 0
                            onClickListener = View.OnClickListener {
                                // Reloads the user so a link clicked in the e-mail is noticed;
                                // showData then moves a now-verified user to the editor.
                                auth.currentUser?.reload()?.addOnCompleteListener {
                                    showData()
                                }
                            }
                            text = appContext.getString(R.string.verified)
                        })
                        add(RoundedButtonWidget().apply {
                            fillColor = context?.let { getETColor(it,R.color.white) }
                            strokeColor = getETColor(appContext,R.color.colorPrimary)
                            strokeWidthPx = getDp(1)
                            textColor = getThemeColor(appContext,R.attr.colorPrimary)
                            heightPx = getDp(50)
                            widthPx = MATCH_PARENT
                            roundRadiusPx = getDp(30f)
                            paddingBottomPx = getDp(24)
                            onClickListener = View.OnClickListener {
                                // Manual resend; FirebaseTooManyRequestsException marks rate
                                // limiting and gets its own message, while any other failure gets
                                // the generic one.
                                auth.currentUser?.sendEmailVerification()?.addOnCompleteListener {
                                    if (it.isSuccessful) {
                                        context?.let { Toast.makeText(it, appContext.getString(R.string.email_sent), Toast.LENGTH_SHORT).show() }
                                    } else {
                                        // Display a message based on the error
                                        if (it.exception is FirebaseTooManyRequestsException) {
                                            context?.let { Toast.makeText(it, appContext.getString(R.string.failed_to_send_email_too_many), Toast.LENGTH_SHORT).show() }
                                        } else {
                                            context?.let { Toast.makeText(it, appContext.getString(R.string.failed_to_send_email), Toast.LENGTH_SHORT).show() }
                                        }
                                    }
                                }
                            }
                            text = appContext.getString(R.string.send_activation_email)
                        })

                    }.run {
                        w.adapter?.updateData(this)
                    }
                } else {
                    // Signed-out layout: a heading, explanatory text and a single log-in button.
                    MyDynamicWidgetListModel().apply {
                        add(ImageWidget().apply {
                            drawableRes = R.drawable.profile_add
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            heightPx = getDp(100)
                            paddingTopPx = getDp(40)
                        })
                        add(TextWidget().apply {
                            text = appContext.getString(R.string.your_profile)
                            gravity = Gravity.CENTER
                            textSize = getDp(32f)
                        })
                        add(TextWidget().apply {
                            gravity = Gravity.CENTER
                            textColor = getThemeColor(appContext, R.attr.subtitleText)
                            text = appContext.getString(R.string.things_after_log_in)
                        })

                        add(SpaceWidget().apply {heightPx = getDp(60)})
                        add(RoundedButtonWidget().apply {
                            fillColor = context?.let { getETColor(it,R.color.colorPrimary) }
                            textColor = getETColor(appContext,R.color.white)
                            heightPx = getDp(50)
                            widthPx = MATCH_PARENT
                            roundRadiusPx = getDp(30f)
                            paddingBottomPx = getDp(24)
                            onClickListener = View.OnClickListener {
                                // Starts the sign-in activity offering only the e-mail provider;
                                // its result comes back to onActivityResult under RC_SIGN_IN.
                                startActivityForResult(
                                    AuthUI.getInstance()
                                        .createSignInIntentBuilder()
                                        .setAvailableProviders(listOf(AuthUI.IdpConfig.EmailBuilder().build())).build(),
                                    RC_SIGN_IN);
                            }
                            text = appContext.getString(R.string.log_in)
                        })

                    }.run {
                        w.adapter?.updateData(this)
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Removed before super so FirebaseAuth stops calling showData on a fragment being
        // destroyed.
        auth.removeAuthStateListener(authStateListener)
        super.onDestroy()
    }

    /**
     * Created on first use, which is loadData or onViewCreated, whichever runs first.
     */
    val auth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }
}
