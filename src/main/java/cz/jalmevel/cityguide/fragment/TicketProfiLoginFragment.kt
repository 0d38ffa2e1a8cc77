/*
 * Builds a form with login and password fields and a button. The button checks that both are
 * filled and sends them to TicketRepository.login. On success it stores the response in
 * TicketProfiPrefs and replaces this screen with the ticket map. showData checks the stored
 * response first, so a stored login skips the form. Typed values survive recreation through the
 * saved state bundle.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.text.InputType
import android.view.View

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.utils.TicketProfiPrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget

/**
 * Login of a professional ticket user (opened from Settings): name and password go to the ticket
 * API; the answer (user id and rights) is kept in TicketProfiPrefs and the ticket map opens.
 * Someone already logged in goes straight to the map.
 */
class TicketProfiLoginFragment : BaseDynamicWidgetFragmentV2(false) {

    companion object {
        const val KEY_LOGIN = "KEY_LOGIN"
        const val KEY_PASSWORD = "KEY_PASSWORD"

        fun newInstance(): TicketProfiLoginFragment = TicketProfiLoginFragment()
    }

    /**
     * Lazy, so getString runs only once the fragment has a context. Every showData reuses these
     * same widget instances, so typed text is kept.
     */
    private val loginWidget by lazy {
        W.getEditTextWidget(hint = getString(R.string.ticket_profi_login)).apply { required = true }
    }
    private val passwordWidget by lazy {
        W.getEditTextWidget(hint = getString(R.string.ticket_profi_password),
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).apply { required = true }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.ticket_profi_title)
        savedInstanceState?.let {
            // Restored text goes into the widgets before showData builds the list from them.
            loginWidget.textValue = it.getString(KEY_LOGIN)
            passwordWidget.textValue = it.getString(KEY_PASSWORD)
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_LOGIN, loginWidget.textValue)
        outState.putString(KEY_PASSWORD, passwordWidget.textValue)
        super.onSaveInstanceState(outState)
    }

    override fun showData() {
        super.showData()
        // A stored response counts as being logged in, and the form is not built.
        if (TicketProfiPrefs.getResponse() != null) {
            openMap()
            return
        }
        val model = MyDynamicWidgetListModel()
        model.add(W.detailHeaderWidget(getString(R.string.ticket_profi_title)).apply {
            paddingTopPx = getDp(16)
        })
        model.add(loginWidget)
        model.add(passwordWidget)
        model.add(W.roundedButton(getString(R.string.log_in), View.OnClickListener { login() }).apply {
            paddingTopPx = getDp(24)
        })
        w.adapter?.updateData(model)
    }

    fun login() {
        // The login is trimmed but the password is used as typed, so spaces in it count.
        val login = loginWidget.textValue?.trim().orEmpty()
        val password = passwordWidget.textValue.orEmpty()
        if (login.isEmpty() || password.isEmpty()) {
            context?.showOkDialog(getString(R.string.screens_error_title), getString(R.string.ticket_profi_fill_in))
            return
        }
        // The LOADING status shows the loading state, and both SUCCESS and ERROR end it.
        TicketRepository.login(login, password).observeOnceWhenFinished(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    TicketProfiPrefs.setResponse(it.data)
                    openMap()
                }
                Status.ERROR -> {
                    hideLoading()
                    // The error body's msg is shown when present, otherwise the generic failure
                    // text.
                    context?.showOkDialog(getString(R.string.screens_error_title), it.data?.msg ?: getString(R.string.ticket_profi_login_failed))
                }
            }
        }
    }

    private fun openMap() {
        // Without a navigator nothing happens and this screen stays.
        val nav = navigator ?: return
        // The top back stack entry is popped before the map is pushed, so going back from the map
        // does not return to this form.
        activity?.supportFragmentManager?.popBackStack()
        nav.navigate(TicketProfiMapFragment.newInstance())
    }
}
