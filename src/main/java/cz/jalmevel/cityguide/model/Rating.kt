package cz.jalmevel.cityguide.model

import java.io.Serializable

/** The ratings of an item (its ET guid): the average of the stars, how many ratings, and their comments. */
data class RatingRes(
    val average: Double? = null,
    val count: Int? = null,
    val comments: List<RatingComment>? = null
) : Serializable

/** One rating: its stars (1-5) and the optional comment. */
data class RatingComment(
    val rating: Int? = null,
    val comment: String? = null
) : Serializable
