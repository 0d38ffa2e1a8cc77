/*
 * Drives SMS registration through three screens, which showData picks from the stored user in
 * CityguidePrefs and from the codeSentTo field. register checks the phone and asks the server for
 * a code; on success, codeSentTo switches the screen to code entry. verify sends the phone and
 * code, and on success stores the code and the user, clears codeSentTo and shows the registered
 * screen. Both calls share handle for the spinner and error dialogs. onCreate and
 * onSaveInstanceState keep the typed texts and codeSentTo across recreation.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.repository.networkOnly
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Registration for the town's SMS messages: the phone number (and name) is registered, the code
 * that comes by SMS confirms it, and the registered user is kept (CityguidePrefs). A registered
 * user sees the registration and can cancel it.
 */
class SMSRegistrationFragment : BaseDynamicWidgetFragmentV2(false) {

    /**
     * onSaveInstanceState stores the three texts and codeSentTo under these keys, and onCreate
     * reads them back by the same keys.
     */
    companion object {
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_NAME = "KEY_NAME"
        const val KEY_CODE = "KEY_CODE"
        const val KEY_CODE_SENT = "KEY_CODE_SENT"
    }

    /**
     * Lazy, so one instance of each widget lives as long as the fragment. showData builds a new
     * model each time but adds these same widgets, so what was typed stays in them.
     */
    private val phoneWidget by lazy {
        W.getEditTextWidget(hint = getString(R.string.sms_phone), inputType = InputType.TYPE_CLASS_PHONE).apply { required = true }
    }
    private val nameWidget by lazy {
        W.getEditTextWidget(hint = getString(R.string.sms_name), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
    }
    private val codeWidget by lazy {
        W.getEditTextWidget(hint = getString(R.string.sms_code), inputType = InputType.TYPE_CLASS_NUMBER).apply { required = true }
    }

    /** The phone number the code was sent to; null before registering. */
    var codeSentTo: String? = null

    override var sectionTitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here rather than in the initializer, because getString needs a fragment that is
        // already attached.
        sectionTitle = getString(R.string.sms_title)
        // savedInstanceState is null on first creation, so the widgets then start empty and
        // codeSentTo stays null.
        savedInstanceState?.let {
            phoneWidget.textValue = it.getString(KEY_PHONE)
            nameWidget.textValue = it.getString(KEY_NAME)
            codeWidget.textValue = it.getString(KEY_CODE)
            codeSentTo = it.getString(KEY_CODE_SENT)
        }
    }

    /**
     * Saved before calling super, together with codeSentTo, so a recreated fragment comes back on
     * the same screen.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_PHONE, phoneWidget.textValue)
        outState.putString(KEY_NAME, nameWidget.textValue)
        outState.putString(KEY_CODE, codeWidget.textValue)
        outState.putString(KEY_CODE_SENT, codeSentTo)
        super.onSaveInstanceState(outState)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    /**
     * The order of checks matters. A stored user wins even while codeSentTo is set; after that, a
     * null codeSentTo gives the registration form, and anything else gives code entry.
     */
    override fun showData() {
        super.showData()
        val model = MyDynamicWidgetListModel()
        model.add(W.detailHeaderWidget(getString(R.string.sms_title)).apply { paddingTopPx = getDp(16) })
        val user = CityguidePrefs.getUserForSMS()
        if (user != null) {
            model.add(W.baseTextWidget(getString(R.string.sms_registered, user.phone ?: "")).apply {
                paddingTopPx = getDp(16)
            })
            // The name line appears only when the stored name is not blank.
            user.name?.takeIf { it.isNotBlank() }?.let { model.add(W.baseTextWidget(it)) }
            model.add(W.roundedButton(getString(R.string.sms_unregister), View.OnClickListener {
                // Only the yes answer acts. It clears the stored user, the stored code and
                // codeSentTo, so showData then finds no user and shows the registration form.
                context?.showYesNoDialog(getString(R.string.sms_unregister), getString(R.string.sms_unregister_question), { _, _ ->
                    CityguidePrefs.setUserForSMS(null)
                    CityguidePrefs.setSMSCode(null)
                    codeSentTo = null
                    showData()
                })
            }).apply { paddingTopPx = getDp(24) })
        } else if (codeSentTo == null) {
            model.add(W.baseTextWidget(getString(R.string.sms_text)).apply { paddingTopPx = getDp(16) })
            model.add(phoneWidget)
            model.add(nameWidget)
            model.add(W.roundedButton(getString(R.string.sms_register), View.OnClickListener { register() }).apply {
                paddingTopPx = getDp(24)
            })
        } else {
            // codeSentTo is non-null in this branch; the ?: only satisfies the type.
            model.add(W.baseTextWidget(getString(R.string.sms_code_sent, codeSentTo ?: "")).apply {
                paddingTopPx = getDp(16)
                gravity = Gravity.CENTER
            })
            model.add(codeWidget)
            model.add(W.roundedButton(getString(R.string.sms_verify), View.OnClickListener { verify() }).apply {
                paddingTopPx = getDp(24)
            })
            // Going back only clears codeSentTo. The phone and name widgets keep their text, so
            // the form shows the old number for editing.
            model.add(W.roundedButton(getString(R.string.sms_change_phone), View.OnClickListener {
                codeSentTo = null
                showData()
            }).apply { paddingTopPx = getDp(8) })
        }
        // The new model replaces everything shown before.
        w.adapter?.updateData(model)
    }

