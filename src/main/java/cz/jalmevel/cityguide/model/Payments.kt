package cz.jalmevel.cityguide.model

import java.io.Serializable
import java.math.BigInteger
import java.util.Locale

/** A QR payment of an item (QR_CODE attribute). */
data class Payment(
    val account: String? = null,
    val amount: Double? = null,
    val variableSymbol: String? = null,
    val message: String? = null
) : Serializable {

    /** The Czech QR payment text (SPAYD) of this payment; the fields that are null are left out. */
    fun spayd(): String = listOfNotNull(
        "SPD*1.0",
        account?.let { "ACC:" + iban(it) },
        amount?.let { "AM:" + String.format(Locale.US, "%.2f", it) },
        "CC:CZK",
        variableSymbol?.let { "X-VS:$it" },
        message?.let { "MSG:$it" }
    ).joinToString("*")

    companion object {
        /** The CZ IBAN of a Czech account "prefix-number/bank" (the prefix may be left out), with its mod-97 check digits. */
        fun iban(account: String): String {
            val number = account.substringBefore("/")
            val bban = account.substringAfter("/").padStart(4, '0') +
                number.substringBefore("-", "").padStart(6, '0') + number.substringAfter("-").padStart(10, '0')
            // "CZ" is 12 35, moved behind the account with check digits 00
            val check = 98 - BigInteger(bban + "123500").mod(BigInteger.valueOf(97)).toInt()
            return "CZ" + check.toString().padStart(2, '0') + bban
        }
    }
}

/** An SMS payment of an item (SMS_PAYMENT attribute): the text to send and the number. */
data class Sms(
    val text: String? = null,
    val phone: String? = null
) : Serializable

/** How full a waste container is (CONTAINER_STATE attribute). */
data class ContainerProgress(
    val title: String? = null,
    val percent: Int? = null,
    val updated: String? = null
) : Serializable
