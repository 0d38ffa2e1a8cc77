package cz.jalmevel.et_kutils.tickets

import java.util.Date

/**
 * A survey as the survey API returns it. A geolocated survey can be answered only after the user
 * has been at its place (latitude/longitude, radius in metres) or the server has unlocked it.
 */
class Survey2 : JsonParcelable() {
    var id: String = ""
    var title: String? = null
    var description: String? = null
    var dateRange: Survey2DateRange? = null
    var isGeolocated: Boolean? = null
    var geolocationUnlocked: Boolean = false
    var latitude: Double? = null
    var longitude: Double? = null
    var radius: Double? = null
    /** "answered" once this user's answers were sent. */
    var answerStatus: String? = null
    var questions: List<Survey2Question>? = null

    /** The questions in their sortIndex order, as the pages show them. */
    val sortedQuestion: List<Survey2Question>? get() = questions?.sortedBy { it.sortIndex ?: 0 }

    companion object {
        @JvmField
        val CREATOR = jsonParcelableCreator<Survey2>()
    }
}

/** When a survey is open; the API sends ISO text. */
class Survey2DateRange {
    var from: String? = null
    var to: String? = null

    val fromDate: Date? get() = parseApiDate(from)
    val toDate: Date? get() = parseApiDate(to)
}

/**
 * One question. type tells the answer form: "single" / "multi" choice (choices, optionally an
 * "other" text when hasOtherText), "text" or "number".
 */
class Survey2Question {
    var id: String = ""
    var title: String? = null
    var description: String? = null
    var type: String? = null
    var required: Boolean? = null
    var sortIndex: Int? = null
    var hasOtherText: Boolean? = null
    var choices: List<Survey2Choice>? = null

    companion object {
        const val TYPE_MULTI = "multi"
        const val TYPE_TEXT = "text"
        const val TYPE_NUMBER = "number"
    }
}

class Survey2Choice {
    var id: String = ""
    var text: String? = null
}

/**
 * The user's answer to one question (id = Survey2Question.id): chosen choice ids, text, number,
 * and the "other" text (otherText while typing, otherTextAns when sent with otherTextChecked).
 */
class Survey2AnswerData : JsonParcelable() {
    var id: String = ""
    var choices: List<String>? = null
    var text: String? = null
    var number: Double? = null
    var otherText: String? = null
    var otherTextAns: String? = null
    var otherTextChecked: Boolean = false

    companion object {
        @JvmField
        val CREATOR = jsonParcelableCreator<Survey2AnswerData>()
    }
}
