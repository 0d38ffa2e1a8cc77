/*
 * Shows one of three profile states, chosen from the signed-in Firebase user: a sign-in button,
 * the e-mail verification step, or the verified profile with its MPLA parking card. Registering a
 * card spans screens. addCard stores the plate and opens the payment pages with it; when the app
 * comes back, newInstanceShouldLoadNewMplaCard makes onCreate turn the stored handle id into a
 * card through cardCreated. The card lives in the card field for the session and in
 * CityguidePrefs, and removing it clears both. Every change ends with showData rebuilding the
 * whole list.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/** Request code of the FirebaseUI e-mail sign-in (the same one MainActivity uses). */
const val RC_SIGN_IN = 1002

/**
 * The profile a feature sends the user to when it needs a verified e-mail: sign in by e-mail,
 * confirm the verification (or send the e-mail again), and, once verified, the MPLA parking
 * card: the licence plate and the payment card, which is registered on the parking payment pages
 * and comes back as a link with its handle id (cardCreated).
 */
class ProfileFragmentEmailNotVerified : BaseDynamicWidgetFragmentV2(false) {

    companion object {
        const val LOAD_NEW_MPLA_CARD = "LOAD_NEW_MPLA_CARD"
        const val KEY_RZ = "KEY_RZ"

        fun newInstanceShouldLoadNewMplaCard(): ProfileFragmentEmailNotVerified = ProfileFragmentEmailNotVerified().apply {
            arguments = Bundle().apply { putBoolean(LOAD_NEW_MPLA_CARD, true) }
        }
    }

    /**
     * Lazy, so one widget instance, prefilled with the stored plate, is reused by every showData.
     * Text typed into it therefore stays across redraws and is saved in onSaveInstanceState.
     */
    private val rzWidget by lazy {
        W.getEditTextWidget(hint = getString(R.string.mpla_rz), text = CityguidePrefs.getMplaRz(),
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
    }

    /** The card of this session: CityguidePrefs keeps the card in its hidden form. */
    var card: MplaCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.profile)
        // Loaded on every creation, including after recreation.
        card = CityguidePrefs.getMplaCard()
        // After recreation, the typed plate text replaces the stored plate.
        savedInstanceState?.getString(KEY_RZ)?.let { rzWidget.textValue = it }
        // Runs only on a fresh creation, so recreation does not register the card and show the
        // toast again.
        if (savedInstanceState == null && arguments?.getBoolean(LOAD_NEW_MPLA_CARD) == true) {
            CityguidePrefs.getMplaHandleId()?.let { cardCreated(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_RZ, rzWidget.textValue)
        super.onSaveInstanceState(outState)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    /**
     * The parking payment pages registered a card: it is kept with the plate it was made for.
     */
    fun cardCreated(handleId: String) {
        // The plate comes from prefs, where addCard put it before opening the payment pages, so
        // the card gets the plate it was registered for.
        CityguidePrefs.setMplaHandleId(handleId)
        val newCard = MplaCard(handleId = handleId, rz = CityguidePrefs.getMplaRz())
        CityguidePrefs.setMplaCard(newCard)
        card = newCard
        Toast.makeText(appContext, R.string.mpla_card_added, Toast.LENGTH_SHORT).show()
        // During onCreate there is no view yet, so drawing waits for the normal showData.
        if (view != null) showData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // Any result other than OK, such as backing out of sign-in, shows the interrupted
            // message; the list is redrawn either way.
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(appContext, R.string.logging_interrupt, Toast.LENGTH_SHORT).show()
            }
            showData()
        }
    }

