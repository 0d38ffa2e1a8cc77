/*
 * Builds the rating dialog from a five-star bar and a comment field. On Send it hands both to
 * send, which checks the stars, posts the rating through MPItemsRepository and reports the outcome
 * with a toast. The chosen rating survives recreation: onSaveInstanceState saves it and
 * onCreateDialog reads it back. On success the delegate passed to newInstance is asked to refresh.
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

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished

/**
 * Rates a marketplace item: 1–5 stars and an optional comment, sent to the marketplace API; the
 * delegate then shows the item again.
 */
class MpRatingDialogFragment : DialogFragment() {

    companion object {
        const val ID = "ID"
        const val KEY_RATING = "KEY_RATING"

        /**
         * The id goes into the arguments bundle, where send reads it later; the delegate is set
         * only on this instance.
         */
        fun newInstance(id: Long, delegate: IMpRefreshDelegate): MpRatingDialogFragment = MpRatingDialogFragment().apply {
            arguments = Bundle().apply { putLong(ID, id) }
            this.delegate = delegate
        }
    }

    var delegate: IMpRefreshDelegate? = null

    private var ratingBar: RatingBar? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val bar = RatingBar(ctx).apply {
            numStars = 5
            stepSize = 1f
            // With no saved state the bar starts at 0 stars, which send rejects, so the user must
            // pick at least one.
            rating = savedInstanceState?.getFloat(KEY_RATING) ?: 0f
        }
        // Kept in a field only so onSaveInstanceState can read the current rating.
        ratingBar = bar
        val comment = EditText(ctx).apply { hint = getString(R.string.mp_rating_comment) }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(24), getDp(16), getDp(24), 0)
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(comment)
        }
        // The positive button's default handling closes the dialog, so send runs while the dialog
        // is already closing; Cancel does nothing.
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.mp_rate)
            .setView(layout)
            .setPositiveButton(R.string.mp_send) { _, _ -> send(bar.rating.toInt(), comment.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        ratingBar?.let { outState.putFloat(KEY_RATING, it.rating) }
        super.onSaveInstanceState(outState)
    }

    private fun send(stars: Int, comment: String) {
        // stepSize 1 keeps the rating whole, so toInt is exact: 3.0 stars becomes 3, and 0 means
        // nothing was picked.
        if (stars < 1) {
            Toast.makeText(appContext, R.string.mp_rating_choose_stars, Toast.LENGTH_SHORT).show()
            return
        }
        val id = arguments?.getLong(ID) ?: return
        // The dialog is closing, so the answer is followed from the activity.
        val owner = activity ?: return
        // Captured before the request, so the callback uses the delegate as it was at send time.
        val refresh = delegate
        // A blank comment such as "  " is sent as null. Toasts use appContext, since the fragment
        // may be gone when the answer arrives.
        MPItemsRepository.rate(id, stars, comment.takeIf { it.isNotBlank() }).observeOnceWhenFinished(owner) {
            when (it.status) {
                // Intermediate state; only a finished result is acted on.
                Status.LOADING -> {}
                Status.SUCCESS -> {
                    Toast.makeText(appContext, R.string.mp_rating_sent, Toast.LENGTH_SHORT).show()
                    refresh?.refresh()
                }
                Status.ERROR -> Toast.makeText(appContext, R.string.mp_rating_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
