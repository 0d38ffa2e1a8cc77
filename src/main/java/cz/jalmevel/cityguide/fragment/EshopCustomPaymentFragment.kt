/*
 * Shows a form for a variable symbol and an amount, starts a payment for them through
 * NiaRepository, opens the returned link in a browser custom tab, and lists the payments already
 * made. Each value from the view model's payments LiveData makes showData(list) rebuild the whole
 * widget model. Its refreshing LiveData toggles the swipe spinner and the pay button. The list
 * reloads whenever true is posted to loadData: from onCreate, swipe-to-refresh, onIntent, and
 * showData() as called by the payment, success and registration callbacks. The price and vs fields
 * are state shared by the edit widgets, the pay button and the saved instance state.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.EshopPayment
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.viewModel.EshopCustomPaymentViewModel
import cz.jalmevel.cityguide.widget.EshopPaymentWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class EshopCustomPaymentFragment : BaseDynamicWidgetFragmentV2(false), IPaymentFragment, ISecurity, IEshopRegistrationDelegate {
    /**
     * This default is replaced in onCreate by the title argument, or by "E-shop - detail" when no
     * title was passed.
     */
    override var sectionTitle: String = "Eshop - detail"

    /**
     * Created on first access, which is in onCreate, and scoped to this fragment through
     * ViewModelProvider(this).
     */
    val  eshopCustomPaymentViewModel: EshopCustomPaymentViewModel by lazy {
        ViewModelProvider(this).get(EshopCustomPaymentViewModel::class.java)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as MainActivity).supportActionBar?.title = sectionTitle
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun paymentDone() {
        showData()
    }

    /**
     * Every intent delivered to this fragment triggers a reload of the payment list.
     */
    override fun onIntent(intent: Intent) {
        super.onIntent(intent)
        eshopCustomPaymentViewModel.loadData.postValue(true)
    }

    companion object {
        const val TOOLBAR_TITLE_PREFIX = "TOOLBAR_TITLE_PREFIX"
        /**
         * A null title leaves the arguments bundle empty, so onCreate falls back to its default
         * title.
         */
        fun newInstance(title: String?): EshopCustomPaymentFragment {
            val fragment = EshopCustomPaymentFragment()
            val args = Bundle()

            if (title != null) {
                args.putString(TOOLBAR_TITLE_PREFIX, title)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The raw text of the amount and variable symbol fields. It is kept here rather than in the
     * widgets, so it survives each model rebuild and can be saved across recreation.
     */
    var price: String? = null
    var vs: String? = null

    /**
     * Only non-null values are written; onCreate reads them back under the same "price" and "vs"
     * keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        price?.let { outState.putString("price", it) }
        vs?.let { outState.putString("vs", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val titlePrefix = arguments?.getString(TOOLBAR_TITLE_PREFIX) ?: "E-shop - detail"
        sectionTitle = titlePrefix
        savedInstanceState?.getString("price")?.let {
            price = it
        }
        savedInstanceState?.getString("vs")?.let {
            vs = it
        }
        // Every emitted list rebuilds the screen, and the edit fields are prefilled again from vs
        // and price.
        eshopCustomPaymentViewModel.payments.observe(this, {
            showData(it)
        })

        // True turns the spinner on and hides the button. False or null turns it off and shows the
        // button. Before addFab first runs, fab is null and only the spinner changes.
        eshopCustomPaymentViewModel.refreshing?.observe(this, {
            if (it == true) {
                w.swipeLayout?.isRefreshing = true
                fab?.visible(false)
            } else {
                w.swipeLayout?.isRefreshing = false
                fab?.visible(true)
            }

        })

        eshopCustomPaymentViewModel.loadData.postValue(true)
        w.swipeToRefresh {
            eshopCustomPaymentViewModel.loadData.postValue(true)
        }
    }

    /**
     * Runs the base behaviour first, then requests a reload. The list itself is redrawn later,
     * when payments emits.
     */
    override fun showData() {
        super.showData()
        eshopCustomPaymentViewModel.loadData.postValue(true)
    }


    fun showData(payments: List<EshopPayment>?) {

        // Called first so the button exists and its enabled state matches the current field values
        // before the model is shown.
        addFab(requireContext())
        val model = MyDynamicWidgetListModel()

        model.add(TextWidget().apply {
            text = getString(R.string.vs_payment_title)
            textSize = appContext.resources.getDimension(R.dimen.text_biggest)
            accessibilityIsHeader = true
        })
        model.add(W.baseTextWidget(getString(R.string.vs_payment_detail_desc)))

        model.add(EditTextWidget().apply {
            textValue = vs ?: ""
            hint = "Variabilní symbol"
            inputTypeEditText = InputType.TYPE_CLASS_NUMBER
            maxChars = 10
            // Each change stores the text and recomputes the button state. The valid flag is
            // ignored, and the 10-character limit comes from maxChars.
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    vs = textNew
                    addFab(requireContext())
                }

            }
        })

        model.add(EditTextWidget().apply {
            textValue = price ?: ""
            paddingTopPx = 0
            hint = "Částka Kč"

            inputTypeEditText = InputType.TYPE_CLASS_NUMBER
            textChangedDelegate = object : IEditTextDelegate {
                override fun afterTextChanged(textNew: String, valid: Boolean) {
                    price = textNew
                    addFab(requireContext())
                }
            }
        })

        model.add(W.detailHeaderSeparatorWidget())
        model.add(W.detailHeaderWidget("Provedené platby"))

        // A null or empty list shows the placeholder text. For a null list the forEach below is
        // skipped.
        if (payments.isNullOrEmpty()) {
            model.add(TextWidget().apply {
                text = "Zatím zde nejsou žádné platby"
            })
        }

        // Payments are listed from the last one to the first one
        payments?.reversed()?.forEach {
            model.add(EshopPaymentWidget(it.id).apply {
                paddingTopPx = 4.getDp()
                paddingBottomPx = 2.getDp()
                payment = it
                showPaymentId = true
            })
        }

        // The 100 dp bottom margin leaves room under the list for the button, which is 50 dp high
        // and sits 32 dp above the bottom.
        model.add(W.detailHeaderSeparatorWidget().apply {
            marginBottomPx = 100.getDp()
        })

        w.adapter?.updateData(model)
    }

    override fun success() {
        showData()
    }

    override fun failed() {

    }

    override fun registrationDone() {
        showData()
    }

    /**
     * Inflated only on the first addFab call. Later calls only update its visibility, enabled
     * state, text and background.
     */
    var fab: AppCompatButton? = null

    fun addFab(context: Context) {
        if (fab == null) {
            val inflater = LayoutInflater.from(context)
            fab = inflater.inflate(R.layout.layout_fab, null) as AppCompatButton
            fab?.text = "Hotovo"
            w.containerCoordinatorLayout?.addView(fab)
            // The view was inflated without a parent, so addView gives it default params generated
            // by the coordinator layout. Those params are adjusted here and then set back on the
            // view.
            val p = fab?.layoutParams as? CoordinatorLayout.LayoutParams
            p?.gravity = Gravity.BOTTOM
            p?.bottomMargin = 32.getDp()
            p?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            p?.leftMargin = DisplayUtils.dpToPx(16f).toInt()
            p?.width = ViewGroup.LayoutParams.MATCH_PARENT
            p?.height = 50.getDp()
            fab?.layoutParams = p
            fab?.setOnClickListener {
                // The block runs only when both values are non-null. For example, "120" pays 120,
                // while text too large for an Int, such as "99999999999", makes toIntOrNull return
                // null, so the click does nothing.
                lets(price?.toIntOrNull(), vs) { amount, variableSymbol ->
                    pay(amount, variableSymbol)
                }
            }
        }
        fab?.visible(true)

        // The pay button is enabled only when both fields are filled in
        fab?.isEnabled = !vs.isNullOrEmpty() && !price.isNullOrEmpty()
        fab?.text = "Zaplatit"


        // The colour follows the enabled state just set, and a new background is built on every
        // call.
        val colorId = appContext.getThemeColor(if (fab?.isEnabled == true) R.attr.colorPrimary else R.attr.gray)
        val shape = GradientDrawable()
        shape.setColor(colorId)
        // A 25 dp radius is half of the 50 dp button height, which gives the button fully rounded
        // ends.
        shape.cornerRadius = 25f.getDp().toFloat()
        fab?.background = shape
    }

    /**
     * Each call observes a new LiveData from the repository. LOADING shows the loading view and
     * hides the button. Every other status hides the loading view and shows the button again.
     */
    fun pay(amount: Int, variableSymbol: String) {
        val data = NiaRepository.pay(amount, variableSymbol)
        data?.observe(this, {
            when {
                it.status == Status.LOADING -> {
                    w.showLoading()
                    fab?.visible(false)
                }
                else -> {
                    if (it.status == Status.SUCCESS) {

                        val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                        val customTabsIntent: CustomTabsIntent = builder.build()
                        // A missing url in the response is parsed as an empty string.
                        customTabsIntent.launchUrl(requireContext(), Uri.parse(it.data?.data?.url ?: ""))
                    } else {
                        // Any status other than LOADING or SUCCESS shows this dialog. No dialog
                        // appears when the fragment has no context.
                        context?.showOkDialog("Chyba", "Nepodařilo se vytvořit platbu.")
                    }

                    fab?.visible(true)
                    w.hideLoading()
                }
            }
        })

    }
}
