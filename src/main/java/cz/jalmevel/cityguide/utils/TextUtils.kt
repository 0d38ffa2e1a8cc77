package cz.jalmevel.cityguide.utils

import androidx.annotation.DimenRes
import cz.jalmevel.et_kutils.appContext

/** A dimension resource in pixels. */
fun Any.etDimen(@DimenRes id: Int): Float = appContext.resources.getDimension(id)

/**
 * A decimal number written in binary, left-padded with zeros to width: "5".toBinary(4) = "0101".
 * Null when the text is no number.
 */
fun String.toBinary(width: Int): String? {
    val number = trim().toIntOrNull() ?: return null
    return Integer.toBinaryString(number).padStart(width, '0')
}

private val TITLES = Regex(
    "(?i)(^|[\\s,])(Ing|Mgr|Bc|MUDr|MVDr|JUDr|PhDr|RNDr|PaedDr|ThDr|doc|prof|Ph\\.D|CSc|DrSc|MBA|DiS|arch|akad)\\.?(?=$|[\\s,])"
)

/** The name without academic titles: "Ing. Jan Novák, Ph.D." -> "Jan Novák". */
fun String.ignoreTituls(): String =
    replace(TITLES, " ").replace(Regex("\\s*,\\s*"), " ").replace(Regex("\\s+"), " ").trim()

/** The name without a registry number (e.g. "č. 123" or "(123)"). */
fun String.ignoreEvidencniCislo(): String =
    replace(Regex("(?i)\\(?\\s*(č\\.|ev\\.\\s*č\\.|č\\.\\s*ev\\.)?\\s*\\d+\\s*\\)?"), " ").replace(Regex("\\s+"), " ").trim()
