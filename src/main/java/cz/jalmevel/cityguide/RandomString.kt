package cz.jalmevel.cityguide

import java.security.SecureRandom

/**
 * Random strings of letters and digits of the given length.
 */
class RandomString(private val length: Int) {
    private val random = SecureRandom()

    fun nextString(): String {
        val sb = StringBuilder(length)
        repeat(length) { sb.append(SYMBOLS[random.nextInt(SYMBOLS.length)]) }
        return sb.toString()
    }

    companion object {
        private const val SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
