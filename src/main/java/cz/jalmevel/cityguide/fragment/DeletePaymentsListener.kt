/*
 * Implements the confirm-dialog callback as a (DialogInterface, Int) -> Unit function, so it can
 * be passed directly as the button listener. invoke starts the deletion and follows it, through
 * the fragment's lifecycle, until it finishes. While it loads, the button is disabled in place.
 * Either outcome shows a toast and rebuilds the profile through showData.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.widget.Toast

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget

/**
 * "Smazat platby" confirmed (test service provider only): deletes the user's payments in the
 * e-shop; the button is disabled meanwhile and the profile is shown again afterwards.
 */
internal class DeletePaymentsListener(private val fragment: EshopProfilFragment, private val button: RoundedButtonWidget) :
    (DialogInterface, Int) -> Unit {

    override fun invoke(di: DialogInterface, i: Int) {
        NiaRepository.deletePayments().observeOnceWhenFinished(fragment) {
            when (it.status) {
                Status.LOADING -> {
                    button.enable = false
                    // updateWidget redraws only the button instead of the whole list.
                    fragment.w.adapter?.updateWidget(button)
                }
                Status.SUCCESS -> {
                    Toast.makeText(appContext, R.string.eshop_payments_deleted, Toast.LENGTH_SHORT).show()
                    // After a success or a failure the screen is rebuilt from scratch, so the
                    // disabled button is replaced.
                    fragment.showData()
                }
                Status.ERROR -> {
                    Toast.makeText(appContext, R.string.eshop_payments_delete_failed, Toast.LENGTH_SHORT).show()
                    fragment.showData()
                }
            }
        }
    }
}
