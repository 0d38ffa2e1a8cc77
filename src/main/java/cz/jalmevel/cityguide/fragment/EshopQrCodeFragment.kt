package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * The payment QR code of an e-shop item: the QR image the e-shop gives for the item (its url),
 * to be scanned by a banking app, with a short instruction.
 */
class EshopQrCodeFragment : QrPaymentFragment() {

    companion object {
        const val URL = "URL"

        fun newInstance(url: String): EshopQrCodeFragment = EshopQrCodeFragment().apply {
            arguments = Bundle().apply { putString(URL, url) }
        }
    }

    override fun showData() {
        super.showData()
        val model = MyDynamicWidgetListModel()
        model.add(W.baseTextWidget(getString(R.string.eshop_qr_text)).apply {
            paddingTopPx = getDp(24)
            gravity = Gravity.CENTER
        })
        model.add(qrImage(arguments?.getString(URL)))
        w.adapter?.updateData(model)
    }
}
