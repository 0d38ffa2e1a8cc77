/*
 * Drives the app end to end under Robolectric against AppTestRunner.server, covering these flows:
 * the e-shop login with PIN setup, an item payment and its QR code, a custom payment by variable
 * symbol, the profile and log-out, SMS registration, and the profile's sign-in, e-mail
 * verification and parking card. The @Before step wipes both preference stores and clears
 * FirebaseAuth's static instance, so each test starts from an empty state. Private helpers walk
 * the latest dialog's views, press its positive button, wait for a tagged DialogFragment and feed
 * results or new intents back into the activity. eshopLoggedIn is the shared start of the e-shop
 * tests and ends on the item list.
 */
package cz.jalmevel.cityguide

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.config.RemoteConfig
import cz.jalmevel.cityguide.fragment.EshopCustomPaymentFragment
import cz.jalmevel.cityguide.fragment.EshopDetailFragment
import cz.jalmevel.cityguide.fragment.EshopFragment
import cz.jalmevel.cityguide.fragment.EshopProfilFragment
import cz.jalmevel.cityguide.fragment.EshopQrCodeFragment
import cz.jalmevel.cityguide.fragment.PinDialogFragment
import cz.jalmevel.cityguide.fragment.ProfileFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.SMSRegistrationFragment
import cz.jalmevel.cityguide.fragment.SetPinDialogFragment
import cz.jalmevel.cityguide.model.EshopItem
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.URL
import java.util.Date
import javax.imageio.ImageIO

/** E-shop, SMS registration, profile. */
@RunWith(AppTestRunner::class)
class AccountTest {

    /** A fresh install: the preference stores outlive one test's app, the sign-in stand-in too. */
    @Before
    fun freshInstall() {
        // commit writes synchronously, so the wipe is complete before the app reads these
        // preferences.
        CityguidePrefs.getPrefs().edit().clear().commit()
        NiaPrefs.prefs.edit().clear().commit()
        // Nulling the static field through reflection drops the cached FirebaseAuth, so the
        // previous test's signed-in user does not carry over.
        FirebaseAuth::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun app() = org.robolectric.RuntimeEnvironment.getApplication()

    /** The EditTexts of the dialog shown last. */
    private fun dialogEdits(): List<EditText> {
        // Reads whichever dialog was shown last, so it must be called while the dialog of interest
        // is the newest one.
        val d: Dialog = ShadowDialog.getLatestDialog()
        val out = ArrayList<EditText>()
        // A depth-first walk returns the fields in layout order; for the set-PIN dialog, indices 0
        // and 1 are its two PIN fields.
        fun walk(v: View) {
            if (v is EditText) out.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.window!!.decorView)
        return out
    }

    /** The texts of the dialog shown last. */
    private fun dialogTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // Only shown TextViews are collected, and buttons count as TextViews, so their
            // captions are included.
            if (v is android.widget.TextView && v.isShown) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // No dialog, or one already dismissed, gives an empty list, which lets AppRunner.waitUntil
        // keep polling until the message appears.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { walk(it.window!!.decorView) }
        return out
    }

    private fun positive() {
        // The !! makes a missing positive button fail the test at this point.
        dialogButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        AppRunner.idle(300)
    }

