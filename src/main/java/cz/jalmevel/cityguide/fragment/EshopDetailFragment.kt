/*
 * Shows one e-shop item passed in the arguments as a list of widgets, with a full-width pay button
 * over the bottom of the screen. The item from the arguments is put into the view model's
 * eshopItem, and each value it emits rebuilds the whole list through showData. Reloading only
 * posts the item's id to the view model's eshopId; the refreshing observer then drives the swipe
 * spinner and the button. Paying calls NiaRepository.buy and opens the returned URL in a Custom
 * Tab; paymentDone and onIntent both reload the item.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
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
import cz.jalmevel.cityguide.model.EshopItem
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.viewModel.EshopDetailViewModel
import cz.jalmevel.cityguide.widget.EshopPaymentWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class EshopDetailFragment : BaseDynamicWidgetFragmentV2(false), IPaymentFragment, ISecurity,
    IEshopRegistrationDelegate {
    companion object {
        const val ITEM = "ITEM"
        const val TOOLBAR_TITLE_PREFIX = "TOOLBAR_TITLE_PREFIX"

        /**
         * The title is optional; when it is null onCreate falls back to "E-shop" as the toolbar
         * prefix.
         */
        fun newInstance(item: EshopItem, title:String?) = EshopDetailFragment().apply {
            val bundle = Bundle()
            bundle.putParcelable(ITEM, item)
            title?.let { bundle.putString(TOOLBAR_TITLE_PREFIX, it) }
            arguments = bundle
        }
    }

    /**
     * Replaced in onCreate with "<prefix> - detail" built from the arguments.
     */
    override var sectionTitle = "Eshop - detail"
    /**
     * Scoped to this fragment, so the item and refresh state survive configuration changes.
     */
    val eshopDetailViewModel by lazy {
        ViewModelProvider(this)[EshopDetailViewModel::class.java]
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as MainActivity).supportActionBar?.title = sectionTitle

        (activity as MainActivity).handleBottomNavigation(false)
    }
    /**
     * Created once per view by addFab and cleared in onDestroyView, so a new view gets a new
     * button.
     */
    var fab:AppCompatButton? = null

    override fun paymentDone() {
        // The paid item is loaded again, as when the payment gateway returns through onIntent.
        reloadItem()
    }

    override fun onIntent(intent: Intent) {
        super.onIntent(intent)
        reloadItem()
    }

    /**
     * Always uses the id of the item from the arguments, not the current eshopItem value; without
     * that argument nothing happens.
     */
    private fun reloadItem() {
        (arguments?.getParcelable<EshopItem>(ITEM))?.let {
            eshopDetailViewModel.eshopId.postValue(it.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // For example, a prefix "Shop" gives "Shop - detail", and a missing prefix gives "E-shop -
        // detail".
        sectionTitle = "${arguments?.getString(TOOLBAR_TITLE_PREFIX) ?: "E-shop"} - detail"

        eshopDetailViewModel.eshopItem.observe(this) {
            showData(it)
        }

        // The pay button is hidden while a refresh runs and shown again afterwards when the item
        // has a total to pay.
        eshopDetailViewModel.refreshing.observe(this) {
            if (it == true) {
                w.swipeLayout?.isRefreshing = true
                fab?.visible(false)
            } else {
                w.swipeLayout?.isRefreshing = false
                // Only a null total_saldo hides the button here; a zero total keeps it visible but
                // disabled by addFab.
                fab?.visible(eshopDetailViewModel.eshopItem.value?.total_saldo != null)
            }
        }

        (arguments?.getParcelable<EshopItem>(ITEM))?.let {
            // postValue delivers the item later on the main thread, so the first list is built
            // from the argument item.
            eshopDetailViewModel.eshopItem.postValue(it)
        }

        w.swipeToRefresh { reloadItem() }
    }

    fun showData(item: EshopItem? = null) {
        // Creates the button only on the first call; later calls only update its text, state and
        // colour for the given item.
        addFab(requireContext())
        val model = MyDynamicWidgetListModel()

        /***** title */
        model.add(TextWidget().apply {
            // A null item still gets a title row, with empty text.
            text = item?.name ?: ""
            textSize = appContext.resources.getDimension(R.dimen.text_biggest)
            accessibilityIsHeader = true
        })

        item?.description?.let {
            model.add(W.baseTextWidget(it))
        }

        item?.saldo?.let { saldo ->
            model.add(W.basicButtonWidget().apply {
                iconUrl = "assets://penize"
                hideArrow = true
                textColor = appContext.getThemeColor(R.attr.gray_darker)
                tintColor = appContext.getThemeColor(R.attr.colorPrimary)
                // An empty prefix string adds no leading space, so the title is just the formatted
                // amount.
                title = "${if (appContext.getString(R.string.eshop_amount_prefix).isNotEmpty())
                    appContext.getString(R.string.eshop_amount_prefix) + " " else ""}" +
                        FormatterUtils.amountToString(item.saldo?:0.0)
            })
        }

        item?.state?.let {
            model.add(W.basicButtonWidget().apply {
                iconUrl = it.getIconUrl()
                tintColor = appContext.getThemeColor(R.attr.colorPrimary)
                hideArrow = true
                textColor = appContext.getThemeColor(R.attr.gray_darker)
                title = it.text
            })
        }

        /*****
         * Info o platbě
         */
        if (item != null && item.state != null)
            // The payment info row is added only when the item has a state, and its dialog shows
            // the item's id and variable symbol.
            model.add(W.basicButtonWidget().apply {
                iconUrl = "assets://info"
                tintColor = appContext.getThemeColor(R.attr.colorPrimary)
                hideArrow = false
                textColor = appContext.getThemeColor(R.attr.gray_darker)
                title = "Info o platbě"
                setOnClickListener {
                    context?.showOkDialog("Info o platbě",
                            "Id: ${item.id}\nVS: ${item.variableSymbol}")
                }
            })

        /*****
         * Vygenerovat QR kód
         */
        item?.url?.let { qrUrl ->
            model.add(W.basicButtonWidget().apply {
                iconUrl = "assets://info"
                tintColor = appContext.getThemeColor(R.attr.colorPrimary)
                hideArrow = false
                textColor = appContext.getThemeColor(R.attr.gray_darker)
                title = "Vygenerovat QR kód k platbě"
                setOnClickListener {
                    // The URL is handed unchanged to the QR screen.
                    navigator?.navigate(EshopQrCodeFragment.newInstance(qrUrl))
                }
            })
        }

        item?.stateText?.let {
            model.add(W.baseTextWidget(it).apply {
                textColor = appContext.getETColor(R.color.rotherRed)
                typeface = Typeface.ITALIC
            })
        }

        model.add(W.detailHeaderSeparatorWidget())

        /*****
         * Zatím zde nejsou žádné platby
         */
        model.add(W.detailHeaderWidget("Provedené platby"))
        // The empty-state text covers both a null and an empty payment list.
        if (item?.payments == null || item.payments.isEmpty()) {
            model.add(TextWidget().apply {
                text = "Zatím zde nejsou žádné platby"
            })
        }

        // Walks the list backwards, so with three payments the rows show indices 2, 1, then 0.
        if (item?.payments != null) for (i in item.payments.lastIndex downTo 0) {
            val payment = item.payments[i]
            model.add(EshopPaymentWidget(payment.id).apply {
                paddingTopPx = getDp(4)
                paddingBottomPx = getDp(2)
                setPayment(payment)
            })
        }

        model.add(W.detailHeaderSeparatorWidget().apply {
            // The 100 dp bottom margin is more than the button's 32 dp margin plus 50 dp height
            // (82 dp), so the last payment row can scroll clear of it.
            marginBottomPx = getDp(100)
        })

        // If the adapter is not set yet, the built model is dropped.
        w.adapter?.updateData(model)
    }

    /** A new view (e.g. back from the QR screen) shows the current item again. */
    override fun showData() {
        showData(eshopDetailViewModel.eshopItem.value)
    }

    /**
     * A successful payment or registration only redraws the item already held; it does not reload
     * it.
     */
    override fun success() {
        showData()
    }

    /**
     * A failure leaves the screen unchanged.
     */
    override fun failed() {
    }

    override fun registrationDone() {
        showData()
    }

    /**
     * The first part runs only while fab is null; the part from total_saldo on runs on every call.
     */
    fun addFab(context: Context) {
        if (fab == null) {
            val inflater = LayoutInflater.from(context)
            // Inflated without a parent; addView then gives it the coordinator's default layout
            // params, which are changed below. If the coordinator is null, params stay null and
            // the button is never shown.
            fab = inflater.inflate(R.layout.layout_fab, null) as AppCompatButton
            fab?.text = "Hotovo"
            w.containerCoordinatorLayout?.addView(fab)
            val params = fab?.layoutParams as? CoordinatorLayout.LayoutParams
            params?.gravity = Gravity.BOTTOM
            params?.bottomMargin = getDp(32)
            params?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.leftMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.width = ViewGroup.LayoutParams.MATCH_PARENT
            params?.height = getDp(50)
            fab?.layoutParams = params

            fab?.setOnClickListener {
                eshopDetailViewModel.eshopItem.value?.let {
                    // A missing item id is sent as an empty string.
                    pay(it.id?.toString()?:"")
                }
            }
        }
        // let without a safe call runs for a null total too, which hides the button.
        eshopDetailViewModel.eshopItem.value?.total_saldo.let {
            fab?.visible(it != null)
            val price = it ?: 0.0
            // A zero or negative total disables the button, draws it grey, and shows the amount as
            // 0.0, so -5.0 reads as a zero payment.
            fab?.isEnabled = price > 0
            val payText = FormatterUtils.amountToString(if (price > 0) price else 0.0)
            fab?.text = "Zaplatit $payText"
            val fillColor = appContext.getThemeColor(if (fab?.isEnabled == true)
                R.attr.colorPrimary else R.attr.gray)
            GradientDrawable().apply {
                setColor(fillColor)
                // A 25 dp radius is half the 50 dp height, which gives fully rounded ends.
                cornerRadius = getDp(25f)
                fab?.background = this
            }
        }
    }

    fun pay(id: String) {
        // If buy returns null, nothing is observed and the tap has no effect.
        NiaRepository.buy(id)?.observe(this) {
            when (it.status) {
                Status.LOADING -> {
                    // While loading, the button is hidden so it cannot be tapped twice.
                    w.showLoading()
                    fab?.visible(false)
                }
                Status.SUCCESS -> {
                    val builder = CustomTabsIntent.Builder()
                    val customTabsIntent = builder.build()
                    customTabsIntent.launchUrl(requireContext(),
                        Uri.parse(it.data?.data?.url?:""))
                }
                else -> {
                    context?.showOkDialog("Chyba","Nepodařilo se vytvořit platbu.")
                }
            }

            // Any status other than loading, including an error, shows the button again and
            // removes the loading indicator.
            if (it.status != Status.LOADING) {
                fab?.visible(true)
                w.hideLoading()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The button belonged to the destroyed view, so the reference is dropped and addFab builds
        // a new one.
        fab = null
    }
}
