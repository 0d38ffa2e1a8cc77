package cz.jalmevel.cityguide.fragment

/**
 * Told by MpRatingDialogFragment that a rating was sent, so the rated item can be shown again.
 */
interface IMpRefreshDelegate {
    fun refresh()
}
