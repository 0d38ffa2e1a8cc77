package cz.jalmevel.et_kutils

import android.util.Patterns

object ValidatorUtil {

    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    fun isPhoneValid(phone: String): Boolean = Patterns.PHONE.matcher(phone.trim()).matches()
}
