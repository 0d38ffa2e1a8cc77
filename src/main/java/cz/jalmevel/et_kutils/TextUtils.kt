package cz.jalmevel.et_kutils

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.text.Normalizer
import java.text.ParseException
import java.util.Date

/**
 * The text without diacritics, e.g. "Příbram" gives "Pribram"; used to compare search text.
 */
fun normalize(text: String): String? =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")

/**
 * The text, or null when it is null or blank.
 */
fun String?.notBlank(): String? = if (isNullOrBlank()) null else this

/**
 * A space after every character, e.g. "123" gives "1 2 3", so a screen reader reads digits one by
 * one.
 */
fun String.spaceAfterChar(): String = toCharArray().joinToString(" ")

/**
 * The date formatted with [pattern] (FormatterUtils patterns); "" for a null date.
 */
fun Date?.toString(pattern: String): String = FormatterUtils.dateToString(this, pattern)

/**
 * The text parsed with [pattern]; null for a null text or text that does not match.
 */
fun String?.toDate(pattern: String): Date? = try {
    FormatterUtils.stringToDate(this, pattern)
} catch (e: ParseException) {
    null
}

/**
 * A text/plain multipart body with the value's text.
 */
fun String.toPlainTextRequestBody(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())

fun Long.toPlainTextRequestBody(): RequestBody = toString().toPlainTextRequestBody()

/**
 * Runs [block] with both values when neither is null; otherwise gives null.
 */
inline fun <A : Any, B : Any, R> lets(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null

inline fun <A : Any, B : Any, C : Any, R> lets(a: A?, b: B?, c: C?, block: (A, B, C) -> R): R? =
    if (a != null && b != null && c != null) block(a, b, c) else null

@JvmName("letsOf")
inline fun <A : Any, B : Any, R> A?.lets(b: B?, block: (A, B) -> R): R? = lets(this, b, block)
