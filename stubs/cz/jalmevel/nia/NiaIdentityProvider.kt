package cz.jalmevel.nia

import java.util.UUID

/**
 * Stand-in for the citizen's national identity provider (NIA), a sign-in service that cannot be had
 * here: the login the user makes there ends with an access-code token, which the e-shop registration
 * sends with the device's public key. Here the login succeeds at once with a new token.
 */
object NiaIdentityProvider {
    fun login(): String = "nia-ac-${UUID.randomUUID()}"
}
