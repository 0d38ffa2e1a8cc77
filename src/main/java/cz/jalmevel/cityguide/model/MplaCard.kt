package cz.jalmevel.cityguide.model

import java.io.Serializable

/** The parking card (MPLA) of the user: its handle and licence plate. */
data class MplaCard(
    val handleId: String? = null,
    val rz: String? = null,
    val validTo: String? = null
) : Serializable