    override fun showData() {
        super.showData()
        val model = MyDynamicWidgetListModel()
        val user = FirebaseAuth.getInstance().currentUser
        model.add(W.detailHeaderWidget(getString(R.string.your_profile)).apply { paddingTopPx = getDp(16) })
        // The order matters: a signed-in user with an unverified e-mail gets the verification
        // step, and only a verified user reaches the card part.
        when {
            user == null -> {
                model.add(W.baseTextWidget(getString(R.string.things_after_log_in)).apply {
                    paddingTopPx = getDp(16)
                    gravity = Gravity.CENTER
                })
                model.add(W.roundedButton(getString(R.string.log_in), View.OnClickListener {
                    startActivityForResult(
                        AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAvailableProviders(FirebaseAuthUtils.getAvailableProviders())
                            .build(),
                        RC_SIGN_IN
                    )
                }).apply { paddingTopPx = getDp(24) })
            }
            !user.isEmailVerified -> {
                model.add(W.baseTextWidget(getString(R.string.no_verified_email_text)).apply {
                    paddingTopPx = getDp(16)
                    gravity = Gravity.CENTER
                })
                model.add(W.roundedButton(getString(R.string.verified), View.OnClickListener {
                    // reload fetches the user's state from the server, and the flag is then read
                    // again from currentUser. The list redraws only if the view still exists when
                    // the callback arrives.
                    user.reload().addOnCompleteListener {
                        if (FirebaseAuth.getInstance().currentUser?.isEmailVerified != true) {
                            Toast.makeText(appContext, R.string.no_verified_email, Toast.LENGTH_SHORT).show()
                        }
                        if (view != null) showData()
                    }
                }).apply { paddingTopPx = getDp(24) })
                model.add(W.roundedButton(getString(R.string.send_activation_email), View.OnClickListener {
                    user.sendEmailVerification().addOnCompleteListener {
                        // One toast either way, chosen by whether the task succeeded.
                        Toast.makeText(appContext, if (it.isSuccessful) R.string.email_sent else R.string.failed_to_send_email, Toast.LENGTH_SHORT).show()
                    }
                }).apply { paddingTopPx = getDp(8) })
            }
            else -> {
                // listOfNotNull drops a missing name or e-mail; with neither, the text is empty.
                model.add(W.baseTextWidget(listOfNotNull(user.displayName, user.email).joinToString("\n")).apply {
                    paddingTopPx = getDp(16)
                })
                addParkingCard(model)
            }
        }
        w.adapter?.updateData(model)
    }

    /** The MPLA parking card part of a verified profile. */
    private fun addParkingCard(model: MyDynamicWidgetListModel) {
        model.add(W.detailHeaderWidget(getString(R.string.mpla_title)).apply { paddingTopPx = getDp(32) })
        // Local copy, so the click handlers below see a stable value.
        val current = card
        if (current != null) {
            model.add(W.baseTextWidget(getString(R.string.mpla_card_rz, current.rz ?: "")).apply { paddingTopPx = getDp(8) })
            current.validTo?.let { model.add(W.baseTextWidget(getString(R.string.mpla_card_valid_to, it))) }
            model.add(W.roundedButton(getString(R.string.mpla_remove_card), View.OnClickListener {
                context?.showYesNoDialog(getString(R.string.mpla_remove_card), getString(R.string.mpla_remove_card_question), { _, _ ->
                    CityguidePrefs.setMplaCard(null)
                    // Both the card and its handle id are cleared, and the redraw then shows the
                    // add form.
                    CityguidePrefs.setMplaHandleId(null)
                    card = null
                    showData()
                })
            }).apply { paddingTopPx = getDp(24) })
        } else {
            model.add(W.baseTextWidget(getString(R.string.mpla_text)).apply { paddingTopPx = getDp(8) })
            model.add(rzWidget)
            model.add(W.roundedButton(getString(R.string.mpla_add_card), View.OnClickListener { addCard() }).apply {
                paddingTopPx = getDp(24)
            })
        }
    }

    /** Opens the parking payment pages to register a card for the plate. */
    fun addCard() {
        // Spaces are removed and letters upper-cased, so " 1ab 234" becomes "1AB234"; null or
        // empty input stops here with a toast.
        val rz = rzWidget.textValue?.replace(" ", "")?.uppercase().orEmpty()
        if (rz.isEmpty()) {
            Toast.makeText(appContext, R.string.mpla_fill_rz, Toast.LENGTH_SHORT).show()
            return
        }
        CityguidePrefs.setMplaRz(rz)
        // Without a configured base url nothing opens, although the plate is already stored.
        val base = RC.general.mppBaseUrl ?: return
        // trimEnd drops a trailing slash from the base, so the path joins with a single "/".
        ChromeTabUtils.launch("${base.trimEnd('/')}/card?rz=$rz", appContext.getThemeColor(R.attr.colorPrimary), context)
    }
}