    fun register() {
        // Spaces are removed before the check, so "+1 234 567 890" becomes "+1234567890": a plus
        // and ten digits, which fits the pattern of an optional plus and 9 to 15 digits. Dashes
        // are not removed, so "123-456-789" fails and only the error dialog shows.
        val phone = phoneWidget.textValue?.replace(" ", "").orEmpty()
        if (!phone.matches(Regex("^\\+?[0-9]{9,15}$"))) {
            context?.showOkDialog(getString(R.string.screens_error_title), getString(R.string.sms_invalid_phone))
            return
        }
        // The name is trimmed and an empty one is sent as null. The phone sent is the one with its
        // spaces removed.
        networkOnly { CityguideClient.smsInstance.register(phone, nameWidget.textValue?.trim()?.takeIf { it.isNotEmpty() }) }
            .observeOnceWhenFinished(this) {
                // Each delivered Resource goes to handle, and only an accepted reply runs this
                // block.
                handle(it) {
                    // Remembering the cleaned phone is what makes showData switch to code entry.
                    codeSentTo = phone
                    showData()
                }
            }
    }

    fun verify() {
        // Without a phone that a code was sent to, the call does nothing.
        val phone = codeSentTo ?: return
        // Only emptiness is checked here; any non-empty code is sent as typed, minus surrounding
        // spaces.
        val code = codeWidget.textValue?.trim().orEmpty()
        if (code.isEmpty()) {
            context?.showOkDialog(getString(R.string.screens_error_title), getString(R.string.sms_fill_code))
            return
        }
        networkOnly { CityguideClient.smsInstance.verify(phone, code) }
            .observeOnceWhenFinished(this) {
                handle(it) { res ->
                    CityguidePrefs.setSMSCode(code)
                    // When the reply carries no user, one is built from the phone, the text now in
                    // the name widget, and the code.
                    CityguidePrefs.setUserForSMS(res.user ?: SMSRegistrationResp.User(phone = phone, name = nameWidget.textValue, code = code))
                    // Once codeSentTo is cleared, the stored user alone decides the screen, so
                    // showData shows the registered view.
                    codeSentTo = null
                    context?.showOkDialog(getString(R.string.sms_title), getString(R.string.sms_done))
                    showData()
                }
            }
    }

    /** LOADING shows the spinner; an error (also one the reply reports) shows a dialog. */
    private fun handle(resource: Resource<SMSRegistrationResp>, onSuccess: (SMSRegistrationResp) -> Unit) {
        when (resource.status) {
            Status.LOADING -> showLoading()
            Status.SUCCESS -> {
                hideLoading()
                val res = resource.data
                // A success counts only with data and an errorCode that is null, 0 or 200. A reply
                // with errorCode 404, for example, shows its own message, or the generic text when
                // it has none.
                if (res == null || (res.errorCode != null && res.errorCode != 0 && res.errorCode != 200)) {
                    context?.showOkDialog(getString(R.string.screens_error_title), res?.message ?: getString(R.string.sms_failed))
                } else {
                    onSuccess(res)
                }
            }
            Status.ERROR -> {
                hideLoading()
                // An error can still carry data whose message is shown in place of the generic
                // text.
                context?.showOkDialog(getString(R.string.screens_error_title), resource.data?.message ?: getString(R.string.sms_failed))
            }
        }
    }
}
