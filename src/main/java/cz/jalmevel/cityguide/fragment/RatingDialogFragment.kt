/*
 * Builds a rating dialog in code from a five-star bar and a comment field, and sends the chosen
 * stars through CityguideClient. newInstance puts the item's guid into the arguments and sets the
 * delegate field. onCreateDialog wires the send button to send, which observes the reply. On
 * success it calls the delegate's refresh and closes the dialog; on failure the dialog stays open
 * so the user can send again.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse

/**
 * Told when something the screen shows has changed (a rating was sent) and should be loaded again.
 */
interface IRefreshDelegate {
    fun refresh()
}

/**
 * Rates an item (its ET guid): one to five stars and an optional comment. After the rating is
 * sent, the delegate reloads what shows the ratings.
 */
class RatingDialogFragment : DialogFragment() {

    /**
     * Set only by newInstance. When it is null, a successful send simply skips the refresh.
     */
    private var delegate: IRefreshDelegate? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // The guid comes from the arguments that newInstance fills; without it, an empty string is
        // passed on to send.
        val etguid = arguments?.getString(ETGUID) ?: ""
        val ratingBar = RatingBar(context).apply {
            numStars = 5
            // A step of 1 keeps the rating whole, so the toInt below loses nothing: three stars
            // read as 3.0 and give 3.
            stepSize = 1f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        val comment = EditText(context).apply { hint = getString(R.string.rating_comment_hint) }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(24), getDp(16), getDp(24), 0)
            addView(ratingBar)
            addView(comment)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.rating_title)
            .setView(content)
            .setPositiveButton(R.string.send, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The button's click listener is replaced after show, because a listener given through the
        // builder closes the dialog on every tap. Doing it this way keeps the dialog open when no
        // star was picked or the send failed.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val stars = ratingBar.rating.toInt()
                // Zero stars means none was picked, so the user gets a hint and nothing is sent.
                if (stars < 1) {
                    Toast.makeText(appContext, R.string.rating_choose_stars, Toast.LENGTH_SHORT).show()
                } else {
                    send(etguid, stars, comment.text.toString())
                }
            }
        }
        return dialog
    }

    private fun send(etguid: String, stars: Int, comment: String) {
        // A local copy is taken when send runs, and the observer below calls that copy.
        val delegate = delegate
        // A blank comment such as "   " is sent as null rather than as spaces.
        CityguideClient.getInstance().sendRating(etguid, stars, comment.ifBlank { null })
            .observe(this, Observer { response ->
                if (response is ApiSuccessResponse<*>) {
                    Toast.makeText(appContext, R.string.rating_sent, Toast.LENGTH_SHORT).show()
                    delegate?.refresh()
                    // dismissAllowingStateLoss closes the dialog even after its state was saved,
                    // where a plain dismiss would throw.
                    dismissAllowingStateLoss()
                } else {
                    // Any reply that is not an ApiSuccessResponse counts as a failure, and the
                    // dialog stays open for another try.
                    Toast.makeText(appContext, R.string.rating_failed, Toast.LENGTH_SHORT).show()
                }
            })
    }

    companion object {
        const val ETGUID = "ETGUID"

        /**
         * Each call makes a new fragment; the guid is stored in the arguments under ETGUID.
         */
        fun newInstance(etguid: String, delegate: IRefreshDelegate): RatingDialogFragment {
            return RatingDialogFragment().apply {
                arguments = Bundle().apply { putString(ETGUID, etguid) }
                this.delegate = delegate
            }
        }
    }
}
