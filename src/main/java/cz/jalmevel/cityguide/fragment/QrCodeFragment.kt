package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Payment
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget

/**
 * A QR payment screen ("QR platba", with back and no bottom navigation); [qrImage] is the QR image to scan
 * with a banking app.
 */
abstract class QrPaymentFragment : BaseDynamicWidgetFragmentV2(false) {

    override var sectionTitle: String = "QR platba"

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    protected fun qrImage(url: String?, bitmap: Bitmap? = null) = ImageWidget().apply {
        this.url = url
        this.bitmap = bitmap
        heightPx = getDp(280)
        scaleType = ImageView.ScaleType.FIT_CENTER
        paddingTopPx = getDp(16)
    }

    /** The QR code of [text] (UTF-8), black on white, [size] pixels square. */
    protected fun qrBitmap(text: String, size: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}

/**
 * A QR payment of an item (QR_CODE attribute): the QR code to scan with a banking app (the image at
 * the given url, else drawn from the payment) and the payment details (account, amount, variable
 * symbol, message).
 */
class QrCodeFragment : QrPaymentFragment() {

    companion object {
        const val PAYMENT = "PAYMENT"
        const val URL = "URL"

        fun newInstance(payment: Payment?, url: String? = null): QrCodeFragment = QrCodeFragment().apply {
            arguments = Bundle().apply {
                putSerializable(PAYMENT, payment)
                putString(URL, url)
            }
        }
    }

    override fun showData() {
        super.showData()
        val payment = arguments?.getSerializable(PAYMENT) as? Payment
        val url = arguments?.getString(URL)
        val model = MyDynamicWidgetListModel()
        if (!url.isNullOrBlank()) model.add(qrImage(url)) else if (payment != null) model.add(qrImage(null, qrBitmap(payment.spayd())))
        val rows = ArrayList<String>()
        payment?.account?.let { rows.add(getString(R.string.qr_payment_account, it)) }
        payment?.amount?.let { rows.add(getString(R.string.qr_payment_amount, FormatterUtils.amountToString(it))) }
        payment?.variableSymbol?.let { rows.add(getString(R.string.qr_payment_vs, it)) }
        payment?.message?.let { rows.add(getString(R.string.qr_payment_message, it)) }
        if (rows.isEmpty() && url.isNullOrBlank()) {
            rows.add(getString(R.string.qr_payment_missing))
        }
        rows.forEachIndexed { index, row ->
            model.add(W.baseTextWidget(row).apply {
                paddingTopPx = getDp(if (index == 0) 24 else 8)
                gravity = Gravity.CENTER
            })
        }
        w.adapter?.updateData(model)
    }
}
