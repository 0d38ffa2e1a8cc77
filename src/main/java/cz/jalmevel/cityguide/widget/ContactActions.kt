package cz.jalmevel.cityguide.widget

import android.content.Intent
import android.net.Uri
import cz.jalmevel.et_kutils.appContext

/**
 * The actions of contact-card rows: each opens the matching app (map, dialer, mail, browser) from the
 * application context.
 */
private fun startView(intent: Intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    appContext.startActivity(intent)
}

/** Opens the place in a map app. */
fun mapAction(latitude: Double?, longitude: Double?) = startView(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude")))

/** Opens the dialer with the number. */
fun phoneAction(phone: String) = startView(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

/** Opens a mail app to write to the address. */
fun emailAction(email: String) = startView(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))

/** Opens the web address. */
fun webAction(url: String) = startView(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
