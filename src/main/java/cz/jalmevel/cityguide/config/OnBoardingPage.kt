package cz.jalmevel.cityguide.config

import java.io.Serializable

/**
 * One tutorial page: an image page (imageUrl "assets://name"), a text page, or a page of a
 * special type (notification choice, colour mode).
 */
class OnBoardingPage(
    val title: String?,
    val imageUrl: String?,
    val text: String? = null,
    val type: OnBoardingPageType = OnBoardingPageType.DEFAULT
) : Serializable

enum class OnBoardingPageType {
    DEFAULT,
    NOTIFICATION,
    COLORS
}
