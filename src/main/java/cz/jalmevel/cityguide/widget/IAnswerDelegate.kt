package cz.jalmevel.cityguide.widget

/**
 * Told when an answer of a [RadioButtonWidget] is chosen.
 */
interface IAnswerDelegate {
    /** An answer was chosen. */
    fun fireInputResult(widget: RadioButtonWidget)

    /** An answer of an introduction (onboarding) question was chosen. */
    fun fireIntroductionInputResult(widget: RadioButtonWidget)
}
