package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import timber.log.Timber

object IntentUtils {

    /**
     * Opens [url] in an outside app (browser or the app owning the link).
     */
    fun browseURL(url: String, newTask: Boolean): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /**
     * Opens the dialer with [number] filled in.
     */
    fun callPhoneNumber(number: String): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))

    /**
     * Opens an e-mail app with a new message to [address] (or with no recipient when null).
     */
    fun sendEmail(address: String?): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${address ?: ""}"))

    /**
     * Opens an SMS app with [text] written to [address].
     */
    fun sendSms(text: String, address: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$address")).putExtra("sms_body", text)

    /**
     * Picks a PDF document.
     */
    fun selectPdf(): Intent = Intent(Intent.ACTION_GET_CONTENT)
        .setType("application/pdf")
        .addCategory(Intent.CATEGORY_OPENABLE)

    /**
     * Picks a GPX file. GPX has no mime type that pickers know, so every file is offered.
     */
    fun selectGpx(): Intent = Intent(Intent.ACTION_GET_CONTENT)
        .setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE)

    /**
     * Starts [intent]; false when no app can handle it. Outside an activity the intent gets a new
     * task, as Android requires.
     */
    fun startSafe(context: Context, intent: Intent): Boolean {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "No activity for $intent")
            false
        }
    }
}

/**
 * [IntentUtils.startSafe], callable from any object.
 */
fun Any.startSafe(context: Context, intent: Intent): Boolean = IntentUtils.startSafe(context, intent)

/**
 * [IntentUtils.startSafe] from a fragment; false when the fragment is not attached.
 */
fun Any.startSafe(fragment: Fragment, intent: Intent): Boolean =
    fragment.context?.let { IntentUtils.startSafe(it, intent) } ?: false