    /**
     * The tag is looked up in the given manager because the e-shop dialogs belong to the
     * fragment's child manager, not to the activity.
     */
    private fun shown(activity: MainActivity, tag: String, fm: androidx.fragment.app.FragmentManager) =
        AppRunner.waitUntil { (fm.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }

    /** From the dashboard tile to the e-shop, logged in through NIA and with the PIN set. */
    private fun eshopLoggedIn(): Pair<MainActivity, EshopFragment> {
        val activity = start()
        assertTrue(shows(activity, "Platby"))
        tapText(activity, "Platby")
        val eshop = waitFor<EshopFragment>(activity)
        assertTrue(shows(activity, "Pro přehled položek/poplatků je potřeba přihlášení přes narodní identitu občana."))
        tapText(activity, "Přihlásit")
        // Accepting the registration dialog leads on to the set-PIN dialog, as the next assertion
        // checks.
        assertTrue(shown(activity, "eshop_registration_dialog", eshop.childFragmentManager))
        positive()
        assertTrue("set PIN", shown(activity, SetPinDialogFragment.TAG, eshop.childFragmentManager))
        // too short, then two different PINs are refused
        dialogEdits().let { it[0].setText("12"); it[1].setText("12") }
        positive()
        // A 2-digit PIN is refused for its length before the two entries are compared; the two
        // 4-digit but different PINs are then refused as a mismatch.
        assertEquals("PIN musí mít alespoň 4 číslice.", ShadowToast.getTextOfLatestToast())
        dialogEdits().let { it[0].setText("1234"); it[1].setText("4321") }
        positive()
        assertEquals("PINy se neshodují.", ShadowToast.getTextOfLatestToast())
        dialogEdits().let { it[0].setText("1234"); it[1].setText("1234") }
        positive()
        // Matching 4-digit PINs close the dialog and load the item list, and this item's text
        // marks that the list is ready.
        assertTrue(shows(activity, "Poplatek ze psa 2030"))
        return activity to eshop
    }

    /**
     * Finds the pay button by its caption prefix and returns null when no such button is in the
     * view tree.
     */
    private fun fab(activity: MainActivity): AppCompatButton? =
        view(activity) { it is AppCompatButton && it.text.startsWith("Zaplatit") } as? AppCompatButton

    private fun newIntent(activity: MainActivity, intent: Intent) {
        // onNewIntent is protected, so it is called through reflection to act as if the running
        // activity were reopened by an intent.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        AppRunner.idle(300)
    }

    /**
     * nextStartedActivity removes the entry it returns, so repeated polling sees each started
     * activity once, then null.
     */
    private fun startedUrl(): String? = shadowOf(app()).nextStartedActivity?.data?.toString()

    // region user flows

    @Test
    fun eshopLoginPinItemsPayQrAndPaymentsListed() {
        val (activity, _) = eshopLoggedIn()
        // The server's registration is matched to this install by the public key in NiaPrefs;
        // single fails if none or several match.
        val registration = AppTestRunner.server.niaRegistrations.values.single { it["publicKey"] == NiaPrefs.getPublicKey() }
        assertNotNull(registration["token"])
        assertTrue(AppRunner.texts(activity).containsAll(listOf("Poplatek za komunální odpad 2030", "Vstupenka – Hornické muzeum", "Platba podle variabilního symbolu")))

        tapText(activity, "Poplatek ze psa 2030")
        waitFor<EshopDetailFragment>(activity)
        assertTrue(shows(activity, "Zatím zde nejsou žádné platby"))
        assertEquals("Platby - detail", activity.supportActionBar?.title)
        val pay = fab(activity)!!
        assertTrue(pay.isEnabled)
        pay.performClick()
        // The server must record a payment owned by this registration for item E2 before the
        // gateway URL is checked.
        assertTrue(AppRunner.waitUntil { AppTestRunner.server.payments.any { it["owner"] == registration["id"] && it["item"] == "E2" } })
        val paymentId = AppTestRunner.server.payments.last()["id"]
        // The payment gateway opens as a started activity whose URL ends with the new payment's
        // id.
        assertTrue(AppRunner.waitUntil { startedUrl()?.endsWith("/api/eshop/payments/$paymentId") == true })
        // back from the payment gateway the detail reloads and lists the payment, unpaid until the bank pays it
        newIntent(activity, Intent(app(), MainActivity::class.java))
        assertTrue(shows(activity, "Provedené platby"))
        assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).any { it.endsWith(" · Nezaplaceno") } })
        assertFalse(AppRunner.texts(activity).contains("Zatím zde nejsou žádné platby"))
        assertTrue("still to pay", fab(activity)!!.isEnabled)
        // Marking the server record paid and then calling paymentDone reloads the list, after
        // which the pay button must be disabled.
        AppTestRunner.server.payments.last()["state_text"] = "Zaplaceno"
        waitFor<EshopDetailFragment>(activity).paymentDone()
        assertTrue(AppRunner.waitUntil { AppRunner.texts(activity).any { it.endsWith(" · Zaplaceno") } })
        assertFalse("nothing left to pay", fab(activity)!!.isEnabled)

        // the QR code screen shows the e-shop's QR image of the item, which holds the item's payment
        tapText(activity, "Vygenerovat QR kód k platbě")
        val qr = waitFor<EshopQrCodeFragment>(activity)
        // The QR screen receives its image URL as an argument built from the server base URL and
        // the item id.
        assertEquals(AppTestRunner.server.baseUrl + "/files/qr-E2.png", qr.arguments?.getString(EshopQrCodeFragment.URL))
        assertTrue(shows(activity, "Naskenujte QR kód v aplikaci své banky."))
        assertTrue("the image loaded", AppRunner.waitUntil { view(activity) { (it as? ImageView)?.drawable is BitmapDrawable } != null })
        // The same PNG is fetched with ImageIO, and qrText decodes its ARGB pixel array, read with
        // a row stride equal to the image width.
        val png = ImageIO.read(URL(AppTestRunner.server.baseUrl + "/files/qr-E2.png"))
        assertEquals("SPD*1.0*ACC:CZ1801000000000123456789*AM:1200.00*CC:CZK*X-VS:2024",
            qrText(png.width, png.height, png.getRGB(0, 0, png.width, png.height, null, 0, png.width)))
        // Going back from the QR screen returns to the detail screen, which must show its payments
        // and pay button again.
        activity.onBackPressed()
        waitFor<EshopDetailFragment>(activity)
        assertTrue(shows(activity, "Provedené platby"))
        assertNotNull("pay button after coming back", fab(activity))
    }

    @Test
    fun customPaymentProfileDeletePaymentsAndLogOut() {
        val (activity, _) = eshopLoggedIn()
        tapText(activity, "Platba podle variabilního symbolu")
        waitFor<EshopCustomPaymentFragment>(activity)
        assertTrue(shows(activity, "Zatím zde nejsou žádné platby"))
        // The pay button stays disabled until both fields are filled: it is disabled when empty
        // and with only the symbol, and amount 350 enables it.
        assertFalse("empty form", fab(activity)!!.isEnabled)
        type(activity, "Variabilní symbol", "777111")
        assertFalse(fab(activity)!!.isEnabled)
        type(activity, "Částka Kč", "350")
        assertTrue(fab(activity)!!.isEnabled)
        fab(activity)!!.performClick()
        // The amount is compared with the Int 350, so a record stored as the Double 350.0 would
        // not match.
        assertTrue(AppRunner.waitUntil { AppTestRunner.server.payments.any { it["variable_symbol"] == "777111" && it["amount"] == 350 } })
        assertNotNull(startedUrl())
        newIntent(activity, Intent(app(), MainActivity::class.java))
        // After the return intent, the detail lists the new payment by its variable symbol.
        assertTrue(shows(activity, "VS: 777111"))

        activity.onBackPressed()
        waitFor<EshopFragment>(activity)
        assertTrue(shows(activity, "Profil"))
        // RemoteConfig.nia is swapped through reflection for the profile steps and restored in
        // finally, so a failing assertion cannot leave it changed for later tests.
        val nia = RemoteConfig::class.java.getDeclaredField("nia").apply { isAccessible = true }
        val old = nia.get(null)
        nia.set(null, RemoteConfig.Nia("https://demo.provider.example/nia"))
        try {
            tapText(activity, "Profil")
            waitFor<EshopProfilFragment>(activity)
            assertTrue(shows(activity, "Jan Novák"))
            assertTrue(AppRunner.texts(activity).containsAll(listOf("jan.novak@example.cz", "17.5.1980", "Dlouhá 12 \nPříbram, 26101")))
            // the test-only delete removes the custom payments on the server
            tapText(activity, "Smazat platby")
            // Confirms the delete dialog; afterwards no server payment with symbol 777111 may
            // remain.
            positive()
            assertTrue(AppRunner.waitUntil { AppTestRunner.server.payments.none { it["variable_symbol"] == "777111" } })
            assertEquals("Platby smazány", ShadowToast.getTextOfLatestToast())
        } finally {
            nia.set(null, old)
        }
        // Log-out clears both the stored NIA registration and the PIN, so the e-shop shows its
        // login prompt again.
        tapText(activity, "Odhlásit")
        positive()
        assertEquals("Odhlášeno", ShadowToast.getTextOfLatestToast())
        assertNull(NiaPrefs.getNiaRegRes())
        assertNull(CityguidePrefs.getPin())
        waitFor<EshopFragment>(activity)
        assertTrue(shows(activity, "Pro přehled položek/poplatků je potřeba přihlášení přes narodní identitu občana."))
    }

    @Test
    fun smsRegistrationWithCodeAndCancel() {
        // Starts directly on SMS registration through the app's cityguide scheme.
        val activity = start("cityguide://smsRegister")
        waitFor<SMSRegistrationFragment>(activity)
        assertTrue(shows(activity, "Registrovat"))
        type(activity, "Telefonní číslo", "12")
        tapText(activity, "Registrovat")
        // A 2-digit number is refused in a dialog, which is dismissed before a valid number is
        // typed.
        assertTrue(AppRunner.waitUntil { dialogTexts().contains("Zadejte platné telefonní číslo.") })
        dialogButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        type(activity, "Telefonní číslo", "+420 777 123 456")
        type(activity, "Jméno (nepovinné)", "Jana Dvořáková")
        tapText(activity, "Registrovat")
        assertTrue(shows(activity, "Na číslo +420777123456 jsme poslali SMS s kódem."))
        val code = AppTestRunner.server.smsCodes.getValue("+420777123456")
        // Chooses a code sure to differ from the real one: 2222 when the server sent 1111,
        // otherwise 1111.
        type(activity, "Kód z SMS", if (code == "1111") "2222" else "1111")
        tapText(activity, "Potvrdit")
        assertTrue(AppRunner.waitUntil { dialogTexts().contains("Neplatný kód") })
        dialogButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // A wrong code stores no user.
        assertNull(CityguidePrefs.getUserForSMS())
        type(activity, "Kód z SMS", code)
        tapText(activity, "Potvrdit")
        assertTrue(AppRunner.waitUntil { dialogTexts().contains("Registrace je dokončena.") })
        dialogButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // The number is stored with the spaces of the typed form removed.
        assertEquals("+420777123456", CityguidePrefs.getUserForSMS()?.phone)
        assertTrue(shows(activity, "Registrované číslo: +420777123456"))
        assertTrue(AppRunner.texts(activity).contains("Jana Dvořáková"))
        // Cancelling asks for confirmation, then clears the stored user and shows the form again.
        tapText(activity, "Zrušit registraci")
        positive()
        assertNull(CityguidePrefs.getUserForSMS())
        assertTrue(shows(activity, "Registrovat"))
    }

    /** Signs in through the FirebaseUI stand-in started by [activity] and gives it the result. */
    private fun signIn(activity: MainActivity, email: String) {
        // The profile starts sign-in for a result, and that intent must target FirebaseUI's
        // KickoffActivity.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("sign-in started", started)
        assertEquals(KickoffActivity::class.java.name, started.intent.component?.className)
        // The captured intent starts a real KickoffActivity under Robolectric; its EditText takes
        // the e-mail address and its Button submits it.
        val kickoff = Robolectric.buildActivity(KickoffActivity::class.java, started.intent).setup().get()
        (AppRunner.find(kickoff.window.decorView) { it is EditText } as EditText).setText(email)
        AppRunner.find(kickoff.window.decorView) { it is android.widget.Button }!!.performClick()
        assertTrue(kickoff.isFinishing)
        // The kickoff's result code and intent are handed back to MainActivity, as a finished
        // activity's result would be.
        shadowOf(activity).receiveResult(started.intent, shadowOf(kickoff).resultCode, shadowOf(kickoff).resultIntent)
        AppRunner.idle(500)
    }

    @Test
    fun profileSignInVerificationNameStreetAndParkingCard() {
        val activity = start("cityguide://profile")
        waitFor<ProfileFragment>(activity)
        assertTrue(shows(activity, "Přihlásit"))
        tapText(activity, "Přihlásit")
        signIn(activity, "jana@example.cz")
        assertTrue(shows(activity, "E-mail zatím není ověřen."))
        // not verified yet: the button keeps the screen
        tapText(activity, "Ověřeno")
        // Without verification, the name editor never appears.
        assertFalse(AppRunner.texts(activity).contains("Vaše jméno"))

        // the link from the verification e-mail signs the user in with the address verified
        val link = "https://pribram.page.link/?link=https%3A%2F%2Fpribram.example%2FfinishSignUp%3FapiKey%3Dk%26oobCode%3Dabc%26mode%3DsignIn"
        newIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // A second sign-in completes the e-mail link flow, and the current user must then report a
        // verified address.
        signIn(activity, "jana@example.cz")
        waitFor<ProfileFragmentEmailNotVerified>(activity)
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isEmailVerified)
        // the parking card: the plate goes with the card to the parking payment pages
        assertTrue(shows(activity, "Parkovací karta"))
        type(activity, "Registrační značka", "1ab 2345")
        tapText(activity, "Přidat platební kartu")
        // The plate is stored upper-cased without its space: "1ab 2345" becomes "1AB2345", which
        // is also the rz parameter of the card page URL.
        assertEquals("1AB2345", CityguidePrefs.getMplaRz())
        assertEquals(AppTestRunner.server.baseUrl + "/mpp/card?rz=1AB2345", startedUrl())
        // the pages come back with the card's handle
        newIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://pribram.page.link/card?handleid=H77")))
        assertTrue(shows(activity, "Registrační značka: 1AB2345"))
        // The handleid parameter of the returning link is stored as the card handle.
        assertEquals("H77", CityguidePrefs.getMplaHandleId())

        activity.navigator.navigate("cityguide://profile")
        waitFor<ProfileFragment>(activity)
        // The name editor appears only for a verified user, so it must show after navigating back
        // to the profile.
        assertTrue("the verified user's editor", AppRunner.waitUntil { field(activity, "Vaše jméno") != null })
        type(activity, "Vaše jméno", "Jana Nová")
        type(activity, "Ulice", "Dlouhá 12")
        // Typing saves at once: the name goes to the current Firebase user and the street to the
        // activity's private preferences under cz.jalmevel.STREET.
        assertEquals("Jana Nová", FirebaseAuth.getInstance().currentUser!!.displayName)
        assertEquals("Dlouhá 12", activity.getPreferences(Context.MODE_PRIVATE).getString("cz.jalmevel.STREET", null))
        // the sign-in changes while the profile waits on the back stack without its view
        activity.navigator.navigate("cityguide://settings")
        waitFor<SettingsFragment>(activity)
        // The second argument, true, signs in a verified user without any UI; the profile must
        // pick this up when its view is rebuilt on back.
        FirebaseAuth.getInstance().signInWithEmail("jana@example.cz", true)
        AppRunner.idle(300)
        activity.onBackPressed()
        assertTrue(AppRunner.waitUntil { field(activity, "Vaše jméno") != null })
    }

    // endregion

    // region rules

    /** A PIN authorizes for 30 minutes; after that the PIN is asked again and a wrong one is refused. */
    @Test
    fun pinAndThirtyMinuteAuthorisation() {
        val (activity, _) = eshopLoggedIn()
        // Setting the PIN also authorises. The 30-minute window is checked on both sides: 29
        // minutes ago is still authorised, 31 minutes ago is not.
        assertTrue(CityguidePrefs.isAuthorized())
        CityguidePrefs.setLastAuthorization(Date(System.currentTimeMillis() - 29 * 60_000))
        assertTrue(CityguidePrefs.isAuthorized())
        CityguidePrefs.setLastAuthorization(Date(System.currentTimeMillis() - 31 * 60_000))
        assertFalse(CityguidePrefs.isAuthorized())

        activity.onBackPressed()
        assertTrue(shows(activity, "Platby"))
        tapText(activity, "Platby")
        val eshop = waitFor<EshopFragment>(activity)
        // With authorisation expired, opening the e-shop asks for the PIN in a dialog held by the
        // e-shop fragment's child manager.
        assertTrue("PIN asked", shown(activity, PinDialogFragment.TAG, eshop.childFragmentManager))
        dialogEdits().single().setText("9999")
        positive()
        // A wrong PIN shows a toast, leaves the dialog open and keeps authorisation expired; the
        // 1234 set up earlier restores it.
        assertEquals("Nesprávný PIN", ShadowToast.getTextOfLatestToast())
        assertFalse(CityguidePrefs.isAuthorized())
        assertTrue((eshop.childFragmentManager.findFragmentByTag(PinDialogFragment.TAG) as DialogFragment).dialog!!.isShowing)
        dialogEdits().single().setText("1234")
        positive()
        assertTrue(CityguidePrefs.isAuthorized())
        assertTrue(shows(activity, "Poplatek ze psa 2030"))
    }

    /**
     * Only totalSaldo varies between calls, and it fills both positions that follow 100.0.
     */
    private fun item(totalSaldo: Double?) = EshopItem(null, null, null, null, null, null, "E9", "Poplatek", null, 100.0,
        totalSaldo, totalSaldo, null, "99", null, null, null, null)

    /** The pay button: hidden without a total, gray and disabled at zero or below, else "Zaplatit <total>". */
    @Test
    fun payButtonStates() {
        val activity = start()
        // Each call opens a new detail screen for the given total and returns its pay button from
        // the whole window, or null.
        fun detail(total: Double?): AppCompatButton? {
            activity.navigator.navigate(EshopDetailFragment.newInstance(item(total), "Platby"))
            waitFor<EshopDetailFragment>(activity)
            AppRunner.idle(300)
            return AppRunner.find(activity.window.decorView) { it is AppCompatButton && it.text.startsWith("Zaplatit") } as? AppCompatButton
        }
        assertTrue(detail(null)!!.visibility != View.VISIBLE)
        detail(0.0)!!.let { assertEquals(View.VISIBLE, it.visibility); assertFalse(it.isEnabled) }
        detail(-5.0)!!.let { assertFalse(it.isEnabled) }
        detail(720.0)!!.let {
            assertTrue(it.isEnabled)
            // The caption is passed as the assertion message, so a failure shows the actual text.
            assertTrue(it.text.toString(), it.text.startsWith("Zaplatit") && it.text.contains("720"))
        }
    }

    // endregion
}
