package cz.jalmevel.cityguide.utils

import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth

/** The signed-in Firebase user (e-mail link sign-in). */
object FirebaseAuthUtils {

    /** The sign-in ways offered: e-mail with a sign-in link. */
    fun getAvailableProviders(): List<AuthUI.IdpConfig> = listOf(
        AuthUI.IdpConfig.EmailBuilder().build()
    )

    /** A user is signed in and has a verified e-mail. */
    fun isAuthorized(): Boolean = FirebaseAuth.getInstance().currentUser?.isEmailVerified == true

    fun getName(): String? = FirebaseAuth.getInstance().currentUser?.displayName

    fun getEmail(): String? = FirebaseAuth.getInstance().currentUser?.email
}
