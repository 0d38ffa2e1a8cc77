package cz.jalmevel.cityguide

import android.net.UrlQuerySanitizer

/**
 * A section or content url split by SchemeHandler.parseUrl: the original text, its scheme and
 * authority, and the query parameters.
 */
data class ParsedUrl(
    val orig: String,
    val scheme: String?,
    val authority: String?,
    val params: UrlQuerySanitizer
)
