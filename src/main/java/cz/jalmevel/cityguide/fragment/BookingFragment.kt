/*
 * Builds a booking form for the item passed in the arguments. The item's booking attribute
 * supplies the ids sent with every request. The server is asked for bookable days, and then name,
 * email, phone, date and time fields and a send button are shown as dynamic widgets. Every edit
 * writes into viewModel.booking and re-checks the send button. Choosing a date fetches that day's
 * terms and reveals the time picker, and a successful send shows a dialog whose OK button goes
 * back. showData and getDays call each other: showData fetches days while loadedDays is null, and
 * getDays calls showData once days arrive.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.util.Patterns
import android.view.Gravity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toDate
import cz.jalmevel.et_kutils.toPlainTextRequestBody
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.TreeMap

class BookingFragment : BaseDynamicWidgetFragmentV2(false) {

    companion object {
        /**
         * The item is stored as a Serializable under "BUNDLE_ITEM", and onActivityCreated reads it
         * back with the same key, so the two keys must stay equal.
         */
        fun newInstance(item: ItemFull): BookingFragment {
            return BookingFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable("BUNDLE_ITEM", item)
                arguments = bundle
            }
        }
    }

    /**
     * Sent with every request. It stays 0 when there is no booking attribute or its id part is not
     * numeric.
     */
    private var cinnostId: Long = 0
    /**
     * Null when the booking attribute has no underscore, and requests then pass null for this
     * part.
     */
    private var poboId: Long? = 0
    private var requiredTextInfo: TextWidget = TextWidget().apply {
        text = appContext.getString(R.string.missing_mandatory_items)
    }
    private var item: ItemFull? = null
    /**
     * Null means days were not fetched yet, which makes showData call getDays. An empty list means
     * they were fetched and none are free.
     */
    private var loadedDays: List<String>? = null
    private var loadedTerms: List<String>? = null
    /**
     * Set each time showData builds the list. getTerms fills it with the terms for the picked day.
     */
    private var selectTimeWidget: TextPickerWidget<String>? = null
    private var sendButtonWidget: RoundedButtonWidget? = null
    /**
     * The item's guid, sent with every request. It is 0 when the item is missing.
     */
    private var attributeItem: Long = 0


    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.let {
            it.showToolbar(title = sectionTitle, showBack = true)
            // Falls back to the generic reservation title when there is no item or it has no
            // title.
            it.supportActionBar?.title = item?.title ?: appContext.getString(R.string.reservation)
            it.handleBottomNavigation(false)
        }
    }

    /**
     * Parsing runs before super.onActivityCreated, so the ids are set before the base setup runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            arguments?.let {
                val itemSer = it.getSerializable("BUNDLE_ITEM")
                if (itemSer != null) {
                    item = itemSer as? ItemFull
                    // For example, the value "12_345" gives poboId 12 and cinnostId 345, and
                    // "12_abc" gives poboId 12 and cinnostId 0. Any parts after the second are
                    // ignored.
                    val params = item?.attributes?.find { it.type == AttributeType.BOOKING.value }?.value?.split("_")
                    if (params != null && params.size > 1) {
                        poboId = params.getOrNull(0)?.toLongOrNull()
                        cinnostId = params.getOrNull(1)?.toLongOrNull() ?: 0
                    } else {
                        // A bare value has no poboId. A non-numeric one leaves cinnostId 0.
                        poboId = null
                        cinnostId = item?.attributes?.find { it.type == AttributeType.BOOKING.value }?.value?.toLongOrNull() ?: 0
                    }
                    attributeItem = item?.guid ?: 0
                }
            }
        } catch (e: java.lang.Exception) {
            // malformed booking attribute: keep the values parsed so far
        }
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Returns when the fragment is detached, because requireActivity would throw. The OK button
     * calls onBackPressed to leave the form after a booking.
     */
    private fun showInformationDialog() {
        if (activity == null) {
            return
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(getString(R.string.booking_confirmation_text))
                .setTitle(R.string.booking_confirmation_title)
        builder.setPositiveButton(R.string.booking_confirmation_ok) { _, _ -> activity?.onBackPressed() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Only attribute values of type BOOKING_DAY are kept as days. Loading is hidden after every
     * branch, including errors.
     */
    private fun getDays() {
        w.showLoading()
        observeOnce(CityguideClient.getInstance().getBookingDates(RC.reservation.daysUrl(), cinnostId.toPlainTextRequestBody(), poboId?.toPlainTextRequestBody(), attributeItem.toPlainTextRequestBody())) { response ->
            when (response) {
                is ApiSuccessResponse -> {
                    loadedDays = response.body.entities?.attribute?.filter { it.type == AttributeType.BOOKING_DAY.value }?.mapNotNull { it.value }
                    if (loadedDays.isNullOrEmpty()) {
                        w.adapter?.apply {
                            updateData(MyDynamicWidgetListModel().apply {
                                // Shown when the server answered but offered no days, so the form
                                // is never built.
                                add(NoDataWidget().apply { text = "Bohužel nejsou volné termíny pro rezervaci." })
                            })
                        }
                    } else {
                        showData()
                    }
                }
                is ApiErrorResponse -> {
                    if (response.isNetworkUnavailable) {
                        w.adapter?.apply {
                            updateData(MyDynamicWidgetListModel().apply {
                                add(NoDataWidget().apply { text = getString(R.string.error_no_internet_general) })
                            })
                        }
                        // Lets a later refresh retry the day request after connectivity returns.
                        // Other errors are only logged and leave the list as it was.
                        registerRefreshObserver()
                    } else {
                        Timber.i("Booking: not success")
                    }
                }
                else -> {
                    Timber.i("Booking: not success 2")
                }
            }
            hideLoading()
        }
    }

    /**
     * The date is sent in FMT_DD_M_YYYY. On success the terms replace the picker's options. Other
     * responses leave the picker unchanged, while loading is hidden at once.
     */
    private fun getTerms(date: Date) {
        w.showLoading()
        observeOnce(CityguideClient.getInstance().getBookingTerms(RC.reservation.termsUrl(), cinnostId.toPlainTextRequestBody(), poboId?.toPlainTextRequestBody(),
                date.toString(FormatterUtils.FMT_DD_M_YYYY).toPlainTextRequestBody(), attributeItem.toPlainTextRequestBody())) { response ->
            hideLoading()
            when (response) {
                is ApiSuccessResponse -> {
                    loadedTerms = response.body.entities?.attribute?.filter { it.type == AttributeType.BOOKING_TERM.value }?.mapNotNull { it.value }
                    selectTimeWidget?.apply {
                        // A TreeMap keyed by the term text drops duplicates and orders the options
                        // by string comparison, so "10:00" comes before "9:00".
                        setTexts(TreeMap<String, String>().apply {
                            for (i in loadedTerms.orEmpty()) {
                                put(i, i)
                            }
                        })
                        setHidden(false)
                        w.adapter?.updateWidget(this)
                    }
                }
            }
        }
    }

    /**
     * Refreshes one row by locating the widget in the adapter model. It does nothing when the
     * adapter or model is absent.
     */
    private fun updateWidget(widget: MyDynamicWidget<*>) {
        val position = w.adapter?.model?.items?.indexOf(widget) ?: return
        w.adapter?.notifyItemChanged(position)
    }

    /**
     * Posts every field of viewModel.booking. The date is formatted like in getTerms.
     */
    private fun send() {
        w.showLoading()
        val b = viewModel.booking
        observeOnce(
                CityguideClient.getInstance().sendBooking(
                        RC.reservation.sendUrl(),
                        cinnostId.toPlainTextRequestBody(),
                        poboId?.toPlainTextRequestBody(),
                        b.name.toPlainTextRequestBody(),
                        b.email.toPlainTextRequestBody(),
                        if (RC.reservation.phoneRequired || b.phone.isNotBlank()) b.phone.toPlainTextRequestBody() else null,
                        b.date.toString(FormatterUtils.FMT_DD_M_YYYY).toPlainTextRequestBody(),
                        b.time.toPlainTextRequestBody(),
                        attributeItem.toPlainTextRequestBody()
                )
        ) { response ->
            hideLoading()
            when (response) {
                is ApiSuccessResponse -> {
                    showInformationDialog()
                }
                is ApiErrorResponse -> {
                    // Dev or debug builds show the server code and message, and other builds show
                    // a generic processing error.
                    val msg = if (DevPrefs.isDevOrDebug()) "${response.errorCode}: ${response.errorMessage}" else appContext.getString(R.string.processing_error)
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns early until showData has created the button. The row is redrawn only when the
     * enabled state flips, not on every keystroke.
     */
    fun checkSendEnabled() {
        val enabledBefore = sendButtonWidget?.isEnable() ?: return
        val enabledNow = viewModel.booking.isAllSetAndValid()
        if (enabledBefore != enabledNow) {
            sendButtonWidget?.apply {
                setEnable(enabledNow)
                w.adapter?.updateWidget(this)
            }
        }
    }

    /**
     * Returns when the fragment is not attached, because the widgets read resources and the
     * fragment manager. Otherwise the adapter model is cleared and the whole form is rebuilt from
     * viewModel.booking, so values typed earlier reappear.
     */
    override fun showData() {

        if (!isAdded) {
            return
        }
        if (loadedDays == null) {
            getDays()
            return
        }
        val b = viewModel.booking
        val list = MyDynamicWidgetListModel()
        w.adapter?.model?.clear()

        list.add(TextWidget().apply {
            setGravity(Gravity.LEFT)
            linespacingMultiplier = 1.15f
            paddingTopPx = getDp(12)
            paddingBottomPx = getDp(0)
            textSize = getDp(16f)
            textColor = appContext.getThemeColor(R.attr.subtitleText)
            text = appContext.getString(R.string.date_reservation_first)
        })
        // Each field's delegate writes its text into viewModel.booking and re-checks whether
        // sending is allowed.
        list.add(W.getEditTextWidget(appContext.getString(R.string.name), b.name, 97, 5, object : IEditTextDelegate {
            override fun onTextChanged(text: String) {
                b.name = text
                checkSendEnabled()
            }
        }).apply {
            required = true
        })
        list.add(W.getEditTextWidget(appContext.getString(R.string.email), b.email, 33, 5, object : IEditTextDelegate {
            override fun onTextChanged(text: String) {
                b.email = text
                checkSendEnabled()
            }
        }, { Patterns.EMAIL_ADDRESS.matcher(it).matches() }).apply {
            required = true
        })
        // When the phone is not required, the label gets an optional suffix and the field is not
        // marked required. A non-blank value is still checked against Patterns.PHONE.
        list.add(W.getEditTextWidget((appContext.getString(R.string.phone) + if (!RC.reservation.phoneRequired) " (" + appContext.getString(R.string.optional) + ")" else ""), b.phone, 3, 6, object : IEditTextDelegate {
            override fun onTextChanged(text: String) {
                b.phone = text
                checkSendEnabled()
            }
        }, { Patterns.PHONE.matcher(it).matches() }).apply {
            required = RC.reservation.phoneRequired
        })
        list.add(TextWidget().apply {
            setGravity(Gravity.LEFT)
            paddingTopPx = getDp(24)
            paddingBottomPx = getDp(0)
            textSize = getDp(20f)
            textColor = appContext.getETColor(R.color.black)
            text = appContext.getString(R.string.date_and_time_of_reservation)
        })

        val dateWidget = W.getEditTextWidget(appContext.getString(R.string.date), b.date.toString(FormatterUtils.FMT_DD_M_YYYY))
        dateWidget.apply {
            required = true
            setClickable(true)
            setButtonClickText(getString(R.string.access_booking_choose_day))
            setOnClickListener { _ ->
                val cal = Calendar.getInstance()
                // The picker opens on today's date. The chosen day is set to midnight, with
                // milliseconds cleared, before terms are requested for it.
                var dpd = DatePickerDialog.newInstance(
                        { _, year, monthOfYear, dayOfMonth ->
                            val c = Calendar.getInstance().apply {
                                set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                                set(Calendar.MILLISECOND, 0)
                            }.also {
                                getTerms(it.time)
                            }
                            b.date = c.time
                            // A time chosen for another day is not kept.
                            b.time = ""
                            checkSendEnabled()
                            dateWidget.textValue = c.time.toString(FormatterUtils.FMT_DD_M_YYYY)
                            updateWidget(dateWidget)
                        },
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH))
                dpd.accentColor = appContext.getThemeColor(R.attr.primaryEtColor)
                // Only the loaded days can be picked. They are parsed with FMT_YYYY_MM_DD, unlike
                // the FMT_DD_M_YYYY used for sending, and a null list allows no day.
                dpd.selectableDays = loadedDays?.map { Calendar.getInstance().apply { time = it.toDate(FormatterUtils.FMT_YYYY_MM_DD) } }?.toTypedArray()
                        ?: emptyArray()
                dpd.show(requireFragmentManager(), null)
            }
        }
        list.add(dateWidget)
        list.add(TextPickerWidget<String>().apply {
            title = appContext.getString(R.string.time)
            paddingTopPx = getDp(32)
            paddingLeftPx = getDp(16)
            paddingRightPx = getDp(16)
            paddingBottomPx = getDp(0)
            setOnSelected { selected ->
                b.time = selected
                checkSendEnabled()
            }
            // Hidden until getTerms has filled it for a chosen date.
            setHidden(true)
            selectTimeWidget = this
        })
        list.add(
                W.getBookingSendButton { send() }.apply { sendButtonWidget = this })
        w.adapter?.updateData(list)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
