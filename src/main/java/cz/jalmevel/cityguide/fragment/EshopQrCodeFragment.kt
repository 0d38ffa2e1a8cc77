package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget

/**
 * The payment QR code of an e-shop item: the QR image the e-shop gives for the item (its url),
 * to be scanned by a banking app, with a short instruction.
 */
class EshopQrCodeFragment : BaseDynamicWidgetFragmentV2(false) {

    companion object {
        const val URL = "URL"

        fun newInstance(url: String): EshopQrCodeFragment = EshopQrCodeFragment().apply {
            arguments = Bundle().apply { putString(URL, url) }
        }
    }

    override var sectionTitle: String = "QR platba"

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun showData() {
        super.showData()
        val model = MyDynamicWidgetListModel()
        model.add(W.baseTextWidget(getString(R.string.eshop_qr_text)).apply {
            paddingTopPx = getDp(24)
            gravity = Gravity.CENTER
        })
        model.add(ImageWidget().apply {
            url = arguments?.getString(URL)
            heightPx = getDp(280)
            scaleType = ImageView.ScaleType.FIT_CENTER
            paddingTopPx = getDp(16)
        })
        w.adapter?.updateData(model)
    }
}
