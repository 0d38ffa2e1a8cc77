package cz.jalmevel.cityguide.viewModel

/** An error a screen shows in a dialog. */
data class MPError(val title: String?, val subtitle: String?)
