/*
 * Shows an e-shop list that switches between a sign-in prompt and the user's secured items, based
 * on the stored registration, PIN and authorization state. showData is the single entry point:
 * onCreate hooks it to swipe-to-refresh, and the payment, security and registration callbacks all
 * call it again. The secured path observes NiaRepository.eshop() and rebuilds a
 * MyDynamicWidgetListModel on every status it emits. The spinner on w.swipeLayout is shared by all
 * branches, and each branch must leave it in the right state.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.model.EshopRes
import cz.jalmevel.cityguide.preparator.NiaRegistrationException
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.ErrorUtils
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.util.Date

/**
 * Acts as the callback target for payment, PIN and registration flows, and every positive callback
 * re-checks the whole state through showData.
 */
class EshopFragment : BaseDynamicWidgetFragmentV2(false),
    IPaymentFragment, ISecurity, IEshopRegistrationDelegate {

    companion object {

        /**
         * A null title leaves the TOOLBAR_TITLE argument out, so onCreate falls back to the
         * default section title.
         */
        fun newInstance(title: String?): EshopFragment {
            return EshopFragment().apply {
                arguments = Bundle().apply {
                    if (title != null) putString(TOOLBAR_TITLE, title)
                }
            }
        }

        const val TOOLBAR_TITLE = "TOOLBAR_TITLE"
    }

    /**
     * Default only; onCreate replaces it from the arguments.
     */
    override var sectionTitle = "E-shop"

    // ###################
    // IPaymentFragment
    // ###################

    override fun paymentDone() {
        // Re-runs the full state check, so the list comes back from the repository with the
        // payment applied.
        showData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sectionTitle = arguments?.getString(TOOLBAR_TITLE) ?: "E-shop"

        // Registers the refresh action once per fragment creation; the spinner it starts is
        // cleared by whichever showData branch runs.
        w.swipeToRefresh(onCreateRefreshAction())
    }

    override fun showData() {
        super.showData()

        val authorized = CityguidePrefs.isAuthorized()
        // Registration means a stored NIA registration result exists, independent of whether the
        // session is authorized.
        val registred = NiaPrefs.getNiaRegRes() != null

        // Checked before authorization, so a registered user with a null or blank PIN must set one
        // first. The return skips the branches below and stops the spinner, since no data load
        // follows.
        if(registred && CityguidePrefs.pin.isNullOrBlank()) {
            SetPinDialogFragment.showDialog(childFragmentManager)
            w.swipeLayout?.isRefreshing = false
            return
        }

        // Registered and authorized leads to secured data. Registered only asks for the PIN.
        // Unregistered always gets the sign-in list, whatever isAuthorized returns.
        if(registred && authorized) {
            showSecuredData()
        } else if(registred) {
            PinDialogFragment.showDialog(childFragmentManager)
            w.swipeLayout?.isRefreshing = false
        } else {
            showRegistration()
            // The dialog branches stop the spinner here too; the secured branch sets it from each
            // resource status.
            w.swipeLayout?.isRefreshing = false
        }
    }

    // ##################
    // Registration
    // ##################

    fun showRegistration() {

        // Built fresh on each call and replaces the whole adapter content.
        val model = MyDynamicWidgetListModel()

        model.add(W.listHeaderWidget(
            title = getString(R.string.eshop_list_title),
            first = true,
            showAll = "Přihlásit",
            showAllClick = showRegistrationAction()
        ).apply {
            paddingTopPx = getDp(16)
        })

        model.add(W.baseTextWidget("Pro přehled položek/poplatků je potřeba přihlášení přes narodní identitu občana.").apply {
            paddingTopPx = getDp(32)
            gravity = Gravity.CENTER
        })

        // The custom payment entry is available even before sign-in, controlled only by the
        // RC.eshop flag.
        if(RC.eshop.hasCustomPayment) {
            model.add(
                W.eshopCustomWidget(registrationCustomPaymentAction()).apply {
                    titleText = getString(R.string.vs_payment_title)
                    subtitleText = getString(R.string.vs_payment_desc)
                }
            )
        }

        w.adapter?.updateData(model)
    }

    // ##################
    // Secured Data
    // ##################

    fun showSecuredData() {

        // Every emission is rendered by showSecuredDataResult, and the observer is tied to
        // viewLifecycleOwner.
        NiaRepository.eshop().observe(viewLifecycleOwner) {
            showSecuredDataResult(it)
        }
    }

    private fun showSecuredDataResult(resource: Resource<*>) {

        // The spinner stays on only for LOADING; ERROR and SUCCESS turn it off.
        w.swipeLayout?.isRefreshing = (resource.status == Status.LOADING)

        // The header is always the first entry, so the size checks below count from 1.
        val model = MyDynamicWidgetListModel()

        model.add(W.listHeaderWidget(
            title = getString(R.string.eshop_list_title),
            first = true,
            showAll = "Profil",
            showAllClick = securedProfileAction()
        ).apply {
            paddingTopPx = getDp(16)
        })

        when(resource.status) {
            Status.LOADING -> {
                model.add(W.baseTextWidget("Načítání položek ...").apply {
                    paddingTopPx = getDp(32)
                    gravity = Gravity.CENTER
                })

                w.adapter?.updateData(model)
            }

            Status.ERROR -> {
                // Both registration error types offer a fresh sign-in in a child dialog instead of
                // showing the error text.
                if(resource.exception is NoRegistrationException) {
                    context?.showOkCancelDialog(
                        title = "Chyba přihlášení",
                        message = "Pro pokračování je potřeba se znovu přihlásit.",
                        onPositiveButtonClicked = { _, _ ->

                            EshopRegistrationFragment.showDialog(
                                fm = childFragmentManager
                            )

                        },
                        positiveButtonText = "Přihlášení"
                    )
                } else if(resource.exception is NiaRegistrationException) {
                    // Uses the exception's own title and message when it carries them, otherwise
                    // the generic sign-in text.
                    val niaErr = resource.exception as? NiaRegistrationException

                    context?.showOkCancelDialog(
                        title = niaErr?.etTitle ?: "Chyba přihlášení",
                        message = niaErr?.etMessage ?: "Pro pokračování je potřeba se znovu přihlásit.",
                        onPositiveButtonClicked = { _, _ ->

                            EshopRegistrationFragment.showDialog(
                                fm = childFragmentManager
                            )

                        },
                        positiveButtonText = "Přihlášení"
                    )
                } else {
                    // Other errors expect a JSON error body in resource.message; when parsing
                    // gives null, a generic title and message are shown.
                    val errorRes = ErrorUtils().errorFromJson(resource.message)

                    context?.showOkDialog(
                        title = errorRes?.error?.title ?: "Chyba",
                        message = errorRes?.error?.msg ?: "Neznámá chyba"
                    )
                }

                // The ERROR branch adds nothing after the header, so this placeholder is always
                // added here.
                if(model.size == 1) {
                    model.add(
                        W.baseTextWidget("Nejsou dostupné žádné položky.").apply {
                            paddingTopPx = getDp(32)
                            gravity = Gravity.CENTER
                        }
                    )
                }

                w.adapter?.updateData(model)
            }

            Status.SUCCESS -> {
                // Null data or null items adds no item widgets, so the empty-state check below
                // still applies.
                val res = resource.data as EshopRes?

                // items
                res?.items?.forEach { item ->
                    model.add(W.eshopWidgetFromEshopItem(
                        item = item,
                        onClick = securedEshopItemAction(
                            eshopItem = item
                        )
                    ))
                }

                // custom payments
                if(RC.eshop.hasCustomPayment) {
                    model.add(W.eshopCustomWidget(securedCustomPaymentAction()).apply {
                        titleText = getString(R.string.vs_payment_title)
                        subtitleText = getString(R.string.vs_payment_desc)
                    })
                }

                // The date footer uses the device's current date at render time, not a date from
                // the response.
                model.add(TextWidget().apply {
                    gravity = Gravity.CENTER
                    paddingTopPx = getDp(8)
                    paddingBottomPx = getDp(8)
                    textColor = appContext.getETColor(R.color.grayDelimiter)
                    text = "Stav ke dni ${Date().toString(FormatterUtils.FMT_D_M_YYYY_NO_SPACE)}"
                    textSize = appContext.resources.getDimension(R.dimen.text_small)
                })

                // Only the header and the date line: no items and no custom payment.
                if(model.size == 2) {
                    // Example: with hasCustomPayment true and no items, size is 3, so the
                    // placeholder is not shown.
                    model.add(
                        W.baseTextWidget("Nejsou dostupné žádné položky.").apply {
                            paddingTopPx = getDp(32)
                            gravity = Gravity.CENTER
                        }
                    )
                }

                w.adapter?.updateData(model)
            }
        }
    }

    /**
     * Re-evaluates state after the PIN check, so a now-authorized user moves on to the secured
     * data.
     */
    override fun success() {
        showData()
    }

    /**
     * Nothing changes on failure; the PIN branch already stopped the spinner.
     */
    override fun failed() {

    }

    /**
     * Once registration is stored, showData moves on to PIN setup or PIN entry.
     */
    override fun registrationDone() {
        showData()
    }
}
