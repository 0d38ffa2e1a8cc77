/*
 * Maps each kind of attribute block to the integer code stored with an attribute; the codes run
 * from 1 to 32 with no gaps, and checks such as the TAG test in the filters compare against value.
 */
package cz.jalmevel.cityguide.constant

/**
 * Type of an item attribute block (Attribute.type / AttrEditor.attribute_type hold the value).
 */
enum class AttributeType(val value: Int) {
    /**
     * Stored codes are compared with value, not with ordinal, and the ordinal is one less than
     * value.
     */
    SLIDER_IMAGE(1),
    ONLINE_IMAGE(2),
    ATTACHMENT_PDF(3),
    FILE_ONLINE(4),
    TAG(5),
    CONTACT_EMAIL(6),
    CONTACT_PHONE(7),
    CONTACT_WEB(8),
    CONTACT_DATOVA_SCHRANKA(9),
    QR_CODE(10),
    SMS_PAYMENT(11),
    SELL_STATUS(12),
    PARKING_FREE_SPOTS(13),
    PARKING_TYPE(14),
    MPLA_PARKING(15),
    CUSTOM_LINK(16),
    CONTAINER_STATE(17),
    GPX(18),
    ACTION_BUTTON(19),
    BOOKING(20),
    BOOKING_DAY(21),
    BOOKING_TERM(22),
    ITEM_EVENTS(23),
    PROMO_CODE(24),
    BUSINESS_CARD(25),
    DEFECT_COMMENT(26),
    RATING(27),
    ET_GUID_STRING(28),
    MAP_CONTAINER(29),
    POIS(30),
    SURVEY_QUESTION(31),
    SURVEY_ANSWER(32)
}
