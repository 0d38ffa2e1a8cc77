package cz.jalmevel.cityguide.model

import java.io.Serializable

/** A QR payment of an item (QR_CODE attribute). */
data class Payment(
    val account: String? = null,
    val amount: Double? = null,
    val variableSymbol: String? = null,
    val message: String? = null
) : Serializable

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
