package cz.jalmevel.cityguide.fragment

/** A screen told when a payment it started has come back from the payment gateway. */
interface IPaymentFragment {
    fun paymentDone()
}

/** The parent of the PIN dialogs: the PIN was set or checked (success) or not (failed). */
interface ISecurity {
    fun success()
    fun failed()
}

/** The parent of EshopRegistrationFragment: the NIA login has finished. */
interface IEshopRegistrationDelegate {
    fun registrationDone()
}
